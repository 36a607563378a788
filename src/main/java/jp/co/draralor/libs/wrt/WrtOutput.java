/*
 * Holds one route-guidance session in static fields and renders it as readable text. init stores
 * the request URL, the start and goal points and the parsed WrtRouteInfo, and discards any earlier
 * location history. addUserLocInfo then appends timestamped position samples, which
 * getElapsedTimeFromLastUserLocInfo and getLastNode read back. getNaviText and getNaviTextForDebug
 * format the route's endpoints and per-link guide text, and getUserLocHistText formats the history
 * with distance and speed between samples. Because all state is static, each init replaces the
 * session for every caller at once.
 */
package jp.co.draralor.libs.wrt;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.draralor.common.LatLon;
import jp.co.draralor.common.PointInfo;
import jp.co.draralor.common.utils.LogEx;
import jp.co.draralor.map.MapUtil;

public class WrtOutput {

    /**
     * Log channel passed to every LogEx call here; set through setLogId.
     */
    private static int logId;

    private static String url;
    private static PointInfo fromPoint;
    private static PointInfo toPoint;
    private static WrtRouteInfo routeInfo;

    /**
     * Stays null until the first addUserLocInfo after init, and the readers below treat null as
     * having no history.
     */
    private static List<UserLocInfo> locHist;

    public static void setLogId(int logLevel) {
        logId = logLevel;
    }

    protected static void init(String url, PointInfo fromPoint, PointInfo toPoint, WrtRouteInfo routeInfo) {
        WrtOutput.url = url;
        WrtOutput.fromPoint = fromPoint;
        WrtOutput.toPoint = toPoint;
        WrtOutput.routeInfo = routeInfo;
        // Dropping the history here keeps samples from a previous route out of the new one.
        locHist = null;
    }

    public static PointInfo getFromPoint() {
        return fromPoint;
    }

    public static PointInfo getToPoint() {
        return toPoint;
    }

    public static WrtRouteInfo getRouteInfo() {
        return routeInfo;
    }

    protected static void addUserLocInfo(LatLon curLoc, int gpsStat, int orgNode, int curLink) {
        if (locHist == null) locHist = new ArrayList<>();
        UserLocInfo info = new UserLocInfo(curLoc, gpsStat, orgNode, curLink);
        locHist.add(info);
    }

    protected static int getElapsedTimeFromLastUserLocInfo() {
        // Returns -1 when nothing has been recorded; otherwise it returns whole seconds since the
        // newest sample was added, using integer division, so 2,500 ms gives 2.
        if (locHist == null) return -1;
        UserLocInfo last = locHist.get(locHist.size() - 1);
        return (int) (System.currentTimeMillis() - last.time) / 1000;
    }

    protected static int getLastNode() {
        // Returns the orgNode of the newest sample, or -1 when there is no history.
        if (locHist == null) return -1;
        UserLocInfo last = locHist.get(locHist.size() - 1);
        return last.rtNode;
    }

    protected static String getUrl() {
        return url;
    }

    protected static String getNaviText() {
        // Any exception, such as a null route before init, is logged and replaced by the fixed
        // error text at the end.
        try {
            String text = "";
            WrtRouteInfo route = WrtOutput.getRouteInfo();

            String sname = (fromPoint != null && fromPoint.getName() != null) ? fromPoint.getName() : "";
            String gname = (toPoint != null && toPoint.getName() != null) ? toPoint.getName() : "";

            // Start and goal come from the header coordinates, not from the route's nodes, and
            // pass through MapUtil.tokyo2itrf before formatting.
            LatLon startLatLon = MapUtil.tokyo2itrf(route.getOrgLocS());
            LatLon goalLatLon = MapUtil.tokyo2itrf(route.getOrgLocG());

            text += String.format("出発地: %s ( %s )\n", sname, startLatLon.toSpacedDegreeString());
            text += String.format("目的地: %s ( %s )\n", gname, goalLatLon.toSpacedDegreeString());

            int remain_dist = WrtLib.getTotalDistance();
            // The time estimate uses the exact distance; only the displayed distance is rounded
            // afterwards.
            int remain_time = WrtLib.calcEstimateTime(remain_dist);
            remain_dist = WrtLib.roundDistance(remain_dist);
            text += String.format("目的地まで %,dm, %d分", remain_dist, remain_time);
            text += "\n";

            List<WrtLinkInfo> links = route.getLinkList();
            text += "\n＜ルート案内＞\n";
            // Guide lines are numbered from 1 in link order, one line per link.
            for (int i = 0; i < links.size(); i++) {
                String s = links.get(i).getGuideText(true);
                text += String.format("%d: %s\n", i + 1, s);
            }

            return text;
        } catch (Exception e) {
            LogEx.putErrorLogF(logId, "navi text err: %s", e.toString());
        }
        return "（エラーが発生しました）";
    }

    protected static String getNaviTextForDebug() {
        String text = "";
        try {

            WrtRouteInfo route = WrtOutput.getRouteInfo();
            String sname = (fromPoint != null && fromPoint.getName() != null) ? fromPoint.getName() : "";
            text += String.format("START: %s %s\n", route.getOrgLocS().toSpacedMillisecondString(), sname);

            String gname = (toPoint != null && toPoint.getName() != null) ? toPoint.getName() : "";
            text += String.format("GOAL : %s %s\n", route.getOrgLocG().toSpacedMillisecondString(), gname);

            // An exit flag of -1 means no station exit at that end, so the line is left out.
            if (route.getExit0() >= 0)
                text += String.format("START_EXIT_PT: %s\n", route.getOrgLocS().toSpacedMillisecondString());
            if (route.getExit1() >= 0)
                text += String.format("GOAL_EXIT_PT : %s\n", route.getOrgLocG().toSpacedMillisecondString());

            List<WrtLinkInfo> links = route.getLinkList();

            text += "\n＜案内＞\n";
            for (int i = 0; i < links.size(); i++) {
                String s = links.get(i).getGuideText(true);
                text += String.format("%3d : %s\n", i + 1, s);
            }
            text += "\n＜補助音声案内＞\n";
            for (int i = 0; i < links.size(); i++) {
                String s = links.get(i).getRawVoiceGuideText();
                text += String.format("%3d : %s\n", i + 1, s);
            }
        } catch (Exception e) {
            // On failure the partly built text is discarded and replaced by the error marker plus
            // the exception.
            text = "(ERROR)" + e.toString();
            LogEx.putErrorLogF(logId, "navi text err: %s", e.toString());
        }
        return text;
    }

    /** 現在位置の履歴
     *
     */
    protected static String getUserLocHistText() {
        String text = "";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.JAPAN);
            if (locHist != null) {
                UserLocInfo prev = null;
                for (int i = 0; i < locHist.size(); i++) {
                    UserLocInfo info = locHist.get(i);
                    // Samples without a position are skipped and never become prev, so distance is
                    // measured from the last sample that had one.
                    if (info.latlon == null) continue;
                    String s = sdf.format(new Date(info.time));
                    double speed = 0;
                    double dist = 0;
                    if (prev != null && prev.latlon != null) {
                        dist = MapUtil.getDistance(prev.latlon, info.latlon);
                        long elapsed = (info.time - prev.time) / 1000;
                        // Elapsed whole seconds are floored at 1 so the division never uses zero;
                        // a distance of 30 between samples 400 ms apart gives elapsed 0, raised to
                        // 1, and speed prints as 30.00.
                        if (elapsed < 1) elapsed = 1;
                        speed = (double) dist / elapsed;
                    }
                    s += String.format(" link=%d node=%d %d %d dist=%.0f speed=%.2f gps=%d\n",
                            info.rtLink, info.rtNode,
                            info.latlon.mslat(), info.latlon.mslon(),
                            dist, speed, info.gpsStat);
                    text += s;
                    prev = info;
                }
            }
        } catch (Exception e) {
            text = "(ERROR)" + e.toString();
            LogEx.putErrorLogF(logId, "loc hist err: %s", e.toString());
        }
        return text;
    }

    /*--- ユーザー位置情報 ---*/
    /* ユーザー位置情報を保持するクラス */
    private static class UserLocInfo {
        LatLon latlon;
        long time;
        int gpsStat;
        /**
         * Filled from the orgNode argument of addUserLocInfo; getLastNode returns it.
         */
        int rtNode;
        int rtLink;

        UserLocInfo(LatLon latlon, int gpsStat, int rtNode, int rtLink) {
            this.latlon = latlon;
            // The timestamp is taken at construction, so it records the moment addUserLocInfo ran.
            this.time = System.currentTimeMillis();
            this.gpsStat = gpsStat;
            this.rtNode = rtNode;
            this.rtLink = rtLink;
        }
    }
}
