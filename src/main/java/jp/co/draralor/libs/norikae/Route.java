/*
 * Parses one route of a transfer-search result, given as an array of text rows, into totals, exit
 * points, a list of Path segments with their reservation plan lines, and departure and arrival
 * Calendars. The constructor does all parsing in a fixed order: the comma-separated summary row,
 * the operation and line-info rows, the two exit rows, then the per-path row groups. Only after
 * the paths exist does it derive the time flags, the dates and the RouteBlock list. The getters
 * expose these values, and getPoints and getShortSummary walk the RouteBlock list, reading even
 * indices as point blocks and odd indices as line blocks.
 */
package jp.co.draralor.libs.norikae;

import java.util.ArrayList;
import java.util.Calendar;

import jp.co.draralor.common.LatLon;
import jp.co.draralor.common.PointInfo;
import jp.co.draralor.libs.comm.Argv;

public class Route {
    private int index;                          // 路線インデックス
    private int pathCount;                      // パス数
    private String evaluationFlags;             // 評価フラグ（最速・最安・楽ちん）
    private int totalTime;                      // 総移動時間
    private int totalFare;                      // 総運賃
    private int totalIcFare;                    // 総運賃（IC）
    private ArrayList<String> operationDetails; // 運行詳細
    private ArrayList<LineInfoItem> lineInfoItems;
    private ArrayList<LineInfoItem> constructInfoItems;
    /**
     * Stays null when the exit flag read in the constructor is 0; the same holds for
     * arriveExitPoint.
     */
    PointInfo departExitPoint;            // 出発側の出口情報
    PointInfo arriveExitPoint;            // 到着側の出口情報
    /**
     * Zero when the exit row's first field is 0, in which case no exit point is built.
     */
    private int departExitFlag;
    private int arriveExitFlag;
    private int departTimeFlag;                 // 出発時刻フラグ
    private int arriveTimeFlag;                 // 到着時刻フラグ
    private Calendar departDate;                // 出発時刻（日付）
    private Calendar arriveDate;                // 到着時刻（日付）
    private boolean pastDepartTime;             // 出発時刻を過ぎているか
    private ArrayList<Path> paths;              // パス
    private String busbookpParams;              // 高速バス予約パラメータ
    private String busbookp2Params;             // 高速バス予約パラメータ（busbookp2）
    private boolean fastRoute;                  // 最速フラグ
    private boolean cheapRoute;                 // 最安フラグ
    private boolean easyRoute;                  // 楽ちんフラグ
    private int interchangeCount;               // 乗り換え数
    ArrayList<PointInfo> points;                // 全経過地
    /**
     * Built last in the constructor by RouteBlock.create from the finished paths.
     */
    private ArrayList<RouteBlock> routeBlocks;
    private boolean walkOnlyRoute;

    private int draralorLiveCount = 0;
    private ArrayList<String> draralorLive = new ArrayList<>();

    /**
     * コンストラクタ
     *
     * @param src : 経路詳細の配列
     */
    public Route(String[] src,boolean isPlusRoute) {
        paths = new ArrayList<>();
        busbookpParams = null;
        busbookp2Params = null;
        fastRoute = false;
        cheapRoute = false;
        easyRoute = false;
        interchangeCount = 0;
        points = new ArrayList<>();

        departExitFlag = 0;
        arriveExitFlag = 0;

        // Rows before this index are fixed header rows. A plus route has one extra header row, so
        // its path data begins at row 8 instead of 7.
        int dataStartIdx = isPlusRoute ? 8 : 7;

        String routeDetails = src[0];
        String operationDetail = src[1];
        String summaryLineInfo = src[2];
        String summaryConstructInfo = src[3];
        String separator = ",";

        // The summary row fields are, in order: index, path count, evaluation flags, total time,
        // total fare and IC fare, then the departure and arrival dates, which are read further
        // down at positions 6 and 7.
        Argv argv = new Argv(routeDetails, separator,"");
        index = argv.getInt(0);
        pathCount = argv.getInt(1);
        evaluationFlags = argv.get(2);
        totalTime = argv.getInt(3);
        totalFare = argv.getInt(4);
        totalIcFare = argv.getInt(5);

        operationDetails = parseOperationDetails(operationDetail);

        lineInfoItems = parseLineInfoItems(summaryLineInfo);

        constructInfoItems = parseLineInfoItems(summaryConstructInfo);

        String departedInfo = src[5];
        String arrivedInfo = src[6];

        Argv argvDepartedInfo = new Argv(departedInfo, separator,"");
        departExitFlag = argvDepartedInfo.getInt(0);
        // The exit row holds the flag, a name, a field passed to setExitInfo, and then two integer
        // coordinates at fields 3 and 4 that become the exit point's LatLon.
        if (departExitFlag != 0) {
            LatLon latLon = new LatLon( argvDepartedInfo.getInt(3), argvDepartedInfo.getInt(4) );
            departExitPoint = new PointInfo(argvDepartedInfo.get(1), 3, latLon, 1);
            departExitPoint.setExitInfo( latLon, argvDepartedInfo.get(2), "" );
        }

        Argv argvArrivedInfo = new Argv(arrivedInfo, separator,"");
        arriveExitFlag = argvArrivedInfo.getInt(0);
        if (arriveExitFlag != 0) {
            LatLon latLon = new LatLon( argvArrivedInfo.getInt(3), argvArrivedInfo.getInt(4) );
            arriveExitPoint = new PointInfo(argvArrivedInfo.get(1), 3, latLon, 1);
            arriveExitPoint.setExitInfo( latLon, argvArrivedInfo.get(2), "" );
        }

        // Every path must take the same number of rows, so the rows after the header must divide
        // evenly by pathCount. A pathCount of 0 makes the modulo throw ArithmeticException
        // instead.
        if (((src.length - dataStartIdx) % pathCount) != 0) {
            throw new IllegalArgumentException();
        }
        // For example, 17 rows with a start index of 7 and a pathCount of 2 leave 10 rows, so
        // colCount is 5: two Path rows and three plan rows per path. colCount must be at least 2
        // for the Path rows to exist.
        int colCount = (src.length - dataStartIdx) / pathCount;
        boolean flag = false;
        // i steps to the first row of each group, so path k spans rows dataStartIdx + k*colCount
        // through dataStartIdx + k*colCount + colCount - 1, and exactly pathCount paths are added.
        for (int i = 0; i < (pathCount * colCount); i = i + colCount) {
            Path path = new Path(new String[]{src[dataStartIdx + i], src[dataStartIdx + i +1]},isPlusRoute);
            paths.add(path);

            // The first path that is neither direct nor walking only sets flag, and each later
            // such path adds one interchange. Three such paths give a count of 2, and direct or
            // walking paths never add to it.
            if( path.isDirect() == false && path.isWalkPath() == false ){
                if (flag){
                    interchangeCount++;
                }

                flag = true;
            }

            // Rows after the first two of a group are plan lines. Their first comma field picks
            // how each is handled, and unknown keys are ignored.
            for ( int j = 2; j < colCount; j++) {
                 String planLine = src[dataStartIdx + (i +j)];
                 String[] planArg = planLine.split(",");
                 switch (planArg[0]) {
                     case "busbookp":
                     case "busbookp2":
                     case "busbook":
                     case "jtravel":
                     case "lcc":
                         // These plan lines count only when their second field parses to exactly
                         // 1. A missing or non-numeric field is caught, and then the break leaves
                         // the switch without storing the line, as it does for any other value.
                         try {
                             if (Integer.parseInt(planArg[1]) != 1) {
                                 break;
                             }
                         } catch (Exception e) {
                             break;
                         }
                         // The two bus keys store their third field on the route, so a later
                         // path's line replaces an earlier one. The remaining keys are kept on the
                         // path as whole lines.
                         if(planArg[0].equals("busbookp2")) {
                             busbookp2Params = planArg[2];
                         }else if( planArg[0].equals("busbookp")) {
                             busbookpParams = planArg[2];
                         }else {
                             path.reservations.add(planLine);
                         }
                         break;
                     case "kintetsu":
                     case "kyushu":
                         // These keys only need a second field to be kept; its value is not
                         // checked.
                         if( planArg.length >= 2 ) {
                             path.reservations.add(planLine);
                         }
                         break;
                }
            }
        }

        // The first path supplies the departure data, and the path at pathCount - 1 supplies the
        // arrival data.
        Path departPath = paths.get(0);
        Path arrivePath = paths.get(pathCount - 1);
        departTimeFlag = departPath.getDepartTimeFlag();
        // A time flag of 2 is cleared to 0 when the end path's line type is E or N. The same rule
        // applies to the arrival flag below.
        if ( departTimeFlag == 2 ) {
            if ( departPath.getLineType().equals("E")
                    || departPath.getLineType().equals("N") ) {
                departTimeFlag = 0;
            }
        }
        arriveTimeFlag = arrivePath.getArriveTimeFlag();
        if ( arriveTimeFlag == 2 ) {
            if ( arrivePath.getLineType().equals("E")
                    || arrivePath.getLineType().equals("N") ) {
                arriveTimeFlag = 0;
            }
        }
        String departTime = departPath.getDepartTime();
        String arriveTime = arrivePath.getArriveTime();
        departDate = Calendar.getInstance();
        // Dates are yyyymmdd integers. A value ending in 1231 gives 1231 / 100 = 12, minus 1 = 11,
        // which is the zero-based Calendar month, and day 31.
        int dateInt = argv.getInt(6);
        int year = dateInt / 10000;
        int month = (dateInt % 10000) / 100 - 1;
        int day = dateInt % 100;
        // Times arrive as HH:mm text. Removing the colon turns 09:05 into 905, which / 100 and %
        // 100 split into hour 9 and minute 5.
        int time = Integer.valueOf(departTime.replace(":", ""));
        int hour = time / 100;
        int min = time % 100;
        // set leaves the seconds and milliseconds at the values Calendar.getInstance filled in
        // from the current time.
        departDate.set(year, month, day, hour, min);
        arriveDate = Calendar.getInstance();
        dateInt = argv.getInt(7);
        year = dateInt / 10000;
        month = (dateInt % 10000) / 100 - 1;
        day = dateInt % 100;
        time = Integer.valueOf(arriveTime.replace(":", ""));
        hour = time / 100;
        min = time % 100;
        arriveDate.set(year, month, day, hour, min);
        Calendar now = Calendar.getInstance();
        // Computed once during construction, so it does not change if the object is kept past the
        // departure time.
        pastDepartTime = now.after(departDate);

        // evaluationFlags must have at least three characters, or charAt throws. Each position
        // holding '1' sets the fast, cheap and easy flag, in that order.
        fastRoute  = evaluationFlags.charAt(0) == '1';
        cheapRoute = evaluationFlags.charAt(1) == '1';
        easyRoute  = evaluationFlags.charAt(2) == '1';

        // This route is handed to RouteBlock.create only after every field above has been set.
        routeBlocks = RouteBlock.create(this, paths);
    }

    // 過ぎた出発時刻かどうか
    public boolean isPastDepartTime() {
        return pastDepartTime;
    }

    // 定期区間があるかどうか
    public boolean isUsingCommuterTicket() {
        for (Path path: paths) {
            if (path.isUsingCommuter()) {
                return true;
            }
        }
        return false;
    }

    // 出発駅名
    public String getDepartName() {
        return paths.get(0).getDepartName();
    }

    // 出発時刻
    public Calendar getDepartDate() {
        return departDate;
    }

    // 到着駅名
    public String getArriveName() {
        // Uses pathCount rather than the list size; the two match because the constructor adds
        // exactly pathCount paths.
        return paths.get(pathCount - 1).getArriveName();
    }

    // 到着時刻
    public Calendar getArriveDate() {
        return arriveDate;
    }

    // 路線インデックス
    public int getIndex() {
        return index;
    }

    // パス数
    public int getPathCount() {
        return pathCount;
    }

    // 評価フラグ（最速・最安・楽ちん）
    public String getEvaluationFlags() {
        return evaluationFlags;
    }

    // 総移動時間
    public int getTotalTime() {
        return totalTime;
    }

    // 総運賃
    public int getTotalFare() {
        return totalFare;
    }

    // 総運賃（IC）
    public int getTotalIcFare() {
        return totalIcFare;
    }

    // 出発時刻と到着時刻が同一日かどうか
    public boolean isSameDepartArriveDate() {
        // Compares year, month and day separately, so differences in hour and minute do not
        // matter.
        if (departDate.get(Calendar.YEAR) != arriveDate.get(Calendar.YEAR)) {
            return false;
        }
        if (departDate.get(Calendar.MONTH) != arriveDate.get(Calendar.MONTH)) {
            return false;
        }
        return departDate.get(Calendar.DAY_OF_MONTH) == arriveDate.get(Calendar.DAY_OF_MONTH);
    }

    // 時刻フラグ
    public int getDepartTimeFlag() {
        return departTimeFlag;
    }

    public int getArriveTimeFlag() {
        return arriveTimeFlag;
    }

    // パス
    public ArrayList<Path> getPaths() {
        return paths;
    }

    // 高速バス条件
    public boolean hasBusPrefectureParams() {
        return (busbookpParams != null) || (busbookp2Params != null);
    }
    public String getBusPrefectureParams() {
        // busbookp2 parameters take precedence over busbookp. An empty string is returned when
        // neither plan line was accepted.
        if( busbookp2Params != null ) {
            return busbookp2Params;
        }

        if( busbookpParams != null ) {
            return busbookpParams;
        }

        return "";
    }

    // 最速フラグ
    public boolean isFastRoute() {
        return fastRoute;
    }

    // 最安フラグ
    public boolean isCheapRoute() {
        return cheapRoute;
    }

    // 楽ちんフラグ
    public boolean isEasyRoute() {
        return easyRoute;
    }

    // 乗換数
    public int getInterchangeCount() {
        return interchangeCount;
    }

    // ルートブロック
    public ArrayList<RouteBlock> getRouteBlocks() {
        return routeBlocks;
    }

    // 全経過地
    public ArrayList<PointInfo> getPoints() {
        ArrayList<PointInfo> results = new ArrayList<>();
        // Takes the blocks at indices 0, 2, 4 and so on, so a list of five blocks yields three
        // points.
        for (int i = 0; i < routeBlocks.size(); i += 2) {
            RouteBlock block = routeBlocks.get(i);
            results.add( block.getPointInfo() );
        }
        return results;
    }

    // 徒歩のみの経路かどうか
    public boolean isWalkOnlyRoute() {
        // True only when the route has exactly one path and that path's line type is E; a lone
        // path of type N does not count.
        return paths.size() == 1 && paths.get(0).getLineType().equals("E");
    }

    // 路線種別と路線名の一覧（種別2の地点ブロック直後の路線は除く）
    public ArrayList<String> getShortSummary() {
        ArrayList<String> results = new ArrayList<>();
        // flag records that the last point block was a PASS_POINT, so the line block right after
        // it is skipped. For the blocks point, line, pass point, line, point, only the first line
        // is returned.
        boolean flag = false;
        int size = routeBlocks.size();
        for (int i = 0; i < size; i++) {
            RouteBlock rb = routeBlocks.get(i);
            if ( (i & 1) == 0 ) {
                if ( rb.getType() == RouteBlock.PASS_POINT ) {
                    flag = true;
                }
                continue;
            }
            if ( flag ) {
                flag = false;
                continue;
            }
            results.add( rb.getLineType() + "," + rb.getLineName() );
        }
        return results;
    }

    // 運行詳細（「件数,詳細::...」から各詳細の「::」より前を取り出す）
    private ArrayList<String> parseOperationDetails( String line ){
        // For example, 2,a::x,b::y yields a and b. A count that does not parse, is 0 or less, or
        // does not equal the number of remaining fields gives an empty list.
        String[] details = line.split(",");
        int count = 0;
        try {
         count = Integer.parseInt(details[0]);
        }catch(Exception e) {}
        ArrayList<String> items = new ArrayList<>();

        if( count > 0 && count == details.length-1 ){
            for(int i=1;i<count+1;i++) {
                items.add(details[i].replaceAll("::.*", ""));
            }
        }
        return items;
    }
    public  ArrayList<String> getOperationDetails(){
        return operationDetails;
    }

    private ArrayList<LineInfoItem> parseLineInfoItems( String line ){
        String[] details = line.split(",");
        int count = 0;
        try{
            count = Integer.parseInt(details[0]);
        }catch(Exception e) {}

        ArrayList<LineInfoItem> items = new ArrayList<>();

        // Uses the same count check as parseOperationDetails. Entries for which
        // LineInfoItem.create returns null are dropped, so the list can be shorter than the count.
        if( count > 0 && count == details.length-1 ) {
            for (int i = 1; i < count + 1; i++) {
                LineInfoItem item = LineInfoItem.create(details[i]);
                if( item != null) {
                    items.add(item);
                }
            }
        }
        return items;
    }

    public String getLineInfoSummary(){
        StringBuilder sb = new StringBuilder();
        for( LineInfoItem item: lineInfoItems ) {
            sb.append( item.getLine() );
            sb.append( "、" );
        }
        // The final separator is removed, so items A and B give A、B, and an empty list gives an
        // empty string.
        if( sb.length() > 0 ) {
            sb.deleteCharAt( sb.lastIndexOf("、") );
        }
        return sb.toString();
    }

    public ArrayList<LineInfoItem> getLineInfoItems(){
        return lineInfoItems;
    }

    /**
     * Joins the construct info items the same way getLineInfoSummary joins the line info items.
     */
    public String getConstructInfoSummary(){
        StringBuilder sb = new StringBuilder();
        for( LineInfoItem item: constructInfoItems ) {
            sb.append( item.getLine() );
            sb.append( "、" );
        }
        if( sb.length() > 0 ) {
            sb.deleteCharAt( sb.lastIndexOf("、") );
        }
        return sb.toString();
    }

    public ArrayList<LineInfoItem> getConstructInfoItems(){
        return constructInfoItems;
    }
}
