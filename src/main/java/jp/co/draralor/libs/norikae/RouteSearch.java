/*
 * Holds one transfer search: its end points, pass points and settings, and, once addResults has
 * parsed a newline-separated response, the searched date and time, the route points, the Route
 * list and every route's nodes. addResults reads the fixed header rows, splits the remaining rows
 * at empty rows into one Route each, moves one walk-only route to the front, and copies type, POI
 * code and facility data onto the nodes. isCompleted becomes true only when a parse reaches its
 * end. Before that, the route points and searched date are null and the route list is empty.
 */
package jp.co.draralor.libs.norikae;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

import jp.co.draralor.common.PointInfo;
import jp.co.draralor.libs.comm.Argv;

/**
 * 経路探索
 */
public class RouteSearch {

    /**
     * 探索種別
     */
    public static final int WITH_WALK = 1;
    public static final int WITHOUT_WALK = 2;

    /* 経由地上限 */
    private final int PASS_POINT_LIMIT = 4;

    /* 徒歩のみの経路があるか */
    private boolean walkOnlyRoute;
    private boolean isCompleted;
    private int routeCount; // 結果件数
    private PointInfo fromPoint;
    private PointInfo toPoint;
    private ArrayList<PointInfo> passPoints;
    private String plusParams; // プラスルートのパラメータ
    private Calendar searchedDatetime; // 検索された日時
    private int searchedDatetimeType;
    private int pointCount; // 要素数
    private ArrayList<PointInfo> routePoints; // ルート地点情報
    private ArrayList<PointInfo> nodes; // 個別経路の経過地
    private ArrayList<Route> routes;

    private int searchType;

    public RouteSearch(PointInfo fromPoint, PointInfo toPoint) {
        walkOnlyRoute = false;
        isCompleted = false;
        // PASS_POINT_LIMIT is used here only as the initial capacity.
        passPoints = new ArrayList<>(PASS_POINT_LIMIT);
        searchType = WITH_WALK;
        routeCount = 0;
        pointCount = 0;
        nodes = new ArrayList<>();
        routes = new ArrayList<>();
        this.fromPoint = fromPoint;
        this.toPoint = toPoint;
        isCompleted = false;
    }

    public Calendar getSearchedDatetime() {
        return searchedDatetime;
    }

    public int getSearchedDatetimeType() {
        return searchedDatetimeType;
    }

    // プラス経路のパラメータ
    public String getPlusParams() {
        return plusParams;
    }

    public void setPlusParams(String pp) {
        plusParams = pp;
    }

    // 探索種別
    public int getSearchType() {
        return searchType;
    }

    public void setSearchType(int searchType) {
        this.searchType = searchType;
    }

    public boolean hasWalkOnlyRoute() {
        return walkOnlyRoute;
    }

    public void setWalkOnlyRoute(boolean walkOnlyRoute) {
        this.walkOnlyRoute = walkOnlyRoute;
    }

    public boolean isCompleted() {
        return isCompleted;
    }

    /**
     * Counts the parsed routes after walk-only routes have been merged or removed, so it can be
     * smaller than the count in the response header.
     */
    public int getRouteCount() {
        return routes.size();
    }

    public ArrayList<PointInfo> getRoutePoints() {
        return routePoints;
    }

    public ArrayList<PointInfo> getNodes() {
        return nodes;
    }

    public ArrayList<Route> getRoutes() {
        return routes;
    }

    public PointInfo getFromPoint() {
        return fromPoint;
    }

    public PointInfo getToPoint() {
        return toPoint;
    }

    public ArrayList<PointInfo> getPassPoints() {
        return passPoints;
    }

    /**
     * 経路探索結果を追加
     *
     * @param result 経路探索結果
     * @return 0: 成功, 0以下の応答コード: そのまま返す, -1: エラー
     */
    public int addResults(String result) {
        try {

            // The -1 limit keeps trailing empty rows. This matters because each route block must
            // end in an empty row, and the last block's empty row may be at the very end.
            String[] rows = result.split("\\n", -1);
            ArrayList<String> list = new ArrayList<>(Arrays.asList(rows));
            String[] headerFields = rows[0].split(",");
            try {
                int responseCode = Integer.parseInt(headerFields[0]);
                // A positive first header field is the number of routes. Zero or a negative code
                // is returned unchanged before any state changes, and a non-numeric field returns
                // -1.
                if (responseCode > 0) {
                    routeCount = responseCode;
                } else {
                    return responseCode;
                }
            } catch (NumberFormatException e) {
                return -1;
            }
            routes.clear();
            // Row 2 holds the depart node at field 0, the arrive node at field 5, the date at 6,
            // the HHmm time at 7 and the datetime type at 8.
            Argv searchHeader = new Argv(rows[2], ",", "");
            PointInfo departPoint = PointUtilsKt.fromNodeString(searchHeader.get(0));
            PointInfo arrivePoint = PointUtilsKt.fromNodeString(searchHeader.get(5));
            if (departPoint != null && arrivePoint != null) {
                // depart and arrive come from the response and are kept apart from the fromPoint
                // and toPoint given to the constructor. If either fails to parse, the call returns
                // -1 after routes has already been cleared.
                depart = departPoint;
                arrive = arrivePoint;
            } else {
                return -1;
            }
            // Uses the same yyyymmdd split as Route. The time is a plain integer, so 1405 gives
            // hour 14 and minute 5.
            int dateInt = searchHeader.getInt(6);
            int timeInt = searchHeader.getInt(7);
            int year = dateInt / 10000;
            int month = (dateInt % 10000) / 100 - 1;
            int day = dateInt % 100;
            int hour = timeInt / 100;
            int min = timeInt % 100;
            searchedDatetime = Calendar.getInstance();
            searchedDatetime.set(year, month, day, hour, min);
            searchedDatetimeType = searchHeader.getInt(8);

            // A non-empty row 5 marks a plus route, which makes each Route skip one more header
            // row.
            plusParams = rows[5];

            // プラスルート判定と要素数
            boolean isPlusRoute = !plusParams.equals("");
            // Commas are stripped before parsing, so a row of 3, gives 3. A non-numeric row
            // throws, and the outer catch returns -1.
            pointCount = Integer.valueOf(rows[7].replace(",", ""));

            // ルート地点情報を取得
            routePoints = new ArrayList<>();
            // Point rows start at row 8. Rows that fromPointString cannot parse are dropped, so
            // routePoints may hold fewer than pointCount entries.
            for (int i = 8; i < pointCount + 8; i++) {
                PointInfo point = PointUtilsKt.fromPointString(rows[i]);
                if (point != null) {
                    routePoints.add(point);
                }
            }

            // 個別経路を取得
            int splitIdx, startIdx;
            // Route blocks start at pointCount + 9. With 2 points, the points are rows 8 and 9,
            // row 10 is passed over, and the first route starts at row 11. Each next block starts
            // just after the previous block's empty row.
            for (int i = 0, idx = pointCount + 9; i < routeCount; i++, idx = splitIdx + 1) {
                // 空行までを1経路とする
                startIdx = idx;
                // Scans to the next empty row. If none remains, the index runs past the array and
                // the outer catch returns -1.
                while (true) {
                    String splitStr = rows[idx];
                    idx++;
                    if (splitStr.equals("")) {
                        break;
                    }
                }
                splitIdx = idx - 1;
                // The block leaves out its terminating empty row, and the copy becomes the
                // String[] that Route parses.
                ArrayList<String> tmpList = new ArrayList<>(list.subList(startIdx, splitIdx));
                String[] tmpStr = tmpList.toArray(new String[tmpList.size()]);
                Route route = new Route(tmpStr, isPlusRoute);
                routes.add(route);
            }

            if (routeCount != routes.size()) {
                return -1;
            }

            // For example, routes A, W1, B, W2, where W1 and W2 are walk-only, become W1, A, B,
            // and hasWalkOnlyRoute turns true.
            findWalkOnlyRoute();

            String departName = depart.getName();
            String arriveName = arrive.getName();

            for (Route route : routes) {
                for (PointInfo pointInfo : route.points) {
                    switch (pointInfo.getType()) {
                        // A type 1 node whose name equals the response's depart or arrive name
                        // takes that point's type and POI code. depart is checked first, so a name
                        // matching both gets depart's values.
                        case 1:
                            String pointName = pointInfo.getName();
                            if (pointName.equals(departName)) {
                                pointInfo.setType(depart.getType());
                                pointInfo.setPoiCode(depart.getPoiCode());
                            } else if (pointName.equals(arriveName)) {
                                pointInfo.setType(arrive.getType());
                                pointInfo.setPoiCode(arrive.getPoiCode());
                            }
                            break;
                        // A type 2 node copies the facility flag from the first type 2 route point
                        // with an equal LatLon and line name. With no match, the node is left as
                        // it is.
                        case 2:
                            for (PointInfo tmpPt : routePoints) {
                                if (tmpPt.getType() == 2 &&
                                        tmpPt.getLatLon().equals(pointInfo.getLatLon()) &&
                                        tmpPt.getLineName().equals(pointInfo.getLineName())) {
                                    pointInfo.setFacilityDetails(tmpPt.hasFacilityDetails());
                                    break;
                                }
                            }
                            break;
                    }
                    // Every node of every route is appended, whether or not it was changed above.
                    nodes.add(pointInfo);
                }
            }

            Log.i("RouteSearch", "----Received Result----");
            Log.i("RouteSearch", "Row count: " + rows.length);
            Log.i("RouteSearch", "Result: \n" + toLogString());

            isCompleted = true;
            return 0; // OK.
        } catch (Exception e) {
            e.printStackTrace();
            return -1; // 内部エラー
        }
    }

    public void removeWalkRoutes() {
        for (int i = 0; i < routes.size(); i++) {
            Route route = routes.get(i);

            // Stepping i back after a removal keeps the route that shifts into slot i from being
            // skipped.
            if (route.isWalkOnlyRoute()) {
                routes.remove(route);
                i--;
            }
        }

        walkOnlyRoute = false;
    }

    /**
     * 徒歩のみの経路を探し、最初の1件を先頭に移して残りは削除する。
     */
    private void findWalkOnlyRoute() {
        boolean first = true;
        for (int i = 0; i < routes.size(); i++) {
            Route route = routes.get(i);
            if (route.isWalkOnlyRoute()) {
                // The first walk-only route is moved to index 0 unless it is already there. The
                // routes before it shift right by one; they were already checked, so the scan
                // still reaches every later route.
                if (first) {
                    first = false;
                    if (i != 0) {
                        routes.remove(route);
                        routes.add(0, route);
                    }

                    walkOnlyRoute = true;
                } else {
                    routes.remove(route);
                    i--;
                }
            }
        }
    }

    /**
     * Builds the multi-line text logged after a parse: the header values, one line per route
     * point, and one line per route listing each path's end names.
     */
    private String toLogString() {
        StringBuilder rpLogString = new StringBuilder();
        for (int i = 0; i < routePoints.size(); i++) {
            PointInfo rp = routePoints.get(i);
            rpLogString.append("\tPoint ")
                    .append(i).append(": ")
                    .append(rp.toPreferenceString())
                    .append("\n");
        }
        if (rpLogString.length() > 0) {
            rpLogString.deleteCharAt(rpLogString.lastIndexOf("\n"));
        }

        StringBuilder searchRoutesLogString = new StringBuilder();
        for (int i = 0; i < routes.size(); i++) {
            Route route = routes.get(i);
            searchRoutesLogString.append("\tRoute ").append(i).append(":");
            for (Path path : route.getPaths()) {
                searchRoutesLogString.append(" ").append(path.getDepartName()).append(" -> ").append(path.getArriveName());
            }
            searchRoutesLogString.append("\n");
        }
        searchRoutesLogString.deleteCharAt(searchRoutesLogString.lastIndexOf("\n"));

        return "{\n" +
                "\tResult Code: " + routeCount + "\n" +
                "\tDepart: " + depart.toPreferenceString() + "\n" +
                "\tArrive: " + arrive.toPreferenceString() + "\n" +
                "\tSearched Datetime: " + DATE_FORMAT.format(searchedDatetime.getTime()) + "\n" +
                "\tSearched Datetime Type: " + searchedDatetimeType + "\n" +
                "\tIs Plus Route: " + !plusParams.isEmpty() + "\n" +
                "\tPlus Params: " + plusParams + "\n" +
                "\tPoints: " + routePoints.size() + "\n" +
                rpLogString.toString() + "\n" +
                "\tRoutes: " + routes.size() + "\n" +
                searchRoutesLogString.toString() + "\n" +
                "}";
    }

    /**
     * Formats the searched date and time as year-month-day hour:minute, with the root locale so
     * the output does not depend on the device locale.
     */
    private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
    /**
     * Set by addResults from the response header and used when matching node names.
     */
    private PointInfo depart;
    private PointInfo arrive;
}
