/*
 * Central static configuration: logging switches, preference names, list limits, folder names that
 * DirEnv turns into paths, log tags, timers, zoom levels, guide colours, server endpoints and
 * search limits. Most values are constants, but the URL fields, APV_SUGGEST, DIR_MAPCONFIG and the
 * log and limit fields are plain statics. loadTestUrls overwrites selected endpoints from a JSON
 * file in the config directory, and setBetaApi overwrites the suggest and address endpoints. Code
 * that reads these URLs sees the overridden values only if it runs after those calls. If both
 * calls are made, the later one wins for the fields they share.
 */
package jp.co.draralor.walknavi;

import android.content.Context;
import android.graphics.Color;

import java.io.File;
import java.util.Iterator;

import jp.co.draralor.common.utils.LogEx;
import jp.co.draralor.common.utils.TextUtils;
import jp.co.draralor.libs.comm.FileUtils;

import org.json.JSONObject;

public class Cfg {

	// ////////////////////////////////////////////////////////////////////////
	// Application
	// ////////////////////////////////////////////////////////////////////////
	// 通常の使用と、開発用途（ログ書き込みなど）
	private static boolean bLog = false;

	// ログ書き込みON/OFF設定
	public static boolean bSaveLogFileDef = bLog;
	/**
	 * These defaults copy bLog once, during class initialisation, so later assignments to bLog
	 * would not reach them.
	 */
	public static boolean bSaveGPSLogFileDef = bLog;

	// ログを書き込むか否か（暫定）
	public static boolean bSaveLogFile = bSaveLogFileDef;
	/**
	 * These are the runtime switches; they start from the defaults above and can be reset by
	 * assigning the defaults again.
	 */
	public static boolean bSaveGPSLogFile = bSaveGPSLogFileDef;

	// ログ表示情報
	public static final boolean bLogAppInfo[] = { bLog, bLog, false };
	/**
	 * Each category holds three flags: the first two follow bLog and the third is fixed false. The
	 * arrays are final, but their elements can still be written.
	 */
	public static final boolean bLogMapRender[] = { bLog, bLog, false };
	public static final boolean bLogMapRecv[] = { bLog, bLog, false };
	public static final boolean bLogMapCache[] = { bLog, bLog, false };
	public static final boolean bLogSearch[] = { bLog, bLog, false };
	public static final boolean bLogSuggest[] = { bLog, bLog, false };
	public static final boolean bLogNavi[] = { bLog, bLog, false };
	public static final boolean bLogTrt[] = { bLog, bLog, false };
	public static final boolean bLogGPS[] = { bLog, bLog, false };
	/**
	 * Only the web category also ties its third flag to bLog.
	 */
	public static final boolean bLogWeb[] = { bLog, bLog, bLog };

	// 広告表示
	public static final boolean AD_SHOW_FLAG = true;

	// プリファレンスファイル名
	public static final String DEFAULT_PREF_FILE_NAME = "walknavi";
	/**
	 * These are the two preference file names, kept separate so account data and general settings
	 * live in different files.
	 */
	public static final String ACCOUNT_PREF_FILE_NAME = "accounts";

    // お気に入り・最近の履歴 最大数
    public static int MAX_FAV_POI = 100;
	/**
	 * These limits are not final, so other code may change them at runtime.
	 */
	public static int MAX_HIST_POI = 100;
	public static int MAX_FAV_ROUTE = 100;
	public static int MAX_HIST_ROUTE = 100;

	//////////////////////////////////////////////////////////////////////////
	//フォルダ
	//////////////////////////////////////////////////////////////////////////
	// 基本フォルダ
	public static final String FOLDER_BASE = "walknavi";
	// ログ
	public static final String FOLDER_LOG = "logs";
	// ＰＯＩ
	public static final String FOLDER_POI = "poi";
	//経路
	public static final String FOLDER_ROUTE = "route";
	// Web
	public static final String FOLDER_WEB = "web";
	// 一時ファイル
	public static final String FOLDER_TEMP = "temp";
	// アプリPR情報
	public static final String FOLDER_APPPR = "apppr";
	// 時刻情報
	public static final String FOLDER_TIME = "time";
	// テーマ情報
	public static final String FOLDER_THEME = "theme";
	// config情報
	public static final String FOLDER_CONFIG = "config";
	// 外部コンテンツ
	public static final String FOLDER_EXT_CONTENTS = "ext_contents";
	// ローカルの地図設定フォルダ（テスト用設定ファイルで指定）
	public static String DIR_MAPCONFIG;
	
	//////////////////////////////////////////////////////////////////////////
	//ログタグ等
	//////////////////////////////////////////////////////////////////////////
	public static final String TAG_CMM = "WNAVI_";
	/**
	 * Each tag is TAG_CMM plus a suffix, for example "WNAVI_" + "APP" gives "WNAVI_APP"; the
	 * suggest tag uses the suffix "POISEARCH".
	 */
	public static final String TAG_APP = TAG_CMM + "APP";
	public static final String TAG_MAP = TAG_CMM + "MAP";
	public static final String TAG_SEARCH = TAG_CMM + "SEARCH";
	public static final String TAG_SUGGEST = TAG_CMM + "POISEARCH";
	public static final String TAG_GPS = TAG_CMM + "GPS";
	public static final String TAG_WEB = TAG_CMM + "WEB";
	
	//////////////////////////////////////////////////////////////////////////
	//地図処理
	//////////////////////////////////////////////////////////////////////////
	// コンパスタイマー
	public static final int COMPASS_TIMER = 1000;//1sec

	//地図サーバーでエリア外と判断する緯度、経度
	public final static int MAP_LAT_MAX = 165589061;
	public final static int MAP_LAT_MIN = 72127042;
	public final static int MAP_LON_MAX = 557903320;
	public final static int MAP_LON_MIN = 439250976;

	//デフォルトの緯度・経度(不明になった場合に使用)
	public final static int DEFAULT_LAT = 128470988;
	/**
	 * The default point lies inside the MIN/MAX bounds above: 128470988 is between 72127042 and
	 * 165589061, and 502956792 is between 439250976 and 557903320.
	 */
	public final static int DEFAULT_LNG = 502956792;

	//////////////////////////////////////////////////////////////////////////
	//ナビ
	//////////////////////////////////////////////////////////////////////////
	// ナビゲーションタイマー
	public static final int NAVI_TIMER = 1000;//1sec
	/**
	 * The simulation timer uses the same 1000 interval as NAVI_TIMER.
	 */
	public static final int NAVI_SIM_TIMER = 1000;
	// ログ保存期間(日)
	public static final int LOG_AVAIL_DAYS = 7;
	public static final int INVOKE_APV = 2;
	// 入力問い合わせ転送ウェイト(ms)
	public static final int SUGGEST_INPUT_WAIT = 500;
	// 読み上げ待機時間
	public static final int NAVI_EXSPEAK_NORMAL = 60;
	/**
	 * The three speech waits step down from 60 to 30 to 5 as the mode gets quicker.
	 */
	public static final int NAVI_EXSPEAK_QUICK = 30;
	public static final int NAVI_EXSPEAK_SQUICK = 5;
	
	//////////////////////////////////////////////////////////////////////////
	//GPS
	//////////////////////////////////////////////////////////////////////////
	// 位置情報更新 distance(m)
	public static final int LOCATION_DISTANCE = 10;

	//////////////////////////////////////////////////////////////////////////
	//　ＵＩ関連
	//////////////////////////////////////////////////////////////////////////
	//ズームレベル
	public static final float ZOOM_INIT = 17;
	public static final float ZOOM_NAVI = 17;
	/**
	 * Navigation zoom-in is 1.5 levels above ZOOM_NAVI (17 + 1.5 = 18.5).
	 */
	public static final float ZOOM_NAVI_ZOOM_IN = 18.5f;
	public static final float ZOOM_ASEARCH_MAX = 17;
	public static final float ZOOM_SUGGEST = 17;
	
	public static final int CLOSE_MESSAGE_TIMER = 5000;

	public static final boolean useUserArorow = false;

	// ガイドアイコンの色
	public static final int GUIDE_BG_COLOR_FUTURE = 0xFFFFFFFF;
	/**
	 * The font size sits among the colours because it also styles the guide icons. Every colour is
	 * fully opaque: the hex values carry alpha FF, and Color.rgb sets alpha to 0xFF.
	 */
	public static final int GUIDE_FONT_SIZE = 20;
	public static final int GUIDE_TX_COLOR_FUTURE = 0xFF000000;
	public static final int GUIDE_BG_COLOR_PASSED = 0xFFCCCCCC;
	public static final int GUIDE_TX_COLOR_PASSED = 0xFF000000;
	public static final int GUIDE_BG_COLOR_PRESENT = Color.rgb(0xBB, 0xFF, 0xBB);
	public static final int GUIDE_TX_COLOR_PRESENT = 0xFF000000;
	public static final int GUIDE_BG_COLOR_SELECTED = Color.rgb(0xB5, 0xFF, 0xFF);
	public static final int GUIDE_TX_COLOR_SELECTED = 0xFF000000;

	//当社サポート用のアドレスです
	public static String MAIL_SUPPORT = "support@mail.example";
	
	//////////////////////////////////////////////////////////////////////////
	//ネットワーク関連
	//////////////////////////////////////////////////////////////////////////
	
    // url(https用)
    public static String URL_TERMS               = "https://navi.example/wnavi/info_v3/term.html";
    /**
     * These endpoints are not final, so loadTestUrls and setBetaApi can replace them. Most end in
     * "?" or "/", so callers append a query or a path.
     */
    public static String URL_ABOUT               = "https://navi.example/wnavi/info_v3/license.html";
    public static String URL_FAQ                 = "https://navi.example/wnavi/faq_v3/faq.html";
    public static String URL_BUS_LOCATION_API	 = "https://ssl.example/busloc/";
    public static String URL_WRT                 = "https://navi.example/api/wrt/cgi-bin/jwRoute.cgi?";
    public static String URL_LAUNCH_APP          = "https://navi.example/api/wrt/la.cgi?";
    public static String URL_SHORTEN_URL         = "https://tiny.example/tiny.cgi?";
    public static String URL_SEARCH_SPOT         = "https://navi.example/api/spot/poi?";
    public static String URL_SEARCH_ADDR_NAME    = "https://navi.example/api/spot/zen/addr/search?";
    public static String URL_SEARCH_ADDR_CODE    = "https://navi.example/api/spot/zen/addr/code?";
    public static String URL_SEARCH_ADDR_GEO     = "https://navi.example/api/spot/zen/addr/geo?";
    /**
     * setBetaApi assigns 20 again, so this value is the same after the beta switch.
     */
    public static int APV_SUGGEST = 20;
    public static String URL_SUGGEST			 = "https://navi.example/api/suggest/agg?";
    public static String URL_GET_SPOT_DETAIL     = "https://navi.example/api/spot/poi/id?";
    public static String URL_MAPDATA             = "https://navi.example/api/svmap/v6/";
    public static String URL_POIDATA             = "https://navi.example/api/poi/v13a/";

    /**
     * No loadTestUrls key targets this endpoint.
     */
    public static String URL_FIND_ADDR_API      = "http://address-api.example/addressScrape.php";

    public static String URL_NORI_NEXT_API       = "https://mbapi.example/tn/noriapl.cgi?";
    /**
     * The debug endpoint is never overridden; the "url_noriapl" key replaces only
     * URL_NORI_NEXT_API.
     */
    public static String URL_NORI_NEXT_API_DEBUG = "https://imbt.example/tn/noriapl_test.cgi?";

    public static String URL_PINCH_MAP_API		 = "https://touch.example/ep/api/2.0/searchast?";

    // アプリPR・外部コンテンツ
    public static String URL_APP_PR                 = "https://navi.example/wnavi/app_pr/";
    /**
     * These are overridable through the "url_app_pr" and "url_contents" keys.
     */
    public static String URL_EXT_CONTENTS      = "https://navi.example/wnavi/ext_contents/";

    //Google Web検索URL
    public static String URL_WEB_SEARCH			 = "https://www.google.co.jp/search?q=";

	//ストアのURL
	public static final String APP_MARKET_URL = "market://details?id=jp.co.draralor.walknavi.vmap";
	
    //////////////////////////////////////////////////////////////////////////
	//地図取得WebAPIタイムアウト(ms)
	//////////////////////////////////////////////////////////////////////////
	public static final int MAPSV_TIMEOUT = 20 * 1000;
	//////////////////////////////////////////////////////////////////////////
	//経路取得WebAPIタイムアウト(ms)
	//////////////////////////////////////////////////////////////////////////
	public static final int ROUTESV_TIMEOUT = 20 * 1000;
	//////////////////////////////////////////////////////////////////////////
	//ＰＯＩ取得WebAPIタイムアウト(ms)
	//////////////////////////////////////////////////////////////////////////
	public static final int POISV_TIMEOUT = 10 * 1000;
	//////////////////////////////////////////////////////////////////////////
	//周辺検索範囲（カテゴリ）
	//////////////////////////////////////////////////////////////////////////
	public static final int SEARCH_SPOT_DIST_CAT = 3000;
	//////////////////////////////////////////////////////////////////////////
	//周辺検索範囲（フリーワード）
	//////////////////////////////////////////////////////////////////////////
	public static final int SEARCH_SPOT_DIST_FW = 5000;
	//////////////////////////////////////////////////////////////////////////
	//周辺検索時の最大件数
	//////////////////////////////////////////////////////////////////////////
	public static final int SEARCH_SPOT_MAX = 20;
	/**
	 * 駅検索の有効範囲
	 */
	public static final int SEARCH_STATION_DIST = 5000;
	/**
	 * This is the result cap used together with the 5000 station search range.
	 */
	public static final int SEARCH_STA_MAX = 50;
	
	/**
	 * バス停検索の有効範囲
	 */
	public static final int SEARCH_BUSSTOP_DIST = 3000;
	/**
	 * This is the result cap used together with the 3000 bus-stop search range.
	 */
	public static final int SEARCH_BUS_MAX = 50;
	
	//センサー方向が同一とみなす角度
	public static final int SENSOR_SAME_DIRECTION = 45;

	//端末補正角度
	public static final int SENSOR_DEVICE_H_ANGLE = 20;

	// テスト用設定ファイルから指定項目のURL等を読み込み、設定内容を返す
	public static String loadTestUrls(Context context, String items) {
		// The test file is read from the config directory, which DirEnv creates if it is missing.
		String testFile = DirEnv.getConfigDir(context) + File.separator + "wnavi_cfg_test.json";
		String result = "";
		// If readData yields null, nothing is parsed and the method returns the empty result.
		byte[] d = FileUtils.readData(testFile);
		if (d != null) {
			// The file is decoded as US-ASCII, so its settings should use ASCII characters only.
			String s = TextUtils.bytesToString(d, "US-ASCII");
			try {
				JSONObject obj = new JSONObject(s);
				JSONObject testObj;
				result = "";
				
				// items is a comma-separated list of top-level object keys, for example "a,b".
				// Spaces are not trimmed, so " b" is looked up literally. A missing key makes
				// getJSONObject throw, which stops the loop, but overrides already applied stay in
				// place.
				String keys[] = items.split(",");
				for (String key : keys) {
					testObj = obj.getJSONObject(key);
					Iterator<String> iter = testObj.keys();
					while (iter.hasNext()) {
						String setting = iter.next();
						String url = testObj.getString(setting);
						// Each recognised setting name writes its value into the matching static.
						// If the same setting appears in a later object, that later value replaces
						// the earlier one.
						switch(setting){
							case "url_shorten_url":
								URL_SHORTEN_URL = url;
								break;
							case "url_spot_search":
								URL_SEARCH_SPOT = url;
								break;
							case "url_spot_detail":
								URL_GET_SPOT_DETAIL = url;
								break;
							case "url_addr_name":
								URL_SEARCH_ADDR_NAME = url;
								break;
							case "url_addr_code":
								URL_SEARCH_ADDR_CODE = url;
								break;
							case "url_addr_geo":
								URL_SEARCH_ADDR_GEO = url;
								break;
							case "url_suggest":
								URL_SUGGEST = url;
								break;
							case "url_poidata":
								URL_POIDATA = url;
								break;
							case "url_bus_loc":
								URL_BUS_LOCATION_API = url;
								break;
							case "url_walkroute":
								URL_WRT = url;
								break;
							case "url_pinchmap":
								URL_PINCH_MAP_API = url;
								break;
							case "url_noriapl":
								URL_NORI_NEXT_API = url;
								break;
							case "url_mapdata":
								URL_MAPDATA = url;
								break;
							case "url_app_pr":
								URL_APP_PR = url;
								break;
							case "url_contents":
								URL_EXT_CONTENTS = url;
								break;
							case "url_launch_app":
								URL_LAUNCH_APP = url;
								break;
							case "use_local_mapconfig":
								// Only the exact string "true" points DIR_MAPCONFIG at the config
								// directory; any other value sets it to null.
								DIR_MAPCONFIG = (url.equals("true")
										? DirEnv.getConfigDir(context) : null);
								break;
							default:
								// Unknown setting names skip the append below, so the result lists
								// only settings that were applied.
								continue;
						}
						// Each applied setting adds one line, for example setting url_suggest with
						// value X adds "url_suggest=X\n".
						result = result + setting + "=" + url + "\n";
						
					}
				}
			} catch (Exception e) {
				// Any parse or lookup failure is only logged; overrides made before the failure
				// are kept.
				LogEx.putAppErrorLogF("loadTestUrls: %s", e.toString());
			}
		}
		// The result is the newline-separated list of applied settings, or "" when the file is
		// absent or nothing matched.
		return result;
	}
	
	/**
	 * This overwrites four fields unconditionally, so calling it after loadTestUrls discards any
	 * test overrides of these fields. All three address searches share one endpoint.
	 */
	public static void setBetaApi(){
		//sug検索
		URL_SUGGEST = "http://poiproxy-test.example/api/suggest/agg?";
		APV_SUGGEST = 20;
		//住所検索（緯度経度）
		URL_SEARCH_ADDR_GEO     = "http://address-api.example/addressSearch.cgi?";
		//住所検索（ＪＩＳコード）
		URL_SEARCH_ADDR_CODE    = "http://address-api.example/addressSearch.cgi?";
		//住所名前検索
		URL_SEARCH_ADDR_NAME     = "http://address-api.example/addressSearch.cgi?";
	}
};
