/*
 * Keeps the user's favorite routes in step between the device store (RouteDataMgr) and the cloud
 * service reached through CloudFavoriteUtils.requestToCloud. Both full-sync paths start with
 * getCloudFavRoutes, which parses the text reply into start/destination pairs and sets the shared
 * fetchOk and INIT_DONE flags. mergeRoutes then adds cloud routes locally and uploads local
 * favorites that lack a cloud id, while updateLocalRoutes adds cloud routes and unfavorites local
 * ones without an id. Single add and remove calls are queued on the CloudFavoriteUtils worker
 * thread and are ignored until a fetch has read a valid count.
 */
package jp.co.draralor.walknavi.cloudFavorites;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import jp.co.draralor.common.FrToPointInfo;
import jp.co.draralor.common.PointInfo;
import jp.co.draralor.common.models.RouteDataFileInfo;
import jp.co.draralor.common.utils.HttpReceiver;
import jp.co.draralor.common.utils.LogEx;
import jp.co.draralor.libs.comm.Argv;
import jp.co.draralor.walknavi.favoriteHistoryMgr.RouteDataMgr;

public class CloudFavoriteRoutes {
    private static int logId = 0;

    /**
     * Read by addFavRoute and removeFavRoute as a gate; only a parse that reaches the end of the
     * reply rewrites it, so a network failure or a parse exception leaves the previous value in
     * place.
     */
    private static boolean INIT_DONE = false;
    /**
     * Cleared at the start of every fetch and set only when the header count is non-negative and
     * no exception occurred; an empty list with fetchOk false means the fetch failed, not that the
     * cloud has no routes.
     */
    private static boolean fetchOk = false;    // 直近の取得成功

    protected static void setLogId(int logId) {
        CloudFavoriteRoutes.logId = logId;
    }

    /*********************************************************************************************
     * 全お気に入りルートを同期
     ********************************************************************************************/
    protected static int mergeRoutes() {
        List<CloudFavRoute> listCloud = getCloudFavRoutes();

        // Runs even if the fetch failed; the list is then empty and nothing is added.
        int cnt_add_local = addFavRouteToLocal(listCloud);
        // A negative value skips the upload and is returned as is; CloudFavoritesMgr.init treats a
        // negative result as an error and runs its limit-over task instead of marking sync done.
        int maxLocalCount = RouteDataMgr.getRemainingFavCount();
        // A logged value of -1 means the upload step was skipped.
        int cnt_add_cloud = -1;
        if (maxLocalCount >= 0) {
            // Uploads run directly on the calling thread, one request per route, not through the
            // task queue.
            cnt_add_cloud = addFavRoutesToCloud();
        }
        LogEx.putLogF(logId, "cloude_mergeRoutes: cnt_cloud=%d add_local=%d add_cloud=%d",
            listCloud.size(), cnt_add_local, cnt_add_cloud);

        return maxLocalCount;
    }

    /*********************************************************************************************
     * 端末内の全お気に入りルートを更新
     ********************************************************************************************/
    protected static void updateLocalRoutes() {
        List<CloudFavRoute> listCloud = getCloudFavRoutes();

        int cnt_add_local = addFavRouteToLocal(listCloud);
        // Runs after the add and only when the fetch succeeded, so any local favorite still without
        // a cloud id is unfavorited rather than uploaded.
        int cnt_remove_local = fetchOk ? removeFavRouteFromLocal(listCloud) : 0;
        LogEx.putLogF(logId, "cloud_updRoutes: cnt_cloud=%d add=%d del=%d",
            listCloud.size(), cnt_add_local, cnt_remove_local);
    }

    /**
     * クラウド上のお気に入りルートを端末内に追加
     */
    private static int addFavRouteToLocal(List<CloudFavRoute> listCloud) {
        int cnt = 0;
        for (CloudFavRoute cloudRoute : listCloud) {
            // The route is stored as a favorite together with its cloud id; only adds that
            // RouteDataMgr reports as done are counted.
            if (RouteDataMgr.addDataForce(cloudRoute.frtoPoi.frPoi, cloudRoute.frtoPoi.toPoi, true, cloudRoute.cloudId)) {
                cnt++;
            }
        }
        return cnt;
    }

    /**
     * 端末内のお気に入りルートでクラウドに無いものを追加
     */
    private static int addFavRoutesToCloud() {
        RouteDataFileInfo[] marray = RouteDataMgr.getRouteDataArray(true);
        int cnt = 0;
        for (FrToPointInfo route : marray) {
            // A cloud id of 0 or less marks a route not yet on the cloud; requestAddRoute writes
            // the new id into the route, and every attempt is counted whether or not it succeeded.
            if (route.getCloudId() <= 0) {
                requestAddRoute(route);
                cnt++;
            }
        }
        return cnt;
    }

    /**
     * クラウドIDを持たない端末内お気に入りルートのお気に入りを解除
     */
    private static int removeFavRouteFromLocal(List<CloudFavRoute> listCloud) {
        RouteDataFileInfo[] marray = RouteDataMgr.getRouteDataArray(true);
        int cnt = 0;
        for (RouteDataFileInfo route : marray) {
            // Non-favorite history routes are left untouched even without a cloud id.
            if (route.getCloudId() <= 0 && route.favFlag == true) {
                RouteDataMgr.setFavFlag(route, false);
                cnt++;
            }
        }
        return cnt;
    }

    /**********************************************************************************************
     * クラウドから取得したお気に入りルート
     *********************************************************************************************/
    private static class CloudFavRoute {
        int cloudId;
        int orderNo;
        String title;
        int usedCount;
        String lastAccess;
        String to_nodeKey;
        String fr_nodeKey;
        /**
         * Non-null in every object createObj returns, since both endpoints must resolve.
         */
        FrToPointInfo frtoPoi;

        /**
         * Returns null when the row has fewer than 9 fields, a point count other than 2, or a node
         * key that getPointInfoByNodeKey cannot resolve; field 5 is not read. For example, a row
         * with point count 3 is logged as SKIP and dropped.
         */
        static CloudFavRoute createObj(Argv argv) {
            // 0:ID番号，1:表示順，2:名称，3:利用回数，4:最終利用日，6:地点数，7:出発地ノードキー，8:到着地ノードキー
            if (argv.getCount() < 9) {
                return null;
            }
            CloudFavRoute obj = new CloudFavRoute();
            obj.cloudId = argv.getInt(0);
            obj.orderNo = argv.getInt(1);
            obj.title = argv.get(2);
            obj.usedCount = argv.getInt(3);
            obj.lastAccess = argv.get(4);
            int nodeCnt = argv.getInt(6);
            obj.fr_nodeKey = argv.get(7);
            obj.to_nodeKey = argv.get(8);
            // Only a plain start/destination pair fits FrToPointInfo, so routes with other point
            // counts cannot be stored locally.
            if (nodeCnt != 2) {
                LogEx.putLogF(logId, "cloudFavRoute: SKIP: cloudId=%d nodeCnt=%d", obj.cloudId, nodeCnt);
                return null;
            }
            PointInfo frPoi = CloudFavoriteUtils.getPointInfoByNodeKey(obj.fr_nodeKey);
            PointInfo toPoi = CloudFavoriteUtils.getPointInfoByNodeKey(obj.to_nodeKey);
            if (frPoi == null || toPoi == null) {
                LogEx.putLogF(logId, "cloudFavRoute: ERROR: %s %s", obj.fr_nodeKey, obj.to_nodeKey);
                return null;
            }
            obj.frtoPoi = new FrToPointInfo(frPoi, toPoi);
            LogEx.putLogF(logId, "cloudFavRoute: cloudId=%d order=%d used=%d last=%s title=%s fr=%s to=%s",
                obj.cloudId, obj.orderNo, obj.usedCount, obj.lastAccess, obj.title,
                obj.frtoPoi.frPoi.toNodeString(), obj.frtoPoi.toPoi.toNodeString());
            return obj;
        }
    }

    /**
     * クラウドからユーザーの全お気に入りルートを取得
     */
    private static List<CloudFavRoute> getCloudFavRoutes() {
        List<CloudFavRoute> list = new ArrayList<>();
        // Reset before the request so every early return leaves it false.
        fetchOk = false;
        final int CNT_MAX = 80;
        String strQ = "&c=" + CNT_MAX + "&sort=2";
        HttpReceiver.ResultText res = CloudFavoriteUtils.requestToCloud(strQ);
        // On a transport error the empty list is returned and INIT_DONE keeps its previous value.
        if (res.statusCode != 0) {
            return list;
        }

        String str = "";
        String[] marry = res.stringResult.split("\n");
        list.clear();
        Argv argv;
        int cloudNum = -1;
        try {
            for (int i = 0; i < marry.length; i++) {
                str = marry[i];
                argv = new Argv(str, ",", "");
                if (i == 0) { // int:登録データ数
                    cloudNum = argv.getInt(0);
                    // A negative count is the cloud's error signal; the loop stops and both flags
                    // end up false.
                    if (cloudNum < 0) {
                        LogEx.putErrorLogF(logId, "getCloudFavRoutes: %s", res.stringResult);
                        break;
                    }
                } else if (i < 2) { // 2行目は使用しない
                } else {
                    CloudFavRoute oneItem = CloudFavRoute.createObj(argv);
                    if (oneItem != null) {
                        LogEx.putLogF(logId, "cloud: getCloudFavRoutes: fr=%s to=%s",
                            oneItem.frtoPoi.frPoi.toNodeString(), oneItem.frtoPoi.toPoi.toNodeString());
                        list.add(oneItem);
                    } else {
                        LogEx.putLogF(logId, "cloud: getCloudFavRoutes: IGNORE: %s", str);
                    }
                }
            }
            // Reached when the loop completes or breaks; cloudNum stays -1 if the reply had no
            // lines, which also counts as failure.
            INIT_DONE = cloudNum >= 0;
            fetchOk = cloudNum >= 0;

        } catch (Exception e) {
            LogEx.putAppErrorLogF("getCloudFavRoutes: %s", e.toString());
            // Any parse exception drops partial results so callers never act on a half-read list.
            list.clear();
        }
        return list;
    }

    /*********************************************************************************************
     * クラウドにお気に入りルートを追加
     ********************************************************************************************/
    protected static void addFavRoute(FrToPointInfo frtoPoi) {
        // Before a successful fetch the add is silently dropped, including for users for whom init
        // never ran.
        if(!INIT_DONE)
            return;

        CloudFavoriteUtils.addRequestTask(new Runnable() {
            @Override
            public void run() {
                // requestAddRoute stores the new cloud id in the same frtoPoi object, so the log
                // below prints the assigned id.
                int res = requestAddRoute(frtoPoi);
                switch (res) {
                    case -1:
                        LogEx.putAppErrorLogF("requestAddRoute: NW error");
                        break;
                    case -2:
                        LogEx.putAppErrorLogF("requestAddRoute : res error");
                        break;
                    case 0:
                        LogEx.putLogF(logId, "cloud fav_rt : add cloudId=%d", frtoPoi.getCloudId());
                        break;
                }
            }
        });
    }

    /**
     * クラウドにお気に入りルートを登録
     *
     * @return 0:成功，-1:通信エラー，-2:エラー，
     */
    private static int requestAddRoute(FrToPointInfo poi) {
        // Both endpoints are sent as URL-encoded node strings, the same form getPointInfoByNodeKey
        // parses when reading routes back.
        String strQ = "&c=" + 110 + "&p=40&xpd=1&f=" + Uri.encode(poi.frPoi.toNodeString());
        strQ += "&t=" + Uri.encode(poi.toPoi.toNodeString());
        HttpReceiver.ResultText res = CloudFavoriteUtils.requestToCloud(strQ);
        if (res.statusCode != 0) {
            return -1;
        }
        // 1行目の先頭がクラウドID
        String[] marry = res.stringResult.split("\n");
        // Cleared first so that a short or unparsable reply leaves id 0, which addFavRoutesToCloud
        // reads as not yet uploaded.
        poi.setCloudId(0);
        if (marry.length >= 3) {
            poi.setCloudId(new Argv(marry[0], ",", "").getInt(0));
        }
        if (poi.getCloudId() <= 0) {
            LogEx.putErrorLogF(logId, "cloud: requestAddRoute: %s", res.stringResult);
            return -2;
        }
        return 0;
    }

    /*********************************************************************************************
     * クラウドからお気に入りルートを削除
     ********************************************************************************************/
    protected static void removeFavRoute(FrToPointInfo frtoPoi) {
        if(!INIT_DONE)
            return;

        CloudFavoriteUtils.addRequestTask(new Runnable() {
            @Override
            public void run() {
                // The id stored on the route is sent as is; -2 needs no case here because
                // requestRemoveRoute logs it itself.
                int res = requestRemoveRoute(frtoPoi.getCloudId());
                switch (res) {
                    case -1:
                        LogEx.putAppErrorLogF("requestRemoveRoute: NW error");
                        break;
                    case 0:
                        LogEx.putLogF(logId, "cloud fav : del cloudId=%d", frtoPoi.getCloudId());
                        break;
                }
            }
        });
    }

    /**
     * クラウドからお気に入りルートを削除
     */
    private static int requestRemoveRoute(int id) {
        String strQ = "&c=" + 110 + "&p=60&bd=1&urid=" + id;
        HttpReceiver.ResultText res = CloudFavoriteUtils.requestToCloud(strQ);
        if (res.statusCode != 0) {
            return -1;
        }
        // 先頭の値が 1 なら成功

        Argv argv = new Argv(res.stringResult, ",", "");
        // Any first field other than 1, including an unparsable one, is treated as failure.
        if (argv.getInt(0) != 1) {
            LogEx.putErrorLogF(logId, "cloud: requestRemoveRoute: %s", res.stringResult);
            return -2;
        }
        return 0;
    }
}
