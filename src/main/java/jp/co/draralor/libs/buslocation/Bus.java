/*
 * Holds one bus entry from the bus-location XML. Its identity fields are set once in the
 * constructor. Six public Stop references are assigned by the parser afterwards, and any of them
 * may stay null. Stop is a nested value holder that can only be built inside this package. It
 * wraps the integer coordinates in a LatLon, and its datetime is the device time at parse rather
 * than a server time.
 */
package jp.co.draralor.libs.buslocation;

import java.util.Calendar;
import java.util.Locale;

import jp.co.draralor.common.LatLon;

/**
 * バスデータ格納クラス
 */
public class Bus {

    private String code;
    private String busOffice;
    private int routeCode;
    private int routePatternCode;
    /**
     * True only when the parsed NonArrivalFlg value was exactly 1; any other, empty or non-numeric
     * value gives false.
     */
    private boolean approachingFromStop;
    /**
     * The six stop fields are public and filled after construction; each stays null when its tag
     * was absent or lacked a usable Lat or Lon.
     */
    public Stop currentStop;        // CurrentStop。現在地直近の停留所
    public Stop nextStop;           // NextStop。現在地の次の停留所
    public Stop fromStop;           // FromStop。乗車停留所
    public Stop toStop;             // ToStop。降車停留所
    public Stop viaStop;            // ViaStop。乗車・降車の間にある停留所
    public Stop lastStop;           // LastStop。運行路線の目的地

    /**
     * コンストラクタ
     * @param code バスコード
     * @param busOffice バス事業者
     * @param routeCode 路線コード
     * @param routePatternCode 路線パターンコード
     * @param approachingFromStop バスが乗車停留所に接近しているかどうか
     */
    public Bus(String code, String busOffice, int routeCode, int routePatternCode, boolean approachingFromStop) {
        this.code = code;
        this.busOffice = busOffice;
        this.routeCode = routeCode;
        this.routePatternCode = routePatternCode;
        this.approachingFromStop = approachingFromStop;
    }

    @Override
    public String toString() {
        // Prints approachingFromStop under the label StopDepartedFlag; none of the stop fields are
        // included.
        return String.format(Locale.ROOT, "BusCode: %1$s, BusOffice: %2$s, RouteCode: %3$d, RoutePatternCode: %4$d, StopDepartedFlag: %5$b",
                this.code, this.busOffice, this.routeCode, this.routePatternCode, this.approachingFromStop);
    }

    /**
     * @return バスコード
     */
    public String getCode() {
        return this.code;
    }

    /**
     * @return バスが乗車停留所に接近しているかどうか
     */
    public boolean isApproachingFromStop() {
        return this.approachingFromStop;
    }

    /**
     * バスAPIから返された停留所情報を格納するクラス
     */
    public static class Stop {

        private String name;                        // Name。停留所名
        private LatLon latLon;                      // Lat/Lon。停留所の緯度/経度。
        private Calendar datetime;                  // 発着日時。
        /**
         * The -1 initializer is always overwritten by the constructor; the parser itself passes -1
         * when Second is missing or not an integer.
         */
        private int timeToArrival = -1;             // Second。停留所までの到着時間。
        private int poleNo;                         // PoleNo。経路検索ID。
        private String poleName;                    // Pole。停留所留番号。

        /**
         * コンストラクタ
         * @param name 停留所名
         * @param lat 緯度
         * @param lon 経度
         * @param datetime 発着日時（アプリ側の現在日時）
         * @param timeToArrival 停留所までの到着時間
         * @param poleNo 経路検索ID
         * @param poleName 停留所留番号
         */
        Stop(String name, int lat, int lon, Calendar datetime, int timeToArrival, int poleNo, String poleName) {
            this.name = name;
            // Lat and Lon arrive as the integers read from the XML and are handed to LatLon
            // unchanged.
            this.latLon = new LatLon(lat, lon);
            this.datetime = datetime;
            this.timeToArrival = timeToArrival;
            this.poleNo = poleNo;
            this.poleName = poleName;
        }

        @Override
        public String toString() {
            // %2$tT prints only the time of day of datetime, so stops parsed on different days
            // show the same form.
            return String.format(Locale.ROOT, "Name: %1$s, Datetime: %2$tT, LatLon: %3$s",
                    this.name, this.datetime, this.latLon);
        }

        /**
         * @return 停留所名
         */
        public String getName() {
            return name;
        }

        /**
         * @return 停留所の緯度/経度
         */
        public LatLon getLatLon() {
            return latLon;
        }

        /**
         * @return 発着日時（アプリ側の現在日時）
         */
        public Calendar getDatetime() {
            return datetime;
        }

        /**
         * @return 停留所までの到着時間（Secondタグの値）
         */
        public int getTimeToArrival() {
            return timeToArrival;
        }
    }
}
