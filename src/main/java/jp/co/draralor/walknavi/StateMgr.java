/*
 * Keeps the last route search's origin, destination and selected result row in static fields, so
 * they can be written to and read back from an activity state bundle. Callers update the fields
 * through saveSearchFrom, saveSearchTo and saveResultPosition, and saveTo copies them into the
 * bundle. restoreFrom rebuilds both points and makes them the current origin and destination. It
 * then looks for a stored route with the same endpoints and reruns its search.
 */
package jp.co.draralor.walknavi;

import android.os.Bundle;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jp.co.draralor.common.FrToPointInfo;
import jp.co.draralor.common.PointInfo;
import jp.co.draralor.common.models.RouteDataFileInfo;
import jp.co.draralor.walknavi.favoriteHistoryMgr.RouteDataMgr;
import jp.co.draralor.walknavi.routesearch.RouteSearchResultLayout;
import jp.co.draralor.walknavi.routesearch.Search;

public class StateMgr {

    private static final String KEY_SEARCH_FROM = "SEARCH_FROM";
    private static final String KEY_SEARCH_TO = "SEARCH_TO";
    private static final String KEY_RESULT_POSITION = "RESULT_POSITION";

    /**
     * Preference-string form of each point; the empty string means none was saved, and restoreFrom
     * treats it as absent.
     */
    private static String SEARCH_FROM = "";
    private static String SEARCH_TO = "";
    /**
     * -1 means no result row is selected, and restoreFrom then leaves the position untouched.
     */
    private static int RESULT_POSITION = -1;

    // ステートを保存する
    static void saveTo(Bundle outState) {
        outState.putString(KEY_SEARCH_FROM, SEARCH_FROM);
        outState.putString(KEY_SEARCH_TO, SEARCH_TO);
        outState.putInt(KEY_RESULT_POSITION, RESULT_POSITION);
    }

    // 前回の状態を復元
    static void restoreFrom(Bundle savedInstanceState) {
        String infoFromPref;
        PointInfo fromPoint = null;

        infoFromPref = savedInstanceState.getString(KEY_SEARCH_FROM, "");
        if (!infoFromPref.equals("")) {
            fromPoint = PointInfo.createFromPreferenceString(infoFromPref);
        }

        PointInfo toPoint = null;
        infoFromPref = savedInstanceState.getString(KEY_SEARCH_TO, "");
        if (!infoFromPref.equals("")) {
            toPoint = PointInfo.createFromPreferenceString(infoFromPref);
        }
        // Nothing is restored unless both points were saved.
        if (fromPoint == null || toPoint == null) return;

        // 出発地着地を設定
        AppCmm.setFromToPoiInfo(true, fromPoint, false, false);
        AppCmm.setFromToPoiInfo(false, toPoint, false, false);

        // A user-location point is compared by its address, any other by its name, always against
        // the stored route's point names. The first route whose origin and destination both match
        // wins.
        String strPoiNameFr = fromPoint.isUserLoc() ? fromPoint.getAddress() : fromPoint.getName();
        String strPoiNameTo = toPoint.isUserLoc() ? toPoint.getAddress() : toPoint.getName();

        RouteDataFileInfo foundRouteData = null;
        RouteDataFileInfo[] arrRoute = RouteDataMgr.getRouteDataArray(false);
        for (FrToPointInfo rd : arrRoute) {
            if (rd.frPoi.getName().equals(strPoiNameFr) && rd.toPoi.getName().equals(strPoiNameTo)) {
                foundRouteData = (RouteDataFileInfo) rd;
                break;
            }
        }

        if (foundRouteData != null) {
            // The rerun uses the time stored with the route rather than the current time.
            Search.setDatetime(parseDatetime(foundRouteData.searchedDatetime));
            Search.run(foundRouteData);

            // 経路選択中
            int pos = savedInstanceState.getInt(KEY_RESULT_POSITION, -1);
            // Only applied when a matching route was found and rerun.
            if (pos != -1) {
                RouteSearchResultLayout.setPosition(pos);
            }
        }
    }

    public static void saveSearchFrom(PointInfo pointInfo) {
        SEARCH_FROM = (pointInfo != null) ? pointInfo.toPreferenceString() : "";
    }

    public static void saveSearchTo(PointInfo pointInfo) {
        SEARCH_TO = (pointInfo != null) ? pointInfo.toPreferenceString() : "";
    }

    public static void saveResultPosition(int pos) {
        RESULT_POSITION = pos;
    }

    private static Calendar parseDatetime(String datetime) {
        // Only the text before the first comma is parsed, as "yyyy-MM-dd HH:mm"; if it doesn't
        // parse, the calendar keeps the current time.
        String datePart = datetime.split(",")[0];
        final String ISO_8601_DEFAULT_DATETIME_FORMAT = "yyyy-MM-dd HH:mm";
        SimpleDateFormat sdf = new SimpleDateFormat(ISO_8601_DEFAULT_DATETIME_FORMAT, Locale.ROOT);
        Calendar cal = Calendar.getInstance();
        try {
            Date date = sdf.parse(datePart);
            cal.setTime(date);
        } catch (ParseException ignore) {
        }
        return cal;
    }

}
