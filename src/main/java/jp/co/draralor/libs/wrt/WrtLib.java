/*
 * WrtLib is a static entry point over WrtDataMgr's route data. Configuration calls pass the log id
 * and server settings on to the search, output and route-info classes, and init loads the native
 * library and route data. A route is set up in one of three ways: a live search, cached search
 * info, or demo info. Each way clears earlier search info, stores a WrtRouteInfo with
 * setRouteData, and starts WrtOutput with its URL and endpoints. After that, navigation text, the
 * URL and the location history are read back through WrtOutput.
 */
package jp.co.draralor.libs.wrt;

import android.content.Context;

import jp.co.draralor.common.LatLon;
import jp.co.draralor.common.PointInfo;
import jp.co.draralor.common.utils.LogEx;
import jp.co.draralor.map.MapUtil;

/**
 * ルートの探索、ナビデータの編集を行う
 * *ルート探索・ナビ編集用ライブラリ*
 */
public class WrtLib extends WrtDataMgr {
	/**
	 *  ステータスコード 処理は正常に終了した。
	 */
	public static final int STATUS_OK            =  0;
	/**
	 *  ステータスコード 通信エラー
	 */
	public static final int STATUS_COMM_ERROR    = -1;
	/**
	 *  ステータスコード データエラー
	 */
	public static final int STATUS_DATA_ERROR    = -2;
	/**
	 *  ステータスコード 受信タイムアウト
	 */
	public static final int STATUS_RECV_TIMEOUT  = -3;
	/**
	 *  ステータスコード 引数エラー
	 */
	public static final int STATUS_PARAM_ERROR   = -4;
	/**
	 *  ステータスコード 経路が見つからない
	 */
	public static final int STATUS_NO_ROUTE      = -5;

	private static int logId = 0;
	/**
	 * ログID
	 * @param id  ログID
	 */
	public static void setLogId(int id)
	{
		logId = id;
		// The id goes to each component so they all write their logs under the same id.
		WrtDataMgr.setLogId(logId);
		WrtOutput.setLogId(logId);
		WrtRouteInfo.setLogId(logId);
		WrtSearch.setLogId(logId);
	}

	public static void setConfigWrtServer(String host, int port, String path) {
		WrtSearch.setRequestEnv(host, port, path);
	}

	public static void init(Context context, String logText, String path) {
		LogEx.putLogF(logId, "WrtLib.init()");
		WrtJNILib.initLib(context);
		initWrtData(context, path);
		// Kept so that every later live search passes this text to WrtSearch.searchRoute.
		logString = logText;
	}

	public static void setConfigSymbol(boolean enable) {
		WrtJNILib.setLibConfig("guide_symbol".getBytes(), enable ? "yes".getBytes() : "no".getBytes());
	}
	public static void setSearchConfig(boolean innersearch) {
		WrtSearch.setSearchConfig(innersearch);
	}

	/**
	 *  出発地・目的地間のルートを探索し、結果をルートデータとして保持する
	 *  @param latlon  現在地
	 *  @return  ステータスコード
	 */
	public static int searchRoute(LatLon latlon, String lifetime, boolean isPictureFlag) {
		// Both endpoints must already be set through the inherited setters, or the search is
		// rejected.
		if( (getFromPoint() == null) ||
			(getToPoint() == null) )
		{
			return STATUS_PARAM_ERROR;
		}

		// The distance is truncated to int, so a gap under one unit becomes 0 and counts as a
		// parameter error. Anything above MAX_DISTANCE (10000) is refused before any search runs.
		int distance = (int)MapUtil.getDistance(getFromPoint().getLatLon(), getToPoint().getLatLon());
		if (distance <= 0) return STATUS_PARAM_ERROR;
		if (distance > MAX_DISTANCE) return STATUS_NO_ROUTE;

		// Cleared even when the search returns null; in that case no route data is stored and
		// WrtOutput is not started.
		clearRouteSearchInfo();
		WrtRouteInfo ri = WrtSearch.searchRoute(getFromPoint(), getToPoint(), getFromExits(), getToExits(), latlon, logString);
		if (ri != null) {
			setRouteData(ri);
			WrtOutput.init(ri.getRequestedURL(), getFromPoint(), getToPoint(), ri);
		}

		// The status comes from WrtSearch, not from whether ri is null.
		return WrtSearch.getError();
	}

	private static String logString = "";

	/**
	 *  WRT経路探索 (WRTのキャッシュ側で経路探索する)
	 *  @param routeSearchInfo	経路探索情報
	 */
	public static int searchRoute(String routeSearchInfo)
	{
		clearRouteSearchInfo();
		WrtRouteInfo wrtInfo = new WrtRouteInfo();
		// No request is made here, so this marker stands in the URL slot passed to WrtOutput.init.
		wrtInfo.setRequestedURL("-cache-");
		wrtInfo.setRouteSearchInfo(routeSearchInfo);

		setRouteData(wrtInfo);

		WrtOutput.init(wrtInfo.getRequestedURL(), getFromPoint(), getToPoint(), wrtInfo);
		return STATUS_OK;
	}

	/**
	 * デモ経路探索実行
	 * @param info
	 */
	public static void setDemoRoute(String lang, String info) {
		clearRouteSearchInfo();
		PointInfo p1 = new PointInfo();
		PointInfo p2 = new PointInfo();
		WrtRouteInfo wrtInfo = new WrtRouteInfo();
		wrtInfo.setRequestedURL("-cache-");
		// p1 and p2 go to setDemoRouteSearchInfo first and are then stored as the endpoints that
		// WrtOutput.init reads.
		wrtInfo.setDemoRouteSearchInfo(lang, info, p1, p2);

		setRouteData(wrtInfo);

		setLang(lang);
		setFromPoint(p1);
		setToPoint(p2);

		WrtOutput.init(wrtInfo.getRequestedURL(), getFromPoint(), getToPoint(), wrtInfo);
	}

	public static void close() {
		ttsShutdown();
	}

	protected static final int VIBRATOR_REPEAT = -1;
	protected static final long[] VIBRATOR_PATTERN = {100,300,100,300};
	public static final int MAX_DISTANCE = 10000;

	/**
	 *  引数のlatlonをユーザーの履歴情報に保持する
	 *  @param latlon  現在地
	 */
	public static void addUserLocInfo(LatLon latlon, int precise)
	{
		int nodeCnt = getCurrentNode();
		int lastNodeNum = WrtOutput.getLastNode();
		// A point is recorded when 10 or more units have passed or the current node has changed.
		// For example, the same node after 4 units is skipped.
		if( WrtOutput.getElapsedTimeFromLastUserLocInfo() >= 10 ||
			lastNodeNum != nodeCnt )
		{
			WrtOutput.addUserLocInfo(latlon, precise, nodeCnt, getCurrentLink());
		}
	}

	/**
	 *  ナビ用テキストを取得する
	 */
	public static String getNaviText() {
		return WrtOutput.getNaviText();
	}

	/**
	 *  デバッグ用ナビテキストを取得する
	 */
	public static String getNaviTextForDebug() {
		return WrtOutput.getNaviTextForDebug();
	}

	public static String getUrl() {
		return WrtOutput.getUrl();
	}

	/**
	 *  ユーザーの行動履歴を取得する
	 */
	public static String getUserLocHistText() {
		return WrtOutput.getUserLocHistText();
	}

	public static LatLon[] getSimulateNaviPoint(float startLink, int elapsetime) {
		// Simulates along the node list of the route data that is currently stored.
		return WrtSimData.getSimulateNaviPoint(getNodeList(), startLink, elapsetime);
	}
}
