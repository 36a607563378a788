/*
 * Lifecycle hooks for a background tile download, whose result carries its coordinates.
 */
package jp.co.draralor.libs.vmap.recvdata;

import java.util.HashMap;

public interface AsyncCallback {

    void onPreExecute();
    void onPostExecute(byte[] result, HashMap<String, String> map);
    void onProgressUpdate(int progress);
    void onCancelled();
}
