/*
 * Entry point for cloud favorites: init chooses between a first full merge and a later refresh,
 * and the add, replace and remove calls forward to the point and route classes. All sync work runs
 * on the CloudFavoriteUtils worker thread; setLogId hands the same log id to all three classes.
 */
package jp.co.draralor.walknavi.cloudFavorites;

import jp.co.draralor.common.FrToPointInfo;
import jp.co.draralor.common.models.FavoriteInfo;
import jp.co.draralor.common.utils.LogEx;
import jp.co.draralor.walknavi.account.AccountPreferences;
import jp.co.draralor.walknavi.settings.AppPrefFile;

public class CloudFavoritesMgr {
    protected static final boolean USE_DEBUG_JID = false;

    private static int logId = 0;

    public static void setLogId(int logId) {
        CloudFavoritesMgr.logId = logId;
        CloudFavoritePoints.setLogId(logId);
        CloudFavoriteRoutes.setLogId(logId);
    }

    /*********************************************************************************************
     * 有料ユーザーのお気に入りをクラウドと同期
     ********************************************************************************************/
    public static void init(final Runnable taskOnLimitOver) {
        // For a non-paid user nothing is queued, so the route fetch never runs and the route
        // add/remove calls stay inert.
        if (!AccountPreferences.isValidPaidUser()) {
            LogEx.putLogF(logId, "CloudFavorite: disable (No paid user)");
            return;
        }
        CloudFavoriteUtils.addRequestTask(new Runnable() {
            @Override
            public void run() {
                // While the cloud-sync preference is false, a two-way merge runs; it becomes true
                // only if both merges return non-negative counts, otherwise taskOnLimitOver runs
                // and the next init merges again.
                if (AppPrefFile.getCloudSync() == false) {
                    int maxLocalCountPOI = CloudFavoritePoints.mergePoints();
                    int maxLocalCountRT = CloudFavoriteRoutes.mergeRoutes();
                    if (maxLocalCountPOI < 0 || maxLocalCountRT < 0) { // error
                        if (taskOnLimitOver != null)
                            taskOnLimitOver.run();
                    } else {
                        AppPrefFile.setCloudSync(true);
                    }

                } else {
                    // After the first successful merge, runs only pull from the cloud and never
                    // upload local-only favorites.
                    CloudFavoritePoints.updateLocalPoints();
                    CloudFavoriteRoutes.updateLocalRoutes();
                }
            }
        });
    }

    /*********************************************************************************************
     * お気に入りポイント 追加/削除
     ********************************************************************************************/
    public static void addFavPoint(FavoriteInfo poi) {
        // Adding is a replace with no old entry.
        CloudFavoritePoints.replaceFavPoint(poi, null);
    }

    public static void replaceFavPoint(FavoriteInfo newPoi, FavoriteInfo old) {
        CloudFavoritePoints.replaceFavPoint(newPoi, old);
    }

    public static void removeFavPoint(FavoriteInfo poi) {
        CloudFavoritePoints.removeFavPoint(poi);
    }

    /*********************************************************************************************
     * お気に入りルート 追加/削除
     ********************************************************************************************/
    public static void addFavRoute(FrToPointInfo poi) {
        CloudFavoriteRoutes.addFavRoute(poi);
    }

    public static void removeFavRoute(FrToPointInfo poi) {
        CloudFavoriteRoutes.removeFavRoute(poi);
    }

}
