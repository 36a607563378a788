/*
 * Holds app-wide static state: the current and previous screen mode, a route-search flag and a
 * spot selection type. setViewMode updates the previous mode only when the mode actually changes,
 * so getPrevViewMode returns the last different screen. isNaviMode treats normal and simulated
 * navigation as one mode. Both modes start at VIEW_STARTING.
 */
package jp.co.draralor.walknavi;

public class AppStat {

    // VIEWモード
    public static final int VIEW_STARTING = 0;      //  0: スタート画面
    public static final int VIEW_TOP = 1;           //  1: 地図画面
    public static final int VIEW_NAVI = 2;          //  2: ナビ中地図画面
    public static final int VIEW_NAVI_SIM = 3;      //  3: ナビ中地図画面（シミュレーション）
    public static final int VIEW_ASEARCH = 4;       //  4: スポット検索ボタン選択画面
    public static final int VIEW_ASEARCH_RESULT = 5;  //  5: スポット検索結果画面
    public static final int VIEW_TRANSIT_ROUTE = 6;   //  6: 公共交通乗換画面
    public static final int VIEW_WALK_ROUTE = 7;      //  7: 経路案内画面
    public static final int VIEW_SPOT_NEARBY_MAP = 8; //  8: 周辺地図画面

    private static int viewMode = VIEW_STARTING;    // viewMode
    private static int viewModePrev = VIEW_STARTING;
    public static int getPrevViewMode() { return viewModePrev; }
    public static int getViewMode() {
        return viewMode;
    }
    public static boolean isNaviMode() {
        return viewMode == VIEW_NAVI || viewMode == VIEW_NAVI_SIM;
    }
    public static void setViewMode(int val) {
        // Setting the current mode again does nothing, so the previous mode is not overwritten
        // with the current one.
        if (viewMode != val) {
            viewModePrev = viewMode;
            viewMode = val;
        }
    }

    private static boolean routeSearchMode = false;
    public static boolean isRouteSearchMode() {
        return routeSearchMode;
    }
    public static void setRouteSearchMode(boolean val) {
        routeSearchMode = val;
    }
    /**
     * The selection type starts at SELECT_OFF (-1), which is different from SELECT_NONE (0), and
     * setSpotSelectType stores any value without checking it.
     */
    public static final int SELECT_OFF = -1;
    public static final int SELECT_NONE = 0;
    public static final int SELECT_FROM = 1;
    public static final int SELECT_TO = 2;
    public static final int SELECT_FROM_TO = 3;
    public static final int SELECT_CUSTOM = 4;
    private static int spotSelectType = SELECT_OFF;
    public static int getSpotSelectType() {
        return spotSelectType;
    }
    public static void setSpotSelectType(int val) {
        spotSelectType = val;
    }
}
