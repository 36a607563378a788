/*
 * Builds a walking-route query from a start point, an end point and optional lists of
 * entrance/exit candidates. It gets the reply from an in-memory cache or over HTTP, then parses it
 * into a WrtRouteInfo. After a successful parse, it replaces the start/end placeholders in the
 * guide text and stores the chosen exit on each PointInfo. The server URL, timeout, exit-name
 * format and search flags are static fields shared by every call, so setRequestEnv has to run
 * before searchRoute. getError reports how the most recent searchRoute ended.
 */
package jp.co.draralor.libs.wrt;

import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import jp.co.draralor.common.LatLon;
import jp.co.draralor.common.PointInfo;
import jp.co.draralor.common.utils.HttpReceiver;
import jp.co.draralor.common.utils.LogEx;
import jp.co.draralor.common.utils.TextUtils;
import jp.co.draralor.libs.comm.FileUtils;
import jp.co.draralor.libs.poisearch.ExitInfo;
import jp.co.draralor.walknavi.AppCmm;
import jp.co.draralor.walknavi.Cfg;
import jp.co.draralor.walknavi.DirEnv;

public class WrtSearch {

  /**
   * Set on every searchRoute call. 0 is success, -1 is any HTTP status other than 0 or -2, -2 is a
   * reply that failed to parse, and -3 is HTTP status -2.
   */
  private static int errorCode;

  /**
   * Keyed by the route part of the query only, without date, time, ppt or uid. An entry is removed
   * only when its reply fails to parse.
   */
  private static HashMap<String, String> wnaviResCache = new HashMap<>();

  /**
   * Sent as On/Off (guide as Conds or "-") by getRequestParams. Only the turn-cost flag has a
   * setter.
   */
  private static boolean searchParamTurnCost = true;
  private static boolean searchParamGuide = true;
  private static boolean searchParamRoof = false;
  private static boolean searchParamZebra = false;

  /**
   * Placeholders in the parsed guide text, replaced by the start or end name plus the formatted
   * exit name.
   */
  private static final String exitNameKey_S = "[EXIT_S]";
  private static final String exitNameKey_E = "[EXIT_E]";

  private static final boolean useExitDistance = false;

  private static String urlWNaviSV = "";
  private static int connectTimeOut = 3000;
  /**
   * Applied to an exit name, and the result is appended to the point name. A format "(%s)" with
   * point "Station" and exit "A1" gives "Station(A1)".
   */
  private static String exitNameFmt = "%s";

  private static int logId;

  public static void setLogId(int logId) {
    WrtSearch.logId = logId;
  }

  protected static void setRequestEnv(String url, int timeOut, String exitFormat) {
    urlWNaviSV = url;
    connectTimeOut = timeOut;
    exitNameFmt = exitFormat;
  }

  public static void setSearchConfig(boolean turnCost) {
    searchParamTurnCost = turnCost;
  }

  protected static WrtRouteInfo searchRoute(PointInfo poiS, PointInfo poiE, ExitInfo[] exitsS, ExitInfo[] exitsE,
      LatLon ppt, String uid) {

    String[] reqParam = getRequestParams(poiS, poiE, generateExitParam(poiS, exitsS, exitNameKey_S),
        generateExitParam(poiE, exitsE, exitNameKey_E), ppt, uid);

    // The date/time half is sent but not used as the cache key, so a repeated route at another
    // time reuses the cached reply.
    String request = reqParam[0] + reqParam[1];

    HttpReceiver.ResultText res;
    // A cache hit fakes status 0, so it takes the same parse path as a fresh reply.
    if (wnaviResCache.containsKey(reqParam[0])) {
      res = new HttpReceiver.ResultText();
      res.statusCode = 0;
      res.stringResult = wnaviResCache.get(reqParam[0]);
    } else {
      res = HttpReceiver.getText(urlWNaviSV, request, "UTF-8", connectTimeOut);
      // Only successful replies are cached. Failures are retried on the next call.
      if (res.statusCode == 0) {
        wnaviResCache.put(reqParam[0], res.stringResult);
      }
    }

    WrtRouteInfo routeInfo = null;
    switch (res.statusCode) {
      case -2:
        errorCode = -3;
        break;
      case 0:
        int ret;
        // The raw reply is saved to a timestamped wrt_*.txt file in the log directory before
        // parsing.
        if (Cfg.bSaveLogFile) {
          byte[] data = TextUtils.stringToBytes(res.stringResult, "UTF-8");
          String wrtlogFn = FileUtils.getDateTimeFileName(DirEnv.getLogDir(AppCmm.getContext()), "wrt_", ".txt");
          FileUtils.writeData(wrtlogFn, data);
        }
        routeInfo = new WrtRouteInfo();
        routeInfo.setRequestedURL(urlWNaviSV + request);
        // A nonzero return means the reply could not be turned into a route.
        ret = routeInfo.setRouteSearchInfo(res.stringResult);
        if (ret == 0) {
          // 出入口情報を生成
          generateExitInfo(routeInfo, poiS, poiE);
          errorCode = 0;
        } else {
          errorCode = -2;
          // Dropping the entry keeps the unparsable reply from being served again from the cache.
          wnaviResCache.remove(reqParam[0]);
          LogEx.putErrorLogF(logId, "route ERROR ret=%d", ret);
          routeInfo = null;
        }
        break;
      default:
        errorCode = -1;
    }

    return routeInfo;

  }

  public static int getError() {
    return errorCode;
  }

  /**
   * Returns two strings. [0] holds the points, exit parameters and flags, and serves as the cache
   * key. [1] holds the date, time, ppt and uid. Each point is written as mslat,mslon,0, and the
   * two points are joined by "+".
   */
  private static String[] getRequestParams(PointInfo poiS, PointInfo poiE, ExitParam exitParamS, ExitParam exitParamE,
      LatLon ppt, String uid) {

    // パラメータ生成
    String guide = "-";
    guide = searchParamGuide ? "Conds" : guide;
    String roof = searchParamRoof ? "On" : "Off";
    String turnCost = searchParamTurnCost ? "On" : "Off";
    String zebra = searchParamZebra ? "On" : "Off";

    String ppts = "-";
    if (ppt != null) {
      ppts = ppt.mslat() + "," + ppt.mslon();
    }

    // The 14-character stamp is split into an 8-digit date and a 6-digit time. It uses the
    // device's default time zone.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.JAPAN);
    String dt = sdf.format(new Date());

    String ymd = dt.substring(0, 8);
    String hms = dt.substring(8);

    // リクエスト文字列の生成
    String request = "apv=2" + "&cmd=route" + "&pt=" + poiS.getLatLon().mslat() + ","
        + poiS.getLatLon().mslon() + ",0+" + poiE.getLatLon().mslat() + "," + poiE.getLatLon().mslon()
        + ",0" + (exitParamS == null ? "" : "&ept0=" + Uri.encode(exitParamS.eptValue))
        + (exitParamE == null ? "" : "&ept1=" + Uri.encode(exitParamE.eptValue))
        + "&guide=" + guide + "&roof=" + roof + "&TurnCost="
        + turnCost + "&zebra=" + zebra;

    // uid is appended unchanged right after the ppt value, so any parameter separator has to come
    // from uid itself.
    String request2 ="&ymd=" + ymd
        + "&hms=" + hms + "&tcd=-" + "&uid=-" + "&ppt=" + ppts + uid;

    return new String[] { request, request2 };
  }

  private static class ExitParam {
    public String poiName;
    public ExitInfo[] exitList;
    public String eptValue;

    ExitParam(String poiName, ExitInfo[] exitList, String eptValue) {
      this.poiName = poiName;
      this.exitList = exitList;
      this.eptValue = eptValue;
    }

    public String getExitDirs() {
      String ret = "";
      for (ExitInfo exit : exitList) {
        ret += "," + exit.exitDir;
      }
      return ret.substring(1);
    }
  }

  private static ExitParam getExitParam(String poiName, ExitInfo[] exits,
                                        final String exitKey)
  {
    ExitParam ret;
    if (exits != null) {
      LogEx.putLogF(logId, "%s", poiName);
      String eptValue;
      eptValue = poiName;

      if (exits.length == 1) {
        eptValue += "," + exits[0].exitName;
      }

      ret = new ExitParam(poiName, exits, eptValue);
    } else {
      ret = null;
    }
    return ret;
  }

  /**
   * A null exit list gives null, and then no ept0/ept1 parameter is sent.
   */
  private static ExitParam generateExitParam(PointInfo poiInfo, ExitInfo[] exits,
                                             final String exitKey)
  {
    if (exits == null) {
      return null;
    }

    String name;
    // 種別 5 の地点は POI コードを使う
    if (poiInfo.getType() == 5) {
      name = poiInfo.getPoiCode();
    } else {
      name = poiInfo.getNameOrg();
    }
    LogEx.putLogF(logId, "%s", name);
    String eptValue;
    eptValue = name;

    // The exit name is added only when there is exactly one candidate. With name "X" and a single
    // exit "2" the value is "X,2". With several candidates only "X" is sent, leaving the choice to
    // the server.
    if (exits.length == 1) {
      eptValue += "," + exits[0].exitName;
    }

    return new ExitParam(name, exits, eptValue);
  }

  /**
   * Returns null for a null array or an out-of-range index, such as a negative exit number from
   * the route.
   */
  private static ExitInfo getExitInfo(ExitInfo[] exits, int exitNo) {
    if ((exits != null) && (0 <= exitNo && exitNo < exits.length)) {
      return exits[exitNo];
    }
    return null;
  }

  /**
   * Variant that takes the exit from the caller's arrays, indexed by the route's exit numbers. The
   * exit's name and position are used instead of values from the reply. Only the start point gets
   * a direction text.
   */
  public static void setExitInfo(WrtRouteInfo routeInfo, PointInfo poiS, PointInfo poiE,
                                 ExitInfo[] exitsS, ExitInfo[] exitsE)
  {
    // 出発地の出入口情報
    ExitInfo exit = getExitInfo(exitsS, routeInfo.getExit0());
    if (exit != null) {
      String exitName;
      String name = poiS.getName();
      // An empty exit name leaves just the point name, so no empty format is appended.
      if (!exit.exitName.equals("")) // 出入口名があれば
      {
        exitName = String.format(exitNameFmt, exit.exitName);
        exitName = name + exitName;
      } else {
        exitName = name;
      }
      // ガイドテキスト変更（地点名→出入口名）
      routeInfo.replaceGuideText(exitNameKey_S, exitName);

      // An exit already stored on the point is kept, not overwritten.
      if (poiS.getExitName() == null) {
        poiS.setExitInfo(exit.getLatLon(), exit.exitName, WrtGuideText.getCourseString(routeInfo.getDirFromExit()));
      }
    }

    // 到着地の出入口情報
    exit = getExitInfo(exitsE, routeInfo.getExit1());
    if (exit != null) {
      String exitName;
      String name = poiE.getName();
      if (!exit.exitName.equals("")) // 出入口名があれば
      {
        exitName = String.format(exitNameFmt, exit.exitName);
        exitName = name + exitName;
      } else {
        exitName = name;
      }
      // ガイドテキスト変更（地点名→出入口名）
      routeInfo.replaceGuideText(exitNameKey_E, exitName);

      if (poiE.getExitName() == null) {
        poiE.setExitInfo(exit.getLatLon(), exit.exitName, "");
      }
    }
  }

  /**
   * 現在地/目的地に出口情報を生成し、<br>
   * ルート案内テキスト内の出口部分（PLACEHOLDER）を実際のテキストに置き換える<br>
   *
   * @param routeInfo 経路情報
   * @param poiS 出発地
   * @param poiE 目的地
   */
  private static void generateExitInfo(WrtRouteInfo routeInfo, PointInfo poiS, PointInfo poiE)
  {
    // 出発地の出入口情報
    if (routeInfo.getExit0() >= 0) {
      String exitName;
      String exitNameOut;
      String name = poiS.getName();

      // The exit name and position come from the parsed reply (getOrgLocS), not from the candidate
      // lists.
      exitNameOut = routeInfo.getFromExitName();
      if (!exitNameOut.isEmpty()) {
        exitName = String.format(exitNameFmt, exitNameOut);
        exitName = name + exitName;
      } else {
        exitName = name;
      }
      // ガイドテキスト変更（地点名→出入口名）
      routeInfo.replaceGuideText(exitNameKey_S, exitName);

      // As in setExitInfo, a point that already has an exit name is left unchanged.
      if (poiS.getExitName() == null) {
        poiS.setExitInfo(routeInfo.getOrgLocS(), exitNameOut, WrtGuideText.getCourseString(routeInfo.getDirFromExit()));
      }
    }

    // 到着地の出入口情報
    if (routeInfo.getExit1() >= 0) {
      String exitName;
      String exitNameOut;
      String name = poiE.getName();

      // The destination uses getOrgLocG and an empty direction text, since no departure direction
      // applies.
      exitNameOut = routeInfo.getToExitName();
      if (!exitNameOut.isEmpty()) {
        exitName = String.format(exitNameFmt, exitNameOut);
        exitName = name + exitName;
      } else {
        exitName = name;
      }
      // ガイドテキスト変更（地点名→出入口名）
      routeInfo.replaceGuideText(exitNameKey_E, exitName);

      if (poiE.getExitName() == null) {
        poiE.setExitInfo(routeInfo.getOrgLocG(), exitNameOut, "");
      }
    }
  }


}
