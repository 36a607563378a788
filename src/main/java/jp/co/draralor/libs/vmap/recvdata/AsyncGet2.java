/*
 * Fetches one map tile over HTTP on its own thread and reports the outcome through an
 * AsyncCallback. The constructor builds the tile URL and stores zoom, x and y as strings in a
 * public map. run() parses them back for the disk cache and passes the map to the callback, so the
 * receiver can tell which tile answered.
 */
package jp.co.draralor.libs.vmap.recvdata;

import java.util.HashMap;

import jp.co.draralor.common.utils.HttpReceiver;
import jp.co.draralor.libs.vmap.VMapLib;
import jp.co.draralor.libs.vmap.cache.DiskCacheMgr;

public class AsyncGet2 extends Thread implements Runnable {

    private AsyncCallback _asyncCallback = null;
    private String mUrl;
    /**
     * Keys "zm", "x" and "y" hold the tile coordinates, and run() may add a "-1" key to flag that
     * status.
     */
    public HashMap<String, String> map = new HashMap<>();

    public AsyncGet2(AsyncCallback callback, int zoom, int x, int y) {
        _asyncCallback = callback;

        mUrl = String.format(VMapLib.URL_MAPDATA, zoom, x, y);

        map.put("zm", zoom + "");
        map.put("x", x + "");
        map.put("y", y + "");
    }

    public void execute() throws Exception {
        start();
    }

    @Override
    public void run() {
        
        HttpReceiver.ResultBytes result = new HttpReceiver.ResultBytes();
        result.statusCode = -3;
        result.bytesResult = null;

        try{
            int zoom = Integer.parseInt(map.get("zm"));
            int x = Integer.parseInt(map.get("x"));
            int y = Integer.parseInt(map.get("y"));

            result = HttpReceiver.getBytes(mUrl, "", VMapLib.MAPSV_TIMEOUT);

            switch (result.statusCode) {
            // Status -1 is marked by a "-1" key with a null value, so the callback can tell it
            // from other failures.
            case -1:
                map.put(result.statusCode + "", null);

                _asyncCallback.onPostExecute(null,map);

                break;

            case 0:
                // On status 0 the bytes are written to the disk cache before the callback sees
                // them.
                DiskCacheMgr.addMapCache(zoom, x, y, result.bytesResult);

                _asyncCallback.onPostExecute(result.bytesResult ,map);
                break;
            }


        }catch(Exception e){

            // Any exception, including a coordinate that fails to parse, is reported as a null
            // result with the same map.
            _asyncCallback.onPostExecute(null,map);

            return;
        }
        return;

    }
}
