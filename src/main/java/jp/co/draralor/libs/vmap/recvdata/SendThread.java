/*
 * Feeds map tile downloads from a queue of "zoom_x_y" keys and starts one AsyncGet2 thread per key
 * while fewer than mMaxThreadCnt are in flight. mThreadCnt counts running downloads: it rises
 * before each start and falls in the callback. The loop sleeps 200 ms whenever the queue is empty,
 * a reset is clearing it, or every slot is busy. Each tile's state is pushed to
 * VMapLib.loadMapData as a code: 1 when requested, 2 with the bytes, and -1 or -2 on failure. The
 * first pass also starts a one-off download of the map definition.
 */
package jp.co.draralor.libs.vmap.recvdata;

import java.util.HashMap;
import java.util.LinkedList;

import jp.co.draralor.common.utils.HttpReceiver;
import jp.co.draralor.common.utils.LogEx;
import jp.co.draralor.libs.vmap.VMapLib;
import jp.co.draralor.libs.vmap.cache.DiskCacheMgr;

public class SendThread extends Thread implements Runnable {
    private LinkedList<String> mQueue = new LinkedList<String>();
    private VMapLib mMv;

    /**
     * Number of downloads started and not yet answered; it is changed only inside synchronized
     * (SendThread.this) blocks.
     */
    private volatile int mThreadCnt = 0;
    /**
     * Cap on concurrent downloads; with 6 running, the loop waits until a callback frees a slot.
     */
    private int mMaxThreadCnt = 6;
    /**
     * Set by reset() while the queue is emptied, so the loop does not poll during the clear.
     */
    private boolean mClearing = false;

    private boolean isStop = false;

    /**
     * Ensures loadMapDef runs once, on the first pass of run().
     */
    private boolean flagMapDefLoaded = false;

    public SendThread(VMapLib mv) {
        mMv = mv;
    }

    @Override
    public void run() {
        // Checked once per pass, so after setStop() the loop ends at the next pass, while
        // downloads already started still call back.
        while (isStop == false) {
            if (flagMapDefLoaded == false) {
                flagMapDefLoaded = true;
                loadMapDef();
            }

            if (mClearing || mQueue.size() == 0) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
                continue;
            }
            if (mThreadCnt >= mMaxThreadCnt) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
                continue;
            }
            String key;
            try {
                synchronized (mQueue) {
                    key = mQueue.poll();
                }
            } catch (Exception e) {
                continue;		//例外が起きたら、処理失敗
            }

            if (key == null) {
                continue;
            }

            // Keys must be three integers joined by "_": "15_100_200" yields zoom 15, x 100, y
            // 200, and anything else throws out of run().
            String ary[] = key.split("_");
            final int zoom = Integer.parseInt(ary[0]);
            final int x = Integer.parseInt(ary[1]);
            final int y = Integer.parseInt(ary[2]);

            // Marks the tile as requested (code 1) before the download starts.
            VMapLib.loadMapData(zoom, x, y, 1, null);
            LogEx.putVerboseLogF(VMapLib.logIdRecv, "fileget start (%d) %s", mThreadCnt, key);
            // 非同期タスクの作成
            AsyncGet2 task = new AsyncGet2(new AsyncCallback() {
                @Override
                public void onPreExecute() {}

                @Override
                public void onPostExecute(byte[] result , HashMap<String, String> map) {
                    int zoom = Integer.parseInt(map.get("zm"));
                    int x = Integer.parseInt(map.get("x"));
                    int y = Integer.parseInt(map.get("y"));

                    // The slot is freed before parsing, and parse errors are reported as failures,
                    // so a bad tile never holds a slot.
                    if(result != null && result.length != 0) {
                        synchronized (SendThread.this) {
                            mThreadCnt--;
                        }
                        try {
                            loadMapFileAll(zoom, x, y, result);
                        } catch (Exception e1) {
                            VMapLib.loadMapData(zoom, x, y, -1, null);
                        }
                        return;
                    }

                    // AsyncGet2 adds the "-1" key when the HTTP status is -1, and that case is
                    // reported as code -2. Any other failure, such as an empty body or an
                    // exception, is code -1.
                    if (map != null && map.containsKey("-1")) {
                        VMapLib.loadMapData(zoom, x, y, -2, null);
                    }
                    else {
                        VMapLib.loadMapData(zoom, x, y, -1, null);
                    }
                    synchronized (SendThread.this) {
                        mThreadCnt--;
                    }
                }

                @Override
                public void onProgressUpdate(int progress) {}

                @Override
                public void onCancelled() {
                    synchronized (SendThread.this) {
                        mThreadCnt--;
                    }
                }

            }, zoom, x, y);

            try {
                synchronized (this) {
                    // Counted before execute(), so the callback's decrement, which can run on the
                    // download thread at once, never comes before the increment.
                    mThreadCnt++;
                }
                task.execute();
            } catch (Exception e) {
                // A failed start is tried once more; if that also throws, the slot is given back.
                try {
                    task.execute();
                } catch (Exception e1) {
                    synchronized (this) {
                        mThreadCnt--;
                    }
                }
            }
        }
    }

    /**
     * Keys are appended without checking for duplicates, so the same tile can be queued twice.
     */
    public void add(String key) {
        synchronized (mQueue) {
            mQueue.offer(key);
        }
    }

    public void reset() {
        mClearing = true;
        synchronized (mQueue) {
            mQueue.clear();
        }
        mClearing = false;
    }

    /**
     * Hands the bytes to VMapLib.loadMapData with code 2 and asks the map to redraw. It returns 0
     * for a non-empty result and 2 for an empty one, which the callback never passes.
     */
    private int loadMapFileAll(int zoom, int x, int y, byte[] result) {
        String mapFileKey = zoom + "_" + x + "_" + y;

        if (result.length > 0) {
            // Locking on this serializes tile loading across the download threads that call back
            // here.
            synchronized(this) {
                if(VMapLib.loadMapData(zoom, x, y, 2, result) == false) {
                    LogEx.putErrorLogF(VMapLib.logIdRecv, "loadMapFile error " + mapFileKey);
                }
            }
            if(result.length != 0) {
                mMv.mapDataLoaded();		//マップを再レンダリング
            }
            return 0;
        }
        return 2;
    }

    /*
     * 自身をストップする
     */
    public void setStop(){
        this.isStop = true;
    }

    /*
     * マップ定義をダウンロードする
     */
    private void loadMapDef() {
        // Loads the cached definition first, then loads a fresh download when the server answers
        // status 0; any exception ends the attempt silently.
        LogEx.putLogF(VMapLib.logIdRender, "loadMapDef start");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DiskCacheMgr.loadMapDefCache();

                    HttpReceiver.ResultBytes result = HttpReceiver.getBytes(VMapLib.URL_MAPDATA_DEF, "", VMapLib.MAPSV_TIMEOUT);
                    if (result.statusCode == 0) {
                        DiskCacheMgr.loadMapDef(result.bytesResult);
                    }
                } catch (Exception e) {
                }
            }
        }).start();
    }
}
