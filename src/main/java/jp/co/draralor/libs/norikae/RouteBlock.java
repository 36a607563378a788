/*
 * Turns one route's list of paths into the blocks a route view shows, so that a route with n paths
 * gives 2n+1 blocks that alternate between point blocks and path blocks. The static create method
 * fills each block with times, line colors, names, fares and reservation parameters. Along the way
 * it appends PointInfo entries to route.points in travel order. At the end it links the blocks
 * into a doubly linked chain. Readers then use the getters, and getType reports STOPS_BETWEEN
 * instead of the stored type while setShowingStopsBetween(true) is in effect.
 */
package jp.co.draralor.libs.norikae;

import android.graphics.Color;

import java.util.ArrayList;

import jp.co.draralor.common.LatLon;
import jp.co.draralor.common.PointInfo;

/**
 * One block is either a point (departure, destination, interchange or pass-through) or a path
 * segment between two points; create is the only code shown that builds and fills them.
 */
public class RouteBlock {

    /**
     * Minimum length of every color list a block holds: shorter lists are padded with 0 up to this
     * size, and longer lists are kept as they are.
     */
    private static final int COLOR_LIMIT = 4;

    /**
     * Values stored in type: create uses POINT for the first and last blocks, PASS_POINT or
     * INTERCHANGE for inner even positions and PATH for odd positions; STOPS_BETWEEN is never
     * stored and only comes back from getType.
     */
    public static final int POINT = 1;
    public static final int PASS_POINT = 2;
    public static final int INTERCHANGE = 3;
    public static final int PATH = 4;
    public static final int STOPS_BETWEEN = 5;
    private int type;

    private int routeIndex;
    private int pathIndex;
    /**
     * Stays -1 until create copies the split index of the block's path.
     */
    private int splitIndex = -1;
    private int blockIndex;

    private String time;
    private String arriveTime;
    private String departTime;
    /**
     * Set only when the source path's time flag is exactly 1 and the time itself was copied.
     */
    private boolean arriveTimeEstimated = false;
    private boolean departTimeEstimated = false;

    /**
     * previousLineColors belongs to the line coming into a point, lineColors to the line leaving
     * it; path blocks set only lineColors.
     */
    private ArrayList<Integer> previousLineColors;
    private ArrayList<Integer> lineColors;
    /**
     * True when the first element of the path's color code array is "1".
     */
    private boolean lineDashed = false;

    private String previousLineType;
    private String lineType;
    private String previousLineName;
    private String lineName;

    /**
     * Holds the raw train name of a "G" path block; the JAL/ANA checks below search it for
     * substrings.
     */
    private String airlineRoute = null;

    /**
     * Defaults to true, so only interchange blocks whose arrival and departure names differ report
     * false.
     */
    private boolean sameInterchangeName = true;

    private int previousPointType;
    private String previousName;
    private String previousBusStopName;
    private int pointType;
    private String name;
    private String busStopName;

    private int pathTime;
    private int pathDistance;
    private String pathPlatform;
    private String pathBoardingPosition;
    private String pathFare;
    private String pathIcFare;
    private String pathCharge;
    private String pathIcCharge;
    private String busCompanyName;
    private boolean usingCommuterTicket;
    private boolean busLocation = false;

    /**
     * 0 means no loop direction was copied, because create only copies non-zero values.
     */
    private int loopDirection = 0;

    private ArrayList<Stop> stops;

    /**
     * Only set on "E" path blocks at index 1 or index blockSize-2, and only when the route carries
     * the matching exit point.
     */
    private PointInfo exitPoint;

    private String previousBusCompanyName;
    /**
     * Filled only for interchange blocks whose arrival and departure names differ; other blocks
     * leave it null.
     */
    private PointInfo previousPointInfo;
    private PointInfo pointInfo;

    private String arriveStationNumber = "";  // 鉄道用駅ナンバリング（入線）
    private String departStationNumber = "";  // 鉄道用駅ナンバリング（出発）

    /**
     * Neighbors in the block chain; create links them, and the first and last blocks keep null on
     * their open side.
     */
    private RouteBlock previousBlock = null;
    private RouteBlock nextBlock = null;

    private boolean showingStopsBetween = false; // 点区間表示中?

    private boolean nonStopDirect = false;  // 通過
    private int alightingDirectionFlag = 0; // 降車方向保存

    /**
     * Set from path.reservations by their key; a later entry with the same key overwrites an
     * earlier one.
     */
    private String kyushuShinkansenParams = null;
    private String kintetsuExpressParams = null;
    private String draralorTravelParams = null;
    private String draralorLCCParams = null;
    private String draralorBusParams = null;
    /**
     * Stay 0 unless a "busbook" reservation entry parses completely.
     */
    private int draralorBusCharge = 0;
    private int draralorBusRemainingSeats = 0;

    /**
     * Substring test, so any airline route text containing "JAL" anywhere counts; null (non-"G"
     * blocks) gives false.
     */
    public boolean hasJALParams() {
        return airlineRoute != null && airlineRoute.contains("JAL");
    }

    public boolean hasANAParams() {
        return airlineRoute != null && airlineRoute.contains("ANA");
    }

    public boolean hasKyushuShinkansenParams() {
        return kyushuShinkansenParams != null;
    }

    public String getKyushuShinkansenParams() {
        return kyushuShinkansenParams;
    }

    public boolean hasKintetsuExpressParams() {
        return kintetsuExpressParams != null;
    }

    public String getKintetsuExpressParams() {
        return kintetsuExpressParams;
    }

    public boolean hasDraralorTravelParams() {
        return draralorTravelParams != null;
    }

    public String getDraralorTravelParams() {
        return draralorTravelParams;
    }

    public boolean hasDraralorLCCParams() {
        return draralorLCCParams != null;
    }

    public String getDraralorLCCParams() {
        return draralorLCCParams;
    }

    public boolean hasDraralorBusParams() {
        return draralorBusParams != null;
    }

    public String getDraralorBusParams() {
        return draralorBusParams;
    }

    public int getDraralorBusCharge() {
        return draralorBusCharge;
    }

    public int getDraralorBusRemainingSeats() {
        return draralorBusRemainingSeats;
    }

    /**
     * Requires a non-empty paths list, since block 0 reads paths.get(0). Every point block adds
     * one PointInfo to route.points, or two for an interchange with differing names, so
     * route.points grows in the same order as the blocks.
     */
    public static ArrayList<RouteBlock> create(Route route, ArrayList<Path> paths) {
        ArrayList<RouteBlock> blocks;
        RouteBlock block;
        Path previousPath = null;
        Path path = null;
        int pathBlockCount = paths.size();
        // Example: 3 paths give 7 blocks; indices 0, 2, 4, 6 are points and 1, 3, 5 are paths,
        // with path block i using paths.get(i / 2).
        int blockSize = pathBlockCount * 2 + 1;
        blocks = new ArrayList<>(blockSize);
        // Raised by a path whose arrive time flag is -2; the next pass point and the next path
        // block read it, and that path block clears it again.
        boolean isDirect = false;

        ArrayList<Integer> lineColors;
        String arriveName;
        String departName;

        for (int i = 0; i < blockSize; i++) {
            block = new RouteBlock();
            // At an even index, previousPath is the path of the block just before, while path is
            // the path of the block just after.
            if ((i & 1) == 0) {  // Point ブロック

                if (i == 0) {

                    path = paths.get(i);

                    // 出発地点
                    block.setType(POINT);

                    block.setLineType(path.getLineType());
                    // For line type "E" the line name and bus company are left unset.
                    if (!block.getLineType().equals("E")) {
                        block.setLineName(path.getLineName());
                        if (block.lineType.equals("F")) {
                            block.busCompanyName = path.getBusCompanyName();
                        }
                    }
                    // The time is copied unless its flag is 2, but lines of type "E" or "N" always
                    // get it; flag 1 additionally marks it as estimated.
                    if (path.getDepartTimeFlag() != 2 || block.lineType.equals("E") || block.lineType.equals("N")) {
                        block.setDepartTime(path.getDepartTime());
                        if (path.getDepartTimeFlag() == 1) block.departTimeEstimated = true;
                    }

                    String[] bgColorCodes = path.getLineColor();
                    lineColors = new ArrayList<>();
                    ArrayList<Integer> bgColors = new ArrayList<>();

                    // Nothing arrives at the departure point, so its incoming color list is all
                    // zeros.
                    while (lineColors.size() < COLOR_LIMIT) {
                        lineColors.add(0);
                    }
                    // Entries 0 and 1 of the color code array are not colors; from index 2 on,
                    // each code is parsed as hex after a "#" is added, and a malformed code makes
                    // Color.parseColor throw.
                    for (int j = 2; j < bgColorCodes.length; j++) {
                        bgColors.add(Color.parseColor("#" + bgColorCodes[j]));
                    }
                    while (bgColors.size() < COLOR_LIMIT) {
                        bgColors.add(0);
                    }
                    block.setPreviousLineColors(lineColors);
                    block.setLineColors(bgColors);

                    block.setName(path.getDepartName());

                    if (path.getLoopDirection() != 0) {
                        block.loopDirection = path.getLoopDirection();
                    }

                    block.departStationNumber = path.getDepartStationNumber();

                    // This becomes the first entry that create adds to route.points.
                    block.pointInfo = block.createDepartPointFrom(path, previousPath);
                    route.points.add(block.pointInfo);

                } else if (i == blockSize - 1) {  // 目的地点

                    // Here previousPath is the last path, left over from the last path block at
                    // blockSize - 2.
                    block.setType(POINT);

                    block.setLineType(previousPath.getLineType());
                    if (!block.getLineType().equals("E")) {
                        block.setLineName(previousPath.getLineName());
                        if (block.lineType.equals("F")) {
                            block.busCompanyName = previousPath.getBusCompanyName();
                        }
                    }
                    if (previousPath.getArriveTimeFlag() != 2 || block.lineType.equals("E") || block.lineType.equals("N")) {
                        block.setArriveTime(previousPath.getArriveTime());
                        if (previousPath.getArriveTimeFlag() == 1) block.arriveTimeEstimated = true;
                    }

                    String[] fgColorCodes = previousPath.getLineColor();
                    ArrayList<Integer> fgColors = new ArrayList<>();
                    lineColors = new ArrayList<>();

                    for (int j = 2; j < fgColorCodes.length; j++) {
                        fgColors.add(Color.parseColor("#" + fgColorCodes[j]));
                    }
                    while (fgColors.size() < COLOR_LIMIT) {
                        fgColors.add(0);
                    }
                    // Nothing leaves the destination, so its outgoing color list is all zeros, the
                    // mirror of the departure block.
                    while (lineColors.size() < COLOR_LIMIT) {
                        lineColors.add(0);
                    }
                    block.setPreviousLineColors(fgColors);
                    block.setLineColors(lineColors);

                    block.setName(previousPath.getArriveName());

                    if (previousPath.getLoopDirection() != 0) {
                        block.loopDirection = previousPath.getLoopDirection();
                    }

                    block.arriveStationNumber = previousPath.getArriveStationNumber();

                    // Keeps the last path's door flag for the destination; pass points never copy
                    // one.
                    block.alightingDirectionFlag = previousPath.getDoorFlag();

                    block.pointInfo = block.createArrivePointFrom(previousPath);
                    route.points.add(block.pointInfo);

                } else {

                    path = paths.get(i / 2);

                    // The preceding path block always sets previousPath here, so the choice hinges
                    // on isDirect(): a direct previous path makes this a pass point, anything else
                    // makes it an interchange.
                    if (previousPath == null || !previousPath.isDirect()) { // 乗換点

                        block.setType(INTERCHANGE);
                        block.setPreviousLineType(previousPath.getLineType());
                        block.setLineType(path.getLineType());
                        block.setPreviousLineName(previousPath.getLineName());
                        block.setLineName(path.getLineName());

                        // Same time rule as above, but the "E"/"N" exception is checked against
                        // the arriving line's type.
                        if (previousPath.getArriveTimeFlag() != 2 || block.previousLineType.equals("E") || block.previousLineType.equals("N")) {
                            block.setArriveTime(previousPath.getArriveTime());
                            if (previousPath.getArriveTimeFlag() == 1) block.arriveTimeEstimated = true;
                        }
                        if (path.getDepartTimeFlag() != 2 || block.lineType.equals("E") || block.lineType.equals("N")) {
                            block.setDepartTime(path.getDepartTime());
                            if (path.getDepartTimeFlag() == 1) block.departTimeEstimated = true;
                        }

                        // lineColors is filled from the arriving path and fgColors from the
                        // departing path, so previous and next colors end up the right way round
                        // despite the variable names.
                        String[] fgColorCodes = previousPath.getLineColor();
                        String[] bgColorCodes = path.getLineColor();
                        lineColors = new ArrayList<>();
                        ArrayList<Integer> fgColors = new ArrayList<>();

                        for (int j = 2; j < fgColorCodes.length; j++) {
                            lineColors.add(Color.parseColor("#" + fgColorCodes[j]));
                        }
                        while (lineColors.size() < COLOR_LIMIT) {
                            lineColors.add(0);
                        }
                        for (int j = 2; j < bgColorCodes.length; j++) {
                            fgColors.add(Color.parseColor("#" + bgColorCodes[j]));
                        }
                        while (fgColors.size() < COLOR_LIMIT) {
                            fgColors.add(0);
                        }
                        block.setPreviousLineColors(lineColors);
                        block.setLineColors(fgColors);

                        // An empty arrival name also counts as the same name. Example: arrival "X"
                        // and departure "X" gives true; arrival "X" and departure "Y" gives false.
                        block.setSameInterchangeName(previousPath.getArriveName().equals("") || previousPath.getArriveName().equals(path.getDepartName()));

                        // When the names match, one point is created and it is typed from the
                        // departure side.
                        if (block.isSameInterchangeName()) {
                            block.setName(path.getDepartName());
                            // When the leaving segment is "E", the company and station number come
                            // from the arriving path instead.
                            if (path.getLineType().equals("E")) {
                                block.busCompanyName = previousPath.getBusCompanyName();
                                block.departStationNumber = previousPath.getArriveStationNumber();
                            } else {
                                block.busCompanyName = path.getBusCompanyName();
                                block.departStationNumber = path.getDepartStationNumber();
                            }

                            block.pointInfo = block.createDepartPointFrom(path, previousPath);
                            route.points.add(block.pointInfo);
                        } else {
                            arriveName = previousPath.getArriveName();
                            departName = path.getDepartName();
                            block.setPreviousName(arriveName);
                            block.previousBusCompanyName = previousPath.getBusCompanyName();
                            block.arriveStationNumber = previousPath.getArriveStationNumber();
                            block.setName(departName);
                            block.busCompanyName = path.getBusCompanyName();
                            block.departStationNumber = path.getDepartStationNumber();

                            block.previousPointInfo = block.createArrivePointFrom(previousPath);
                            block.pointInfo = block.createDepartPointFrom(path, previousPath);
                            route.points.add(block.previousPointInfo);
                            route.points.add(block.pointInfo);
                        }
                        if (path.getLoopDirection() != 0) {
                            block.loopDirection = path.getLoopDirection();
                        }
                        block.alightingDirectionFlag = previousPath.getDoorFlag();

                    } else { // 通過点

                        // Pass points take their line data only from the departing path; the
                        // arriving path supplies just the incoming colors and the arrival station
                        // number.
                        block.setType(PASS_POINT);
                        block.setLineType(path.getLineType());
                        if (!block.getLineType().equals("E")) {
                            block.setLineName(path.getLineName());
                        }
                        // isDirect is still set from the previous path block because it is cleared
                        // only by the next path block.
                        if (isDirect) block.nonStopDirect = true;

                        if (path.getDepartTimeFlag() != 2 || block.lineType.equals("E") || block.lineType.equals("N")) {
                            block.setDepartTime(path.getDepartTime());
                            if (path.getDepartTimeFlag() == 1) block.departTimeEstimated = true;
                        }

                        String[] fgColorCodes = previousPath.getLineColor();
                        String[] bgColorCodes = path.getLineColor();
                        ArrayList<Integer> fgColors = new ArrayList<>();
                        ArrayList<Integer> bgColors = new ArrayList<>();

                        for (int j = 2; j < fgColorCodes.length; j++) {
                            fgColors.add(Color.parseColor("#" + fgColorCodes[j]));
                        }
                        while (fgColors.size() < COLOR_LIMIT) {
                            fgColors.add(0);
                        }
                        for (int j = 2; j < bgColorCodes.length; j++) {
                            bgColors.add(Color.parseColor("#" + bgColorCodes[j]));
                        }
                        while (bgColors.size() < COLOR_LIMIT) {
                            bgColors.add(0);
                        }
                        block.setPreviousLineColors(fgColors);
                        block.setLineColors(bgColors);

                        block.setName(path.getDepartName());
                        if (path.getLoopDirection() != 0) {
                            block.loopDirection = path.getLoopDirection();
                        }
                        // A pass point keeps both station numbers: arrival from the incoming path,
                        // departure from the outgoing one.
                        block.arriveStationNumber = previousPath.getArriveStationNumber();
                        block.departStationNumber = path.getDepartStationNumber();

                        block.pointInfo = block.createDepartPointFrom(path, previousPath);
                        route.points.add(block.pointInfo);

                    }
                }

            } else {  // Path ブロック

                path = paths.get(i / 2);

                block.setType(PATH);
                block.setLineType(path.getLineType());
                if (!block.getLineType().equals("E")) {
                    block.setLineName(path.getLineName());
                    // Path blocks copy a bus company only when the name is non-empty, so an empty
                    // name leaves the field null.
                    if (!path.getBusCompanyName().equals("")) {
                        block.busCompanyName = path.getBusCompanyName();
                    }
                }

                String[] colorCodes1 = path.getLineColor();
                lineColors = new ArrayList<>();

                // Index 0 of the color code array is the dashed-line marker, and the colors
                // themselves start at index 2 as in the point blocks.
                if (colorCodes1[0].equals("1")) {
                    block.lineDashed = true;
                }

                for (int j = 2; j < colorCodes1.length; j++) {
                    lineColors.add(Color.parseColor("#" + colorCodes1[j]));
                }
                while (lineColors.size() < COLOR_LIMIT) {
                    lineColors.add(0);
                }
                block.setLineColors(lineColors);

                block.pathTime = path.getRequiredTime();
                // Scales the path's total distance by 100, for example 35 becomes 3500.
                block.pathDistance = path.getTotalDistance() * 100;

                // Only the first and last segments can take an exit point, and only when their
                // line type is "E".
                if (block.lineType.equals("E")) {
                    if (i == 1 && route.departExitPoint != null) {
                        block.exitPoint = route.departExitPoint;
                    } else if (i == blockSize - 2 && route.arriveExitPoint != null) {
                        block.exitPoint = route.arriveExitPoint;
                    }
                }

                if (block.lineType.equals("G") && !path.getTrainName().equals("")) {
                    block.airlineRoute = path.getTrainName();
                }

                // An empty train name falls back to the line name; otherwise the name is
                // reformatted by line type, and it stays unchanged when the split helper returns
                // null.
                String name = path.getTrainName();
                if (name.equals("")) {
                    name = path.getLineName();
                } else {
                    String[] result;
                    switch (block.getLineType()) {
                        case "J":  // 新幹線
                            if ((result = TextUtils.splitShinkansenRoute(name)) != null) {
                                // With the three parts returned by the shinkansen split, a name
                                // "a", "b", "c" becomes "a（b）" followed by a newline and "c".
                                name = String.format("%s（%s）\n%s", result[0], result[1], result[2]);
                            } else if ((result = TextUtils.splitRoute(name)) != null) {
                                name = String.format("%s\n%s", result[0], result[1]);
                            }
                            break;

                        case "G":  // 飛行機
                            if ((result = TextUtils.splitRoute(name)) != null) {
                                name = String.format("%s／%s", result[0], result[1]);
                            }
                            break;

                        case "F":  // バス
                            if ((result = TextUtils.splitBusRoute(name)) != null) {
                                // Bus names swap the first two parts: parts "a", "b", "c" become
                                // "b〔a〕" followed by a newline and "c".
                                name = String.format("%s〔%s〕\n%s", result[1], result[0], result[2]);
                            }
                            break;

                        default:
                            if ((result = TextUtils.splitRoute(name)) != null) {
                                name = String.format("%s\n%s", result[0], result[1]);
                            }
                            break;
                    }
                }
                block.setName(name);

                // Platform and boarding position are shown only when boarding fresh; a segment
                // that continues a direct previous path leaves them null.
                if (!path.getDepartPlatform().equals("")) {
                    if (previousPath == null || !previousPath.isDirect()) {
                        block.setPathPlatform(path.getDepartPlatform() + "発");
                    }
                }
                if (!path.getDepartBoardingPosition().equals("")) {
                    if (previousPath == null || !previousPath.isDirect()) {
                        block.pathBoardingPosition = path.getDepartBoardingPosition();
                    }
                }
                // Zero or negative amounts leave the text null. Example: a fare of 1230 becomes
                // "1,230円", and a charge is written with the seat type in front.
                if (path.getFare() > 0) {
                    block.setPathFare(String.format("%,d円", path.getFare()));
                }
                if (path.getCharge() > 0) {
                    block.setPathCharge(String.format("%s %,d円", path.getSeatType(), path.getCharge()));
                }
                if (path.getIcFare() > 0) {
                    block.setPathIcFare(String.format("%,d円", path.getIcFare()));
                }
                if (path.getIcCharge() > 0) {
                    block.setPathIcCharge(String.format("%s %,d円", path.getSeatType(), path.getIcCharge()));
                }

                block.usingCommuterTicket = path.isUsingCommuter();
                block.busLocation = path.hasBusLocationFlag();

                if (path.getStops() != null) {
                    block.setStops(path.getStops());
                }

                // Each entry is a comma-separated record whose first field selects the target;
                // keys not listed here are ignored.
                if (path.reservations.size() > 0) {
                    for (String reservation : path.reservations) {
                        String[] data = reservation.split(",");
                        switch (data[0]) {
                            case "kyushu":
                                block.kyushuShinkansenParams = data[1];
                                break;
                            case "kintetsu":
                                block.kintetsuExpressParams = data[1];
                                break;
                            case "jtravel":
                                block.draralorTravelParams = data[2];
                                break;
                            case "lcc":
                                block.draralorLCCParams = data[2];
                                break;
                            // The values are assigned only after both integers parse, so a
                            // malformed or short entry is dropped entirely and earlier values
                            // stay.
                            case "busbook":
                                try {
                                    String draralorBusParams = data[2];
                                    int draralorBusCharge = Integer.parseInt(data[3]);
                                    int draralorBusRemainingSeats = Integer.parseInt(data[4]);
                                    block.draralorBusParams = draralorBusParams;
                                    block.draralorBusCharge = draralorBusCharge;
                                    block.draralorBusRemainingSeats = draralorBusRemainingSeats;
                                } catch (Exception e) {
                                    // 不正な予約データは無視する
                                }
                                break;
                        }
                    }
                }

                // This marks the segment after a -2 arrive flag as non-stop and clears the flag,
                // so it affects only one following path block.
                if (isDirect) {
                    block.nonStopDirect = true;
                    isDirect = false;
                }
                // Only the next point block and the next path block see this flag.
                if (path.getArriveTimeFlag() == -2) isDirect = true;
                // Point blocks later in the loop rely on this value to see the segment that
                // arrives at them.
                previousPath = path;
            }

            // For the destination block, path is still the last path, so it shares that path's
            // indices.
            block.routeIndex = route.getIndex();
            block.pathIndex = path.getIndex();
            block.splitIndex = path.getSplitIndex();
            block.blockIndex = i;
            // blocks.size() always equals i at this step, so this inserts at the end.
            blocks.add(i, block);
        }

        RouteBlock previous, current, next;
        // Links each block to its neighbors; the null checks skip pairs that are already linked,
        // so each link is set only once.
        for (int i = 0; i < blockSize; i++) {
            previous = i > 0 ? blocks.get(i - 1) : null;
            current = blocks.get(i);
            next = i < blockSize - 1 ? blocks.get(i + 1) : null;

            if (previous != null && previous.getNextBlock() == null) {
                previous.setNextBlock(current);
                current.setPreviousBlock(previous);
            }
            if (next != null && next.getPreviousBlock() == null) {
                next.setPreviousBlock(current);
                current.setNextBlock(next);
            }
        }

        return blocks;
    }

    /**
     * Searches points for an entry matching this block's name and adopts a copy of it. Entries
     * with a line name must also match the chosen line, while entries without one match on the
     * name alone.
     */
    private void setMatchingPoint(ArrayList<PointInfo> points, Path arrivePath, Path departPath) {
        String name = this.name;
        String companyName;
        String lineName;
        String routeType;
        // An "E" block with an arriving path takes its line from that arriving path; otherwise the
        // departing path is used.
        if (lineType.equals("E") && arrivePath != null) {
            lineName = arrivePath.getLineName();
            routeType = arrivePath.getRouteType();
        } else {
            lineName = departPath.getLineName();
            routeType = departPath.getRouteType();
        }
        String name2;
        int pointType2;
        // There is no break, so the last matching point wins; if nothing matches, the current
        // pointInfo value is kept.
        for (PointInfo point : points) {
            name2 = point.getLineName();
            if (!name2.equals("")) {
                if (name2.equals(lineName)) {
                    if (point.getName().equals(name)) {
                        this.pointInfo = PointInfo.copy(point);
                    }
                }
            } else if (point.getName().equals(name)) {
                this.pointInfo = PointInfo.copy(point);
            }
        }
        if (this.pointInfo != null) {
            if (lineType.equals("E") && arrivePath != null) {
                pointType2 = convertLineTypeToPointType(arrivePath.getLineType());
                companyName = arrivePath.getBusCompanyName();
            } else {
                pointType2 = convertLineTypeToPointType(departPath.getLineType());
                companyName = departPath.getBusCompanyName();
            }
            this.pointInfo.setType(pointType2);
            // When the same path is passed for both roles, the arrival coordinates of that path
            // are used.
            if (departPath == arrivePath) {
                this.pointInfo.setLatLon(departPath.getArriveLat(), departPath.getArriveLon());
            } else {
                this.pointInfo.setLatLon(departPath.getDepartLat(), departPath.getDepartLon());
            }
            // Type 4 points also get a bus stop POI code built from the name, route type and
            // company.
            if (pointType2 == 4) {
                String poiCode = createBusStopPoiCode(this.name, routeType, companyName);
                this.pointInfo.setPoiCode(poiCode);
            }
        }

        // Without an arriving path there is no previous point to resolve.
        if (arrivePath == null) {
            return;
        }

        // The arrival side is looked up under previousName, falling back to this block's own name
        // when no separate arrival name was set.
        name = previousName;
        if (name == null) name = this.name;
        lineName = arrivePath.getLineName();
        routeType = arrivePath.getRouteType();
        for (PointInfo point : points) {
            name2 = point.getLineName();
            if (!name2.equals("")) {
                if (name2.equals(lineName)) {
                    if (point.getName().equals(name)) {
                        this.previousPointInfo = PointInfo.copy(point);
                    }
                }
            } else if (point.getName().equals(name)) {
                this.previousPointInfo = PointInfo.copy(point);
            }
        }
        // Unlike the departure side, the arrival side is always typed and located from arrivePath.
        if (this.previousPointInfo != null) {
            String previousLineType = arrivePath.getLineType();
            companyName = arrivePath.getBusCompanyName();
            pointType2 = convertLineTypeToPointType(previousLineType);
            this.previousPointInfo.setType(pointType2);
            this.previousPointInfo.setLatLon(arrivePath.getArriveLat(), arrivePath.getArriveLon());
            if (pointType2 == 4) {
                String poiCode = createBusStopPoiCode(name, routeType, companyName);
                this.previousPointInfo.setPoiCode(poiCode);
            }
        }

    }

    /**
     * Builds a point at the departure end of departPath.
     */
    private PointInfo createDepartPointFrom(Path departPath, Path arrivePath) {
        String name = departPath.getDepartName();
        int lat = departPath.getDepartLat();
        int lon = departPath.getDepartLon();
        LatLon latlon = new LatLon(lat, lon);
        PointInfo pointInfo = new PointInfo(name, 1, latlon, 0);
        // Example: departing on "E" after arriving by "J" types the point as 2 and takes the line
        // name of the arriving path.
        Path linePath = (departPath.getLineType().equals("E") && arrivePath != null) ? arrivePath : departPath;
        int type = convertLineTypeToPointType(linePath.getLineType());
        pointInfo.setType(type);
        // Only type 2 carries a line name and only type 4 carries a POI code; every other type
        // keeps just the name and coordinates.
        switch (type) {
            case 2:
                pointInfo.setLineName(linePath.getLineName());
                break;
            case 4:
                pointInfo.setPoiCode(createBusStopPoiCode(name, linePath.getRouteType(), linePath.getBusCompanyName()));
                break;
        }
        return pointInfo;
    }

    /**
     * Mirrors createDepartPointFrom for the arrival end, but always types the point from the path
     * it is given.
     */
    private PointInfo createArrivePointFrom(Path arrivePath) {
        String name = arrivePath.getArriveName();
        int lat = arrivePath.getArriveLat();
        int lon = arrivePath.getArriveLon();
        LatLon latlon = new LatLon(lat, lon);
        PointInfo pointInfo = new PointInfo(name, 1, latlon, 0);
        int type = convertLineTypeToPointType(arrivePath.getLineType());
        pointInfo.setType(type);
        switch (type) {
            case 2:
                pointInfo.setLineName(arrivePath.getLineName());
                break;
            case 4:
                pointInfo.setPoiCode(createBusStopPoiCode(name, arrivePath.getRouteType(), arrivePath.getBusCompanyName()));
                break;
        }
        return pointInfo;
    }

    /**
     * Maps a line type letter to a point type; any letter not listed, such as "E" or "N", gives 1.
     */
    private int convertLineTypeToPointType(String lineType) {
        int type = 1;
        switch (lineType) {
            case "A":
            case "B":
            case "C":
            case "D":
            case "I":
            case "J":
            case "K":
            case "L":
                type = 2;
                break;
            case "F":
            case "M":
                type = 4;
                break;
            case "G":
                type = 101;
                break;
            case "H":
                type = 102;
                break;
        }
        return type;
    }

    // 路線種別に応じてバス停の POI コードを組み立てる
    private String createBusStopPoiCode(String name, String routeType, String companyName) {
        String suffix;
        // Example: route type "P" and name "S" give "P-S〔空港連絡バス〕"; another route type "R" with
        // company "C" gives "R-S〔C〕".
        switch (routeType) {
            case "P":
                suffix = "〔空港連絡バス〕";
                break;
            case "H":
                suffix = "〔高速バス〕";
                break;
            default:
                suffix = "〔" + companyName + "〕";
                break;
        }
        return routeType + "-" + name + suffix;
    }

    /**
     * While stops are being shown, this reports STOPS_BETWEEN instead of the stored type, and the
     * stored type returns once the flag is cleared.
     */
    public int getType() {
        if (showingStopsBetween) {
            return STOPS_BETWEEN;
        }
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getArriveTime() {
        return arriveTime;
    }

    public void setArriveTime(String arriveTime) {
        this.arriveTime = arriveTime;
    }

    public String getDepartTime() {
        return departTime;
    }

    public void setDepartTime(String departTime) {
        this.departTime = departTime;
    }

    public boolean isArriveTimeEstimated() {
        return arriveTimeEstimated;
    }

    public boolean isDepartTimeEstimated() {
        return departTimeEstimated;
    }

    public boolean isLineDashed() {
        return lineDashed;
    }

    public ArrayList<Integer> getPreviousLineColors() {
        return previousLineColors;
    }

    public void setPreviousLineColors(ArrayList<Integer> previousLineColors) {
        this.previousLineColors = previousLineColors;
    }

    public ArrayList<Integer> getLineColors() {
        return lineColors;
    }

    public void setLineColors(ArrayList<Integer> lineColors) {
        this.lineColors = lineColors;
    }

    public String getPreviousLineType() {
        return previousLineType;
    }

    public void setPreviousLineType(String previousLineType) {
        this.previousLineType = previousLineType;
    }

    public String getLineType() {
        return lineType;
    }

    public void setLineType(String lineType) {
        this.lineType = lineType;
    }

    public String getPreviousLineName() {
        return previousLineName;
    }

    public void setPreviousLineName(String previousLineName) {
        this.previousLineName = previousLineName;
    }

    public String getLineName() {
        return lineName;
    }

    public void setLineName(String lineName) {
        this.lineName = lineName;
    }

    public boolean isSameInterchangeName() {
        return sameInterchangeName;
    }

    public void setSameInterchangeName(boolean sameInterchangeName) {
        this.sameInterchangeName = sameInterchangeName;
    }

    public int getPreviousPointType() {
        return previousPointType;
    }

    public void setPreviousPointType(int previousPointType) {
        this.previousPointType = previousPointType;
    }

    public String getPreviousName() {
        return previousName;
    }

    public void setPreviousName(String previousName) {
        this.previousName = previousName;
    }

    public String getPreviousBusStopName() {
        return previousBusStopName;
    }

    public void setPreviousBusStopName(String previousBusStopName) {
        this.previousBusStopName = previousBusStopName;
    }

    public int getPointType() {
        return pointType;
    }

    public void setPointType(int pointType) {
        this.pointType = pointType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBusStopName() {
        return busStopName;
    }

    public void setBusStopName(String busStopName) {
        this.busStopName = busStopName;
    }

    public int getPathTime() {
        return pathTime;
    }

    public int getPathDistance() {
        return pathDistance;
    }

    public String getPathPlatform() {
        return pathPlatform;
    }

    public void setPathPlatform(String pathPlatform) {
        this.pathPlatform = pathPlatform;
    }

    public String getBoardingPosition() {
        return pathBoardingPosition;
    }

    public String getBusCompanyName() {
        return busCompanyName;
    }

    public String getPathFare() {
        return pathFare;
    }

    public void setPathFare(String pathFare) {
        this.pathFare = pathFare;
    }

    public String getPathIcFare() {
        return pathIcFare;
    }

    public void setPathIcFare(String pathIcFare) {
        this.pathIcFare = pathIcFare;
    }

    public String getPathCharge() {
        return pathCharge;
    }

    public void setPathCharge(String pathCharge) {
        this.pathCharge = pathCharge;
    }

    public String getPathIcCharge() {
        return pathIcCharge;
    }

    public void setPathIcCharge(String pathIcCharge) {
        this.pathIcCharge = pathIcCharge;
    }

    public boolean isUsingCommuterTicket() {
        return usingCommuterTicket;
    }

    public boolean hasBusLocation() {
        return busLocation;
    }

    public int getLoopDirection() {
        return loopDirection;
    }

    /**
     * stops stays null unless the path supplied a list, so callers must check getStops before
     * calling this.
     */
    public int getStopsCount() {
        return stops.size();
    }

    public ArrayList<Stop> getStops() {
        return stops;
    }

    public void setStops(ArrayList<Stop> stops) {
        this.stops = stops;
    }

    public PointInfo getExitPoint() {
        return exitPoint;
    }

    public PointInfo getPreviousPointInfo() {
        return previousPointInfo;
    }

    public void setPreviousPointInfo(PointInfo previousPointInfo) {
        this.previousPointInfo = previousPointInfo;
    }

    public PointInfo getPointInfo() {
        return pointInfo;
    }

    public void setPointInfo(PointInfo pointInfo) {
        this.pointInfo = pointInfo;
    }

    public String getArriveStationNumber() {
        return arriveStationNumber;
    }

    public String getDepartStationNumber() {
        return departStationNumber;
    }

    public int getRouteIndex() {
        return routeIndex;
    }

    public void setRouteIndex(int routeIndex) {
        this.routeIndex = routeIndex;
    }

    /**
     * Points take the index of the path that follows them, except the destination, which takes the
     * last path's index.
     */
    public int getPathIndex() {
        return pathIndex;
    }

    public int getSplitIndex() {
        return splitIndex;
    }

    public int getBlockIndex() {
        return blockIndex;
    }

    public void setBlockIndex(int blockIndex) {
        this.blockIndex = blockIndex;
    }

    public RouteBlock getPreviousBlock() {
        return previousBlock;
    }

    public void setPreviousBlock(RouteBlock previousBlock) {
        this.previousBlock = previousBlock;
    }

    public RouteBlock getNextBlock() {
        return nextBlock;
    }

    public void setNextBlock(RouteBlock nextBlock) {
        this.nextBlock = nextBlock;
    }

    public boolean isShowingStopsBetween() {
        return showingStopsBetween;
    }

    public void setShowingStopsBetween(boolean showingStopsBetween) {
        this.showingStopsBetween = showingStopsBetween;
    }

    /**
     * True for a path block that follows a path with arrive flag -2, and for a pass point reached
     * through such a path.
     */
    public boolean isNonStopDirect() {
        return nonStopDirect;
    }

    /**
     * Copied from the door flag of the arriving path for destination and interchange blocks; every
     * other block keeps 0.
     */
    public int getAlightingDirectionFlag() {
        return alightingDirectionFlag;
    }

}
