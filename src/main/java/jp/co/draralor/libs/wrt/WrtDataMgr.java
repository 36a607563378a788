/*
 * Holds the walking-route guidance state in one static WrtData and exposes it through static
 * methods: the start and goal points with their station exits, the searched route, the current
 * node, link and projected location, and the guide language. Set-up runs in order: initWrtData
 * stores the Context and starts text-to-speech, the setters store the points and compute their
 * exits, setRouteData stores the route, and initOnNaviStarting resets only the position. During
 * guidance, setCurrentInfo, setCurrentNode and forwardLink move the position, and the guide-text
 * and speech methods read it. Most route queries check isEmptyRouteInfo first and then return an
 * empty list, null, 0 or -1.
 */
package jp.co.draralor.libs.wrt;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import jp.co.draralor.common.LatLon;
import jp.co.draralor.common.PointInfo;
import jp.co.draralor.common.utils.LogEx;
import jp.co.draralor.libs.comm.Argv;
import jp.co.draralor.libs.comm.TextSpeech;
import jp.co.draralor.libs.poi.PoiLib;
import jp.co.draralor.libs.poisearch.ExitInfo;
import jp.co.draralor.libs.vmap.VMapLib;
import jp.co.draralor.map.MapUtil;

public class WrtDataMgr {
    /**
     * Log channel id passed to every LogEx call in this class.
     */
    private static int logId;
    /**
     * The single shared state object. It is cleared in place and never replaced, so every static
     * method sees the same instance.
     */
    private static final WrtData wrtData = new WrtData();
    /**
     * Set only by initWrtData. initOnNaviStarting passes it to TextSpeech, so it is still null if
     * initWrtData has not run.
     */
    private static Context mContext = null;


    public static void setLogId(int log_id) {
        logId = log_id;
    }

    public static void initWrtData(Context context, String lang){
        // Clears points, exits, route and position before text-to-speech is set up again for the
        // new language.
        wrtData.clear();
        mContext = context;
        TextSpeech.initTTS(mContext, lang);
    }

    public static void clearRouteSearchInfo() {
        wrtData.clearRouteInfo();
    }

    public static void initOnNaviStarting(boolean use_vibrator) {
        // Only the position is reset; the route and points from the search stay, so guidance can
        // start on the stored route.
        wrtData.clearCurrentInfo();
        TextSpeech.setTTSLanguage(mContext, getLang());
        long[] ptnVibrator = (use_vibrator) ? WrtLib.VIBRATOR_PATTERN : null;
        // Vibration is turned off by passing a null pattern when use_vibrator is false.
        TextSpeech.initVibrator(mContext, ptnVibrator, -1);
    }

    protected static void ttsShutdown() {
        TextSpeech.shutdown();
    }

    public static boolean isEmptyRouteInfo() {
        // A null route counts as empty, so callers need no separate null check.
        return wrtData.routeInfo != null ? wrtData.routeInfo.isEmpty() : true;
    }

    public static void setFromPoint(PointInfo p) {
        wrtData.fromPoint = PointInfo.copy(p);
        // Exits are worked out again each time a point is set, so they always match the latest
        // start point.
        wrtData.fromExits = getExitList(wrtData.fromPoint);
    }

    public static void setToPoint(PointInfo p) {
        wrtData.toPoint = PointInfo.copy(p);
        wrtData.toExits = getExitList(wrtData.toPoint);
    }

    /**
     * Picks the exit source by point type: type 2 parses the POI code as an integer station code
     * and asks PoiLib for that station's exits; type 3 builds a single exit from the point itself;
     * any other type parses the point's exit string. Any exception, such as a null point or a
     * non-numeric code, returns null before the count is logged.
     */
    private static ExitInfo[] getExitList(PointInfo p) {
        ExitInfo[] exits = null;
        try {
            int type = p.getType();
            if (type == 2) {
                String pcode = p.getPoiCode();
                int stationcode = Integer.parseInt(pcode);
                exits = PoiLib.getStaExitInfoList(stationcode);
            } else if(type == 3){
                exits = new ExitInfo[1];
                exits[0] = PoiLib.renewExitInfo(p);
            }else{
                exits = exitStringToExitInfoArray(p.getExitValues());
            }
        } catch (Exception e) {
            return null;
        }
        // Logs 0 when the result is null.
        LogEx.putLogF(logId, "exitlist=%d", exits == null ? 0 : exits.length);

        return exits;
    }

    /**
     * Parses an exit string whose first character is skipped, with entries separated by '+' and
     * fields separated by ','. The fields are lat, lon, direction, name and distance. For example
     * "X1,2,3,A,40+5,6,7,B,80" gives two exits. An empty string makes substring throw, and the
     * caller turns that into null.
     */
    private  static  ExitInfo[] exitStringToExitInfoArray(String sExitData  ){
        if(sExitData == null )return null;

        // The '+' is escaped because split takes a regular expression.
        String[] exits = sExitData.substring(1).split("\\+");
        ExitInfo[] ro = new ExitInfo[exits.length];
        for(int i=0 ; i< exits.length;i++){
            Argv helper = new Argv(exits[i],",", "");
            ExitInfo info =new ExitInfo();
            info.msecLat= helper.getInt(0);
            info.msecLon= helper.getInt(1);
            info.exitDir=helper.getInt(2);
            info.exitName=helper.get(3);
            info.exitDistance=helper.getInt(4);
            ro[i]=info;
            LogEx.putLog(logId, info.toString());
        }
        return  ro;
    }
    public static void setRouteData(WrtRouteInfo routeInfo) {
        wrtData.routeInfo = routeInfo;
    }

    public static void exchangeFromTo() {
        // Only the two points trade places; fromExits and toExits keep their previous values.
        PointInfo tmpLoc = wrtData.fromPoint;
        wrtData.fromPoint = wrtData.toPoint;
        wrtData.toPoint = tmpLoc;
    }

    public static PointInfo getFromPoint() {
        return wrtData.fromPoint;
    }

    public static PointInfo getToPoint() {
        return wrtData.toPoint;
    }

    public static LatLon getFromLatLng() {
        return wrtData.fromPoint != null ? wrtData.fromPoint.getLatLon() : null;
    }

    public static LatLon getToLatLng() {
        return wrtData.toPoint != null ? wrtData.toPoint.getLatLon() : null;
    }

    /**
     * Wrt設定地点の緯度経度を取得
     * @return Wrt設定地点の緯度経度
     */
    public static LatLon getWrtFromLatLon() {
        return wrtData.routeInfo != null ? wrtData.routeInfo.getOrgLocS() : null;
    }

    /**
     * Wrt設定地点の緯度経度を取得
     * @return Wrt設定地点の緯度経度
     */
    public static LatLon getWrtToLatLon() {
        return wrtData.routeInfo != null ? wrtData.routeInfo.getOrgLocG() : null;
    }

    public static ExitInfo[] getFromExits() {
        return wrtData.fromExits;
    }

    public static ExitInfo[] getToExits() {
        return wrtData.toExits;
    }

    public static boolean hasFromExits() {
        return hasExits(wrtData.fromPoint, wrtData.fromExits);
    }

    public static boolean hasToExits() {
        return hasExits(wrtData.toPoint, wrtData.toExits);
    }

    private static boolean hasExits(PointInfo pt, ExitInfo[] exits) {
        // A type 3 point never counts as having exits, even though getExitList gives it a
        // one-element array.
        return pt != null && pt.getType() != 3 && exits != null && exits.length > 0;
    }

    public static void clearFromExits() {
        wrtData.fromExits = null;
    }

    public static void clearToExits() {
        wrtData.toExits = null;
    }

    public static int getTotalDistance() {
        // Returns 0 until both a route and a goal point are set.
        if (wrtData.routeInfo != null && wrtData.toPoint != null)
            return wrtData.routeInfo.getDistance();
        return 0;
    }

    public static int getPassedDistance() {
        if (wrtData.toPoint != null)
            return wrtData.getPassedDistance();
        return 0;
    }

    public static int roundDistance(int dist) {
        return WrtGuideText.roundDistance(dist);
    }

    public static List<WrtNodeInfo> getNodeList() {
        // A new empty list is returned when there is no route, so callers can loop without a null
        // check.
        if (!isEmptyRouteInfo())
            return wrtData.routeInfo.getNodeList();
        return new ArrayList<>();
    }

    public static WrtNodeInfo getNodeInfo(int nodeIndex) {
        if (!isEmptyRouteInfo())
            return wrtData.routeInfo.getNodeInfo(nodeIndex);
        return null;
    }

    public static List<WrtLinkInfo> getLinkList() {
        if (!isEmptyRouteInfo())
            return wrtData.routeInfo.getLinkList();
        return new ArrayList<>();
    }

    public static List<WrtSymbolInfo> getMapSymbolList() {
        if (!isEmptyRouteInfo())
            return wrtData.routeInfo.getMapSymbolList();
        return new ArrayList<>();
    }

    /**
     * Flattens the nodes into [lat0, lon0, lat1, lon1, ...]. For example, 3 nodes give an array of
     * length 6.
     */
    public static int[] getNodeIntArray() {
        List<WrtNodeInfo> list = getNodeList();
        int[] ro = new int[list.size() * 2 ];
        for (int i = 0; i < list.size(); i++) {
            ro[(i * 2)] = list.get(i).getLatMsec();
            ro[(i * 2) + 1] = list.get(i).getLonMsec();
        }
        return ro;
    }

    public static int[] getLinkAttrIntArray() {
        return getLinkAttrIntArray(WrtLib.getCurrentLink());
    }

    /**
     * Returns {status, first node, last node, final node index} for a link, reading the route
     * through WrtLib. Status is 0 for a negative index, 9 for an index past the last link and 1
     * otherwise. For example, a link starting at node 4 with 3 nodes gives first node 4 and last
     * node 6. With an empty node list the final node index is -1.
     */
    public static int[] getLinkAttrIntArray(int linkIndex) {
        int totalNode = WrtLib.getNodeList().size() - 1;
        int[] arr = new int[4];

        List<WrtLinkInfo> list = WrtLib.getLinkList();
        if (linkIndex < 0) {
            arr[0] = 0;
            arr[1] = 0;
            arr[2] = 0;
            arr[3] = totalNode;
        } else if (linkIndex >= list.size()) {
            arr[0] = 9;
            arr[1] = 0;
            arr[2] = 0;
            arr[3] = totalNode;
        } else {
            arr[0] = 1;  // 正常値
            arr[1] = list.get(linkIndex).getStartNodeIndex();  // 開始ノード番号を設定
            arr[2] = list.get(linkIndex).getStartNodeIndex() + list.get(linkIndex).getNodeSize() - 1;  //終了ノード番号を設定
            arr[3] = totalNode; // 最終ノード番号
        }
        return arr;
    }

    public static int getLinkOfNode(int nodeIndex) {
        return !isEmptyRouteInfo() ? wrtData.routeInfo.getLinkOfNode(nodeIndex) : 0;
    }

    public static int getLastNodeOfLink(int linkIndex) {
        return !isEmptyRouteInfo() ? wrtData.routeInfo.getLastNodeOfLink(linkIndex) : 0;
    }

    /**
     * リンクの開始ノード番号を取得する
     * @param linkIndex リンク番号
     * @return 開始ノード番号を返す
     */
    public static int getFirstNodeOfLink(int linkIndex) {
        // Returns -1 when there is no route, unlike getLinkOfNode and getLastNodeOfLink, which
        // return 0.
        return !isEmptyRouteInfo() ? wrtData.routeInfo.getLinkInfo(linkIndex).getStartNodeIndex() : -1;
    }

    /**
     * Returns -1 when there is no route or no such link, and logs the result either way.
     */
    public static int getDistanceOfLink(int linkIndex) {
        int d = -1;
        if (!isEmptyRouteInfo()) {
            WrtLinkInfo link = wrtData.routeInfo.getLinkInfo(linkIndex);
            if (link != null) {
                d = link.getDistance();
            }
        }
        LogEx.putLogF(logId, "getDistance: link=%d dist=%d", linkIndex, d);
        return d;
    }

    /**
     * Finds the route segment closest to loc and returns the index of its first node. The search
     * starts at the current node, so it never moves backward once a node is set. It accepts only
     * segments closer than 30 when no node is set yet, and closer than 20 otherwise. If none
     * qualifies, the current node (-1 if unset) is returned. For example, with current node 5 and
     * the closest segment 7-8 at distance 12, the result is 7.
     */
    public static int findNearestNode(LatLon loc) {
        int ro = wrtData.currentNode;
        double minDistTotal = 99999;
        int indexStartFind;
        double minDist;
        if (ro < 0) {
            indexStartFind = 0;
            minDist = 30;
        } else {
            indexStartFind = ro;
            minDist = 20;
        }
        List<WrtNodeInfo> list = getNodeList();
        // Stops at size-1 because each step pairs node i with node i+1.
        for (int i = indexStartFind; i < list.size() - 1; i++) {
            LatLon node1 = list.get(i).getLatLng();
            LatLon node2 = list.get(i + 1).getLatLng();
            double d = MapUtil.getDistanceOfPtToSegline(loc, node1, node2);
            if (minDist > d) {
                minDist = d;
                ro = i;
            }
            // minDistTotal tracks the closest distance regardless of the threshold; it is used
            // only in the log line.
            if (minDistTotal > d) {
                minDistTotal = d;
            }
        }
        LogEx.putLogF(logId, "navi: findNearestNode minDist=%f/%f curNode=%d", minDist, minDistTotal, wrtData.currentNode);
        return ro;
    }


    /**
     * Returns the bearing from the first to the last node of the current link, or -1 when there is
     * no route or either node is missing.
     */
    public static float getCurrentLinkAngle() {
        if (!isEmptyRouteInfo()) {
            int index = wrtData.currentLink;
            WrtNodeInfo sn = wrtData.routeInfo.getStartNodeInfoOfLink(index);
            WrtNodeInfo en = wrtData.routeInfo.getLastNodeInfoOfLink(index);
            if(sn!=null&&en!=null){
                LatLon loc1 = sn.getLatLng();
                LatLon loc2 = en.getLatLng();
                return VMapLib.getAngleByLL(loc1.mslat(), loc1.mslon(), loc2.mslat(), loc2.mslon());
            }
        }
        return -1;
    }


    public static void setCurrentInfo(LatLon projLoc, int currentNode) {
        wrtData.currentProjLoc = projLoc;
        wrtData.currentNode = currentNode;
        // The link is always derived from the node, so the two stay consistent.
        wrtData.currentLink = getLinkOfNode(currentNode);
    }

    public static boolean hasArrived() {
        // Arrival means the current node is the route's last node.
        return !isEmptyRouteInfo() && wrtData.currentNode == wrtData.routeInfo.getNodeCount() - 1;
    }

    /**
     * Moves the position to the start node of nextLink. When nextLink equals the link count, it
     * moves to the last node of the final link. For example, with 4 links, nextLink 4 goes to the
     * last node of link 3. A larger index, or an empty route, returns false and changes nothing.
     */
    public static boolean forwardLink(int nextLink) {
        if (isEmptyRouteInfo()) {
            return false;
        } else if (nextLink < wrtData.routeInfo.getLinkCount()) {
            int newStartNode = wrtData.routeInfo.getLinkInfo(nextLink).getStartNodeIndex();
            setCurrentInfo(getLatLonOfNode(newStartNode), newStartNode);
            return true;
        } else if (nextLink == wrtData.routeInfo.getLinkCount()) {
            // 最終リンクのリンクで目的地に到着する場合
            int newStartNode = wrtData.routeInfo.getLinkInfo(nextLink - 1).getLastNodeIndex();
            setCurrentInfo(getLatLonOfNode(newStartNode), newStartNode);
            return true;
        } else {
            return false;
        }
    }

    public static void setCurrentNode(int index) {
        wrtData.currentNode = index;
        wrtData.currentLink = getLinkOfNode(index);
    }

    public static int getCurrentLink() {
        return wrtData.currentLink;
    }

    public static int getCurrentNode() {
        return wrtData.currentNode;
    }

    /**
     * Only computes a link index and changes no state. It returns the next link once the distance
     * to the current link's end node truncates to 0, and the current link otherwise.
     */
    public static int getNaviCurrentLink(LatLon nowLoc) {
        int ro;
        int link = wrtData.currentLink;

        if (isEmptyRouteInfo()) {
            ro = link;
        } else {
            WrtNodeInfo endNode = wrtData.routeInfo.getLastNodeInfoOfLink(link);
            if (endNode != null && nowLoc != null) {
                int endDist = (int) MapUtil.getDistance(nowLoc, endNode.getLatLng());
                if (endDist <= 0) {
                    ro = link + 1;
                } else {
                    ro = link;
                }
            } else {
                ro = link;
            }
        }

        return ro;
    }

    public static int getCourseOfLink(int nextLink) {
        if (!isEmptyRouteInfo()) {
            WrtLinkInfo link = wrtData.routeInfo.getLinkInfo(nextLink);
            if (link != null) {
                return link.getCourse();
            }
        }
        return -1;
    }

    public static int getRemainDistanceOfLink(int currentLinkIndex) {
        int ro = 0;
        if (!isEmptyRouteInfo()) {
            // Measures from the stored projected location along the stored current link.
            LatLon loc = wrtData.currentProjLoc;
            int link = wrtData.currentLink;
            ro = wrtData.routeInfo.getRemainDistanceOfLink(link, loc);
        }
        return ro;
    }

    public static LatLon getLatLonOfNode(int nodeIndex) {
        if (!isEmptyRouteInfo()) {
            WrtNodeInfo node = wrtData.routeInfo.getNodeInfo(nodeIndex);
            if (node != null) {
                return node.getLatLng();
            }
        }
        return null;
    }

    public static int getProgress() {
        return wrtData.getProgress();
    }

    public static int getProgressOfNode(int nodeIndex) {
        return wrtData.getProgressOfNode(nodeIndex);
    }

    public static String getArrivalGuideText() {
        // Uses the last link's arrival text, or an empty string when there is no route.
        return !isEmptyRouteInfo() ? wrtData.routeInfo.getLastLinkInfo().getArrivalGuideText() : "";
    }

    /**
     * Speaks nothing when there is no route, text-to-speech is off, or speech is already playing.
     * Otherwise it speaks when the current link's guide has not been spoken (flag 0) or at least
     * spcount has elapsed since speech.
     */
    public static void speakExtraGuide(LatLon nowLoc, int spcount) {
        if (isEmptyRouteInfo() || !TextSpeech.enabled()) return;

        if (TextSpeech.isSpeaking()) return;
        WrtLinkInfo nowLink = wrtData.routeInfo.getLinkInfo(wrtData.currentLink);
        if ((nowLink != null && nowLink.getGuideSpoken() == 0)
                || TextSpeech.getElapsedSpeaking() >= spcount) {
            String showText = getExtraGuideMsg(nowLoc);
            if (showText != null) {
                TextSpeech.ttsSpeak(showText);
            }
        }
    }

    /**
     * On entering a link other than the first whose guide flag is 0, it first uses the previous
     * link's text, unless that link's flag is 2. Otherwise it builds the current link's text. An
     * unspoken link gets the rounded remaining route distance and estimated minutes: for example
     * total 2300 minus passed 1000 gives 1300 and 20 minutes. A spoken link gets the distance left
     * on the link with minutes 0. It returns null when no text applies.
     */
    public static String getExtraGuideMsg(LatLon nowLoc) {
        if (isEmptyRouteInfo()) return null;
        String showText = null;
        int currentLink = wrtData.currentLink;
        WrtRouteInfo info = wrtData.routeInfo;
        WrtLinkInfo nowLink = info.getLinkInfo(currentLink);
        if (nowLink != null) {
            if (currentLink > 0 && nowLink.getGuideSpoken() == 0) {
                WrtLinkInfo preLink = info.getLinkInfo(currentLink - 1);
                if (preLink.getGuideSpoken() != 2) {
                    showText = preLink.getVoiceGuideText(0, 0);
                }
            }
            if (showText == null && wrtData.currentProjLoc != null) {
                int dist = 0;
                int min = 0;
                if (nowLink.getGuideSpoken() == 0) {
                    dist = roundDistance(getTotalDistance() - getPassedDistance());
                    min = calcEstimateTime(dist);
                } else {
                    dist = info.getRemainDistanceOfLink(currentLink, wrtData.currentProjLoc);
                }
                showText = nowLink.getVoiceGuideText(dist, min);
            }
        }
        return showText;
    }

    public static void stopSpeakGuide() {
        TextSpeech.ttsStop();
    }

    public static String getRemainingDistanceText(int remDist, int turn) {
        String ro = WrtGuideText.getRemainingDistanceText(remDist, turn);
        // The language comes from WrtLib.getLang(), not directly from the stored lang field.
        ro = WrtGuideText.translateRemainingDistanceText(WrtLib.getLang(), ro);
        return ro;
    }

    public static void setLang(String lang) {
        wrtData.lang = lang;
    }

    public static String getLang() {
        return wrtData.lang;
    }

    /**
     * Rounds distance*60/4000 to the nearest integer, with a minimum of 1. For example 1000 gives
     * 15.5, which truncates to 15, and 10 gives 0.65, which truncates to 0 and is raised to 1.
     */
    public static int calcEstimateTime(int totalDistance) {
        int ro = (int) (totalDistance * 60.0 / 4000.0 + 0.5);
        return (ro < 1) ? 1 : ro;
    }

}
