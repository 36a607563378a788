/*
 * Pairs a from/to point with the route result file, search conditions and display fields of a
 * stored route search. The constructor sets the inherited endpoints and resets the other fields to
 * empty, false and route 1.
 */
package jp.co.draralor.common.models;

import jp.co.draralor.common.FrToPointInfo;
import jp.co.draralor.common.PointInfo;

public class RouteDataFileInfo extends FrToPointInfo {
    public String fnTrt = "";               // 経路結果ファイル（url）.
    public int fvTrt = 53;                  // 経路結果ファイルバージョン．.
    public String fnWrt = "";               // 検索条件.
    public String searchParameters;         // 画面代替用表示項目.
    public String searchedDatetime;         // 検索日時（yyyyMMddHHmm）.
    public boolean favFlag = false;         // お気に入りフラグ（true/false）.
    public int routeNo = 1;                 // 経路番号.

    public RouteDataFileInfo(PointInfo fromPoi, PointInfo toPoi) {
        frPoi = fromPoi;
        this.toPoi = toPoi;
        searchParameters = "";
        searchedDatetime = "";
        favFlag = false;
        routeNo = 1;
    }
}
