/*
 * Parses a route-search response into node, link and symbol lists plus header values, then answers
 * index and distance queries over them. setRouteSearchInfo has WrtJNILib split the response into
 * six text parts, while setDemoRouteSearchInfo cuts the same parts out of a sectioned demo text.
 * Both feed parseWrtRes and turn any exception into STATUS_DATA_ERROR. parseWrtRes numbers each
 * link's nodes from a running index and builds the node-to-link and link-to-last-node tables used
 * by the lookup methods. releaseLists clears the parsed state and nulls the lists, after which the
 * index getters return null or 0.
 */
package jp.co.draralor.libs.wrt;

import java.util.ArrayList;
import java.util.List;

import jp.co.draralor.common.LatLon;
import jp.co.draralor.common.PointInfo;
import jp.co.draralor.common.utils.LogEx;
import jp.co.draralor.common.utils.TextUtils;
import jp.co.draralor.map.MapUtil;

public class WrtRouteInfo {

    /**
     * Log channel for every LogEx call in this class, shared by all instances.
     */
    private static int logId;

    /*--- 変数 ---*/
    private String requestedURL = null;
    /**
     * Kept after parsing because addExitData scans it for exit names and replaceGuideText edits
     * it.
     */
    private String resText = null;

    /**
     * Station-exit flags from header fields 1 and 2; -1 means none, and a value of 0 or more makes
     * setRouteSearchInfo look up the exit names.
     */
    private int exit0 = -1;
    private int exit1 = -1;

    private int errorCode = 0;
    /**
     * Header coordinates of the requested start and goal, returned as new LatLon objects by
     * getOrgLocS and getOrgLocG.
     */
    private int slat = 0;
    private int slon = 0;
    private int glat = 0;
    private int glon = 0;
    private int time = 0;
    private int distance = 0;
    private int linkCount = 0;
    private int nodeCount = 0;
    private int symbolCount = 0;

    /**
     * Holds the character code of the first character of a header field, so a field "N" stores 78.
     */
    private int dirFromExit = -1;  // 駅出入口方向
    private int dirToExit = -1;    // 駅出入口方向

    private String fromExitName = "";
    private String toExitName = "";

    private List<WrtNodeInfo> nodeList = new ArrayList<>();
    private List<WrtLinkInfo> linkList = new ArrayList<>();
    private List<WrtSymbolInfo> symbolList = new ArrayList<>();
    /**
     * Holds only symbols whose kind is not 75, while symbolList keeps all of them.
     */
    private List<WrtSymbolInfo> mapSymbolList = new ArrayList<>();

    /**
     * linkOfNode maps a node index to the link that owns it, and lastNodeOfLink maps a link index
     * to its last node index; parseWrtRes builds both at its end.
     */
    private int[] linkOfNode = null;
    private int[] lastNodeOfLink = null;

    private WrtNodeInfo startNode = null;
    private WrtNodeInfo goalNode = null;

    /* コンストラクタ */
    public WrtRouteInfo() {
    }

    public static void setLogId(int logLevel) {
        logId = logLevel;
    }

    /* メソッド */

    /** 変数を初期化する */
    public void releaseLists() {
        exit0 = 0;
        exit1 = 0;

        errorCode = 0;
        slat = 0;
        slon = 0;
        glat = 0;
        glon = 0;
        time = 0;
        distance = 0;
        nodeCount = 0;
        linkCount = 0;

        // Each node and link is cleared before its list is dropped; afterwards getNodeList and
        // getLinkList return null and the index lookups return null or 0.
        if (nodeList != null) {
            for (WrtNodeInfo node : nodeList) {
                node.clear();
            }
            nodeList = null;
        }
        if (linkList != null) {
            for (WrtLinkInfo link : linkList) {
                link.clear();
            }
            linkList = null;
        }

        linkOfNode = null;
        lastNodeOfLink = null;

        startNode = null;
        goalNode = null;
    }   // releaseLists()

    /* guideInfoをリフレッシュする*/
    public void clearSpokenStatus() {
        if (linkList != null) {
            for (WrtLinkInfo link : linkList) {
                link.clearSpokenStatus();
            }
        }
    }   // clearSpokenStatus()

    /*** 経路探索結果データをセットする
     *  @param	String res		ウェイポイント経路探索のレスポンステキスト
     *  @return int(errorCode)
     ***/
    public int setRouteSearchInfo(String res) {
        // The raw response is stored first so addExitData can scan it, even though parsing works
        // on the split parts.
        resText = res;
        try {
            byte[] bRes = TextUtils.stringToBytes(res, WrtJNILib.charSetName);
            byte[][] parts = new byte[6][];
            // WrtJNILib fills the six slots, which are read below as header, node, link, landmark
            // and two guide texts; a nonzero return is reported as a data error.
            if (WrtJNILib.getRouteInfo(2, bRes, parts) != 0) {
                throw new IllegalArgumentException("restext");
            }
            byte [] bHeader            = parts[0];
            byte [] bNodeText          = parts[1];
            byte [] bLinkText          = parts[2];
            byte [] bMapLandmarkText   = parts[3];
            byte [] bTrafficText       = parts[4];
            byte [] bTrafficText2      = parts[5];
            LogEx.putLogF(logId, "header_text=%d bytes. %s", bHeader.length, TextUtils.bytesToString(bHeader, WrtJNILib.charSetName));
            LogEx.putLogF(logId, "node_text  =%d bytes.", bNodeText.length);
            LogEx.putLogF(logId, "link_text  =%d bytes.", bLinkText.length);
            LogEx.putLogF(logId, "symbol_text=%d bytes. %s", bMapLandmarkText.length, TextUtils.bytesToString(bMapLandmarkText, WrtJNILib.charSetName));
            LogEx.putLogF(logId, "sguide_text=%d bytes. %s", bTrafficText.length, TextUtils.bytesToString(bTrafficText, WrtJNILib.charSetName));
            LogEx.putLogF(logId, "vguide_text=%d bytes. %s", bTrafficText2.length, TextUtils.bytesToString(bTrafficText2, WrtJNILib.charSetName));
            
            String headerText = TextUtils.bytesToString(bHeader, WrtJNILib.charSetName);
            String nodeText = TextUtils.bytesToString(bNodeText, WrtJNILib.charSetName);
            String linkText = TextUtils.bytesToString(bLinkText, WrtJNILib.charSetName);
            String mapLandmarkText = TextUtils.bytesToString(bMapLandmarkText, WrtJNILib.charSetName);
            String trafficText = TextUtils.bytesToString(bTrafficText, WrtJNILib.charSetName);
            String trafficText2 = TextUtils.bytesToString(bTrafficText2, WrtJNILib.charSetName);

            String[] header    = headerText.split("\n");
            String[] nodeLines = nodeText.split("\n");
            String[] linkLines = linkText.split("\n");
            String[] symbols   = mapLandmarkText.split("\n");
            String[] guides    = trafficText.split("\n");
            String[] vguides   = trafficText2.split("\n");

            // The returned value is header field 0, and exit names are fetched only when it is 0.
            errorCode = parseWrtRes(header, nodeLines, linkLines, symbols, guides, vguides);
            if (errorCode == 0) {
                if (exit0 >= 0 || exit1 >= 0) {
                    // 出発,目的に駅出入口がある場合
                    addExitData();
                }
            }

        } catch (IllegalArgumentException iae) {
            LogEx.putErrorLogF(logId, "data err: %s", iae.toString());
            // Both exception paths leave errorCode at STATUS_DATA_ERROR, so isEmpty then reports
            // true.
            errorCode = WrtRouteInfo.STATUS_DATA_ERROR;
        } catch (Exception e) {
            LogEx.putErrorLogF(logId, "data error: " + e.toString());
            e.printStackTrace();
            errorCode = WrtRouteInfo.STATUS_DATA_ERROR;
        }

        return errorCode;
    }   // setRouteSearchInfo()

    /*** デモ経路情報のセット
     *  @param  String lang     言語（[lang:xx] 行で対象の部分を選ぶ）
     *  @param  String demo     デモ経路の経路探索結果
     *  @param  PointInfo start 出発地（info行の名称と出発座標をセットする）
     *  @param  PointInfo goal  目的地（info行の名称と目的座標をセットする）
     *  @return int(errorCode)
     ***/
    public int setDemoRouteSearchInfo(String lang, String demo, PointInfo start, PointInfo goal) {
        // Carriage returns are stripped so that lines compare equal to the section headers.
        String[] lines = demo.replace("\r", "").split("\n");
        String section = "";
        String buf = "";
        String[] header = null;
        String[] nodeLines = null;
        String[] linkLines = null;
        String[] symbols = null;
        String[] guides = null;
        String[] vguides = null;
        String[] fields = null;
        // Lines before any [lang:...] marker are always taken; a marker switches selection on only
        // when it ends with the requested code plus ']', so lang "en" matches "[lang:en]".
        boolean langflg = true;
        for (String line: lines) {
            if (line.startsWith("[lang:")) {
                langflg = line.endsWith(lang + "]");
            } else if (langflg) {
                switch (line) {
                    case "header:":
                    case "node:":
                    case "link:":
                    case "symbol:":
                    case "guide:":
                    case "vguide:":
                    case "info:":
                    case "end:":
                        // 直前のセクションをパースする
                        switch(section) {
                            case "header:":
                                header = buf.split("\n");
                                break;
                            case "node:":
                                nodeLines = buf.split("\n");
                                break;
                            case "link:":
                                linkLines = buf.split("\n");
                                break;
                            case "symbol:":
                                symbols = buf.split("\n");
                                break;
                            case "guide:":
                                guides = buf.split("\n");
                                break;
                            case "vguide:":
                                vguides = buf.split("\n");
                                break;
                            case "info:":
                                // Only the first info line is used; its ';'-separated fields give
                                // the start name and then the goal name.
                                fields = buf.split("\n")[0].split(";");
                                break;
                            default:
                                break;
                        }

                        section = line;
                        buf = "";
                        break;

                    default:
                        buf += line + "\n";
                        break;
                }
            }
        }

        try {
            // A missing header, node, link or guide section leaves its array null and the
            // resulting exception ends as STATUS_DATA_ERROR; a missing info section fails the same
            // way at fields[0].
            errorCode = parseWrtRes(header, nodeLines, linkLines, symbols, guides, vguides);
            // The points receive type 1, the parsed names and the header coordinates even when the
            // header's error code is nonzero.
            start.setTypeAndName(1, fields[0]);
            start.setLatLon(getOrgLocS());
            goal.setTypeAndName(1, fields[1]);
            goal.setLatLon(getOrgLocG());

        } catch (Exception e) {
            LogEx.putErrorLogF(logId, "data error: " + e.toString());
            errorCode = WrtRouteInfo.STATUS_DATA_ERROR;
        }

        return errorCode;
    }   // setDemoRouteSearchInfo()

    private int parseWrtRes(String[] header, String[] nodeLines, String[] linkLines,
            String[] symbols, String[] guides, String[] vguides) {
        // Limit -1 keeps trailing empty fields so the positional indexes stay fixed.
        String[] fields = header[0].split(",", -1);
        if (fields.length < 11) throw new IllegalArgumentException("headerLine");

        errorCode = Integer.parseInt(fields[0]);
        exit0 = Integer.parseInt(fields[1]);
        exit1 = Integer.parseInt(fields[2]);
        slat = Integer.parseInt(fields[3]);
        slon = Integer.parseInt(fields[4]);
        glat = Integer.parseInt(fields[5]);
        glon = Integer.parseInt(fields[6]);
        time = Integer.parseInt(fields[7]);
        distance = Integer.parseInt(fields[8]);
        linkCount = Integer.parseInt(fields[9]);
        nodeCount = Integer.parseInt(fields[10]);
        // Fields 11 to 13 are read as well, so a header with fewer than 14 fields throws an index
        // exception that callers also map to STATUS_DATA_ERROR.
        symbolCount = Integer.parseInt(fields[11]);
        // Stores the char code of the field's first character; an empty field throws.
        dirFromExit = fields[12].charAt(0);
        dirToExit = fields[13].charAt(0);

        // Each text must supply at least as many lines as the header declares; extra lines are
        // ignored.
        if (nodeLines.length < nodeCount) throw new IllegalArgumentException("nodeLines");
        if (linkLines.length < linkCount) throw new IllegalArgumentException("linkLines");
        if (guides.length < linkCount) throw new IllegalArgumentException("guideLines");

        // Entries are appended to the existing lists, so parsing twice into one instance
        // accumulates them.
        for (int i = 0; i < nodeCount; i++) {
            WrtNodeInfo node = new WrtNodeInfo(nodeLines[i]);
            nodeList.add(node);
        }

        for (int i = 0; i < symbolCount; i++) {
            WrtSymbolInfo symbol = new WrtSymbolInfo(symbols[i]);
            symbolList.add(symbol);
            if (symbol.getKind() != 75) mapSymbolList.add(symbol);
        }

        // Consecutive links share their junction node, so each link starts where the previous one
        // ended: with node sizes 3 and 4, link 0 starts at node 0, link 1 at node 2, and a third
        // link would start at node 5.
        int rp_node = 0;
        for (int i = 0; i < linkCount; i++) {
            WrtLinkInfo link = new WrtLinkInfo(linkLines[i]);
            link.setNodeIndex(rp_node);
            rp_node += link.getNodeSize() - 1;
            // Guide text turns ';' into '<br>', while voice text turns ';' into line breaks.
            link.setGuideText(guides[i].replace(";", "<br>"));
            link.setVoiceGuideText(vguides[i].replace(';', '\n'));
            linkList.add(link);
        }
        if (!nodeList.isEmpty()) {
            startNode = nodeList.get(0);
            goalNode = nodeList.get(nodeList.size() - 1);
        }

        // ノードからリンクを返すための表を作成
        linkOfNode = new int[nodeList.size()];
        lastNodeOfLink = new int[linkList.size()];
        // Shared junction nodes are written twice and keep the later link: if link 0 spans nodes
        // 0..2 and link 1 spans 2..5, then linkOfNode[2] is 1.
        for (int link_idx = 0; link_idx < linkList.size(); link_idx++) {
            int rp_node_top = linkList.get(link_idx).getStartNodeIndex();
            int rp_node_tail = linkList.get(link_idx).getLastNodeIndex();
            for (int node_idx = rp_node_top; node_idx <= rp_node_tail; node_idx++) {
                linkOfNode[node_idx] = link_idx;
            }
            lastNodeOfLink[link_idx] = rp_node_tail;
        }

        return errorCode;
    }

    /* 駅出入口名を取得するメソッド */
    private void addExitData() {
        // Scans the stored response line by line and stops at the first exit1_name line, so an
        // exit0_name line after it is never read.
        String[] lines = resText.split("\n");
        for (String line: lines) {
            if (line.contains("exit0_name=")) {
                fromExitName = extractExitName(line);
            }
            if (line.contains("exit1_name=")) {
                toExitName = extractExitName(line);
                break;  // ゴール地点の情報まで来たら終了
            }
        }
    }

    private String extractExitName(String line) {
        // Takes everything from the first 【 and deletes every 【 and 】, so "x【A】B" gives "AB"; a
        // line with no 【 yields an empty name.
        int idx = line.indexOf("【");
        if (idx == -1) return "";
        String name = line.substring(idx).replaceAll("[【】]", "");
        LogEx.putLogF(logId, "Extract exit: %s", name);
        return name;
    }

    /* 経路探索結果のGuideTextを置換する */
    public void replaceGuideText(String key, String value) {
        // Iterates up to linkCount from the header rather than the list size, and also rewrites
        // resText so getResText returns the replaced text.
        for (int i = 0; i < linkCount; i++) {
            linkList.get(i).replaceGuideText(key, value);
        }
        resText = resText.replace(key, value);
    }
    
    /* 経路探索結果が異常かどうか */
    public boolean isEmpty() {
        // A route needs at least two nodes to count as non-empty; any nonzero error code also
        // counts as empty.
        return (errorCode != 0 || nodeCount < 2);
    }

    /* リクエストURLをセットする */
    public void setRequestedURL(String url) {
        requestedURL = url;
    }

    public String getRequestedURL() {
        return requestedURL;
    }

    /* 経路探索結果のString（Restex） */
    public void setResText(String res) {
        resText = res;
    }

    public String getResText() {
        return resText;
    }

    /* 駅出入口フラグを取得するメソッド */
    public int getExit0() {
        return exit0;
    }

    /* 駅出入口フラグを取得するメソッド */
    public int getExit1() {
        return exit1;
    }

    /* エラーコードを取得するメソッド */
    public int getError() {
        return errorCode;
    }

    /* 出発地から目的地までの所要時間を取得するメソッド */
    public int getTime() {
        return time;
    }

    /* 出発地から目的地までの距離を取得するメソッド */
    public int getDistance() {
        return distance;
    }

    /* 出発の駅出入口方向を取得するメソッド */
    public int getDirFromExit() {
        return dirFromExit;
    }

    /* 到着の駅出入口方向を取得するメソッド */
    public int getDirToExit() {
        return dirToExit;
    }

    /** 出発地駅出入口名を取得するメソッド */
    public String getFromExitName() {
        return fromExitName;
    }

    /** 到着地駅出入口名を取得するメソッド */
    public String getToExitName() {
        return toExitName;
    }

    /** 入力座標（出発地）を取得するメソッド */
    public LatLon getOrgLocS() {
        // Returns a new LatLon built from the header integers on each call.
        return new LatLon(slat, slon);
    }

    /** 入力座標（目的地）を取得するメソッド */
    public LatLon getOrgLocG() {
        return new LatLon(glat, glon);
    }

    /** 経路の始点ノードの座標を取得するメソッド */
    public LatLon getLocS() {
        // Returns null before parsing or when no nodes were parsed.
        return (startNode != null) ? startNode.getLatLng() : null;
    }

    /** 経路の終点ノードの座標を取得するメソッド */
    public LatLon getLocG() {
        return (goalNode != null) ? goalNode.getLatLng() : null;
    }

    /**経路探索結果のノード数を取得するメソッド*/
    public int getNodeCount() {
        return nodeCount;
    }

    /**経路探索結果のリンク数を取得するメソッド*/
    public int getLinkCount() {
        return linkCount;
    }

    /** 経路の始点ノードを取得するメソッド */
    public WrtNodeInfo getStartNode() {
        return startNode;
    }

    /** 経路の終点ノードを取得するメソッド */
    public WrtNodeInfo getEndNode() {
        return goalNode;
    }

    /** nodeListを取得するメソッド */
    public List<WrtNodeInfo> getNodeList() {
        return nodeList;
    }

    /** linkListを取得するメソッド */
    public List<WrtLinkInfo> getLinkList() {
        return linkList;
    }

    /** SymbolList (ALL)を取得するメソッド */
    public List<WrtSymbolInfo> getSymbolList() {
        return symbolList;
    }

    /** SymbolList (WrtNavi以外)を取得するメソッド */
    public List<WrtSymbolInfo> getMapSymbolList() {
        return mapSymbolList;
    }

    /** ノードindex → リンクindex */
    public int getLinkOfNode(int nodeIdx) {
        // Returns 0 when the table is missing or the index is out of range, which cannot be told
        // apart from link 0.
        if (linkOfNode != null && nodeIdx >= 0 && nodeIdx < linkOfNode.length) return linkOfNode[nodeIdx];
        return 0;
    }

    /** リンクindex → 終点ノードindex */
    public int getLastNodeOfLink(int linkIdx) {
        if (lastNodeOfLink != null && linkIdx >= 0 && linkIdx < lastNodeOfLink.length) return lastNodeOfLink[linkIdx];
        return 0;
    }

    /** 指定位置のnodeInfoを取得する */
    public WrtNodeInfo getNodeInfo(int idx) {
        // Bounds-checked lookup that returns null for a missing list or an out-of-range index;
        // getStartNodeInfoOfLink and getLastNodeInfoOfLink rely on it to pass a bad index through
        // as null.
        if (nodeList != null && idx >= 0 && idx < nodeList.size()) return nodeList.get(idx);
        return null;
    }

    /* 指定のリンクの始点ノードを取得するメソッド */
    public WrtNodeInfo getStartNodeInfoOfLink(int linkIdx) {
        WrtLinkInfo link = getLinkInfo(linkIdx);
        return (link == null) ? null :  getNodeInfo(link.getStartNodeIndex());
    }

    /* 指定のリンクの終点ノードを取得するメソッド */
    public WrtNodeInfo getLastNodeInfoOfLink(int linkIdx) {
        WrtLinkInfo link = getLinkInfo(linkIdx);
        return (link == null) ? null :  getNodeInfo(link.getLastNodeIndex());
    }

    /* 指定位置のlinkInfoを取得する */
    public WrtLinkInfo getLinkInfo(int idx) {
        if (linkList != null && idx >= 0 && idx < linkList.size()) return linkList.get(idx);
        return null;
    }

    /* 経路の最初のリンクを取得するメソッド */
    public WrtLinkInfo getStartLinkInfo() {
        return getLinkInfo(0);
    }

    /* 経路の最後のリンクを取得するメソッド */
    public WrtLinkInfo getLastLinkInfo() {
        // With no links this asks for index -1 and so returns null.
        return getLinkInfo(linkCount - 1);
    }

    /* 指定のリンクの射影点から残距離を求める*/
    public int getRemainDistanceOfLink(int linkIdx, LatLon proj) {
        WrtLinkInfo link = getLinkInfo(linkIdx);
        if (link == null) {
            LogEx.putErrorLogF(logId, "data err: remainDist: link=%d proj=%d", linkIdx, proj.getIndex());
            return 0;
        }
        // proj's index is taken as the node before the projected point, so summing starts at the
        // following node and runs to the link's end from getLastNodeIndexOfShortLinks; index 4
        // with end node 6 sums proj to node 5 plus node 5 to node 6.
        int node_idx = proj.getIndex() + 1;
        int node_idx_end = link.getLastNodeIndexOfShortLinks();
        if (node_idx < link.getStartNodeIndex()) {
            LogEx.putErrorLogF(logId, "data err: remainDist: link=%d proj=%d", linkIdx, proj.getIndex());
            return 0;
        } else if (node_idx > node_idx_end) {
            return 0;
        }
        LatLon proj1 = getNodeInfo(node_idx).getLatLng();
        double remainDist = MapUtil.getDistance(proj, proj1);
        // ノードの間の距離を加算
        while (node_idx < node_idx_end) {
            node_idx++;
            LatLon proj2 = getNodeInfo(node_idx).getLatLng();
            remainDist +=  MapUtil.getDistance(proj1, proj2);
            proj1 = proj2;
        }
        // The sum is truncated toward zero, so 12.9 becomes 12.
        return (int) remainDist;
    }

    /* ステータス・定数 */
    public static final int STATUS_OK = 0;			   //経路探索成功

    /**
     * Returned by both setters for any parse or decoding exception; other nonzero values come from
     * header field 0.
     */
    public static final int STATUS_DATA_ERROR = -2;        //データ異常

}   // class WrtRouteInfo
