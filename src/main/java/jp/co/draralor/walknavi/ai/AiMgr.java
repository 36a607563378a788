/*
 * Sends a text request and the user's position to a language-parsing web service and acts on the
 * JSON reply. execute runs the request on a background thread, speaks the reply's stext and
 * branches on its kind. A route reply goes to routeSearch, which resolves station codes to points
 * and posts the search to the app's task queue; any other kind only shows the JSON in a dialog.
 * setLogId should come before execute, as its id tags the log lines.
 */
package jp.co.draralor.walknavi.ai;

import android.net.Uri;

import jp.co.draralor.common.LatLon;
import jp.co.draralor.common.PointInfo;
import jp.co.draralor.common.utils.HttpReceiver;
import jp.co.draralor.common.utils.LogEx;
import jp.co.draralor.libs.comm.StatusMsg;
import jp.co.draralor.libs.comm.TextSpeech;
import jp.co.draralor.libs.poisearch.PoiSearchLib;
import jp.co.draralor.walknavi.AppCmm;
import jp.co.draralor.walknavi.routesearch.Search;

import org.json.JSONObject;

public class AiMgr {

	/**
	 * Stays 0 until setLogId is called.
	 */
	private static int logId;
	private static String prevRcode = "";

	public static void setLogId(int logId) {
		AiMgr.logId = logId;
	}

	public static void execute(final String text) {
		StatusMsg.putFlushMessage("カミーユに問い合わせ中\n「" + text + "」");
		new Thread(new Runnable() {
			@Override
			public void run() {
				String urlStr = "https://ai-bot.example/bot/langParse/test.php";
				String paramStr = getAiApiParams(text);
				HttpReceiver.ResultText resultText = HttpReceiver.getText(urlStr, paramStr, "UTF-8");
				// A failure in parsing, or a missing resKeys, stext or kind, lands in the catch
				// and is only logged, so the caller gets no signal.
				try {
					JSONObject jo = new JSONObject(resultText.stringResult);
					jo = jo.getJSONObject("resKeys");

                    // Speaking comes before the kind check, so the reply is voiced even for an
                    // unknown kind.
                    putProgressMessage(jo.getString("stext"));

					String kind = jo.getString("kind");
					LogEx.putLogF(logId, "kind=%s", kind);
					switch (kind) {
						case "route":
							routeSearch(new JSONValues(jo.getJSONObject("param")));
							break;
						case "diagram":
							AppCmm.showDialog(jo.toString(), "時刻表（準備中）");
							break;
						case "traffic_info":
							AppCmm.showDialog(jo.toString(), "運行情報（準備中）");
							break;
						case "ask":
							AppCmm.showDialog(jo.toString(), "質問・確認（準備中）");
							break;
						default:
							AppCmm.showDialog(jo.toString(), "不明な応答(" + kind + ")");
							break;
					}
				} catch (Exception e) {
					LogEx.putErrorLogF(logId, "AiMgr.execute: %s", e.toString());
				}
			}
		}).start();
	}

	private static String getAiApiParams(String text) {
		LatLon userLl = AppCmm.getUserLatLon();
		String param = "?apv=1";
		param += "&incs=utf8";
		param += "&fmt=json";
		param += "&lang=ja";
		param += "&geosys=jpy";
		param += "&lat=" + userLl.mslat();
		param += "&lon=" + userLl.mslon();
		param += "&strg=";
		param += "&prev=" + prevRcode;
		param += "&clitype=app";
		param += "&reqtext=1";
		// Percent-encoded (a space as %20, not +); HttpReceiver leaves existing %XX escapes as they are.
		param += "&text=" + Uri.encode(text);
		return param;
	}


	// ルート検索
	private static void routeSearch(final JSONValues jvParam) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final PointInfo pointS, pointE;
					String stationCodeS = jvParam.get("f", "");
					String stationCodeE = jvParam.get("t", "");
					// A code whose second character is not a hyphen gets the "R-" prefix: "1234"
					// becomes "R-1234", while "R-1234" stays as is; codes shorter than two
					// characters, including the "" from a missing key, are left unchanged.
					if (stationCodeS.length() >= 2 && stationCodeS.charAt(1) != '-') stationCodeS = "R-" + stationCodeS;
					if (stationCodeE.length() >= 2 && stationCodeE.charAt(1) != '-') stationCodeE = "R-" + stationCodeE;
					String searchDate = jvParam.get("d", "") + jvParam.get("tm", "");
					String searchType;
					// Only "1" selects A; "0", an absent key and any other value give D.
					switch (jvParam.get("ft", "")) {
						case "0":
                            searchType = "D";
							break;
						case "1":
							searchType = "A";
							break;
						default:
							searchType = "D";
							break;
					}
					PoiSearchLib plib = AppCmm.getPoiSearchLib();
					pointS = plib.getPointInfoByNodeKey(stationCodeS);
					pointE = plib.getPointInfoByNodeKey(stationCodeE);
					// Both lookups run before either result is checked; if either point is
					// missing, a status message is shown and no search starts.
					if (pointS == null) {
						StatusMsg.putFlushMessage("出発地「" + stationCodeS + "」が見つかりません");
						return;
					}
					if (pointE == null) {
						StatusMsg.putFlushMessage("目的地「" + stationCodeE + "」が見つかりません");
						return;
					}
					Search.setSearchParams(searchDate, searchType, "");
					Search.setRouteNumber(1);
					// Setting the from/to points and running Search are posted through
					// AppCmm.postTaskAction rather than done on this thread.
					AppCmm.postTaskAction(new Runnable() {
						@Override
						public void run() {
							AppCmm.setFromToPoiInfo(true, pointS, false, false);
							AppCmm.setFromToPoiInfo(false, pointE, false, false);
							Search.run();
						}
					});
				} catch (Exception e) {
					LogEx.putAppErrorLogF("error: invokeTransitRoute: %s", e.toString());
				}
			}
		}).start();
	}


	/*
	* 応答テキストを読み上げる
	* */
	private static void putProgressMessage(String msg) {
		TextSpeech.ttsSpeak(msg);
	}



	/**
	 * get returns the fallback ret on a missing key or any other exception instead of throwing.
	 */
	private static class JSONValues {
		private JSONObject jo = null;
		public JSONValues(JSONObject jo) {
			this.jo = jo;
		}
		public String get(String key, String ret) {
			try {
				return jo.getString(key);
			} catch (Exception e) {
				return ret;
			}
		}
	}
}
