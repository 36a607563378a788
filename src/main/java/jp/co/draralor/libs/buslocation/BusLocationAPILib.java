/*
 * Builds the request URL for the inter-stop traffic endpoint, fetches it over HTTPS through
 * HttpReceiver, and turns the XML reply into a ListTrafficsResult with a recursive-descent pull
 * parser. requestListTraffics drives the path: URL build, character fix-up in encode, HTTP fetch,
 * then parse. It stores both the raw text and the parsed result in instance fields that the two
 * getters read later. Each read method starts on its element's START_TAG and returns positioned on
 * the matching END_TAG, so the caller's loop can keep calling next(). Unknown elements are passed
 * over by skip, and missing or non-numeric numbers fall back to -1, which the readers treat as
 * absent.
 */
package jp.co.draralor.libs.buslocation;

import android.net.Uri;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import jp.co.draralor.common.utils.HttpReceiver;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * バスロケーションAPI呼び出しクラス
 */
public class BusLocationAPILib {

    private static final String TAG = "BusLocationAPI";

    private static final String HOST_BUS_LOCATION = "bus-api.example";
    private static final String HTTP = "http";
    private static final String HTTPS = "https";
    /** バスロケーションAPI リリース用パス */
    private static final String PATH_BUS_LOCATION_RELEASE = "busloc";
    /** バスロケーションAPI テスト用パス */
    private static final String PATH_BUS_LOCATION_TEST = "busloc_test";

    /** 乗車・降車停留所間運行情報 パス */
    private static final String PATH_LIST_TRAFFICS = "get-ListTraffics.cgi";
    /** 乗車・降車停留所間運行情報 パス（2） */
    private static final String PATH_LIST_TRAFFICS2 = "get-ListTraffics2.cgi";
    /** 停留所間途中停留所表示 パス */
    private static final String PATH_STOP_TO_STOP_TRAFFICS = "get-SToSTraffics.cgi";

    /**
     * The pattern must match readTimestamp's output, which is SystemDate and SystemTime joined by
     * one space; this single instance is shared by every object of the class.
     */
    private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);

    /**
     * Per-instance path segment; useTestAPI switches it, and only URLs built after that call see
     * the change.
     */
    private String PATH_BUS_LOCATION = PATH_BUS_LOCATION_RELEASE;

    // XMLタグリテラル

    // 名前空間
    private static final String NAMESPACE = null;

    // ルート要素
    private static final String INFORMATION_REPLY = "InformationReply";

    // 基本情報
    private static final String BASIC_INFORMATION = "BasicInformation";
    private static final String SYSTEM_DATE = "SystemDate";
    private static final String SYSTEM_TIME = "SystemTime";

    // 運行情報
    private static final String RESULT_INFORMATION = "ResultInformation";
    private static final String ERROR_INFORMATION = "ErrorInformation";
    private static final String ERROR_CODE = "ErrorCode";
    private static final String ERROR_TEXT = "ErrorText";
    private static final String TRAFFICS_INFORMATION = "TrafficsInformation";
    private static final String BUSES_INFORMATION = "BusesInformation";
    private static final String BUS_CODE = "BusCode";
    private static final String BUS_OFFICE = "BusOffice";
    private static final String ROUTE_CODE = "RouteCode";
    private static final String R_PATTERN_CODE = "RPatternCode";
    private static final String NON_ARRIVAL_FLAG = "NonArrivalFlg";
    private static final String CURRENT_STOP = "CurrentStop";
    private static final String NEXT_STOP = "NextStop";
    private static final String FROM_STOP = "FromStop";
    private static final String TO_STOP = "ToStop";
    private static final String VIA_STOP = "ViaStop";
    private static final String LAST_STOP = "LastStop";

    // 停留所データ情報
    private static final String ORDER_INFORMATION = "OrderInformation";
    private static final String STOP_NUM = "StopNum";
    private static final String STOP_DATA = "StopData";
    private static final String STOP_NO = "No";
    private static final String STOP_CODE = "Code";
    private static final String STOP_LON = "Lon";
    private static final String STOP_LAT = "Lat";
    private static final String STOP_NAME = "Name";
    private static final String STOP_FROM_FLAG = "FromFlg";
    private static final String STOP_TO_FLAG = "ToFlg";
    private static final String STOP_BUS_DATA = "BusData";

    // 停留所詳細情報
    private static final String STOP_DATE = "Date";
    private static final String STOP_TIME = "Time";
    private static final String STOP_SECOND = "Second";
    private static final String STOP_POLE_NO = "PoleNo";
    private static final String STOP_POLE = "Pole";

    // 乗車・降車停留所間運行情報から取得する結果
    private ListTrafficsResult mListTrafficsResult;
    /**
     * Raw reply body of the last HTTP call with status 0; it is kept even when parsing that body
     * fails.
     */
    private String mListTrafficsTextResult;

    /**
     * 乗車・降車停留所間運行情報の取得
     *
     * @param company 事業者コード
     * @param route 路線ID
     * @param fromStop 乗車停留所ID
     * @param toStop 降車停留所ID
     * @return 処理結果（0: 成功、-1: 通信エラー、-2: 解析エラー）
     */
    public int requestListTraffics(String company, String route, String fromStop, String toStop) {
        int retCode = 0;

        // Uri.Builder percent-encodes the path and query values, so non-ASCII IDs reach encode
        // already in %XX form, which is what encode's replacements operate on.
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(HTTPS)
                .authority(HOST_BUS_LOCATION)
                .path(PATH_BUS_LOCATION)
                .appendPath(PATH_LIST_TRAFFICS2)
                .appendQueryParameter("Encode", "utf8")  // 文字コードは utf8
                .appendQueryParameter("Company", company)
                .appendQueryParameter("Route", route)
                .appendQueryParameter("FromStop", fromStop)
                .appendQueryParameter("ToStop", toStop)
                .appendQueryParameter("ArrivedFlg", "1");

        Uri uri = builder.build();
        Log.i(TAG, uri.toString());
        // The URL is logged before encode runs, so the log line can differ from the string
        // actually requested.
        HttpReceiver.ResultText resultText = HttpReceiver.getText(encode(uri.toString()), "", "UTF-8");

        // On a non-zero status neither field is touched, so the getters still return the values
        // from the previous successful call.
        if (resultText.statusCode == 0) {
            try {
                retCode = 0;
                mListTrafficsTextResult = resultText.stringResult;
                // parse swallows its own exceptions and returns null, which maps to -2 below; the
                // catch covers anything else thrown in this block.
                mListTrafficsResult = parse(mListTrafficsTextResult);
                if (mListTrafficsResult == null) {
                    retCode = -2;
                }
            } catch (Exception e) {
                retCode = -2;
            }
        } else {
            retCode = -1;
        }
        return retCode;
    }

    /**
     * APIから返されたXMLをパースする
     *
     * @param xml APIから返されたXML
     * @return 設定された実データ格納クラス（失敗時はnull）
     * @throws XmlPullParserException
     * @throws IOException
     */
    public ListTrafficsResult parse(String xml) throws XmlPullParserException, IOException {
        try {
            // Namespace processing is off, so getName returns the raw tag name, and the null
            // NAMESPACE passed to require means the namespace is not checked.
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(xml));
            // nextTag moves past the XML declaration and whitespace to the root START_TAG, which
            // readResponse then requires to be InformationReply.
            parser.nextTag();
            return readResponse(parser);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * ルート要素をパースし、基本情報と運行情報を取得する
     *
     * @param parser XMLパーサ
     * @return 実データ格納クラス
     * @throws XmlPullParserException
     * @throws IOException
     */
    private ListTrafficsResult readResponse(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, INFORMATION_REPLY);
        ListTrafficsResult trafficsResult = null;
        String timestamp = null;
        // The loop stops at InformationReply's own END_TAG, because each branch consumes its child
        // element up to that child's END_TAG.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case BASIC_INFORMATION:  // 基本情報が出力された場合
                    timestamp = readTimestamp(parser);  // タイムスタンプを取得
                    break;
                case RESULT_INFORMATION:  // 運行情報が出力された場合
                    trafficsResult = readResultInformation(parser);  // 実データを取得
                    break;
                default:
                    skip(parser);
                    break;
            }
        }

        // The timestamp is attached only when both the result and the SystemDate/SystemTime pair
        // exist; a bad format is logged and the result is still returned without a timestamp.
        if (trafficsResult != null && timestamp != null) {
            try {
                // DATE_FORMAT parses in its default time zone, and the resulting instant is then
                // set on a Calendar in the device's default zone.
                Calendar datetime = Calendar.getInstance();
                datetime.setTime(DATE_FORMAT.parse(timestamp));
                trafficsResult.setTimestamp(datetime);
            } catch (Exception e) {
                Log.e(TAG, "Failed to parse timestamp: " + timestamp);
            }
        }
        return trafficsResult;
    }

    /**
     * タイムスタンプ生成（yyyy-MM-dd HH:mm:ss）
     *
     * @param parser XMLパーサ
     * @return タイムスタンプ生成用文字列
     * @throws XmlPullParserException
     * @throws IOException
     */
    private String readTimestamp(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, BASIC_INFORMATION);
        String systemDate = null;
        String systemTime = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case SYSTEM_DATE:  // システム日付
                    systemDate = readTagAsText(parser, name);
                    break;
                case SYSTEM_TIME:  // システム時刻
                    systemTime = readTagAsText(parser, name);
                    break;
                default:
                    skip(parser);
                    break;
            }
        }
        // If either part is missing, no timestamp is built at all, and readResponse leaves the
        // result's timestamp unset.
        if (systemDate == null || systemTime == null) {
            return null;
        }
        return systemDate + " " + systemTime;
    }

    /**
     * ResultInformationタグから実データを取得する
     *
     * @param parser XMLパーサ
     * @return 実データ格納クラス
     * @throws XmlPullParserException
     * @throws IOException
     */
    private ListTrafficsResult readResultInformation(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Both lists start empty, not null, so a reply with no TrafficsInformation or no
        // OrderInformation still yields a result with zero buses or zero stops.
        ArrayList<Bus> buses = new ArrayList<>();
        ArrayList<StopData> stopDatum = new ArrayList<>();
        parser.require(XmlPullParser.START_TAG, NAMESPACE, RESULT_INFORMATION);
        String errorText = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case ERROR_INFORMATION:  // エラー情報が出力された場合
                    errorText = readErrorInformation(parser);
                    break;
                case TRAFFICS_INFORMATION:  // 運行情報が出力された場合
                    buses = readTrafficsInformation(parser);
                    break;
                case ORDER_INFORMATION:
                    // readOrderInformation returns null when StopNum and the number of valid stops
                    // differ; that null reaches the check below and discards the whole result.
                    stopDatum = readOrderInformation(parser);
                    if (stopDatum != null) {
                        // デバッグログ出力用
                        boolean baarded = false;
                        for (int i = 0; i < stopDatum.size(); i++) {
                            StopData stopData = stopDatum.get(i);
                            if (stopData.getFromFlag() == 1) {
                                baarded = true;
                            }
                            Log.i(TAG, stopData.toLogString(i, baarded));
                            if (stopData.getToFlag() == 1) {
                                baarded = false;
                            }
                        }
                    }
                    break;
                default:
                    skip(parser);
                    break;
            }
        }

        // ErrorInformation takes precedence: any buses or stops parsed alongside it are dropped.
        if (errorText != null) {
            return new ListTrafficsResult(errorText);
        }
        // buses is never null here because readTrafficsInformation always returns a list; only a
        // null stopDatum leads to the null return.
        if (buses != null && stopDatum != null) {
            return new ListTrafficsResult(buses, stopDatum);
        }
        return null;
    }

    /**
     * ErrorInformationタグから実データを取得する
     *
     * @param parser XMLパーサ
     * @return "ErrorCode: ErrorText"形式の文字列をStringで返す
     * @throws XmlPullParserException
     * @throws IOException
     */
    private String readErrorInformation(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, ERROR_INFORMATION);
        String errorCode = null;
        String errorText = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case ERROR_CODE:  // エラーコード
                    errorCode = readTagAsText(parser, name);
                    break;
                case ERROR_TEXT:  // エラーテキスト
                    errorText = readTagAsText(parser, name);
                    break;
                default:
                    skip(parser);
                    break;
            }
        }
        // A missing ErrorCode or ErrorText is concatenated as the text null, so the returned
        // string is never null once ErrorInformation is present.
        return errorCode + ": " + errorText;
    }

    /**
     * TrafficsInformationタグから実データを取得する
     *
     * @param parser XMLパーサ
     * @return 実データ格納クラスのリスト
     * @throws XmlPullParserException
     * @throws IOException
     */
    private ArrayList<Bus> readTrafficsInformation(XmlPullParser parser) throws XmlPullParserException, IOException {
        ArrayList<Bus> buses = new ArrayList<>();
        parser.require(XmlPullParser.START_TAG, NAMESPACE, TRAFFICS_INFORMATION);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals(BUSES_INFORMATION)) {
                Bus bus = readBusInformation(parser);
                // A bus lacking BusCode, BusOffice, RouteCode or RPatternCode comes back null and
                // is left out, so the list can be shorter than the number of BusesInformation
                // elements.
                if (bus != null) {
                    buses.add(bus);
                }
            } else {
                skip(parser);
            }
        }
        return buses;
    }

    /**
     * BusesInformationタグから実データを取得する
     *
     * @param parser XMLパーサ
     * @return 実データ格納クラス
     * @throws XmlPullParserException
     * @throws IOException
     */
    private Bus readBusInformation(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, BUSES_INFORMATION);
        String code = null;
        String busOffice = null;
        // -1 stands for both an absent tag and text that is not an integer, since readTagAsInt
        // returns -1 on a parse failure.
        int routeCode = -1;
        int routePatternCode = -1;
        boolean approachingFromStop = false;
        Bus.Stop currentStop = null;
        Bus.Stop nextStop = null;
        Bus.Stop fromStop = null;
        Bus.Stop toStop = null;
        Bus.Stop viaStop = null;
        Bus.Stop lastStop = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case BUS_CODE:  // バスコード
                    code = readTagAsText(parser, name);
                    break;
                case BUS_OFFICE:  // バス事業者
                    busOffice = readTagAsText(parser, name);
                    break;
                case ROUTE_CODE:  // 路線コード
                    routeCode = readTagAsInt(parser, name);
                    break;
                case R_PATTERN_CODE:  // 路線パターンコード
                    routePatternCode = readTagAsInt(parser, name);
                    break;
                case NON_ARRIVAL_FLAG:  // 乗車停留所接近情報
                    // Only the value 1 counts as approaching; 0, other numbers, an empty tag or
                    // non-numeric text all give false.
                    approachingFromStop = readTagAsInt(parser, name) == 1;
                    break;
                case CURRENT_STOP:  // 現在地直近の停留所
                    currentStop = readStop(parser, name);
                    break;
                case NEXT_STOP:  // 現在地の次の停留所
                    nextStop = readStop(parser, name);
                    break;
                case FROM_STOP:  // 乗車停留所
                    fromStop = readStop(parser, name);
                    break;
                case TO_STOP:  // 降車停留所
                    toStop = readStop(parser, name);
                    break;
                case VIA_STOP:  // 途中停留所
                    viaStop = readStop(parser, name);
                    break;
                case LAST_STOP:  // 目的地
                    lastStop = readStop(parser, name);
                    break;
                default:
                    skip(parser);
                    break;
            }
        }
        // Stops are optional: a bus with all four identity fields is kept even if every stop is
        // null.
        if (code == null || busOffice == null || routeCode == -1 || routePatternCode == -1) {
            return null;
        }
        Bus bus = new Bus(code, busOffice, routeCode, routePatternCode, approachingFromStop);
        bus.currentStop = currentStop;
        bus.nextStop = nextStop;
        bus.fromStop = fromStop;
        bus.toStop = toStop;
        bus.viaStop = viaStop;
        bus.lastStop = lastStop;
        return bus;
    }

    private Bus.Stop readStop(XmlPullParser parser, String tagName) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, tagName);
        String stopName = null;
        String pole = null;
        int lat = -1;
        int lon = -1;
        int arrivalTime = -1;
        int poleNo = -1;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case STOP_NAME:  // 停留所名
                    stopName = readTagAsText(parser, name);
                    break;
                case STOP_SECOND:  // 停留所までの到着時間
                    arrivalTime = readTagAsInt(parser, name);
                    break;
                case STOP_LON:  // 経度
                    lon = readTagAsInt(parser, name);
                    break;
                case STOP_LAT:  // 緯度
                    lat = readTagAsInt(parser, name);
                    break;
                case STOP_DATE:  // [読み飛ばし]日付
                    readTagAsText(parser, name);
                    break;
                case STOP_TIME:  // [読み飛ばし]時刻
                    readTagAsText(parser, name);
                    break;
                case STOP_POLE_NO:  // 経路検索ID
                    poleNo = readTagAsInt(parser, name);
                    break;
                case STOP_POLE:  // 停留所停留番号
                    pole = readTagAsText(parser, name);
                    break;
                default:
                    skip(parser);
                    break;
            }
        }
        // Every Stop gets the time of parsing; the Date and Time tags above are read only to
        // advance the parser, and their values are discarded.
        Calendar datetime = Calendar.getInstance(); // 発着日時は処理時間とする
        // 停留所名はnullの場合在り得る
        if (lat == -1 || lon == -1) {
            // A stop without a usable Lat or Lon is dropped entirely, while a missing Name,
            // Second, PoleNo or Pole is allowed through.
            return null;
        }
        return new Bus.Stop(stopName, lat, lon, datetime, arrivalTime, poleNo, pole);
    }

    /**
     * OrderInformationからStopNum、StopDataを取得する
     * <p>StopNumとStopDataの数が一致しない場合は無効とし、警告ログを出してnullを返す。</p>
     *
     * @param parser XMLパーサ
     * @return 実データ格納クラスのリスト
     * @throws XmlPullParserException
     * @throws IOException
     */
    private ArrayList<StopData> readOrderInformation(XmlPullParser parser) throws XmlPullParserException, IOException {
        ArrayList<StopData> stopDatum = new ArrayList<>();
        // -1 means StopNum was missing or non-numeric; since a list size is never negative, that
        // case always fails the size check below.
        int stopNum = -1;
        parser.require(XmlPullParser.START_TAG, NAMESPACE, ORDER_INFORMATION);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals(STOP_NUM)) {
                stopNum = readTagAsInt(parser, name);
            } else if (name.equals(STOP_DATA)) {
                StopData stopData = readStopData(parser);
                if (stopData == null) {
                    // An incomplete StopData is not counted, so even one invalid entry fails the
                    // size check; for example, StopNum 3 with one entry lacking Code leaves 2
                    // entries and the method returns null.
                    continue;
                }
                stopDatum.add(stopData);
            } else {
                skip(parser);
            }
        }
        if (stopDatum.size() != stopNum) {
            // StopNumと取得したStopDataの数が合わない場合はログで知らせる
            Log.w(TAG, "StopData size is invalid. StopNum = " + stopNum + ", StopData = " + stopDatum.size());
            return null;
        }
        return stopDatum;
    }

    /**
     * StopDataから各StopDataをパースする
     *
     * @param parser XMLパーサ
     * @return 実データ格納クラス
     * @throws XmlPullParserException
     * @throws IOException
     */
    private StopData readStopData(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, STOP_DATA);
        int stopNo = -1;
        String stopCode = null;
        String stopName = null;
        int stopLat = -1;
        int stopLon = -1;
        int fromFlag = -1;
        int toFlag = -1;
        String busCode = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case STOP_NO:  // バスデータの番号
                    stopNo = readTagAsInt(parser, name);
                    break;
                case STOP_CODE:  // 停留所コード
                    stopCode = readTagAsText(parser, name);
                    break;
                case STOP_NAME:  // 停留所名
                    stopName = readTagAsText(parser, name);
                    break;
                case STOP_LON:  // 経度
                    stopLon = readTagAsInt(parser, name);
                    break;
                case STOP_LAT:  // 緯度
                    stopLat = readTagAsInt(parser, name);
                    break;
                case STOP_FROM_FLAG:  // 乗車停留所
                    fromFlag = readTagAsInt(parser, name);
                    break;
                case STOP_TO_FLAG:  // 降車停留所
                    toFlag = readTagAsInt(parser, name);
                    break;
                case STOP_BUS_DATA:
                    busCode = readBusData(parser);
                    break;
                default:
                    skip(parser);
                    break;
            }
        }
        // Every field except BusData is required; busCode may stay null when the stop has no
        // BusData or the BusData has no BusCode.
        if (stopNo == -1 || stopCode == null || stopName == null || stopLon == -1 || stopLat == -1 ||
                fromFlag == -1 || toFlag == -1) {
            return null;
        }
        return new StopData(stopNo, stopCode, stopName, stopLat, stopLon, busCode, fromFlag, toFlag);
    }

    /**
     * BusDataから各BusDataをパースする
     *
     * @param parser XMLパーサ
     * @return バスコード
     * @throws XmlPullParserException
     * @throws IOException
     */
    private String readBusData(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, STOP_BUS_DATA);
        String code = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // If several BusCode elements appear in one BusData, the last one read wins.
            if (!name.equals(BUS_CODE)) { // BusCode以外は現状必要ない
                skip(parser);
                continue;
            }
            code = readTagAsText(parser, name);
        }
        return code; // BusCodeのみ取得
    }

    /**
     * 要素からコンテンツ文字列をパースする（Stringで返す）
     *
     * @param parser XMLパーサ
     * @param tagName 開始タグ
     * @return タグ間コンテンツの文字列
     * @throws XmlPullParserException
     * @throws IOException
     */
    private String readTagAsText(XmlPullParser parser, String tagName) throws XmlPullParserException, IOException {
        // The END_TAG check confirms that readText left the parser on this element's closing tag;
        // an element holding child elements instead of plain text fails it, and the exception
        // propagates up to parse.
        parser.require(XmlPullParser.START_TAG, NAMESPACE, tagName);
        String text = readText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, tagName);
        return text;
    }

    /**
     * 要素からコンテンツ文字列をパースする（Integerで返す）
     *
     * @param parser XMLパーサ
     * @param tagName 開始タグ
     * @return タグ間コンテンツの整数（変換できない場合は-1）
     * @throws XmlPullParserException
     * @throws IOException
     */
    private int readTagAsInt(XmlPullParser parser, String tagName) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, tagName);
        String text = readText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, tagName);
        try {
            // An empty element yields the empty string, which parseInt rejects, so an empty
            // numeric tag also becomes -1.
            return Integer.parseInt(text);
        } catch (Exception e) {
            Log.w(TAG, "Failed to parse " + text + " to Int.");
            return -1;
        }
    }

    /**
     * タグ間のテキストを取得する（テキストが無い場合は空文字）
     *
     * @param parser XMLパーサ
     * @return タグ間のコンテンツ文字列
     * @throws IOException
     * @throws XmlPullParserException
     */
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        // If the next event is not TEXT, as for an empty element, the parser is already on the
        // END_TAG and stays there; otherwise nextTag steps from the text to the closing tag.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * 現在の読み込み位置（開始タグ）から、対応する終了タグまで読み飛ばす
     *
     * @param parser XMLパーサ
     * @throws XmlPullParserException
     * @throws IOException
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Must be called on a START_TAG; calling it elsewhere throws IllegalStateException, which
        // parse turns into a null result.
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // depth counts open elements; for <A><B/></A> it goes 1, then 2 at B's start, 1 at B's end
        // and 0 at A's end, leaving the parser on A's END_TAG.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                // TEXTはカウントしない
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * encode後のURLの特定文字コードを置き換える
     *
     * @param url encode後のURL
     * @return 特定文字コードを直したURL
     */
    private String encode(String url) {
        // FULLWIDTH TILDE(U+FF5E)をWAVE DASH(U+301C)に、FULLWIDTH HYPHEN-MINUS(U+FF0D)をMINUS SIGN(U+2212)に変更する。
        return url.replace("%EF%BD%9E", "%E3%80%9C")
                .replace("%EF%BC%8D", "%E2%88%92");
    }

    /**
     * テスト用APIパスにする
     */
    public void useTestAPI() {
        // Affects only this instance and only URLs built after the call.
        this.PATH_BUS_LOCATION = PATH_BUS_LOCATION_TEST;
    }

    /**
     * 乗車・降車停留所間運行情報のXMLテキスト結果を取得する
     *
     * @return 乗車・降車停留所間運行情報のXMLテキスト結果
     */
    public String getListTrafficsTextResult() {
        // Null until the first HTTP call with status 0; after a failed parse it still holds the
        // raw body while getListTrafficsResult returns null.
        return mListTrafficsTextResult;
    }

    /**
     * 乗車・降車停留所間運行情報の実データを取得する
     *
     * @return 乗車・降車停留所間運行情報の実データ
     */
    public ListTrafficsResult getListTrafficsResult() {
        // Null before any successful request and after a reply that failed to parse; otherwise it
        // holds either an error result or buses with their stop list.
        return mListTrafficsResult;
    }
}
