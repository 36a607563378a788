/*
 * Turns "walknavi" URIs into a shared static parameter map, then dispatches them to a walking
 * route search, a transit route search, a map view or the top menu. initInvokeParams stores the
 * context and parses the intent's URI. A non-null uriHashMap afterwards means an invocation is
 * pending; startInvoked, the getters and returnInvoke all read it. startInvoked posts a delayed
 * task that picks an action from the "cmd" entry, and the invoke methods read parameters on worker
 * threads and hand UI work back through AppCmm. returnInvoke launches the caller's activity from
 * the ret* parameters and drops the map.
 */
package jp.co.draralor.walknavi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Set;

import jp.co.draralor.common.LatLon;
import jp.co.draralor.common.PointInfo;
import jp.co.draralor.common.utils.HttpReceiver;
import jp.co.draralor.common.utils.LogEx;
import jp.co.draralor.libs.comm.FileUtils;
import jp.co.draralor.libs.comm.StatusMsg;
import jp.co.draralor.libs.gps.GPSLib;
import jp.co.draralor.libs.poisearch.PoiSearchLib;
import jp.co.draralor.libs.wrt.WrtLib;
import jp.co.draralor.map.MapUtil;
import jp.co.draralor.sharedModules.navi.WrtNavi;
import jp.co.draralor.walknavi.account.AccountPreferences;
import jp.co.draralor.walknavi.routesearch.Search;
import jp.co.draralor.walknavi.settings.AppPrefFile;
import jp.co.draralor.walknavi.vmap.R;

public class Invoke {
    private final static String URI_SCHEME = "walknavi";
    private static final String URI_COMMAND_WALK_ROUTE = "walkroute";
    private static final String URI_COMMAND_TRANSIT_ROUTE = "route";
    private static final String URI_COMMAND_MAP = "map";
    private static final String URI_COMMAND_TOP = "top";
    private static final String URI_COMMAND_TEST = "test";
    /**
     * Authority that getTestUri uses for unknown menu ids; isValidCommand does not list it, so
     * parsing such a URI leaves no pending invocation.
     */
    private static final String URI_COMMAND_NOT_DEFINED = "nodef";
    /**
     * Position placeholder: strToLatLon replaces it with the last GPS fix, and invokeWalkRoute
     * rejects it only when both endpoints use it.
     */
    private static final String UNDEFINED_LATLON = "-,-";
    /**
     * Set by initInvokeParams; changeParamsForTest and downloadFileToConfigDir read it, so a test
     * URI needs initInvokeParams to have run with a context first.
     */
    private static Context mContext;
    /**
     * Log channel id passed to LogEx for invoke and test-config messages; stays 0 until setLogId
     * is called.
     */
    private static int logId;

    public static void setLogId(int id) {
        logId = id;
    }

    public static boolean initInvokeParams(Context context, Intent intent) {
        mContext = context;
        Uri uri = intent.getData();
        if (uri != null) {
            parseInvokeUri(uri);
        } else {
            uriHashMap = null;
        }
        return uriHashMap != null;
    }

    /**
     * Query parameters by name plus a "cmd" entry. It is left non-null only in the valid-command
     * branch of parseInvokeUri, so "cmd" is present whenever the map exists.
     */
    private static HashMap<String, String> uriHashMap;
    /**
     * Raised by a jupdate=1 URI and kept until resetRegistrationComplete is called.
     */
    private static boolean registrationComplete = false;
    /**
     * Returns true for a routable command and for a well-formed jupdate URI; returns false for
     * test URIs, unknown commands and bad input.
     */
    static boolean parseInvokeUri(Uri uri) {
        String scheme = uri.getScheme();
        // A foreign scheme or an opaque URI returns before uriHashMap is touched, so a map from an
        // earlier parse stays in place.
        if (!URI_SCHEME.equals(scheme) || uri.isOpaque()) {
            return false;
        }
        uriHashMap = new HashMap<>();
        String command = uri.getAuthority();
        if (command == null) {
            command = "";
        }
        // A URI with no command but with a query only sets the registration flag. jupdate=1 sets
        // it and returns true, jupdate=0 returns true without setting it, and jupdate=x or no
        // jupdate returns false. No map is kept in any of these cases.
        if (command.isEmpty() && !uri.getQueryParameterNames().isEmpty()) {
            uriHashMap = null;
            String jupdate = uri.getQueryParameter("jupdate");
            if (jupdate != null) {
                try {
                    if (Integer.parseInt(jupdate) == 1) {
                        registrationComplete = true;
                        uriHashMap = null;
                    }
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }
            return false;
        } else if (command.equals(URI_COMMAND_TEST)) {
            changeParamsForTest(uri);
            uriHashMap = null;
        } else if (isValidCommand(command)) {
            uriHashMap.put("cmd", command);
            Set<String> names = uri.getQueryParameterNames();
            for (String nm : names) {
                String vl = uri.getQueryParameter(nm);
                uriHashMap.put(nm, vl);
            }
        } else {
            uriHashMap = null;
        }
        return uriHashMap != null;
    }

    private static boolean isValidCommand(String command) {
        return command.equals(URI_COMMAND_WALK_ROUTE) ||
                command.equals(URI_COMMAND_TRANSIT_ROUTE) ||
                command.equals(URI_COMMAND_MAP) ||
                command.equals(URI_COMMAND_TOP)
        ;
    }

    /**
     * Every value also goes through strToInt with default 0, so for the flag keys "1" turns the
     * flag on and a missing or non-numeric value turns it off. Keys that are not listed are
     * ignored.
     */
    private static void changeParamsForTest(Uri uri) {
        Set<String> set = uri.getQueryParameterNames();
        for (String key : set) {
            String value = uri.getQueryParameter(key);
            int ivalue = strToInt(value, 0);
            switch (key) {
                case "cfg_sect":
                    // The preference file is initialised before each setter because any single key
                    // may arrive alone.
                    AppPrefFile.init(mContext, "walknavi");
                    AppPrefFile.setDbgAddConfigSectName(value);
                    break;
                case "opt_menu":
                    AppPrefFile.init(mContext, "walknavi");
                    AppPrefFile.setDbg("DBG_OPTMENU", ivalue != 0);
                    break;
                case "browser":
                    AppPrefFile.init(mContext, "walknavi");
                    AppPrefFile.setDbg("DBG_BROWSER", ivalue != 0);
                    break;
                case "fav_max":
                    // fav_max=5 sets both limits to 5; a non-numeric value sets both to 0.
                    Cfg.MAX_FAV_POI = ivalue;
                    Cfg.MAX_FAV_ROUTE = ivalue;
                    break;
                case "speech_input":
                    AppPrefFile.init(mContext, "walknavi");
                    AppPrefFile.setDbg("DBG_SPEECH_INP", ivalue != 0);
                    break;
                case "local_mapconfig":
                    break;
                case "mlang_demo":
                    AppPrefFile.init(mContext, "walknavi");
                    AppPrefFile.setDbg("DBG_MLANG_DEMO", ivalue != 0);
                    break;
                case "upd_cfg":
                    String[] chunk = value == null ? new String[0] : value.split(",", -1);
                    if (chunk.length >= 2) {
                        downloadFileToConfigDir(chunk[0], chunk[1]);
                    }
                    break;
                default:
                    break;

            }
        }
    }

    /**
     * Does its work on a new thread and returns at once; every failure is only logged, and the
     * caller gets no result.
     */
    public static void downloadFileToConfigDir(String outName, String urlSrc) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final File configDir = new File(DirEnv.getConfigDir(mContext) + File.separator);
                    final String outPath = DirEnv.getConfigDir(mContext) + File.separator + outName;
                    // A name such as "../x" resolves outside the config directory, so it is logged
                    // and nothing is fetched.
                    if (!isInsideDir(configDir, new File(outPath))) {
                        LogEx.putErrorLogF(logId, "getTestCfg: name=%s", outName);
                        return;
                    }
                    final HttpReceiver.ResultText res = HttpReceiver.getText(
                            urlSrc, "", "US-ASCII");
                    // Any non-zero statusCode from HttpReceiver counts as failure, and the file is
                    // left untouched.
                    if (res.statusCode != 0) {
                        LogEx.putErrorLogF(logId, "getTestCfg: url=%s", urlSrc);
                        return;
                    }
                    // The text is written with the platform default charset and replaces the file
                    // at outPath.
                    FileUtils.writeData(outPath, res.stringResult.getBytes());
                } catch (Exception e) {
                    LogEx.putErrorLogF(logId, "getTestCfg: %s", e.toString());
                }
            }
        }).start();
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. Adding the separator keeps
     * base "/cfg" from accepting "/cfg2/f". The base directory itself ("/cfg" against "/cfg/") is
     * also rejected, so an empty name fails.
     */
    private static boolean isInsideDir(File baseDir, File target) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return target.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Builds a sample invocation URI for a debug menu id. Unknown ids get the "nodef" authority
     * and no return parameters, so parsing the result dispatches nothing.
     */
    static Uri getTestUri(int id) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(URI_SCHEME);
        switch (id) {
            case R.id.action_invoke_walkroute_01: {
                builder.authority(URI_COMMAND_WALK_ROUTE);
                // 新宿三丁目 -> 成信ビル
                builder.appendQueryParameter("startpos", "128474800,502956000");
                builder.appendQueryParameter("endpos", "128470941,502956945");
                builder.appendQueryParameter("startname", "新宿三丁目駅,Ｃ５,0");
                builder.appendQueryParameter("endname", "成信ビル,,");
                break;
            }
            case R.id.action_invoke_walkroute_02: {
                builder.authority(URI_COMMAND_WALK_ROUTE);
                // 新宿駅→区役所
                builder.appendQueryParameter("startpos", "128480900,502938100");
                builder.appendQueryParameter("endpos", "128486322,502943940");
                builder.appendQueryParameter("startname", "新宿駅,Ｂ１１,0");
                builder.appendQueryParameter("endname", "新宿区役所,,");
                break;
            }
            case R.id.action_invoke_route_01: {
                builder.authority(URI_COMMAND_TRANSIT_ROUTE);
                builder.appendQueryParameter("fr", "R-新宿");
                builder.appendQueryParameter("to", "S-E92006391");
                break;
            }
            case R.id.action_invoke_route_02: {
                builder.authority(URI_COMMAND_TRANSIT_ROUTE);
                builder.appendQueryParameter("fr", "R-新宿");
                builder.appendQueryParameter("to", "S-E92006391");
                builder.appendQueryParameter("datetp", "D");
                builder.appendQueryParameter("date", "201607190900");
                break;
            }
            case R.id.action_invoke_route_03: {
                builder.authority(URI_COMMAND_TRANSIT_ROUTE);
                builder.appendQueryParameter("fr", "R-新宿");
                builder.appendQueryParameter("to", "S-E92006391");
                builder.appendQueryParameter("datetp", "A");
                builder.appendQueryParameter("date", "201607191800");
                break;
            }
            case R.id.action_invoke_route_04: {
                builder.authority(URI_COMMAND_TRANSIT_ROUTE);
                builder.appendQueryParameter("fr", "R-新宿");
                builder.appendQueryParameter("to", "S-E92006634");
                builder.appendQueryParameter("startname", "新宿三丁目駅,Ｃ５,0");
                builder.appendQueryParameter("endname", "成信ビル,,");
                break;
            }
            case R.id.action_invoke_top_01: {
                builder.authority(URI_COMMAND_TOP);
                builder.appendQueryParameter("pos", "128552604,502946670");
                builder.appendQueryParameter("zm", "17");
                break;
            }
            case R.id.action_invoke_map_01: {
                // 東京駅
                builder.authority(URI_COMMAND_MAP);
                builder.appendQueryParameter("pos", "128441184,503174088");
                builder.appendQueryParameter("zm", "16");
                builder.appendQueryParameter("cap", "東京駅");
                builder.appendQueryParameter("menu", "0");
                builder.appendQueryParameter("sel", "0");
                break;
            }
            case R.id.action_invoke_map_02: {
                // 品川駅
                builder.authority(URI_COMMAND_MAP);
                builder.appendQueryParameter("pos", "128250867,503078609");
                builder.appendQueryParameter("zm", "16");
                builder.appendQueryParameter("cap", "品川駅");
                builder.appendQueryParameter("menu", "1");
                builder.appendQueryParameter("sel", "1");
                break;
            }
            case R.id.action_invoke_map_03: {
                // 横浜駅
                builder.authority(URI_COMMAND_MAP);
                builder.appendQueryParameter("pos", "127661795,502653129");
                builder.appendQueryParameter("zm", "16");
                builder.appendQueryParameter("cap", "横浜駅");
                builder.appendQueryParameter("menu", "2");
                builder.appendQueryParameter("sel", "3");
                break;
            }
            case R.id.action_invoke_map_04: {
                // 品川駅
                builder.authority(URI_COMMAND_MAP);
                builder.appendQueryParameter("pos", "128453936,503125470");
                builder.appendQueryParameter("zm", "16");
                builder.appendQueryParameter("cap", "品川駅");
                builder.appendQueryParameter("menu", "1");
                builder.appendQueryParameter("sel", "4");
                break;
            }
            case R.id.action_invoke_map_05: {
                // 世界測地系の座標で指定
                LatLon latLon = new LatLon(35.690212, 139.696822);
                builder.authority(URI_COMMAND_MAP);
                // The position is given in degrees and serialised by LatLon; geo=W makes
                // strToLatLon pass it through MapUtil.itrf2tokyo when the URI is parsed back.
                builder.appendQueryParameter("pos", latLon.toMillisecondString());
                builder.appendQueryParameter("geo", "W");
                builder.appendQueryParameter("zm", "17");
                builder.appendQueryParameter("cap", "新宿郵便局");
                builder.appendQueryParameter("menu", "0");
                builder.appendQueryParameter("sel", "0");
                break;
            }
            default: {
                builder.authority(URI_COMMAND_NOT_DEFINED);
                return builder.build();
            }
        }
        // Return parameters that getReturnAppName and returnInvoke read after the invoked screen
        // finishes.
        builder.appendQueryParameter("retan", "乗換案内");
        builder.appendQueryParameter("retpn", "com.example.androidinvoketest");
        builder.appendQueryParameter("retcn", "com.example.androidinvoketest.MainActivity");
        builder.appendQueryParameter("returl", "xxx://xxx?xxx=xxx");
        return builder.build();
    }

    /**
     * True from a successful routable parse until returnInvoke succeeds or a later parse clears
     * the map.
     */
    public static boolean isInvoked() {
        return uriHashMap != null;
    }

    public static boolean isRegistrationComplete() {
        return registrationComplete;
    }

    public static void resetRegistrationComplete() {
        registrationComplete = false;
    }

    /**
     * Gives -1 when "menu" is missing or non-numeric, or when no map exists, because the exception
     * is caught. invokeShowMap uses 1 instead for a missing menu.
     */
    public static int getMapMenuType() {
        try {
            return Integer.parseInt(uriHashMap.get("menu"));
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Needs a pending invocation; uses a fixed default caption when the URI has no "cap".
     */
    public static String getMapCaption() {
        String s = uriHashMap.get("cap");
        return s == null ? "周辺地図" : s;
    }

    /**
     * Gives null unless the pending command is walkroute. A "-,-" position yields the last GPS
     * fix, and an unparsable position yields null.
     */
    public static LatLon getWrtFromLoc() {
        try {
            if (uriHashMap != null && uriHashMap.get("cmd").equals(URI_COMMAND_WALK_ROUTE)) {
                return strToLatLon(uriHashMap.get("startpos"), uriHashMap.get("geo"));
            }
        } catch (Exception e) {
            // NOP
        }
        return null;
    }

    public static LatLon getWrtToLoc() {
        try {
            if (uriHashMap != null && uriHashMap.get("cmd").equals(URI_COMMAND_WALK_ROUTE)) {
                return strToLatLon(uriHashMap.get("endpos"), uriHashMap.get("geo"));
            }
        } catch (Exception e) {
            // NOP
        }
        return null;
    }

    public static String getReturnAppName() {
        if (uriHashMap != null) {
            return uriHashMap.get("retan");
        }
        return null;
    }

    /**
     * Acts only when all four ret* values exist and the target package differs from this app's. It
     * starts the named activity with returl as the data. The map is cleared only after the launch
     * succeeds, so a failed launch leaves the invocation pending.
     */
    public static void returnInvoke(Activity activity) {
        if (uriHashMap != null) {
            String ran = uriHashMap.get("retan");
            String pn = uriHashMap.get("retpn");
            String cn = uriHashMap.get("retcn");
            String rul = uriHashMap.get("returl");
            if (ran != null && pn != null && cn != null && rul != null
                    && !pn.equals(activity.getPackageName())) {
                try {
                    Uri uri = Uri.parse(rul);
                    final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setClassName(pn, cn);
                    activity.startActivity(intent);
                    uriHashMap.clear();
                    uriHashMap = null;
                } catch (Exception ignored) {
                    // NOP
                }
            }
        }
    }

    /**
     * Appends raw text to the stored return URL before returnInvoke uses it; a pending invocation
     * must exist.
     */
    public static void appendReturnURL(String url) {
        String returnUri = Invoke.uriHashMap.get("returl");
        returnUri = returnUri + url;
        Invoke.uriHashMap.put("returl", returnUri);
    }

    /**
     * Returns true as soon as the work is scheduled, so callers never learn whether dispatch
     * succeeded. first shows loading indicators, and the delay argument is 1000.
     */
    public static boolean startInvoked(final PoiSearchLib p, boolean first) {
        if (uriHashMap == null) {
            return false;
        }
        if (first) {
            BaseLayout.showLoading(R.string.loading_text);
        }
        AppCmm.postDelayedTaskAction(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any running navigation is stopped before a new route or map replaces it.
                    if (AppStat.isNaviMode()) {
                        WrtNavi.naviStop();
                    }
                    // An "apv" value above 2, for example apv=3, only shows the update dialog, and
                    // nothing is dispatched. A missing apv counts as 0.
                    if (strToInt(uriHashMap.get("apv"), 0) > 2) {
                        showUpdateDialog(AppCmm.getActivity());
                        return;
                    }
                    int action = -1;
                    // Strings are first mapped to a number, so the second switch keeps the loading
                    // text and the screen reset next to each action.
                    switch (uriHashMap.get("cmd")) {
                        case URI_COMMAND_WALK_ROUTE:
                            action = 0;
                            break;
                        case URI_COMMAND_TRANSIT_ROUTE:
                            action = 1;
                            break;
                        case URI_COMMAND_MAP:
                            action = 2;
                            break;
                        case URI_COMMAND_TOP:
                            action = 3;
                            break;
                        default:
                            break;
                    }
                    switch (action) {
                        case 0:
                            LogEx.putLogF(logId, "invoke 徒歩ルート");
                            if (first) {
                                BaseLayout.showLoading(R.string.loading_route_text);
                            }
                            // The screen stack is reset only for the two route actions; map and
                            // top menu keep the current stack.
                            AppCmm.clearToTop();
                            invokeWalkRoute();
                            break;
                        case 1:
                            LogEx.putLogF(logId, "invoke 乗換ルート");
                            if (first) {
                                BaseLayout.showLoading(R.string.loading_route_text);
                            }
                            AppCmm.clearToTop();
                            invokeTransitRoute(p);
                            break;
                        case 2:
                            LogEx.putLogF(logId, "invoke 地図");
                            if (first) {
                                BaseLayout.showLoading(R.string.loading_map_text);
                            }
                            invokeShowMap();
                            break;
                        case 3:
                            LogEx.putLogF(logId, "invoke トップメニュー");
                            if (first) {
                                BaseLayout.showLoading(R.string.loading_map_text);
                            }
                            invokeShowTopMenu();
                            break;
                        default:
                            // Unreachable for a parsed map, since only listed commands are stored;
                            // it shows view 1.
                            AppCmm.postShowView(1);
                            break;
                    }
                } catch (Exception e) {
                    LogEx.putAppErrorLogF("err: %s", e.toString());
                    Search.setFromPoint(null);
                    Search.setToPoint(null);
                }
            }
        }, 1000);
        return true;
    }

    /**
     * The dialog cannot be dismissed with Back. Both buttons finish the activity, so the app
     * closes whether or not the store link opens.
     */
    private static void showUpdateDialog(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle("確認");
        builder.setMessage("「行き方案内」をアップデートしてください。\nGoogle Playストアを開きます。");
        builder.setPositiveButton("開く", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Uri uri = Uri.parse("market://details?id=jp.co.draralor.walknavi.vmap");
                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No app on the device handles the store link.
                }
                activity.finish();
            }
        });
        builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                activity.finish();
            }
        });
        builder.setCancelable(false);             // BACKキーを無効にする
        builder.show();   // AlertDialogを表示
    }

    /**
     * Runs on the posted task; it builds both endpoints from the map, registers them, then
     * searches on a worker thread.
     */
    private static void invokeWalkRoute() {
        final PointInfo startPoint = new PointInfo();
        final PointInfo endPoint = new PointInfo();
        startPoint.setLatLon(getWrtFromLoc());
        endPoint.setLatLon(getWrtToLoc());
        String startPos = uriHashMap.get("startpos");
        String endPos = uriHashMap.get("endpos");
        // Two "-,-" positions leave no endpoint to route from, so the app shows an exit dialog.
        if (startPos.equals(UNDEFINED_LATLON) && endPos.equals(UNDEFINED_LATLON)) {
            AppCmm.showAppExitDialog("パラメータエラーです。\nアプリを終了します。");
            return;
        }
        // One "-,-" side uses the last GPS fix. A null here means that fix is missing or a
        // position failed to parse.
        if (startPoint.getLatLon() == null || endPoint.getLatLon() == null) {
            AppCmm.showAppExitDialog("パラメータエラーです。\nアプリを終了します。");
            return;
        }
        String startName = uriHashMap.get("startname");
        if (startName != null) {
            // The form is "name,exit,course". "A,B,0" gives type 3 with exit "B" and course "0".
            // "A,," gives type 1 only, because split without a limit drops trailing empty strings
            // and leaves one chunk.
            String[] chunk = startName.split(",");
            startPoint.setTypeAndName(1, chunk[0]);
            if (chunk.length >= 2) {
                startPoint.setType(3);
                startPoint.setExitName(chunk[1]);
                if (chunk.length >= 3) {
                    startPoint.setExitCourseStr(chunk[2]);
                }
            }
        }
        String endName = uriHashMap.get("endname");
        if (endName != null) {
            String[] chunk = endName.split(",");
            endPoint.setTypeAndName(1, chunk[0]);
            if (chunk.length >= 2) {
                endPoint.setType(3);
                endPoint.setExitName(chunk[1]);
                if (chunk.length >= 3) {
                    endPoint.setExitCourseStr(chunk[2]);
                }
            }
        }
        // AppCmm.setFromToPoiInfo stores the points that Search.getFromPoint and getToPoint return
        // next, so these calls must run before WrtLib reads them.
        AppCmm.setFromToPoiInfo(true, startPoint, false, false);
        AppCmm.setFromToPoiInfo(false, endPoint, false, false);
        WrtLib.setFromPoint(Search.getFromPoint());
        WrtLib.setToPoint(Search.getToPoint());
        // The route search blocks, so it runs on its own thread; only a result of 0 posts view 7,
        // and other results post nothing here.
        new Thread(new Runnable() {
            @Override
            public void run() {
                StatusMsg.putFlushMessage(R.string.navi_msg_route_search_start);
                int result = WrtLib.searchRoute(
                        AppCmm.getUserLatLon(), AccountPreferences.getLegacyUUID(), false);
                if (result == 0) {
                    AppCmm.postShowView(7);
                }
            }
        }).start();
    }

    /**
     * Node-key lookups run off the posting thread; the search itself is started back on the task
     * thread.
     */
    private static void invokeTransitRoute(final PoiSearchLib poiSearchLib) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String fromNodeKey = uriHashMap.get("fr");
                    String toNodeKey = uriHashMap.get("to");
                    String date = uriHashMap.get("date");
                    String dateType = uriHashMap.get("datetp");
                    String routeNumberText = uriHashMap.get("rn");
                    String cond = uriHashMap.get("cond");
                    final PointInfo pointS = poiSearchLib.getPointInfoByNodeKey(fromNodeKey);
                    final PointInfo pointE = poiSearchLib.getPointInfoByNodeKey(toNodeKey);
                    // An unknown "fr" or "to" key ends the task silently, without an error dialog.
                    if (pointS == null || pointE == null) {
                        return;
                    }
                    // "rn" defaults to 1 when missing or non-numeric.
                    final int routeNumber = strToInt(routeNumberText, 1);
                    Search.setSearchParams(date, dateType, cond);
                    Search.setRouteNumber(routeNumber);
                    // Search parameters are set on the worker, but the endpoints and Search.run
                    // are applied in the posted task.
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

    /**
     * Raw strings are read on a worker thread and converted in the posted task. A missing zm gives
     * zoom 0, menu gives 1 and sel gives 0, and a bad pos is passed on as null.
     */
    private static void invokeShowMap() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String v_pos = uriHashMap.get("pos");
                    final String v_zm = uriHashMap.get("zm");
                    final String v_cap = uriHashMap.get("cap");
                    final String v_menu = uriHashMap.get("menu");
                    final String v_sel = uriHashMap.get("sel");
                    final String v_geo = uriHashMap.get("geo");
                    AppCmm.postTaskAction(new Runnable() {
                        @Override
                        public void run() {
                            LatLon pos = strToLatLon(v_pos, v_geo);
                            // The zoom level is parsed as an integer and widened, so "16.5"
                            // becomes 0.
                            float zoom = strToInt(v_zm, 0);
                            int menu = strToInt(v_menu, 1);
                            int sel = strToInt(v_sel, 0);
                            AppCmm.showAsearchMap(pos, zoom, v_cap, menu, sel);
                        }
                    });
                } catch (Exception e) {
                    LogEx.putAppErrorLogF("error: invokeTransitRoute: %s", e.toString());
                }
            }
        }).start();
    }

    /**
     * Same flow as invokeShowMap with only position and zoom; a bad pos reaches showTopMenu as
     * null.
     */
    private static void invokeShowTopMenu() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String v_pos = uriHashMap.get("pos");
                    final String v_zm = uriHashMap.get("zm");
                    final String v_geo = uriHashMap.get("geo");
                    AppCmm.postTaskAction(new Runnable() {
                        @Override
                        public void run() {
                            LatLon pos = strToLatLon(v_pos, v_geo);
                            int zoom = strToInt(v_zm, 0);
                            AppCmm.showTopMenu(pos, zoom);
                        }
                    });
                } catch (Exception e) {
                    LogEx.putAppErrorLogF("error: invokeTransitRoute: %s", e.toString());
                }
            }
        }).start();
    }

    /**
     * A null or non-numeric text yields defaultValue, because Integer.parseInt throws
     * NumberFormatException for both.
     */
    private static int strToInt(String text, int defaultValue) {
        try {
            return Integer.parseInt(text);
        } catch (Exception ignored) {
            return defaultValue;
        }
    }

    /**
     * "1000,2000" gives LatLon(1000, 2000); chunks after the second are ignored. "1000" or a null
     * string gives null through the caught exception. A geo value of "W" or "w" converts the
     * result with itrf2tokyo, while "-,-" returns the GPS fix unchanged.
     */
    private static LatLon strToLatLon(String str, String coordType) {
        try {
            if (str.equals(UNDEFINED_LATLON)) {
                return GPSLib.getLastLoc();
            }
            String[] chunk = str.split(",");
            int lat = Integer.parseInt(chunk[0]);
            int lon = Integer.parseInt(chunk[1]);
            LatLon latLon = new LatLon(lat, lon);
            if (coordType != null && coordType.equalsIgnoreCase("W")) {
                latLon = MapUtil.itrf2tokyo(latLon);
            }
            return latLon;
        } catch (Exception e) {
            return null;
        }
    }

}
