/*
 * Holds the app's settings as static fields, loading them from a named preferences file and
 * writing them back. init must run first: it records the context and file name that later
 * PrefUtils calls need, then feeds each stored value through its setter so that only in-range
 * values replace the built-in defaults, and finally hands older config formats to HotFix.Update.
 * Getters read the in-memory copies, while saveSettings writes them all back along with the
 * current format number. Debug flags, the start map position, the destination address and the
 * cloud sync flag are handled separately, some cached and some read straight from the file on each
 * call.
 */
package jp.co.draralor.walknavi.settings;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import jp.co.draralor.common.LatLon;
import jp.co.draralor.common.utils.LogEx;
import jp.co.draralor.libs.comm.PrefUtils;
import jp.co.draralor.libs.poi.PoiLib;

public class AppPrefFile {

    /**
     * Set only by init; every PrefUtils call in this class passes it, so none of them should run
     * before init.
     */
    private static String PREF_FILE_NAME;

    /**
     * Context stored by init and reused for all later file access.
     */
    private static Context mContext;
    /**
     * Default passed to PrefUtils.getInt in init for absent keys; every range checked by chkValue
     * starts at 0, so -1 is rejected and the field keeps its initial value.
     */
    private static final int VAL_INVALID = -1;
    /**
     * Holds the config format number; init reads it with default 0 and saveSettings writes
     * CONFIG_FMT_VER under it.
     */
    private static final String PREF_KEY_CFG_VER = "PREF_KEY_CFG_VER";
    private static final String PREF_KEY_APP_THEME = "PREF_KEY_APP_THEME";
    private static final String PREF_KEY_FAVORITES = "PREF_KEY_FAVORITES";
    private static final String PREF_KEY_HISTORY = "PREF_KEY_HISTORY";

    private static final String PREF_KEY_CATEGORIES = "PREF_KEY_CATEGORIES";
    private static final String PREF_KEY_CATEGORY_ORDER = "PREF_KEY_CATEGORY_ORDER";

    private static final String PREF_KEY_FONT_SIZE = "PREF_KEY_FONT_SIZE";
    /**
     * The stored key text, not the constant name, is what existing files contain, so changing the
     * string would stop saved values from loading.
     */
    private static final String PREF_KEY_VIBRATION = "PREF_KEY_VIBRATION_CHECK";
    private static final String PREF_KEY_VOICE_SOUND = "PREF_KEY_VOICE_SOUND";
    private static final String PREF_KEY_COMPASS = "PREF_KEY_COMPASS_CHECK";
    private static final String PREF_KEY_WALK_TRAIL = "PREF_KEY_WALK_TRAIL";

    private static final String PREF_KEY_ZOOM_DISP = "PREF_KEY_ZOOM_DISP";
    private static final String PREF_KEY_CENTER_CROSS = "PREF_KEY_CENTER_CROSS";
    private static final String PREF_KEY_MENU_COLOR = "PREF_KEY_MENU_COLOR";
    private static final String PREF_KEY_POINT_ICON = "PREF_KEY_POINT_ICON";

    private static final String PREF_KEY_NAVI_DIST = "PREF_KEY_NAVI_DIST";
    private static final String PREF_KEY_NAVI_ROUTE = "PREF_KEY_NAVI_ROUTE";
    private static final String PREF_KEY_NAVI_EXIT = "PREF_KEY_NAVI_EXIT";
    private static final String PREF_KEY_NAVI_EXSPEAK = "PREF_KEY_NAVI_EXSPEAK";
    private static final String PREF_KEY_NAVI_LIST_SIZE = "PREF_KEY_NAVI_LIST_SIZE";
    private static final String PREF_KEY_SHOW_TUTORIAL = "PREF_KEY_SHOW_TUTORIAL";
    private static final String PREF_KEY_SHOW_DOOR_DETAILS_TUTORIAL = "PREF_KEY_SHOW_DOOR_DETAILS_TUTORIAL";
    private static final String PREF_KEY_SHOW_TAXI_TUTORIAL = "PREF_KEY_SHOW_TAXI_TUTORIAL";
    private static final String PREF_KEY_REGISTERED_COMMUTER_PASS = "PREF_KEY_REGISTERED_COMMUTER_PASS";

    private static final String PREF_KEY_CLOUD_SYNC = "PREF_KEY_CLOUD_SYNC";

    private static final String PREF_KEY_TRANSIT_SHOW_IC_FARE = "PREF_KEY_TRANSIT_SHOW_IC_FARE";
    private static final String PREF_KEY_TRANSIT_SHOW_DOOR_DETAILS = "PREF_KEY_TRANSIT_SHOW_DOOR_DETAILS";
    private static final String PREF_KEY_TRANSIT_BUS_ONLY_ROUTE = "PREF_KEY_TRANSIT_BUS_ONLY_ROUTE";
    private static final String PREF_KEY_TRANSIT_USE_EXTRA_CHARGE = "PREF_KEY_TRANSIT_USE_EXTRA_CHARGE";
    private static final String PREF_KEY_TRANSIT_USE_PLANE = "PREF_KEY_TRANSIT_USE_PLANE";
    private static final String PREF_KEY_TRANSIT_SHINKANSEN_PRIORITY = "PREF_KEY_TRANSIT_SHINKANSEN_PRIORITY";
    private static final String PREF_KEY_TRANSIT_USE_COMMUTER_PASS = "PREF_KEY_TRANSIT_USE_COMMUTER_PASS";

    /**
     * Debug flag names; their DBG_ prefix is what getDebugValues matches when loading flags from
     * the file into debugMap.
     */
    public static final String DBG_OPTMENU = "DBG_OPTMENU";
    public static final String DBG_SPEECH_INP = "DBG_SPEECH_INP";
    public static final String DBG_MLANG_DEMO = "DBG_MLANG_DEMO";
    public static final String DBG_BROWSER = "DBG_BROWSER";

    /**
     * Key of the comma-separated section list kept by setDbgAddConfigSectName; it shares the DBG_
     * prefix, so getDebugValues visits it too.
     */
    public static final String DBG_SECT_TEST_API = "DBG_SECT_TEST_API";

    /**
     * Value groups used as bounds by the setters; several setters borrow another group's
     * constants, e.g. setMenuColor bounds with VAL_SIZE_S..VAL_SIZE_M, giving 0..1.
     */
    public static final int VAL_TYPE_1 = 0;
    public static final int VAL_TYPE_2 = 1;
    public static final int VAL_TYPE_3 = 2;

    public static final int VAL_LEVEL_0 = 0;
    public static final int VAL_LEVEL_1 = 1;
    public static final int VAL_LEVEL_2 = 2;
    public static final int VAL_LEVEL_3 = 3;

    public static final int VAL_SIZE_S = 0;
    public static final int VAL_SIZE_M = 1;
    public static final int VAL_SIZE_L = 2;

    public static final int VAL_OFF = 0;
    public static final int VAL_ON = 1;

    /**
     * Used as the 0..2 range for both the compass mode and the walk trail mode.
     */
    public static final int VAL_ACOMPASS_OFF = 0;
    public static final int VAL_ACOMPASS_ICON = 1;
    public static final int VAL_ACOMPASS_MAP = 2;

    /**
     * Log channel passed to LogEx; call setLogId before init, since init logs straight away and
     * otherwise uses 0.
     */
    private static int logId;

    public static void setLogId(int id) {
        logId = id;
    }

    /**
     * Current config format; init calls HotFix.Update when the stored number is lower, and
     * saveSettings records this number.
     */
    private static final int CONFIG_FMT_VER = 7;

    /**
     * These initial values stay in force whenever init finds a key missing or out of range; fields
     * without an initializer start at 0, e.g. naviDist, acompassMode and centerCross.
     */
    private static int fontSize = VAL_SIZE_M;
    private static int vibration = VAL_ON;
    private static int voiceSound = VAL_ON;
    private static int acompassMode;
    /**
     * Starts at 2 via VAL_ACOMPASS_MAP, the top of setWalkTrailMode's 0..2 range.
     */
    private static int walkTrail = VAL_ACOMPASS_MAP;
    private static int zoomDisp = VAL_ON;
    private static int centerCross;
    private static int menuColor = VAL_SIZE_M;
    private static int pointIcon = VAL_SIZE_M;
    private static int naviDist;
    private static int naviRoute;
    /**
     * Starts at 2 via VAL_SIZE_L, which is also the top of setNaviExit's 0..2 range
     * (VAL_TYPE_1..VAL_TYPE_3).
     */
    private static int naviExit = VAL_SIZE_L;
    private static int naviExSpeak = VAL_SIZE_M;
    private static int naviListSize;
    /**
     * Null until init loads them; the category array is read against PoiLib.CATEGORY_LIST with
     * true as the default for each entry.
     */
    private static boolean[] categoryDisp;
    private static String categoryOrder;
    private static String[] favoriteInfos;
    private static String[] historyInfos;
    private static int registeredCommuterPass;
    private static int showTutorial = VAL_ON;
    private static int showDoorDetailsTutorial = VAL_ON;
    private static int showTaxiTutorial = VAL_ON;
    private static int transitShowIcFare = VAL_ON;
    private static int transitShowDoorDetails = VAL_ON;
    private static int transitUseBusOnlyRoute = VAL_ON;
    private static int transitUseExtraCharge = VAL_ON;
    private static int transitUsePlane = VAL_ON;
    private static int transitShinkansenPriority;
    private static int transitUseCommuterPass = VAL_ON;

    /**
     * Checked by its own rule in setAppTheme: any value of 0 or above is accepted.
     */
    private static int appTheme;

    /**
     * Cache of DBG_ flags, filled by getDebugValues and updated by setDbg; keys absent from it
     * read as false.
     */
    private static Map<String, Boolean> debugMap = new HashMap<>();

    /**
     * Start map position as read from the file; lat and lng hold the integer forms that
     * saveMapInfo writes through LatLon.mslat and mslon.
     */
    public static class MapInfo {
        public int lat;
        public int lng;
        public float zoom;
    }

    /**
     * Must run before anything else touches the file. Each int read uses VAL_INVALID as the
     * default and goes through the matching setter, so a missing key (-1) or an out-of-range
     * stored value is ignored and the field keeps its initializer; e.g. a stored font size of 5
     * fails 0..2 and fontSize stays 1. The theme instead defaults to 0, which setAppTheme accepts.
     * The format check runs last, after all values are in memory.
     */
    public static void init(Context context, String pref_file_name) {
        PREF_FILE_NAME = pref_file_name;
        mContext = context;
        LogEx.putLogF(logId, "AppPrefFile.init");
        LogEx.putLogF(logId, "preffile: %s", PrefUtils.getAllValues(mContext, PREF_FILE_NAME));
        // Read before the values are loaded; 0 means no format number was ever saved, which is
        // below CONFIG_FMT_VER and leads to HotFix.Update below.
        int cfg_ver = PrefUtils.getInt(mContext, PREF_FILE_NAME, PREF_KEY_CFG_VER, 0);

        setFontSize(PrefUtils.getInt(mContext, PREF_FILE_NAME, PREF_KEY_FONT_SIZE, VAL_INVALID));
        setVibration(PrefUtils.getInt(mContext, PREF_FILE_NAME, PREF_KEY_VIBRATION, VAL_INVALID));
        setVoiceSound(PrefUtils.getInt(mContext, PREF_FILE_NAME, PREF_KEY_VOICE_SOUND, VAL_INVALID));
        setAutoCompassMode(PrefUtils.getInt(mContext, PREF_FILE_NAME, PREF_KEY_COMPASS, VAL_INVALID));
        setWalkTrailMode(PrefUtils.getInt(mContext, PREF_FILE_NAME, PREF_KEY_WALK_TRAIL, VAL_INVALID));
        setZoomDisp(PrefUtils.getInt(mContext, PREF_FILE_NAME, PREF_KEY_ZOOM_DISP, VAL_INVALID));
        setCenterCross(PrefUtils.getInt(mContext, PREF_FILE_NAME, PREF_KEY_CENTER_CROSS, VAL_INVALID));
        setMenuColor(PrefUtils.getInt(mContext, PREF_FILE_NAME, PREF_KEY_MENU_COLOR, VAL_INVALID));
        setPointIcon(PrefUtils.getInt(mContext, PREF_FILE_NAME, PREF_KEY_POINT_ICON, VAL_INVALID));
        setNaviDist(PrefUtils.getInt(mContext, PREF_FILE_NAME, PREF_KEY_NAVI_DIST, VAL_INVALID));
        setNaviRoute(PrefUtils.getInt(mContext, PREF_FILE_NAME, PREF_KEY_NAVI_ROUTE, VAL_INVALID));
        setNaviExit(PrefUtils.getInt(mContext, PREF_FILE_NAME, PREF_KEY_NAVI_EXIT, VAL_INVALID));
        setNaviExSpeak(PrefUtils.getInt(mContext, PREF_FILE_NAME, PREF_KEY_NAVI_EXSPEAK, VAL_INVALID));
        setNaviListSize(PrefUtils.getInt(mContext, PREF_FILE_NAME, PREF_KEY_NAVI_LIST_SIZE, VAL_INVALID));
        // The array and string entries go through plain setters with no checks, so whatever
        // PrefUtils returns is stored as is.
        setCategoryDisp(PrefUtils.getBooleanArray(mContext, PREF_FILE_NAME, PREF_KEY_CATEGORIES, PoiLib.CATEGORY_LIST, true));
        setCategoryOrder(PrefUtils.getString(mContext, PREF_FILE_NAME, PREF_KEY_CATEGORY_ORDER, ""));
        setFavoriteInfos(PrefUtils.getStringArray(mContext, PREF_FILE_NAME, PREF_KEY_FAVORITES, ""));
        setHistoryInfos(PrefUtils.getStringArray(mContext, PREF_FILE_NAME, PREF_KEY_HISTORY, ""));
        setRegisteredCommuterPass(PrefUtils.getInt(mContext, PREF_FILE_NAME, PREF_KEY_REGISTERED_COMMUTER_PASS, VAL_INVALID));
        setAppTheme(PrefUtils.getInt(mContext, PREF_FILE_NAME, PREF_KEY_APP_THEME, 0));
        setShowTutorial(PrefUtils.getInt(mContext, PREF_FILE_NAME, PREF_KEY_SHOW_TUTORIAL, VAL_INVALID));
        setShowDoorDetailsTutorial(PrefUtils.getInt(mContext, PREF_FILE_NAME, PREF_KEY_SHOW_DOOR_DETAILS_TUTORIAL, VAL_INVALID));
        setShowTaxiTutorial(PrefUtils.getInt(mContext, PREF_FILE_NAME, PREF_KEY_SHOW_TAXI_TUTORIAL, VAL_INVALID));
        setTransitShowIcFare(PrefUtils.getInt(mContext, PREF_FILE_NAME, PREF_KEY_TRANSIT_SHOW_IC_FARE, VAL_INVALID));
        setTransitShowDoorDetails(PrefUtils.getInt(mContext, PREF_FILE_NAME, PREF_KEY_TRANSIT_SHOW_DOOR_DETAILS, VAL_INVALID));
        setTransitUseBusOnlyRoute(PrefUtils.getInt(mContext, PREF_FILE_NAME, PREF_KEY_TRANSIT_BUS_ONLY_ROUTE, VAL_INVALID));
        setTransitUseExtraCharge(PrefUtils.getInt(mContext, PREF_FILE_NAME, PREF_KEY_TRANSIT_USE_EXTRA_CHARGE, VAL_INVALID));
        setTransitUsePlane(PrefUtils.getInt(mContext, PREF_FILE_NAME, PREF_KEY_TRANSIT_USE_PLANE, VAL_INVALID));
        setTransitShinkansenPriority(PrefUtils.getInt(mContext, PREF_FILE_NAME, PREF_KEY_TRANSIT_SHINKANSEN_PRIORITY, VAL_INVALID));
        setTransitUseCommuterPass(PrefUtils.getInt(mContext, PREF_FILE_NAME, PREF_KEY_TRANSIT_USE_COMMUTER_PASS, VAL_INVALID));
        // Fills debugMap; it relies on mContext and PREF_FILE_NAME, which were set at the top of
        // this method.
        getDebugValues();

        // HotFix.Update receives the old format number and runs after the values above are loaded;
        // once saveSettings has stored CONFIG_FMT_VER, later starts skip this branch.
        if (cfg_ver < CONFIG_FMT_VER) {
            LogEx.putLogF(logId, "Config Format: %d -> %d", cfg_ver, CONFIG_FMT_VER);
            HotFix.Update(mContext, cfg_ver);
        }
    }

    /**
     * Writes each cached setting field plus CONFIG_FMT_VER to the file; changes made through
     * setters stay in memory only until this runs. Debug flags, map info, destination address and
     * cloud sync are not written here, since their own methods write them directly.
     */
    public static void saveSettings() {
        LogEx.putLogF(logId, "AppPrefFile.saveSettings");
        PrefUtils.setInt(mContext, PREF_FILE_NAME, PREF_KEY_CFG_VER, CONFIG_FMT_VER);
        PrefUtils.setInt(mContext, PREF_FILE_NAME, PREF_KEY_FONT_SIZE, fontSize);
        PrefUtils.setInt(mContext, PREF_FILE_NAME, PREF_KEY_VIBRATION, vibration);
        PrefUtils.setInt(mContext, PREF_FILE_NAME, PREF_KEY_VOICE_SOUND, voiceSound);
        PrefUtils.setInt(mContext, PREF_FILE_NAME, PREF_KEY_COMPASS, acompassMode);
        PrefUtils.setInt(mContext, PREF_FILE_NAME, PREF_KEY_WALK_TRAIL, walkTrail);
        PrefUtils.setInt(mContext, PREF_FILE_NAME, PREF_KEY_ZOOM_DISP, zoomDisp);
        PrefUtils.setInt(mContext, PREF_FILE_NAME, PREF_KEY_CENTER_CROSS, centerCross);
        PrefUtils.setInt(mContext, PREF_FILE_NAME, PREF_KEY_MENU_COLOR, menuColor);
        PrefUtils.setInt(mContext, PREF_FILE_NAME, PREF_KEY_POINT_ICON, pointIcon);
        PrefUtils.setInt(mContext, PREF_FILE_NAME, PREF_KEY_NAVI_DIST, naviDist);
        PrefUtils.setInt(mContext, PREF_FILE_NAME, PREF_KEY_NAVI_ROUTE, naviRoute);
        PrefUtils.setInt(mContext, PREF_FILE_NAME, PREF_KEY_NAVI_EXIT, naviExit);
        PrefUtils.setInt(mContext, PREF_FILE_NAME, PREF_KEY_NAVI_EXSPEAK, naviExSpeak);
        PrefUtils.setInt(mContext, PREF_FILE_NAME, PREF_KEY_NAVI_LIST_SIZE, naviListSize);
        // Written against PoiLib.CATEGORY_LIST, mirroring how init read it.
        PrefUtils.setBooleanArray(mContext, PREF_FILE_NAME, PREF_KEY_CATEGORIES, PoiLib.CATEGORY_LIST, categoryDisp);
        PrefUtils.setString(mContext, PREF_FILE_NAME, PREF_KEY_CATEGORY_ORDER, categoryOrder);
        PrefUtils.setStringArray(mContext, PREF_FILE_NAME, PREF_KEY_FAVORITES, favoriteInfos);
        PrefUtils.setStringArray(mContext, PREF_FILE_NAME, PREF_KEY_HISTORY, historyInfos);
        PrefUtils.setInt(mContext, PREF_FILE_NAME, PREF_KEY_REGISTERED_COMMUTER_PASS, registeredCommuterPass);
        PrefUtils.setInt(mContext, PREF_FILE_NAME, PREF_KEY_APP_THEME, appTheme);
        PrefUtils.setInt(mContext, PREF_FILE_NAME, PREF_KEY_SHOW_TUTORIAL, showTutorial);
        PrefUtils.setInt(mContext, PREF_FILE_NAME, PREF_KEY_SHOW_DOOR_DETAILS_TUTORIAL, showDoorDetailsTutorial);
        PrefUtils.setInt(mContext, PREF_FILE_NAME, PREF_KEY_SHOW_TAXI_TUTORIAL, showTaxiTutorial);
        PrefUtils.setInt(mContext, PREF_FILE_NAME, PREF_KEY_TRANSIT_SHOW_IC_FARE, transitShowIcFare);
        PrefUtils.setInt(mContext, PREF_FILE_NAME, PREF_KEY_TRANSIT_SHOW_DOOR_DETAILS, transitShowDoorDetails);
        PrefUtils.setInt(mContext, PREF_FILE_NAME, PREF_KEY_TRANSIT_BUS_ONLY_ROUTE, transitUseBusOnlyRoute);
        PrefUtils.setInt(mContext, PREF_FILE_NAME, PREF_KEY_TRANSIT_USE_EXTRA_CHARGE, transitUseExtraCharge);
        PrefUtils.setInt(mContext, PREF_FILE_NAME, PREF_KEY_TRANSIT_USE_PLANE, transitUsePlane);
        PrefUtils.setInt(mContext, PREF_FILE_NAME, PREF_KEY_TRANSIT_SHINKANSEN_PRIORITY, transitShinkansenPriority);
        PrefUtils.setInt(mContext, PREF_FILE_NAME, PREF_KEY_TRANSIT_USE_COMMUTER_PASS, transitUseCommuterPass);
    }

    /**
     * The getters return the cached values, which match the file only after init has run.
     */
    public static int getFontSize() {
        return fontSize;
    }

    /**
     * The is... getters compare with VAL_ON, so any value other than 1 reads as off.
     */
    public static boolean isVibrationOn() {
        return vibration == VAL_ON;
    }

    public static boolean isVoiceSoundOn() {
        return voiceSound == VAL_ON;
    }

    public static int getAutoCompassMode() {
        return acompassMode;
    }

    public static int getWalkTrailMode() {
        return walkTrail;
    }

    public static boolean isZoomDispOn() {
        return zoomDisp == VAL_ON;
    }

    public static boolean isCenterCrossOn() {
        return centerCross == VAL_ON;
    }

    public static int getMenuColor() {
        return menuColor;
    }

    public static int getPointIcon() {
        return pointIcon;
    }

    public static int getNaviDist() {
        return naviDist;
    }

    public static int getNaviRoute() {
        return naviRoute;
    }

    public static int getNaviExit() {
        return naviExit;
    }

    public static int getNaviExSpeak() {
        return naviExSpeak;
    }

    public static int getNaviListSize() {
        return naviListSize;
    }

    public static boolean hasRegisteredCommuterPass() {
        return registeredCommuterPass == VAL_ON;
    }

    public static int getAppTheme() {
        return appTheme;
    }

    public static boolean isShowTutorial() {
        return showTutorial == VAL_ON;
    }

    public static boolean isShowDoorDetailsTutorial() {
        return showDoorDetailsTutorial == VAL_ON;
    }

    public static boolean isShowTaxiTutorial() {
        return showTaxiTutorial == VAL_ON;
    }

    public static boolean isTransitShowIcFare() {
        return transitShowIcFare == VAL_ON;
    }

    public static boolean isTransitShowDoorDetails() {
        return transitShowDoorDetails == VAL_ON;
    }

    public static boolean isTransitUseBusOnlyRoute() {
        return transitUseBusOnlyRoute == VAL_ON;
    }

    public static boolean isTransitUseExtraCharge() {
        return transitUseExtraCharge == VAL_ON;
    }

    public static boolean isTransitUsePlane() {
        return transitUsePlane == VAL_ON;
    }

    /**
     * Returned as a raw int, though setTransitShinkansenPriority only stores 0 or 1.
     */
    public static int getTransitShinkansenPriority() {
        return transitShinkansenPriority;
    }

    public static boolean isTransitUseCommuterPass() {
        return transitUseCommuterPass == VAL_ON;
    }


    // True when val1 lies in [min, max] and differs from the current value val2
    private static boolean chkValue(int val1, int min, int max, int val2) {
        if (val1 < min || val1 > max) {
            return false;
        }
        // Returning false for an unchanged value makes each setter report false both for bad input
        // and for no change; e.g. setVibration(1) while vibration is already 1 returns false and
        // nothing changes.
        return val1 != val2;
    }

    /**
     * Setter pattern: the value is stored only if chkValue accepts it, and the result tells the
     * caller whether the field changed. The range here is 0..2.
     */
    public static boolean setFontSize(int val) {
        if (chkValue(val, AppPrefFile.VAL_SIZE_S, AppPrefFile.VAL_SIZE_L, fontSize)) {
            fontSize = val;
            return true;
        }
        return false;
    }

    public static boolean setVibration(int val) {
        if (chkValue(val, AppPrefFile.VAL_OFF, AppPrefFile.VAL_ON, vibration)) {
            vibration = val;
            return true;
        }
        return false;
    }

    public static boolean setVoiceSound(int val) {
        if (chkValue(val, AppPrefFile.VAL_OFF, AppPrefFile.VAL_ON, voiceSound)) {
            voiceSound = val;
            return true;
        }
        return false;
    }

    public static boolean setAutoCompassMode(int val) {
        if (chkValue(val, AppPrefFile.VAL_ACOMPASS_OFF, AppPrefFile.VAL_ACOMPASS_MAP, acompassMode)) {
            acompassMode = val;
            return true;
        }
        return false;
    }

    public static boolean setWalkTrailMode(int val) {
        if (chkValue(val, AppPrefFile.VAL_ACOMPASS_OFF, AppPrefFile.VAL_ACOMPASS_MAP, walkTrail)) {
            walkTrail = val;
            return true;
        }
        return false;
    }

    public static boolean setZoomDisp(int val) {
        if (chkValue(val, AppPrefFile.VAL_OFF, AppPrefFile.VAL_ON, zoomDisp)) {
            zoomDisp = val;
            return true;
        }
        return false;
    }

    public static boolean setCenterCross(int val) {
        if (chkValue(val, AppPrefFile.VAL_OFF, AppPrefFile.VAL_ON, centerCross)) {
            centerCross = val;
            return true;
        }
        return false;
    }

    /**
     * The range is 0..1, narrower than the three VAL_SIZE constants, so a value of 2 is rejected.
     */
    public static boolean setMenuColor(int val) {
        if (chkValue(val, AppPrefFile.VAL_SIZE_S, AppPrefFile.VAL_SIZE_M, menuColor)) {
            menuColor = val;
            return true;
        }
        return false;
    }

    public static boolean setPointIcon(int val) {
        if (chkValue(val, AppPrefFile.VAL_SIZE_S, AppPrefFile.VAL_SIZE_M, pointIcon)) {
            pointIcon = val;
            return true;
        }
        return false;
    }

    public static boolean setNaviDist(int val) {
        if (chkValue(val, AppPrefFile.VAL_SIZE_S, AppPrefFile.VAL_SIZE_M, naviDist)) {
            naviDist = val;
            return true;
        }
        return false;
    }

    public static boolean setNaviRoute(int val) {
        if (chkValue(val, AppPrefFile.VAL_SIZE_S, AppPrefFile.VAL_SIZE_M, naviRoute)) {
            naviRoute = val;
            return true;
        }
        return false;
    }

    /**
     * Accepts 0..2, bounded by the VAL_TYPE constants.
     */
    public static boolean setNaviExit(int val) {
        if (chkValue(val, AppPrefFile.VAL_TYPE_1, VAL_TYPE_3, naviExit)) {
            naviExit = val;
            return true;
        }
        return false;
    }

    /**
     * Accepts 0..3; the initial value is 1.
     */
    public static boolean setNaviExSpeak(int val) {
        if (chkValue(val, VAL_LEVEL_0, VAL_LEVEL_3, naviExSpeak)) {
            naviExSpeak = val;
            return true;
        }
        return false;
    }

    public static boolean setNaviListSize(int val) {
        if (chkValue(val, VAL_SIZE_S, VAL_SIZE_L, naviListSize)) {
            naviListSize = val;
            return true;
        }
        return false;
    }

    public static boolean setShowTutorial(int val) {
        if (chkValue(val, VAL_OFF, VAL_ON, showTutorial)) {
            showTutorial = val;
            return true;
        }
        return false;
    }

    public static boolean setRegisteredCommuterPass(int val) {
        if (chkValue(val, VAL_OFF, VAL_ON, registeredCommuterPass)) {
            registeredCommuterPass = val;
            return true;
        }
        return false;
    }

    /**
     * Unlike the other setters there is no upper bound and setting the same value still returns
     * true; e.g. setAppTheme(7) stores 7, while setAppTheme(-1) returns false.
     */
    public static boolean setAppTheme(int val) {
        if (val >= 0) {
            appTheme = val;
            return true;
        }
        return false;
    }

    public static boolean setShowDoorDetailsTutorial(int val) {
        if (chkValue(val, VAL_OFF, VAL_ON, showDoorDetailsTutorial)) {
            showDoorDetailsTutorial = val;
            return true;
        }
        return false;
    }

    public static boolean setShowTaxiTutorial(int val) {
        if (chkValue(val, VAL_OFF, VAL_ON, showTaxiTutorial)) {
            showTaxiTutorial = val;
            return true;
        }
        return false;
    }

    public static boolean setTransitShowIcFare(int val) {
        if (chkValue(val, VAL_OFF, VAL_ON, transitShowIcFare)) {
            transitShowIcFare = val;
            return true;
        }
        return false;
    }

    public static boolean setTransitShowDoorDetails(int val) {
        if (chkValue(val, VAL_OFF, VAL_ON, transitShowDoorDetails)) {
            transitShowDoorDetails = val;
            return true;
        }
        return false;
    }

    public static boolean setTransitUseBusOnlyRoute(int val) {
        if (chkValue(val, VAL_OFF, VAL_ON, transitUseBusOnlyRoute)) {
            transitUseBusOnlyRoute = val;
            return true;
        }
        return false;
    }

    public static boolean setTransitUseExtraCharge(int val) {
        if (chkValue(val, VAL_OFF, VAL_ON, transitUseExtraCharge)) {
            transitUseExtraCharge = val;
            return true;
        }
        return false;
    }

    public static boolean setTransitUsePlane(int val) {
        if (chkValue(val, VAL_OFF, VAL_ON, transitUsePlane)) {
            transitUsePlane = val;
            return true;
        }
        return false;
    }

    /**
     * Bounded by VAL_OFF..VAL_ON, so only 0 or 1 is stored.
     */
    public static boolean setTransitShinkansenPriority(int val) {
        if (chkValue(val, VAL_OFF, VAL_ON, transitShinkansenPriority)) {
            transitShinkansenPriority = val;
            return true;
        }
        return false;
    }

    public static boolean setTransitUseCommuterPass(int val) {
        if (chkValue(val, VAL_OFF, VAL_ON, transitUseCommuterPass)) {
            transitUseCommuterPass = val;
            return true;
        }
        return false;
    }

    /**
     * Scans all keys in the file and caches those starting with DBG_ as booleans read with default
     * false. DBG_SECT_TEST_API also matches the prefix while holding a string; any exception for
     * one key is logged and the loop moves on, so one entry cannot stop the rest from loading.
     */
    private static void getDebugValues() {
        for (final String key : PrefUtils.getAllKeys(mContext, PREF_FILE_NAME))
            try {
                if (key.startsWith("DBG_")) {
                    debugMap.put(key, PrefUtils.getBoolean(mContext, PREF_FILE_NAME, key, false));
                }
            } catch (final Exception ex) {
                LogEx.putErrorLogF(logId, "EXCEPTION: %s", ex.toString());
            }
    }

    /**
     * Flags never loaded or set read as false; the containsKey check keeps the unboxing below from
     * meeting a null.
     */
    public static boolean getDbg(String keyName) {
        if (!debugMap.containsKey(keyName)) return false;
        return debugMap.get(keyName);
    }

    /**
     * Updates the cache and writes the file at once, independent of saveSettings, then returns the
     * new value.
     */
    public static boolean setDbg(String keyName, boolean val) {
        debugMap.put(keyName, val);
        PrefUtils.setBoolean(mContext, PREF_FILE_NAME, keyName, val);
        return val;
    }

    /**
     * Inverts the current flag, treating an unknown key as false, so the first toggle of a new key
     * stores true.
     */
    public static boolean toggleDbg(String keyName) {
        return setDbg(keyName, !getDbg(keyName));
    }

    /**
     * Read straight from the file, not from debugMap; empty when no section was added.
     */
    public static String getDbgConfigSectName() {
        return PrefUtils.getString(mContext, PREF_FILE_NAME, DBG_SECT_TEST_API, "");
    }

    // Appends sect_name to the comma-separated list unless it is already present
    public static void setDbgAddConfigSectName(String sect_name) {
        // An empty name skips the merge and falls through to the write, which replaces the stored
        // list with an empty string.
        if (!sect_name.equals("")) {
            String old_sect_name = PrefUtils.getString(mContext, PREF_FILE_NAME, DBG_SECT_TEST_API, "");

            // With no stored list, the new name is written alone.
            if (!old_sect_name.equals("")) {
                // Wrapping both list and name in commas makes the match whole-entry: with list
                // "ab,c", adding "b" searches ",ab,c," for ",b," and finds none, giving "ab,c,b";
                // adding "c" finds ",c," and keeps "ab,c".
                String t = "," + old_sect_name + ",";

                if (t.indexOf("," + sect_name + ",") < 0) {
                    sect_name = old_sect_name + "," + sect_name;
                }
                else
                    sect_name = old_sect_name;
            }
        }
        PrefUtils.setString(mContext, PREF_FILE_NAME, DBG_SECT_TEST_API, sect_name);
    }

    /**
     * Returns the cached array itself, so changes made to it by the caller are what saveSettings
     * later writes.
     */
    public static String[] getFavoriteInfos() {
        return favoriteInfos;
    }

    /**
     * Stores the reference in memory only; the file changes at the next saveSettings.
     */
    public static void setFavoriteInfos(String[] infos) {
        favoriteInfos = infos;
    }

    /**
     * Acts on the file only, through PrefUtils.removeStringArray with clearnum; favoriteInfos in
     * memory is left as is, so a later saveSettings writes it back.
     */
    public static void clearFavoriteInfos(int clearnum) {
        PrefUtils.removeStringArray(mContext, PREF_FILE_NAME, PREF_KEY_FAVORITES, clearnum);
    }

    public static String[] getHistoryInfos() {
        return historyInfos;
    }

    public static void setHistoryInfos(String[] infos) {
        historyInfos = infos;
    }

    /**
     * Unlike setHistoryInfos, this also writes the history to the file immediately.
     */
    public static void saveHistoryInfos(String[] infos) {
        historyInfos = infos;
        PrefUtils.setStringArray(mContext, PREF_FILE_NAME, PREF_KEY_HISTORY, historyInfos);
    }

    public static boolean[] getCategoryDisp() {
        return categoryDisp;
    }

    /**
     * No length check against PoiLib.CATEGORY_LIST is made here, though saveSettings writes the
     * array against that list.
     */
    public static void setCategoryDisp(boolean[] values) {
        categoryDisp = values;
    }

    public static String getCategoryOrder() {
        return categoryOrder;
    }

    public static void setCategoryOrder(String order) {
        categoryOrder = order;
    }

    /**
     * Reads the last position saved by saveMapInfo, falling back to fixed built-in coordinates and
     * zoom 17 when none are stored; read from the file on each call, not cached.
     */
    public static MapInfo getStartMapInfo() {
        MapInfo mapinfo = new MapInfo();
        mapinfo.lat = PrefUtils.getInt(mContext, PREF_FILE_NAME, "PREF_KEY_LAT", 128470988);
        mapinfo.lng = PrefUtils.getInt(mContext, PREF_FILE_NAME, "PREF_KEY_LON", 502956792);
        mapinfo.zoom = PrefUtils.getFloat(mContext, PREF_FILE_NAME, "PREF_KEY_ZOOM", 17.0F);
        return mapinfo;
    }

    /**
     * Writes at once; lat and lon are stored as the integers returned by mslat and mslon, the form
     * getStartMapInfo reads back.
     */
    public static void saveMapInfo(LatLon position, float zoom) {
        PrefUtils.setInt(mContext, PREF_FILE_NAME, "PREF_KEY_LAT", position.mslat());
        PrefUtils.setInt(mContext, PREF_FILE_NAME, "PREF_KEY_LON", position.mslon());
        PrefUtils.setFloat(mContext, PREF_FILE_NAME, "PREF_KEY_ZOOM", zoom);
    }

    /**
     * Kept only in the file, not cached; an empty string when unset.
     */
    public static String getToAddr() {
        return PrefUtils.getString(mContext, PREF_FILE_NAME, "PREF_KEY_TOADDR", "");
    }

    public static void saveToAddr(String addr) {
        PrefUtils.setString(mContext, PREF_FILE_NAME, "PREF_KEY_TOADDR", addr);
    }

    /**
     * Not cached; read from the file on each call, false when never set.
     */
    public static boolean getCloudSync() {
        return PrefUtils.getBoolean(mContext, PREF_FILE_NAME, PREF_KEY_CLOUD_SYNC, false);
    }

    /**
     * Hands the result of PrefUtils.setBoolean back to the caller instead of the value passed in.
     */
    public static boolean setCloudSync(boolean use) {
        return PrefUtils.setBoolean(mContext, PREF_FILE_NAME, PREF_KEY_CLOUD_SYNC, use);
    }
}
