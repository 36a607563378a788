/*
 * Holds one leg of a route search result, built from two text lines. The first line is a
 * comma-separated record whose column positions come from PathIndex; the second is a count
 * followed by stop entries, each turned into a Stop. The constructor converts the raw fields into
 * names, HH:MM times, fares, IC-card fares, flags and coordinates, and the getters return them. A
 * static previousPathIndex links consecutive constructions, so a leg whose path number reads as -1
 * takes the number of the leg built just before it.
 */
package jp.co.draralor.libs.norikae;

import java.util.ArrayList;
import java.util.Locale;

import jp.co.draralor.libs.comm.Argv;

public class Path {

	static final int TIME_FLAG_ESTIMATED_TIME = 1;
	static final int TIME_FLAG_NON_STOP_STATION = -2;
	static final int TIME_FLAG_TIMETABLE_NOT_AVAILABLE = 2;

	private int index;
	private int splitIndex;
	private String departName;
	private String departDate;
	private String departTime;
	private int departTimeFlag;
	private int departWeatherFlag;
	private String departPlatform;
	private String departBoardingPosition;
	private String departStationNumber;
	private int departLat;
	private int departLon;

	private String arriveName;
	private String arriveDate;
	private String arriveTime;
	private int arriveTimeFlag;
	private int arriveWeatherFlag;
	private String arrivePlatform;
    private String arriveStationNumber;
    private int arriveLat;
    private int arriveLon;

	/**
	 * Line type and line name together decide isWalkPath.
	 */
	private String lineType;
	private String lineName;
	private String[] lineColor;

	private String trainName;
	private String trainType;
	private String routeType;
	private String busCompanyName;
	private String airlineName;
	private int requiredTime;
	private int totalDistance;
	private int stationCount;
	private boolean usingCommuter;

	/**
	 * Fares, charges and area codes are stored as the raw integers of the record; the ic fields
	 * below hold the matching IC-card values.
	 */
	private int fare;
	private int charge;
	private int exceptionCode;
	private int fareAreaCode;
	private int chargeAreaCode;

	private boolean icFareAvailable;
	private int icFare;
	private int icCharge;
	private int icExceptionCode;
	private int icFareAreaCode;
	private int icChargeAreaCode;
	private int icOriginalPath;

	private String seatType;
	private String seatNumber;

	private String interchange;
	private int interchangeTime;
	private boolean busLocationFlag;
	private int loopDirection;
	private int doorFlag;

	private ArrayList<Stop> stops;
	/**
	 * Starts empty; nothing in this class adds to it.
	 */
	ArrayList<String> reservations = new ArrayList<>();

	/**
	 * Shared by all instances and overwritten at the end of every constructor call, so a missing
	 * path number depends on the order in which legs are built.
	 */
	private static int previousPathIndex;

	/**
	 * Maps each field to its zero-based column in the first line. Only the door, station-number
	 * and coordinate columns move between the two layouts; every other column is fixed.
	 */
	private class PathIndex {
		int PATH_INDEX = 0;                      // 経路番号
		int SPLIT_NUMBER = 1;                    // 分割数
		int DEPART_NAME = 2;                     // 出発駅名
		int DEPART_DATE = 3;                     // 出発日付
		int DEPART_TIME = 4;                     // 出発時刻
		int DEPART_TIME_FLAG = 5;                // 出発時刻フラグ
		int DEPART_WEATHER_FLAG = 6;             // 出発時天気フラグ
		int LINE_TYPE = 7;                       // 路線タイプ
		int LINE_NAME = 8;                       // 路線・便名
		int TRAIN_NAME = 9;                      // 列車名
		int DEPART_PLATFORM = 10;                // 出発時ホーム
		int DEPART_BOARDING_POSITION = 11;       // 乗車時位置
		int REQUIRED_TIME = 12;                  // 所要時間
		int FARE = 13;                           // 賃率
		int USING_COMMUTER = 14;                 // 通勤定期旅行
		int SEAT_NUMBER = 15;                    // 座席番号
		int AIR_FARE_TYPE = 16;                  // 旅客機運賃種別+空席数
		int SEAT_TYPE = 17;                      // 座席指定状況
		int CHARGE = 18;                         // 料金
		int DIRECT_INTERCHANGE_TEXT = 19;        // 直通乗車可否
		int STANDARD_INTERCHANGE_TIME = 20;      // 基準乗り換え時間
		int INTERCHANGE_TIME = 21;               // 乗り換え時間
		int INTERCHANGE_WAITING_TIME = 22;       // 待ち時間
		int ARRIVE_NAME = 23;                    // 到着駅名
		int ARRIVE_DATE = 24;                    // 到着日付
		int ARRIVE_TIME = 25;                    // 到着時刻
		int ARRIVE_TIME_FLAG = 26;               // 到着時刻フラグ
		int ARRIVE_WEATHER_FLAG = 27;            // 到着時天気フラグ
		int EXCEPTION_CODE = 28;                 // 例外コード(bit0)＋便種コード(bit1-3)
		int FARE_AREA_CODE = 29;                 // 運賃計算用地区コード
		int CHARGE_AREA_CODE = 30;               // 料金計算用地区コード
		int LOOP_DIRECTION = 31;                 // 環状線方向フラグ
		int ARRIVE_PLATFORM = 32;                // 到着時ホーム
		int TOTAL_DISTANCE = 33;                 // 実距離
		int TRAIN_NUMBER = 34;                   // 列車番号
		int TRAIN_IDENTIFIER = 35;               // 列車識別子
		int TRAIN_TYPE = 36;                     // 列車タイプ
		int ROUND_TRIP_DISCOUNT_FLAG = 37;       // 往復割引フラグ
		int BUS_LOCATION_FLAG = 38;              // バスロケーションフラグ
		int IC_FARE_AVAILABLE = 39;              // ICカード対応フラグ
		int IC_FARE = 40;                        // IC運賃
		int IC_FARE_AREA_CODE = 41;              // IC運賃計算用地区コード
		int IC_CHARGE = 42;                      // IC料金
		int IC_CHARGE_AREA_CODE = 43;            // IC料金計算用地区コード
		int IC_EXCEPTION_CODE = 44;              // IC例外コード(bit0)＋便種コード(bit1-3)
		int IC_ORIGINAL_PATH = 45;               // IC元経路
		int AIRLINE_NAME = 46;                   // 航空会社名
		int LINE_COLOR = 47;                     // マップ用路線色
		int ALIGHTING_POSITION_COUNT = 48;       // 下車位置種別数（下車位置情報の数）
		int ALIGHTING_POSITION_PATH_NUMBER = 49; // 下車位置情報の経路番号
		int ROUTE_TYPE = 50;                     // ルートタイプ
		int BUS_COMPANY_NAME = 51;               // バス会社名
		int STATION_COUNT = 52;                  // 駅数
		int DOOR_FLAG = 53;                      // ドア情報
		int DEPART_STATION_NUMBER = 54;          // 出発駅番号
		int ARRIVE_STATION_NUMBER = 55;          // 到着駅番号
		int DEPART_LAT = 56;                     // 出発駅緯度
		int DEPART_LON = 57;                     // 出発駅経度
		int ARRIVE_LAT = 58;                     // 到着駅緯度
		int ARRIVE_LON = 59;                     // 到着駅経度
		/**
		 * These nine positions reuse columns 53 to 61, which hold the door, station-number and
		 * coordinate fields in the basic layout. The constructor reads none of them.
		 */
		int OTHER_SEAT_TYPES = 53;               // その他座席情報
		int DEPART_PREVIOUS_DATE = 54;           // 出発始発日付
		int DEPART_PREVIOUS_TIME = 55;           // 出発始発時刻
		int DEPART_NEXT_DATE = 56;               // 出発終電日付
		int DEPART_NEXT_TIME = 57;               // 出発終電時刻
		int ARRIVE_PREVIOUS_DATE = 58;           // 到着始発日付
		int ARRIVE_PREVIOUS_TIME = 59;           // 到着始発時刻
		int ARRIVE_NEXT_DATE = 60;               // 到着終電日付
		int ARRIVE_NEXT_TIME = 61;               // 到着終電時刻

		/**
		 * With ext true, DOOR_FLAG becomes 62 and DEPART_STATION_NUMBER through ARRIVE_LON become
		 * 63 to 68, just after the previous/next-train columns that end at 61.
		 */
		PathIndex(boolean ext){
			// 拡張形式では前後便の項目の後ろに位置する
			if(ext) {
				int plus = 31;
				DOOR_FLAG = plus + 31;
				DEPART_STATION_NUMBER = plus + 32;
				ARRIVE_STATION_NUMBER = plus + 33;
				DEPART_LAT = plus + 34;
				DEPART_LON = plus + 35;
				ARRIVE_LAT = plus + 36;
				ARRIVE_LON = plus + 37;
			}
		}
	}


	public Path(String[] lines, boolean isEng) {

		// The isEng argument selects the extended column layout.
		PathIndex index = new PathIndex(isEng);
		//1行目
		Argv value = new Argv(lines[0], ",", "");

		// A path number read as -1 is replaced by the number of the leg built just before this
		// one.
		this.index = value.getInt(index.PATH_INDEX) != -1 ?
				value.getInt(index.PATH_INDEX) : previousPathIndex;

		splitIndex = value.getInt(index.SPLIT_NUMBER);
		departName = TextUtils.removeExtras(value.get(index.DEPART_NAME));
		departDate = value.get(index.DEPART_DATE);
		// The HHMM integer is split by 100, so 930 becomes "09:30" and 1545 becomes "15:45".
		// Locale.ROOT keeps ASCII digits whatever the default locale is.
		departTime = String.format(Locale.ROOT, "%02d:%02d",
				value.getInt(index.DEPART_TIME) / 100, value.getInt(index.DEPART_TIME) % 100);
		departTimeFlag = value.getInt(index.DEPART_TIME_FLAG);
		departWeatherFlag = value.getInt(index.DEPART_WEATHER_FLAG);
		departPlatform = value.get(index.DEPART_PLATFORM);
		departBoardingPosition = value.get(index.DEPART_BOARDING_POSITION);
		departStationNumber = value.get(index.DEPART_STATION_NUMBER);
		departLat = value.getInt(index.DEPART_LAT);
		departLon = value.getInt(index.DEPART_LON);

		arriveName = TextUtils.removeExtras(value.get(index.ARRIVE_NAME));
		arriveDate = value.get(index.ARRIVE_DATE);
		arriveTime = String.format(Locale.ROOT, "%02d:%02d",
				value.getInt(index.ARRIVE_TIME) / 100, value.getInt(index.ARRIVE_TIME) % 100);
		arriveTimeFlag = value.getInt(index.ARRIVE_TIME_FLAG);
		arriveWeatherFlag = value.getInt(index.ARRIVE_WEATHER_FLAG);
		arrivePlatform = value.get(index.ARRIVE_PLATFORM);
		arriveStationNumber = value.get(index.ARRIVE_STATION_NUMBER);
		arriveLat = value.getInt(index.ARRIVE_LAT);
		arriveLon = value.getInt(index.ARRIVE_LON);

		lineType = value.get(index.LINE_TYPE);
		lineName = value.get(index.LINE_NAME);
		// Colons split the map colour field into an array; a field without a colon gives a
		// one-element array.
		lineColor = value.get(index.LINE_COLOR).split(":");

		trainName = value.get(index.TRAIN_NAME);
		trainType = value.get(index.TRAIN_TYPE);
		routeType = value.get(index.ROUTE_TYPE);
		busCompanyName = value.get(index.BUS_COMPANY_NAME);
		airlineName = value.get(index.AIRLINE_NAME);
		requiredTime = value.getInt(index.REQUIRED_TIME);
		totalDistance = value.getInt(index.TOTAL_DISTANCE);
		stationCount = value.getInt(index.STATION_COUNT);
		// This and the other boolean fields are true only when the column holds exactly 1.
		usingCommuter = value.getInt(index.USING_COMMUTER) == 1;

		fare = value.getInt(index.FARE);
		charge = value.getInt(index.CHARGE);
		exceptionCode = value.getInt(index.EXCEPTION_CODE);
		fareAreaCode = value.getInt(index.FARE_AREA_CODE);
		chargeAreaCode = value.getInt(index.CHARGE_AREA_CODE);

		icFareAvailable = value.getInt(index.IC_FARE_AVAILABLE) == 1;
		icFare = value.getInt(index.IC_FARE);
		icCharge = value.getInt(index.IC_CHARGE);
		icExceptionCode = value.getInt(index.IC_EXCEPTION_CODE);
		icFareAreaCode = value.getInt(index.IC_FARE_AREA_CODE);
		icChargeAreaCode = value.getInt(index.IC_CHARGE_AREA_CODE);
		icOriginalPath = value.getInt(index.IC_ORIGINAL_PATH);

		seatType = value.get(index.SEAT_TYPE);
		seatNumber = value.get(index.SEAT_NUMBER);
		interchange = value.get(index.DIRECT_INTERCHANGE_TEXT);
		// Transfer time and waiting time are added, so 3 and 5 give 8.
		interchangeTime = value.getInt(index.INTERCHANGE_TIME) + value.getInt(index.INTERCHANGE_WAITING_TIME);
		busLocationFlag = value.getInt(index.BUS_LOCATION_FLAG) == 1;
		loopDirection = value.getInt(index.LOOP_DIRECTION);
		doorFlag = value.getInt(index.DOOR_FLAG, 0);

		//2行目
		String[] values = lines[1].split(",", -1);
		int stopsCount = Integer.valueOf(values[0]);
		// With a count of zero or less, stops stays null, so getStops returns null rather than an
		// empty list. A non-numeric count throws NumberFormatException out of the constructor.
		if (stopsCount > 0) {
			stops = new ArrayList<>();
			for (int i = 1; i < stopsCount + 1; i++) {
				stops.add(new Stop(values[i]));
			}
		}
		// Recorded last so that the next Path can fall back to this leg's number.
		previousPathIndex = this.index;

	}

	public int getIndex() {
		return index;
	}

	public int getSplitIndex() {
		return splitIndex;
	}


	public String getDepartName() {
		return departName;
	}

	public String getDepartDate() {
		return departDate;
	}

	public String getDepartTime() {
		// Always two-digit hours and minutes separated by a colon, built in the constructor.
		return departTime;
	}

	public int getDepartTimeFlag() {
		return departTimeFlag;
	}

	public int getDepartWeatherFlag() {
		return departWeatherFlag;
	}

	public String getDepartPlatform() {
		return departPlatform;
	}

	public String getDepartBoardingPosition() {
		return departBoardingPosition;
	}

	public String getDepartStationNumber() {
		return departStationNumber;
	}

	public int getDepartLat() {
		return departLat;
	}

	public int getDepartLon() {
		return departLon;
	}

	public String getArriveName() {
		return arriveName;
	}

	public String getArriveDate() {
		return arriveDate;
	}

	public String getArriveTime() {
		return arriveTime;
	}

	public int getArriveTimeFlag() {
		return arriveTimeFlag;
	}

	public int getArriveWeatherFlag() {
		return arriveWeatherFlag;
	}

	public String getArrivePlatform() {
		return arrivePlatform;
	}

	public String getArriveStationNumber() {
		return arriveStationNumber;
	}

	public int getArriveLat() {
		return arriveLat;
	}

	public int getArriveLon() {
		return arriveLon;
	}

	public String getLineType() {
		return lineType;
	}

	/**
	 * A leg counts as walking when its line type is "E" or its line name is the fixed walking line
	 * name.
	 */
	public boolean isWalkPath() {
		return lineType.equals("E") || lineName.equals("ＪＲ徒歩");
	}

	public String getLineName() {
		return lineName;
	}

	/**
	 * Returns the stored array itself, so changes made by the caller alter this Path.
	 */
	public String[] getLineColor() {
		return lineColor;
	}

	public String getTrainName() {
		return trainName;
	}

	public String getTrainType() {
		return trainType;
	}

	public String getRouteType() {
		return routeType;
	}

	public String getBusCompanyName() {
		return busCompanyName;
	}

	public String getAirlineName() {
		return airlineName;
	}

	public int getRequiredTime() {
		return requiredTime;
	}

	public int getTotalDistance() {
		return totalDistance;
	}

	public int getStationCount() {
		return stationCount;
	}

	public boolean isUsingCommuter() {
		return usingCommuter;
	}

	public int getFare() {
		return fare;
	}

	public int getCharge() {
		return charge;
	}

	public int getExceptionCode() {
		return exceptionCode;
	}

	public int getFareAreaCode() {
		return fareAreaCode;
	}

	public int getChargeAreaCode() {
		return chargeAreaCode;
	}

	public boolean isIcFareAvailable() {
		return icFareAvailable;
	}

	public int getIcFare() {
		return icFare;
	}

	public int getIcCharge() {
		return icCharge;
	}

	public int getIcExceptionCode() {
		return icExceptionCode;
	}

	public int getIcFareAreaCode() {
		return icFareAreaCode;
	}

	public int getIcChargeAreaCode() {
		return icChargeAreaCode;
	}

	public int getIcOriginalPath() {
		return icOriginalPath;
	}

	public String getSeatType() {
		return seatType;
	}

	public String getSeatNumber() {
		return seatNumber;
	}

	public String getInterchange() {
		return interchange;
	}

	/**
	 * True only when the direct-service text equals "直通"; any other text, including an empty one,
	 * gives false.
	 */
	public boolean isDirect() {
		return interchange.equals("直通");
	}

	/**
	 * The sum of transfer time and waiting time computed in the constructor.
	 */
	public int getInterchangeTime() {
		return interchangeTime;
	}

	public boolean hasBusLocationFlag(){
		return busLocationFlag;
	}

	public int getLoopDirection() {
		return loopDirection;
	}

	public int getDoorFlag() {
		return doorFlag;
	}

	/**
	 * Null when the count on the second line was zero or less.
	 */
	public ArrayList<Stop> getStops() {
		return stops;
	}

}
