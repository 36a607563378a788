/*
 * Holds the data for one suggestion row: the row type, an icon resource id, a favorite flag,
 * display text, an address and optional route data. A new row defaults to a header with empty
 * text, no icon, no address and no route data. SuggestArrayAdapter reads the row type to choose
 * the row's styling.
 */
package jp.co.draralor.sharedModules.suggest;

import jp.co.draralor.common.models.RouteDataFileInfo;

public class SuggestRow {
    //=================================================
    // 行データクラス
    //=================================================

    //　サジェスト行データタイプ
    // 0-ヘッダ部　１－通常の場所データ　２－固定の場所　３－メッセージ
    public static final int ITEM_HEADER = 0;
    public static final int ITEM_NORMAL_POI = 1;
    public static final int ITEM_FIXED_POI = 2;
    public static final int ITEM_MESSAGE = 3;
    /**
     * SuggestArrayAdapter styles ITEM_HEADER and ITEM_NORMAL_POI rows specially; every other
     * value, including ITEM_FIXED_POI and ITEM_MESSAGE, gets the disabled edit-row layout.
     */
    private int dataType = ITEM_HEADER;			//行の種類

    /**
     * A drawable resource id; the adapter shows it only when it is greater than 0.
     */
    private int imgKindIcon = 0;
    private boolean startFlg = false;
    private String text = "";
    private String addr = null;
    /**
     * Must be set for row types other than header and normal, because the adapter reads its
     * from-point type for those rows.
     */
    private RouteDataFileInfo routeData = null;

    //画像ID
    public int getImgKindIcon() {
        return imgKindIcon;
    }
    public void setImgKindIcon(int img) {
        this.imgKindIcon = img;
    }


    //表示値
    public String getText() {
        return text;
    }
    public void setText(String text) {
        this.text = text;
    }

    //行のタイプ
    public int getDataType() {
        return this.dataType;
    }
    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    //スターアイコン 表示チェック
    public boolean getStartFlg() {
        return startFlg;
    }
    public void setStartFlg(boolean startFlg) {
        this.startFlg = startFlg;
    }

    //スポットデータ
    public RouteDataFileInfo getRouteData() {
        return routeData;
    }
    public void setRouteData(RouteDataFileInfo routeData) {
        this.routeData = routeData;
    }

    //住所
    public String getAddr() {
        return addr;
    }
    public void setAddr(String addr) {
        this.addr = addr;
    }


}
