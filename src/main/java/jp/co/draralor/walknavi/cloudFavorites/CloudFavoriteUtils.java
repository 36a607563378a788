/*
 * Shared helpers for the cloud favorite classes: resolving a cloud node key into a PointInfo,
 * sending a query to the cloud endpoint with the account's storage id appended, and one background
 * queue that runs network tasks one after another. addRequestTask lazily creates the queue and its
 * single worker thread, and both sides use the class lock.
 */
package jp.co.draralor.walknavi.cloudFavorites;

import java.util.LinkedList;

import jp.co.draralor.common.LatLon;
import jp.co.draralor.common.PointInfo;
import jp.co.draralor.common.utils.HttpReceiver;
import jp.co.draralor.common.utils.LogEx;
import jp.co.draralor.walknavi.account.AccountPreferences;
import jp.co.draralor.walknavi.routesearch.Search;

public class CloudFavoriteUtils {

    /**
     * ノードキーから PointInfo を特定する
     *    座標指定の場合 "X-"
     *    ユーザー設定地点番号の場合　.startsWith("S-")
     *    JIDの場合  2文字目が "-"
     *    それ以外の場合を　名称とみなす
     */
    public static PointInfo getPointInfoByNodeKey(String nodekey) {
        final int TYPE_JUSHO = 1;
        int type = TYPE_JUSHO;
        LatLon latlon = null;
        String name = nodekey;
        String poiCode = null;
        // Expected form is X-, a name, @POS, then 9 digits of latitude and 9 of longitude; fewer
        // than 18 digits throws, which is caught and yields null. This case keeps type 1.
        if (nodekey.startsWith("X-")) {
            int pos = nodekey.indexOf("@POS", 2);
            if (pos < 0) {
                return null;
            }
            try {
                String strLL = nodekey.substring(pos + "@POS".length());
                int lat = Integer.parseInt(strLL.substring(0, 9));
                int lon = Integer.parseInt(strLL.substring(9, 18));
                latlon = new LatLon(lat, lon);
                poiCode = PointInfo.getPoiCodeX(latlon);
                name = nodekey.substring("X-".length(), pos);
            } catch (Exception e) {
                LogEx.putAppErrorLogF("getPointInfoByNodeKey: %s %s", nodekey, e.toString());
                return null;
            }
        } else if (nodekey.startsWith("S-")) {
            final int TYPE_S = 5;
            type = TYPE_S;
            // Form S-code-name, e.g. S-12-Park gives code 12 and name Park; a key with no second
            // hyphen is rejected.
            int pos = nodekey.indexOf('-', 2);
            if (pos < 0)
                return null;
            poiCode = nodekey.substring(2, pos);
            name = nodekey.substring(pos + 1);

        } else if (nodekey.length() >= 3 &&
            nodekey.substring(1, 2).equals("-")) { // JID
            final int TYPE_JID = 4;
            type = TYPE_JID;
            poiCode = nodekey;
            name = nodekey.substring(2);
        } else { // 名称
            // Fallback: the whole key is the name, with no code and no coordinates.
            final int TYPE_NAME = 2;
            type = TYPE_NAME;
        }
        PointInfo poi = new PointInfo(name, type, latlon, 0);
        poi.setPoiCode(poiCode);
        return poi;
    }

    /**
     * クラウドにリクエストを投げる，常にこれらのオプションを付加する
     */
    public static HttpReceiver.ResultText requestToCloud(String strQ) {
        // The storage id is appended to every query, so all requests are scoped to the current
        // account's storage.
        String apiUrl = Search.getMyPointsMyRoutesUrl(false,
                strQ + "&strg=" + AccountPreferences.getStorageId());
        return HttpReceiver.getText(apiUrl, "", "Shift-JIS", 8000);
    }

    /*********************************************************************************************
     * リクエストをキューに追加する、実行は別スレッド
     ********************************************************************************************/
    private static LinkedList<Runnable> taskQueue;
    /**
     * Synchronized on the class, the same lock the worker takes when polling, so offer and poll
     * never overlap.
     */
    public static synchronized void addRequestTask(final Runnable run) {
        final boolean firstTime = (taskQueue == null);
        if (firstTime) {
            taskQueue = new LinkedList<Runnable>();
        }
        taskQueue.offer(run);
        if (firstTime) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        Runnable task;
                        // Only the poll holds the lock; the task itself runs unlocked so a slow
                        // request does not block callers adding tasks.
                        synchronized (CloudFavoriteUtils.class) {
                            task = taskQueue.poll();
                        }
                        if (task != null) {
                            task.run();
                        }
                        try {
                            // The worker never exits; it wakes every 500 ms even when idle, so
                            // queued tasks start at most one per half second.
                            Thread.sleep(500);
                        } catch (Exception ignored) {
                        }
                    }
                }
            }).start();
        }
    }
}
