/*
 * Keeps the local favorites held by FavoritesMgr in step with a cloud list that is read and
 * changed over HTTP through CloudFavoriteUtils.requestToCloud. mergePoints pulls cloud points into
 * local storage and may upload local points that have no cloud id yet; updateLocalPoints makes
 * local match the cloud. replaceFavPoint and removeFavPoint queue single edits with
 * CloudFavoriteUtils.addRequestTask, but only after a fetch has parsed with a non-negative status.
 * Responses are comma-separated lines read with Argv: a status line, a parameter line, then one
 * line per point.
 */
package jp.co.draralor.walknavi.cloudFavorites;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.draralor.common.LatLon;
import jp.co.draralor.common.PointInfo;
import jp.co.draralor.common.models.FavoriteInfo;
import jp.co.draralor.common.utils.HttpReceiver;
import jp.co.draralor.common.utils.LogEx;
import jp.co.draralor.libs.comm.Argv;
import jp.co.draralor.map.R;
import jp.co.draralor.walknavi.AppCmm;
import jp.co.draralor.walknavi.favoriteHistoryMgr.FavoritesMgr;

/**
 *  クラウドの登録地点管理クラス
 */
public class CloudFavoritePoints {
    /**
     * Written by each fetch that succeeds at transport level and parses without exception. It
     * turns false again if such a fetch reports a negative status. replaceFavPoint and
     * removeFavPoint return at once while it is false.
     */
    private static boolean	INIT_DONE = false;			// 取得完了済み
    private static int 		logId = 0;
    /**
     * Reset at the start of each fetch and set true only when that fetch parsed with status 0 or
     * more. updateLocalPoints deletes local entries only then, so a failed fetch never empties
     * local favorites.
     */
    private static boolean	fetchOk = false;			// 直近の取得成功

    protected static void setLogId(int id) { logId = id;}

    /**
     * Returns FavoritesMgr.getRemainingCount; when it is negative, the upload is skipped and the
     * logged upload count is -1. Cloud points are added locally before the upload and carry their
     * cloud id, so those with an id above 0 are not sent back.
     */
    protected static int mergePoints() {
        // クラウドの登録地点取得
        List<CloudFavPoi> lstCloudFavPois = getCloudFavPoints();
        // クラウドのデータをローカルに取り込む
        int cntAddLocal = addFavPoiToLocal(lstCloudFavPois);
        int fpREmain = FavoritesMgr.getRemainingCount();
        int cntAddCloud = -1;
        // ローカルの登録地点をクラウドに登録
        if (fpREmain >= 0) {
            cntAddCloud = addFavPointsToCloud();
        }
        LogEx.putLogF(logId, "mergePoints: cnt_cloud=%d add_local=%d add_cloud=%d",
                lstCloudFavPois.size(), cntAddLocal, cntAddCloud );

        return fpREmain;
    }
    /**
     * The cloud list is treated as authoritative. Its points are added locally, then, when the
     * fetch succeeded, local points whose nodeKey is absent from it are removed.
     */
    protected static void updateLocalPoints() {
        List<CloudFavPoi> lstCloudFavPois = getCloudFavPoints();
        int cntCloudAdd = addFavPoiToLocal(lstCloudFavPois);
        int cntCloudDel = fetchOk ? removeFavPoiFromLocal(lstCloudFavPois) : 0;
        LogEx.putLogF(logId, "cloud_updPoints: cnt_cloud=%d add=%d del=%d",
                lstCloudFavPois.size(), cntCloudAdd, cntCloudDel);
    }

    // クラウドデータをローカルにマージ
    private static int addFavPoiToLocal(List<CloudFavPoi> lstCloudFavPois) {
        // Counts only the points FavoritesMgr reports as added; points it rejects are not counted.
        int cntAdd = 0;
        for (CloudFavPoi cloud : lstCloudFavPois) {
            // 同期せず追加
            boolean addLocal = FavoritesMgr.addFavoriteInfoWithoutSyncCloud(cloud.getFavInfo());
            if (addLocal) {
                cntAdd++;
            }
        }
        return cntAdd;
    }

    // ローカルデータをクラウドに追加
    private static int addFavPointsToCloud() {
        // Local entries with cloudId 0 or less count as not yet in the cloud. The return value is
        // the number sent, not the number the server accepted.
        List<FavoriteInfo> favsAdd = new ArrayList<>();
        for (int i = 0; i < FavoritesMgr.getCount(); i++) {
            FavoriteInfo favInfo = FavoritesMgr.getFavoriteInfo(i);
            if (favInfo.cloudId > 0) continue;     // 既にクラウドあり

            favsAdd.add(favInfo);
        }
        if (favsAdd.size() > 0) {
            addFavPoiListToCloud(favsAdd);
        }
        return favsAdd.size();
    }

    // クラウドにないローカルデータを削除
    private static int removeFavPoiFromLocal(List<CloudFavPoi> lstCloudFavPois) {
        int cntDel = 0;
        // Walks backwards so that removing index i does not shift entries not yet visited.
        for (int i = FavoritesMgr.getCount() - 1; i >= 0; i--) {
            FavoriteInfo info = FavoritesMgr.getFavoriteInfo(i);
            String code = info.nodeKey;

            if (findCloudFavPoi(lstCloudFavPois, code) == false) {
                LogEx.putLogF(logId, "cloud: del_local code=%s", code);
                FavoritesMgr.removeFavoriteInfoWithoutSyncCloud(i);
                cntDel++;
            }
        }
        return cntDel;
    }
    // 登録地点検索
    private static boolean findCloudFavPoi(List<CloudFavPoi> lstCloudFavPois,
                                           String code) {
        // Uses an exact, case-sensitive nodeKey match. createObj uppercases the first character of
        // cloud keys, so local keys must use the same form to be kept.
        for (CloudFavPoi cfp : lstCloudFavPois) {
            if (cfp.nodeKey.equals(code)) return true;
        }
        return false;
    }

    /**
     *  クラウドの登録地点リストを取得
     */
    private static List<CloudFavPoi> getCloudFavPoints() {
        List<CloudFavPoi> lstCloudFavPois = new ArrayList<>();
        // Cleared first, so any early return leaves it false.
        fetchOk = false;

        HttpReceiver.ResultText result = CloudFavoriteUtils.requestToCloud(
                "&c=90&withcoord=1&sort=0");

        // A nonzero transport status returns an empty list and leaves INIT_DONE unchanged.
        if (result.statusCode != 0) {
            return lstCloudFavPois;
        }
        String[] lines = result.stringResult.split("\n");
        lstCloudFavPois.clear();

        int status = 0;
        try {
            for (int lIdx = 1 ; lIdx <= lines.length ; lIdx++) {
                String line = lines[lIdx - 1];
                Argv av = new Argv(line, ",", "");
                if (lIdx == 1) {
                    status = av.getInt(0);
                    if (status < 0) {
                        LogEx.putErrorLogF(logId, "getCloudFavPoints: %s", result.stringResult);
                        break;
                    }
                }
                else if (lIdx == 2) {
                    // 指定パラメータ
                }
                else {
                    // Rows that createObj rejects are dropped without a log here.
                    CloudFavPoi cfp = CloudFavPoi.createObj(av);
                    if (cfp != null) {
                        lstCloudFavPois.add(cfp);
                    }
                }
            }
            INIT_DONE = (status >= 0);
            fetchOk = (status >= 0);
        } catch (Exception e) {
            LogEx.putAppErrorLogF("getCloudFavPoints: %s", e.toString());
            lstCloudFavPois.clear();
        }
        return lstCloudFavPois;
    }

    /**
     *  クラウドのデータ（編集された地点）を置き換え
     *
     */
    protected static void replaceFavPoint(final FavoriteInfo fav, final FavoriteInfo deleteFav) {
        // Without a completed fetch the edit is not queued at all, so it is never sent later
        // either.
        if (INIT_DONE == false) return;

        CloudFavoriteUtils.addRequestTask(new Runnable() {
            @Override
            public void run() {
                // 編集される地点を削除
                if (deleteFav != null && deleteFav.cloudId > 0) {
                    int ret = requestRemoveNode(deleteFav.cloudId);
                    if (ret == -1) {
                        LogEx.putAppErrorLogF("requestRemoveNode: NW error");
                    } else if (ret == 0) {
                        LogEx.putLogF(logId, "cloud fav : del cloudId=%d", deleteFav.cloudId);
                    }
                }
                // 新しい地点を追加
                int ret = requestAddNode(fav);
                if (ret == -2) {
                    LogEx.putAppErrorLogF("requestAddNode : res error");
                } else if (ret == -1) {
                    LogEx.putAppErrorLogF("requestAddNode: NW error");
                } else if (ret == 0) {
                    LogEx.putLogF(logId, "cloud fav : add cloudId=%d", fav.cloudId);
                }
            }
        });
    }

    /**
     *  クラウドの登録地点削除
     */
    protected static void removeFavPoint(final FavoriteInfo fav) {
        if (INIT_DONE == false) return;

        CloudFavoriteUtils.addRequestTask(new Runnable() {
            @Override
            public void run() {
                int ret = requestRemoveNode(fav.cloudId);
                // -1 means a transport error; any other result logs the removed id.
                if (ret == -1) {
                    LogEx.putAppErrorLogF("requestRemoveNode: NW error");
                } else if (ret == 0) {
                    LogEx.putLogF(logId, "cloud fav : del cloudId=%d", fav.cloudId);
                }
            }
        });
    }

    /**
     * クラウド登録地点を追加
     * @param fav   追加するお気に入り
     * @return 0=OK
     *       -1=IOエラー -2=結果エラーコード
     */
    private static int requestAddNode(FavoriteInfo fav) {
        String url;
        int status;

        // e=(nodeKey)
        String nodeKey = getNodeKeyForCloud(fav);
        url = "&c=110&p=100&e="+ Uri.encode(nodeKey);

        HttpReceiver.ResultText result = CloudFavoriteUtils.requestToCloud(url);
        if (result.statusCode != 0) {
            return -1;
        }

        String[] lines = result.stringResult.split("\n");
        fav.cloudId = -1;
        status = 0;
        if (lines.length >= 3) {
            Argv av = new Argv(lines[0], ",", "");
            status = av.getInt(0);
            av = new Argv(lines[2], ",", "");
            fav.cloudId = av.getInt(0);
        }
        if (status != 1 || fav.cloudId <= 0) {
            return -2;
        }
        return 0;
    }

    /**
     * クラウド登録地点を削除
     * @param cloudId   登録地点ID
     * @return 0=OK  -1=エラー
     */
    private static int requestRemoveNode(int cloudId) {
        // Only the transport status is checked and the response body is not read, so 0 means the
        // request went through.
        String url = "&c=110&p=120&upid=" + cloudId;
        HttpReceiver.ResultText result = CloudFavoriteUtils.requestToCloud(url);
        if (result.statusCode != 0) {
            return -1;
        }
        return 0;
    }

    /**
     * クラウド登録地点を追加（前２件はホーム＋職場を仮定）
     * @param favs お気に入りリスト
     */
    private static void addFavPoiListToCloud(List<FavoriteInfo> favs) {
        // ホーム＋職場を追加
        String urlX = "&c=110&p=100";
        // Registered points 0 and 1 go first when present, followed by every entry of favs, all in
        // one request.
        for (int idx : new int[] {0, 1}) {
            FavoriteInfo favInfo = FavoritesMgr.getRegPoint(idx);
            if (favInfo != null) {
                urlX += "&e=" + Uri.encode(getNodeKeyForCloud(favInfo));
            }
        }
        // お気に入り追加
        for (FavoriteInfo fav : favs) {
            urlX += "&e=" + Uri.encode(getNodeKeyForCloud(fav));
        }

        HttpReceiver.ResultText result = CloudFavoriteUtils.requestToCloud(urlX);
        if (result.statusCode != 0) {
            LogEx.putAppErrorLogF("addFavPoiListToCloud: NW error");
            return;
        }
        /*-----------------
         INSERT <UPID> <ORDERNX> <CODE>
         -----------------*/
        String[] lines = result.stringResult.split("\n");
        // Each result line from index 2 holds an id, an order and a code. The code in field 2 is
        // matched to a fav's nodeKey and the id is stored in its cloudId; favs with no matching
        // line keep their old cloudId.
        for (int lIdx = 2 ; lIdx < lines.length ; lIdx++) {

            Argv av = new Argv(lines[lIdx], ",", "");
            String code = av.get(2);
            for (FavoriteInfo fav : favs) {
                if (fav.nodeKey.equals(code)) {
                    fav.cloudId = av.getInt(0);
                    break;
                }
            }
        }
    }
    // nodeKey (文字列ベースのノード)を取得（クラウド用）
    private static String getNodeKeyForCloud(final FavoriteInfo fav) {
        // ホーム・職場はアドレスをノードコードで付ける
        String addrKey = null;
        // Types 8 and 9 are sent as a composite key built from the home or office key, the address
        // and the position; other types send nodeKey unchanged.
        switch (fav.poiType) {
            case 8:
                addrKey = AppCmm.getString(R.string.cfav_key_home);
                break;
            case 9:
                addrKey = AppCmm.getString(R.string.cfav_key_office);
                break;
        }
        String codeStr;
        if (addrKey == null) {
            codeStr = fav.nodeKey;
        }
        else {
            // Coordinates are zero-padded to nine digits, so an mslat of 1234 becomes 000001234.
            // The fixed locale keeps the digits independent of the device setting.
            codeStr = String.format(Locale.JAPAN, "X-%s%s@POS%09d%09d", addrKey, fav.poiAddr,
                    fav.poiLatLon.mslat(), fav.poiLatLon.mslon());
        }
        return codeStr;
    }

    //==============================================
    //	クラウド登録地点関連メソッド
    //==============================================
    /**
     * 登録地点クラス
     */
    private static class CloudFavPoi {

        int cloudId;            // クラウドの登録地点ID
        int poiType;            // POIタイプ
        String name;            // 地点名
        String nodeKey;         // ノードコード
        String poiCode;			// POI種別コード
        LatLon latLon;          // 緯度経度
        int orderNo;            // 順番
        int usedCount;          // 利用数
        String lastAccess;      // 最終アクセス日
        String poiAddr;			// アドレス

        /**
         * オブジェクト作成
         * @param av        読み込んだ登録地点のデータ
         * @return  成功：CloudFavPoiオブジェクト　失敗：null
         */
        static CloudFavPoi createObj(Argv av) {

            // A row needs seven fields: id, order, use count, last access, node key, and then
            // latitude and longitude as integers.
            if (av.getCount() < 7) return null;

            CloudFavPoi cfp = new CloudFavPoi();

            cfp.cloudId = av.getInt(0);            // クラウド地点ID
            cfp.orderNo = av.getInt(1);            // 順番
            cfp.usedCount = av.getInt(2);          // 利用数
            cfp.lastAccess = av.get(3);            // 最終利用日
            cfp.nodeKey = av.get(4);                // 地点コード
            cfp.latLon = new LatLon(av.getInt(5), av.getInt(6));
            cfp.poiAddr = "";

            // 地点付加情報を付ける
            PointInfo pi = CloudFavoriteUtils.getPointInfoByNodeKey(cfp.nodeKey);
            // A row whose node key yields no PointInfo is rejected, so updateLocalPoints treats
            // that key as absent from the cloud.
            if (pi == null) return null;

            cfp.name = pi.getNameOrg();          // 地点名
            cfp.poiType = pi.getType();         // POIタイプ
            cfp.poiCode = pi.getPoiCode();      // POIコード
            // The key read from the row is replaced by the node string from PointInfo, and its
            // first character is then uppercased.
            cfp.nodeKey = pi.toNodeString();    // 地点コード

            // 先頭文字を大文字にする
            cfp.nodeKey = cfp.nodeKey.substring(0,1).toUpperCase() + cfp.nodeKey.substring(1);

            // A name starting with the home or office key becomes type 8 or 9, the rest of the
            // name becomes the address, and the display name is swapped for the local one. This is
            // the key-then-address order that getNodeKeyForCloud writes, and home is tested first.
            String homeS = AppCmm.getString(R.string.cfav_key_home);
            String officeS = AppCmm.getString(R.string.cfav_key_office);

            // ホーム＋職場の変換
            if (cfp.name.startsWith(homeS)) {
                cfp.poiType = 8;
                cfp.poiAddr = cfp.name.substring(homeS.length());
                cfp.name = AppCmm.getString(R.string.cmn_name_home);
            } else if (cfp.name.startsWith(officeS)){
                cfp.poiType = 9;
                cfp.poiAddr = cfp.name.substring(officeS.length());
                cfp.name = AppCmm.getString(R.string.cmn_name_office);
            }
            LogEx.putLogF(logId, "cloudFav: cloudId=%d order=%d used=%d last=%s title=%s code=%s type=%d addr=%s",
                    cfp.cloudId, cfp.orderNo, cfp.usedCount, cfp.lastAccess,
                    cfp.name, cfp.nodeKey, cfp.poiType, cfp.poiAddr);
            return cfp;
        }

        // ローカルフォーマットに変換
        FavoriteInfo getFavInfo() {
            // cloudId is copied so that, when it is positive, addFavPointsToCloud sees the entry
            // as already in the cloud.
            FavoriteInfo favInfo = new FavoriteInfo(poiType, latLon, name, poiAddr, poiCode);
            favInfo.cloudId = cloudId;  // クラウド地点ID
            return favInfo;
        }
    }
}
