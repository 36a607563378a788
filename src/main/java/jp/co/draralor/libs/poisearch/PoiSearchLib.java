/*
 * Wraps a native POI search library and a remote suggest API to look up stations, bus stops,
 * spots, addresses and station exits, returning PointInfo or ExitInfo arrays. init must come
 * first: it records the data directory and suggest endpoint, initialises PoiDataUtils and the
 * native library, and sets initDone, which many lookups check before doing anything. Several
 * public methods install a crash handler as the default uncaught-exception handler and restore the
 * previous one afterwards. A native error reported through callbackError sets a static flag, and
 * the next such call clears it by reinitialising the native library. Local searches turn the byte
 * buffers and parallel int arrays filled by the native side into PointInfo objects, filter them
 * against a static valid area, and record the outcome in searchErrorCode.
 */
package jp.co.draralor.libs.poisearch;

import android.content.Context;
import android.widget.Toast;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.URLEncoder;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import jp.co.draralor.common.LatLon;
import jp.co.draralor.common.PointInfo;
import jp.co.draralor.common.utils.HttpReceiver;
import jp.co.draralor.common.utils.LogEx;
import jp.co.draralor.common.utils.TextUtils;
import jp.co.draralor.libs.log.CrashHandler;
import jp.co.draralor.libs.poi.PoiLib;
import jp.co.draralor.map.MapUtil;

public class PoiSearchLib {

    /**
     * Values passed as the format argument to the suggest API library; setJsonMode picks between
     * them, and JSON is the default.
     */
    public static final String FORMAT_JSON = "json";
    public static final String FORMAT_TSV  = "tsv";

    @Retention(RetentionPolicy.SOURCE)
    @interface SearchFormat {}

    // Search result codes
    public final static int SEARCH_STATUS_SEARCHING        = 0 ;
    /**
     * searchAddr and searchPoi reset searchErrorCode to SEARCHING, then overwrite it with one of
     * these when nothing was found, a hit fell outside the allowed area or the request timed out;
     * the last condition hit wins.
     */
    public final static int SEARCH_STATUS_NOT_FOUND        = -1;
    public final static int SEARCH_STATUS_OUTSIDE_VALID_AREA = -2;
    public final static int SEARCH_STATUS_NETWORK_TIMEOUT  = -3;

    /**
     * Static log id shared by every instance; setLogId also pushes it to PoiDataUtils and
     * PoiSearchAPILib so their log lines carry the same id.
     */
    private static int logId = 0;
    /**
     * Holds the previous default handler while the crash handler is installed; null means nothing
     * is installed, which keeps a repeated setErrorHandler from overwriting the saved handler.
     */
    private static Thread.UncaughtExceptionHandler defaultErrorHandler = null;
    /**
     * Created only by enableErrorHandler; while it is null, setErrorHandler and
     * restoreErrorHandler do nothing.
     */
    private static CrashHandler crashHandler = null;

    // Download status
    public final static int UPDSTATUS_None     = 0;
    public final static int UPDSTATUS_Recving  = 1;
    public final static int UPDSTATUS_RecvDone = 2;
    public final static int UPDSTATUS_Error    = -1;
    public final static int UPDSTATUS_Done     = 100;

    // DKIND_* values which are to be applied for search
    public static final int DKIND_NODEF    = -1;
    /**
     * DKIND values 1 to 3 double as one-based category numbers: searchByNames stores a local
     * result for kind k in ret[k-1], and searchPoi maps the kinds to PointInfo types 2, 4 and 5.
     */
    public static final int DKIND_STATION  = 1;
    public static final int DKIND_BUSSTOP  = 2;
    public static final int DKIND_SPOT     = 3;
    public static final int DKIND_ADDRESS  = 9;

    /**
     * All four filters hold 0xff, and searchByNames passes DFILTER_STATION for every kind, so each
     * local search uses the same filter value.
     */
    public static final int DFILTER_STATION   = 0xff;
    public static final int DFILTER_BUSSTOP   = 0xff;
    public static final int DFILTER_SPOT      = 0xff;
    public static final int DFILTER_ADDRESS   = 0xff;

    /**
     * Upper bound on the number of exits requested from the native library in one station-exit
     * lookup.
     */
    private final int MAX_STAEXIT_CNT = 128;

    /**
     * Static, so one native error flag is shared by all instances: callbackError sets it to 1, and
     * recoverError clears it and reinitialises the native library.
     */
    private static int errorCode = 0;
    /**
     * Outcome of the latest searchAddr or searchPoi call on this instance, read through
     * getSearchErrorCode; holds 0 or a SEARCH_STATUS_* value.
     */
    private int searchErrorCode;

    private Context mContext;
    private String poiDataDir;
    /**
     * Set only when init ends with code 0; many public lookups return null or 0 while it is false.
     */
    private boolean initDone = false;

    /**
     * Set by init and replaced by setDebugMode; it is the endpoint for suggest-mode searchByNames.
     */
    private String URL_SUGGEST_API;
    /**
     * Passed to the suggest API; when it equals 10, searchByNames also sorts the spot results.
     */
    private int APV_SUGGEST;
    /**
     * Optional bounds {swLat, swLon, neLat, neLon} set by setMapRange; only searchAddr filters by
     * them, and null turns that filter off.
     */
    private int[] mapRange = null;
    /**
     * Static valid-area bounds shared by all instances; searchPoi drops hits outside them. The
     * defaults run from 0 to Integer.MAX_VALUE, so only negative coordinates are excluded until
     * setValidArea narrows the area.
     */
    public static int MAP_LAT_MIN = 0 ;
    public static int MAP_LAT_MAX = Integer.MAX_VALUE;
    public static int MAP_LON_MIN = 0 ;
    public static int MAP_LON_MAX = Integer.MAX_VALUE;

    /**
     * Used only until apiObj is created: the PoiSearchAPILib constructor receives it, and later
     * changes go straight to apiObj.
     */
    private boolean isBusGrouped = false;

    private String libFormat = FORMAT_JSON;

    public PoiSearchLib(Context context) {
        // The application context outlives any single Activity; it is used for Toasts and for
        // PoiDataUtils.
        mContext = context.getApplicationContext();
    }

    public static void setLogId(int lid) {
        logId = lid;
        PoiDataUtils.setLogId(logId);
        PoiSearchAPILib.setLogId(logId);
    }

    /**
     * Has an effect only if called before the wrapped calls; the handler is given logLabel, the
     * "errpoi_" prefix and logMax.
     */
    public static void enableErrorHandler(Context context, String logLabel, int logMax) {
        crashHandler = new CrashHandler(context, logLabel,"errpoi_", logMax);
    }

    /**
     * Installs crashHandler as the JVM-wide default uncaught-exception handler for the length of
     * one call; each use is paired with restoreErrorHandler.
     */
    private static void setErrorHandler() {
        if(crashHandler != null && defaultErrorHandler == null) {
            defaultErrorHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        }
    }

    /**
     * Puts the saved handler back and clears the saved reference, so the next setErrorHandler can
     * install the crash handler again.
     */
    private static void restoreErrorHandler() {
        if(crashHandler != null && defaultErrorHandler != null) {
            Thread.setDefaultUncaughtExceptionHandler(defaultErrorHandler);
            defaultErrorHandler = null;
        }
    }

    /**
     * Logs the signal number, shows a long Toast and sets the static errorCode; the native library
     * is reinitialised on the next call that runs recoverError.
     */
    public void callbackError(int signal) {
        // called from PoiSearchJNILib as callback method on native error
        LogEx.putErrorLogF(logId, "Error callback sig=%d", signal);
        Toast.makeText(mContext, "Unexpected native error.\n", Toast.LENGTH_LONG).show();
        errorCode = 1; // enter the error state
    }

    public String getVersion() {
        // Get the version of PoiSearchJNILib
        // Returns: String "xx.yy.zz"

        int ver = PoiSearchJNILib.getVersion();
        // Packed version: top 8 bits are major, the next 8 are minor and the low 16 are patch; for
        // example 0x0102000A formats as "1.2.10".
        return String.format("%d.%d.%d",
                (ver>>24), ((ver>>16)&255), (ver&0xffff));
    }

    public int init(String poiDataDir, String url, int apv) {
        // Initialization
        //    poiDataDir: Directory of local data
        //    url : URL of suggest API
        //    apv : APIVersion of suggest API
        // Returns:
        //       0: success

        // error handler
        setErrorHandler();

        // Kept for recoverError, which reinitialises the native library from the same directory.
        this.poiDataDir = poiDataDir;

        // suggest api
        URL_SUGGEST_API = url;
        APV_SUGGEST = apv;

        long ts = System.currentTimeMillis();

        PoiDataUtils.init(mContext, poiDataDir);
        // The native side receives this object, through which it reaches callbackError, and the
        // directory as bytes in the platform default charset.
        int iErr = PoiSearchJNILib.initLib(this, poiDataDir.getBytes());

        // A result of 0 from loading previous updates overrides a native init failure, so init
        // reports success and sets initDone even when initLib returned non-zero.
        if (PoiDataUtils.loadPreviousUpdates() == 0) {
            iErr = 0;
        }

        if (iErr == 0) {
            long te = System.currentTimeMillis();
            // Logs elapsed seconds; for example 1250 ms logs as time=1.250.
            LogEx.putLogF(logId, "PoiSearchLib.init time=%.3f", (float)(te-ts)/1000);
            initDone = true;
        }

        // restore the error handler
        restoreErrorHandler();

        // Non-zero means initLib failed and no previous updates were loaded; initDone stays false.
        return iErr;
    }

    /**
     * Writes the static bounds, so the new area applies to every instance; the bounds are
     * inclusive because withinValidArea uses >= and <=.
     */
    public void setValidArea(int minLat, int maxLat, int minLon, int maxLon) {
        MAP_LAT_MIN = minLat;
        MAP_LAT_MAX = maxLat;
        MAP_LON_MIN = minLon;
        MAP_LON_MAX = maxLon;
    }

    public void setDebugMode(boolean enabled) {
        if(enabled) {
            // Either branch replaces the URL given to init, so init's url argument is lost once
            // this is called.
            URL_SUGGEST_API = "https://staging.suggest.example/api/suggest/agg?";
        } else {
            URL_SUGGEST_API = "https://suggest.example/api/suggest/agg?";
        }
    }

    public void setJsonMode(boolean enabled) {
        if (enabled) {
            libFormat = FORMAT_JSON;
        } else {
            libFormat = FORMAT_TSV;
        }
    }

    /**
     * Inclusive on all four edges: a point exactly on MAP_LAT_MAX counts as inside.
     */
    public boolean withinValidArea(int msecLat, int msecLon) {
        return (msecLat >= MAP_LAT_MIN && msecLat <= MAP_LAT_MAX &&
                msecLon >= MAP_LON_MIN && msecLon <= MAP_LON_MAX);
    }

    /**
     * A new array is built on each call; searchAddr keeps a row only when swLat <= lat <= neLat
     * and swLon <= lon <= neLon.
     */
    public void setMapRange (int swLat, int swLon, int neLat, int neLon) {
        mapRange = new int[4];
        mapRange[0] = swLat;
        mapRange[1] = swLon;
        mapRange[2] = neLat;
        mapRange[3] = neLon;
    }

    public void setBusGrouped (boolean isGrouped) {
        // Before the first suggest search apiObj is null, so the flag is stored and later handed
        // to the constructor; after that it goes directly to the existing object.
        if (apiObj == null)
            isBusGrouped = isGrouped;
        else
            apiObj.setBusGrouped(isGrouped);
    }

    /**
     * Runs inside the crash handler: when callbackError has set errorCode, the flag is cleared
     * first, then the native library is released and reinitialised from poiDataDir.
     */
    private void recoverError() {
        if (errorCode != 0) {
            errorCode = 0;

            // Initialize again
            PoiSearchJNILib.releaseLib();
            PoiSearchJNILib.initLib(this, poiDataDir.getBytes());

            LogEx.putErrorLogF(logId, "poiSearchLib re-init()");
        }
    }

    public int getUpdateStatus()
    {
        return PoiDataUtils.getUpdateStatus();
    }

    /**
     * Wrapped in the crash handler; the cookie string is passed to PoiDataUtils, whose status is
     * returned.
     */
    public int updateData(String cookieStr)
    {
        // error handler
        setErrorHandler();

        int iStatus = PoiDataUtils.updateData(cookieStr);

        // restore the error handler
        restoreErrorHandler();

        return iStatus;
    }

    public Date getResourceDataDate() {
        if (!initDone) return null;
        // Element 1 of the returned array is read as seconds since the epoch; a null array gives
        // 0, so the result is the epoch Date, not null.
        int[] res = PoiDataUtils.getResourcePoiDataDefTime(mContext);
        int t = (res == null) ? 0 : res[1];
        // Multiplying by the long 1000L keeps the product from overflowing int; for example
        // 1500000000 s becomes 1500000000000 ms.
        return new Date(1000L *t);
    }

    public Date getDataDate()
    {
        if (!initDone) return null;
        // Decoded the same way as getResourceDataDate, but the time comes from getPoiDataDefTime,
        // which takes no context.
        int[] res = PoiDataUtils.getPoiDataDefTime();
        int t = (res == null) ? 0 : res[1];
        return new Date(1000L *t);
    }

    /**
     * Created lazily by the first suggest search and reused afterwards.
     */
    PoiSearchAPILib apiObj = null;

    public PointInfo[][] searchByNames(boolean isSuggest, String key, int attr, LatLon currentPt, int[] maxCount) {
        // Search by name for suggestion.
        //   isSuggest: [true] - suggest API, [false]: local database
        //   key      : search keyword.
        //   attr     : attribute for spots.
        //   currentPt: Current latlon.
        //   maxCount : Max count to return for each category.
        // Returns:PointInfo [category][result]
        //     maxCount[0]: Station
        //             [1]: Busstop
        //             [2]: Spot
        //     For the local database, a category with a count of 0 is not searched.

        PointInfo[][] ret;
        if (isSuggest) {
            if (apiObj == null) {
                apiObj = new PoiSearchAPILib(isBusGrouped);
            }
            ret = apiObj.searchByNames(URL_SUGGEST_API, APV_SUGGEST, key, attr, currentPt, maxCount, libFormat);
            // Only for API version 10 is the spot list (index 2) reordered, ascending by sort key
            // and then by sub-key.
            if (APV_SUGGEST == 10) {
                sortPoiArray(ret[2]);
            }
        } else {
            // Categories whose count is 0 stay null; for example maxCount {5,0,10} fills ret[0]
            // and ret[2] and leaves ret[1] null.
            ret = new PointInfo[3][];

            int[] dkinds = new int[] { DKIND_STATION, DKIND_BUSSTOP, DKIND_SPOT };
            for(int i=0; i<dkinds.length; i++) {
                int dkind = dkinds[i];
                if(maxCount[i]>0) {
                    // dkind-1 turns STATION, BUSSTOP and SPOT (1, 2, 3) into indexes 0, 1 and 2;
                    // 'N' selects name search, which ignores the trailing lat, lon and range.
                    ret[dkind-1] = searchPoi(dkind,
                            DFILTER_STATION, null,
                            maxCount[i], 'N', attr, key,
                            0,0,0);
                }
            }
        }
        // Runs after either search path, skipping null categories.
        if(ret[0] != null) {
            // station: include address (prefecture)
            for(PointInfo info : ret[0]) {
                // Stations get only the prefecture name as their address.
                info.setAddress(info.getPrefName());
            }
        }
        for(int i=1; i<3; i++) {
            if(ret[i] != null) {
                for(PointInfo info : ret[i]) {
                    // Bus stops and spots get "prefecture city"; trim removes the space when
                    // either part is empty, so "" and "X" give "X".
                    info.setAddress(
                            (info.getPrefName() + " " + info.getCityName()).trim());
                }
            }
        }
        return ret;
    }

    public PointInfo getPointInfoByNodeKey(String nodeKey) {
        // Get Point instance by nodeKey
        //   nodeKey: The head letter of 'S' is Spot Code, 'x' is a name with a position. The others are keyword of search.
        // Returns: PointInfo instance

        if (!initDone) return null;

        PointInfo ret = null;
        // Keys shorter than 3 characters give null; the first character picks the lookup, and the
        // payload starts at index 2, skipping the second character.
        if (nodeKey != null && nodeKey.length()>=3) {
            char start = nodeKey.charAt(0);
            String code = nodeKey.substring(2);

            if (start == 'S') {
                ret = PoiLib.getSpotDetails(code);
            } else if ("BHPF".indexOf(start)>=0) {
                PointInfo[][] res
                        = searchByNames(true, code, 0, null, new int[]{0,1,0});
                if(res[1] != null)
                    ret = res[1][0];
            } else if (start == 'R') {
                // R: a local station search with count 1, returning the first hit if there is one.
                PointInfo[][] res
                        = searchByNames(false, code, 0, null, new int[]{1,0,0});
                if(res[0] != null && res[0].length > 0)
                    ret = res[0][0];
            } else if (start == 'x') {
                try {
                    // The payload is name + "@POS" + 18 digits, 9 for latitude then 9 for
                    // longitude: "A@POS123456789012345678" gives name "A", lat 123456789 and lon
                    // 12345678.
                    String[] a = code.split("@POS");
                    int lat = Integer.parseInt(a[1].substring(0, 9));
                    int lon = Integer.parseInt(a[1].substring(9, 18));
                    LatLon ll = new LatLon(lat, lon);
                    // Any parse failure, such as a missing "@POS" part or fewer than 18 digits, is
                    // caught and leaves ret null.
                    ret = new PointInfo(a[0], 1, ll, 1);
                } catch (Exception e) {
                }
            }
        }
        return ret;
    }

    public PointInfo[] searchByName(int dkind, int attr, LatLon currentPt, String key, int maxCount) {
        // Search by name.
        //   dkind    : DKIND_* of the search type
        //   attr     : attribute for spots.
        //   currentPt: Current latlon.
        //   key      : search keyword
        //   maxCount : max count to return

        int iKind = 0;
        boolean isSuggest = false;

        // Stations use the local database in slot 0; bus stops (slot 1) and spots (slot 2) go to
        // the suggest API. Any other dkind falls back to a local station search.
        switch (dkind) {
            case DKIND_STATION:
                break;
            case DKIND_BUSSTOP:
                iKind = 1;
                isSuggest = true;
                break;
            case DKIND_SPOT:
                iKind = 2;
                isSuggest = true;
                break;
            default:
                break;
        }

        int[] counts = new int[]{0, 0, 0};
        // Only the chosen slot gets a count; for example DKIND_SPOT with maxCount 20 gives {0, 0,
        // 20}, so only spots are requested.
        counts[iKind] = maxCount;

        PointInfo[][] res = searchByNames(isSuggest, key, attr, currentPt, counts);

        // Returns that slot's array, or null when the category had no results.
        return res[iKind] != null ? res[iKind] : null;
    }

    public PointInfo[] searchByLL(int dkind, int lat, int lon, int distance, int maxCount) {
        // Search by latlon
        //   dkind    : DKIND_* of the search type
        //   (lat, lon) : search point
        //   distance : max distance
        //   maxCount : max count to return

        String key = String.format("/@%d,%d,%d", lat, lon, distance);

        return searchByName(dkind, 0, null, key, maxCount);
    }

    public int estimateAreaCode(LatLon ptPos) {
        // search nearest station for given location
        PointInfo[] staList = searchByLL(1, ptPos.mslat(), ptPos.mslon(), 1000*100, 1);
        if (staList == null || staList.length == 0) return 0;
        // Integer division by 1000 gives the prefecture code; for example 13101 gives 13.
        int iPref = staList[0].getCityCode() / 1000;
        return prefCodeToAreaCode(iPref);
    }

    public ExitInfo[] findStaExitByStaCode(int staCode) {
        if (!initDone) return null;

        // error handler
        setErrorHandler();
        // The crash handler is installed first so that a failure during reinitialisation is also
        // caught, and any pending native error is recovered before the lookup; the calls below
        // follow the same order.
        recoverError();

        ExitInfo[] ret = findStaExit(MAX_STAEXIT_CNT, 'C', staCode, null);

        // restore the error handler
        restoreErrorHandler();

        return ret;
    }

    public ExitInfo findStaExitByLL(LatLon pos) {
        if (!initDone) return null;

        // error handler
        setErrorHandler();
        recoverError();

        ExitInfo[] exitInfo = findStaExit(MAX_STAEXIT_CNT, 'L', 0, pos);

        // restore the error handler
        restoreErrorHandler();

        // Keeps only the first exit returned by the native lookup, or null when none was found.
        return (exitInfo != null) ? exitInfo[0] : null;
    }

    public String prefCodeToName(int prefCode) {
        if (!initDone) return null;

        // error handler
        setErrorHandler();
        recoverError();

        // The native library returns the name as bytes in its own charset, and the same charset
        // decodes them here.
        String ret = TextUtils.bytesToString(PoiSearchJNILib.prefCodeToName(prefCode), PoiSearchJNILib.charSetName);

        // restore the error handler
        restoreErrorHandler();

        return ret;
    }

    public int prefNameToCode(String name) {
        if (!initDone) return 0;

        // error handler
        setErrorHandler();
        recoverError();

        // The name is encoded to bytes in the native charset before the lookup.
        int iRet = PoiSearchJNILib.prefNameToCode(TextUtils.stringToBytes(name, PoiSearchJNILib.charSetName));

        // restore the error handler
        restoreErrorHandler();

        return iRet;
    }

    public int prefCodeToAreaCode(int prefCode) {
        // area code from prefCode
        if (!initDone) return 0;

        // error handler
        setErrorHandler();
        recoverError();

        int res = PoiSearchJNILib.prefCodeToAreaCode(prefCode);

        // restore the error handler
        restoreErrorHandler();

        return res;
    }

    public PointInfo[] searchAddrByName(String suggestURL, String key, int maxCount, LatLon currentPt)
    {
        // search address
        if (!initDone) return null;

        String param;
        try {
            // URL-encodes the keyword as UTF-8; if encoding throws, the placeholder "-" is sent
            // instead.
            param = URLEncoder.encode(key, "UTF-8");
        } catch (Exception e) {
            param = "-";
        }
        // A null or empty URL, an empty parameter, or a non-positive count returns null before any
        // request is made.
        if (suggestURL == null || suggestURL.equals("") ||
                param == null || param.equals("") ||
                maxCount <= 0) return null;

        // error handler
        setErrorHandler();
        recoverError();

        // The request asks for tsv output; mclv=5 is sent as given.
        param = "mclv=5&fmt=tsv&adr=" + param;
        PointInfo[] ret = searchAddr(suggestURL, param, maxCount);

        // restore the error handler
        restoreErrorHandler();

        if (currentPt != null && ret != null) {
            // set distance to each result
            for(PointInfo info : ret) {
                // The sort key becomes the integer distance to currentPt, so the sort that follows
                // puts the closest address first.
                info.setSortKey((int)MapUtil.getDistance(info.getLatLon(), currentPt));
            }
            // sort by distance
            sortPoiArray(ret);
        }
        return ret;
    }

    /**
     * Sorts in place, ascending by sort key and then by sub-key; Arrays.sort on objects is stable,
     * so entries with both keys equal keep their order. Null or single-entry arrays are left
     * alone.
     */
    private void sortPoiArray (PointInfo[] result) {
        if (result == null || result.length < 2) return;
        Arrays.sort(result, new Comparator<PointInfo>() {
            public int compare(PointInfo lhs, PointInfo rhs) {
                int diff = lhs.getSortKey() - rhs.getSortKey();
                if (diff == 0) // same key
                    diff = lhs.getSortSubKey() - rhs.getSortSubKey();
                return diff;
            }
        });
    }

    public PointInfo[] searchAddrByCode(String suggestURL, String key, int maxCount)
    {
        // search address
        if (!initDone) return null;

        if (suggestURL == null || suggestURL.equals("") ||
                key == null || key.equals("") ||
                maxCount <= 0) return null;

        // error handler
        setErrorHandler();
        recoverError();

        // The code key is appended as given, without URL encoding.
        String param = "fmt=tsv&adcd=" + key;

        PointInfo[] ret = searchAddr(suggestURL, param, maxCount);

        // restore the error handler
        restoreErrorHandler();

        return ret;
    }

    private PointInfo[] searchAddr(String suggestURL, String param, int maxCount)
    // use tsv format directly
    {
        // search address
        searchErrorCode = SEARCH_STATUS_SEARCHING;

        // Status 0 counts as success; any other status leaves codeErr non-zero, so null is
        // returned.
        HttpReceiver.ResultText resultHttp = HttpReceiver.getText(suggestURL, param, "UTF-8");
        int httpStatus = resultHttp.statusCode;

        int codeErr = SEARCH_STATUS_NOT_FOUND ;
        switch (httpStatus) {
            case 0:
                codeErr = 0;
                break;
            // A timeout (-2) also records SEARCH_STATUS_NETWORK_TIMEOUT, then falls through to the
            // default case.
            case -2: // network timeout
                searchErrorCode = SEARCH_STATUS_NETWORK_TIMEOUT;
            default:
                break;
        }
        if (codeErr == 0) {
            // The first line is a header, so n lines give n-1 candidate rows; a header plus 2 rows
            // sizes result at 2.
            String[] lines = resultHttp.stringResult.split("\n");
            int itemCount = lines.length-1;
            PointInfo[] result = new PointInfo[itemCount];
            int ind = 0;
            // first line is a header
            for(int i=1; i<=itemCount ; i++) {
                // Columns are 0 code, 1 name, 2 latitude, 3 longitude and 4 address tag; rows with
                // fewer than 5 columns or non-numeric coordinates are skipped.
                String[] cols = lines[i].split("\t");
                if (cols.length<5) continue;
                int lat;
                int lon;
                try {
                    lat = Integer.parseInt(cols[2]);
                    lon = Integer.parseInt(cols[3]);
                } catch (Exception e) {
                    continue;
                }
                // Rows outside mapRange are dropped and mark the search as OUTSIDE_VALID_AREA,
                // even when other rows are kept.
                if (mapRange != null && !(lat >= mapRange[0] && lon >= mapRange[1] && lat <= mapRange[2] && lon <= mapRange[3])) {
                    searchErrorCode = SEARCH_STATUS_OUTSIDE_VALID_AREA ;
                    continue;
                }
                result[ind] = new PointInfo();
                // Address rows get PointInfo type 6; the fullwidth vertical bar U+FF5C is stripped
                // from the name.
                result[ind].setTypeAndName(6, cols[1].replace("\uFF5C", ""));
                result[ind].setYomi("");
                result[ind].setPrefName("");
                result[ind].setCityName("");
                result[ind].setCityCode(0);
                result[ind].setLatLon(new LatLon(lat, lon));
                result[ind].setPoiCode(cols[0]);
                result[ind].setAddressTag(Integer.parseInt(cols[4]));
                ind++;
            }
            // Copies only the filled slots; when every row was skipped the method returns null,
            // not an empty array.
            if (ind > 0) {
                PointInfo[] retPoi = new PointInfo[ind];
                System.arraycopy(result, 0, retPoi, 0, ind);
                return retPoi;
            }
        }

        return null;
    }

    /**
     * Local native search: searchType 'N' searches by key and 'L' by lat, lon and range; any other
     * type leaves totcnt at 0 and returns null.
     */
    private PointInfo[] searchPoi(int dkind, int dfilter, int[] extraFilter, int maxCount, char searchType, int attr, String key, int lat, int lon, int range)
    {
        // Applies pending data updates before each search.
        PoiDataUtils.loadUpdates();

        long ts = System.currentTimeMillis();

        byte[] searchKey = TextUtils.stringToBytes(key, PoiSearchJNILib.charSetName);
        // Output slots filled by the native call: five newline-joined text buffers and four int
        // arrays.
        byte[][] returnChar = new byte[5][];
        int[][] returnInt = new int[4][];

        int totcnt = 0;
        searchErrorCode = SEARCH_STATUS_SEARCHING;
        if( searchType == 'N' )
        {
            totcnt = PoiSearchJNILib.searchByName(dkind, dfilter, extraFilter, attr, searchKey, maxCount, returnChar, returnInt);
        }
        else if( searchType == 'L' )
        {
            totcnt = PoiSearchJNILib.searchByLL(dkind, dfilter, extraFilter, lat, lon, range, maxCount, returnChar, returnInt);
        }

        int ind =0;

        // Splitting with limit -1 keeps trailing empty fields, so the i-th entry of each list
        // stays aligned with the i-th hit even when the last values are empty.
        String[] names = TextUtils.bytesToString(returnChar[ind++], PoiSearchJNILib.charSetName).split("\n", -1);
        String[] yomis = TextUtils.bytesToString(returnChar[ind++], PoiSearchJNILib.charSetName).split("\n", -1);
        String[] prefs = TextUtils.bytesToString(returnChar[ind++], PoiSearchJNILib.charSetName).split("\n", -1);
        String[] cities= TextUtils.bytesToString(returnChar[ind++], PoiSearchJNILib.charSetName).split("\n", -1);
        String[] codes = TextUtils.bytesToString(returnChar[ind++], PoiSearchJNILib.charSetName).split("\n", -1);

        // Int outputs in order: city codes, latitudes, longitudes, and the codes used as the
        // station POI code.
        int[] ccodes = returnInt[0] ;
        int[] lats = returnInt[1];
        int[] lons = returnInt[2];
        int[] buscodes = returnInt[3];

        long ts2 = System.currentTimeMillis();

        PointInfo[] retPoi = null;

        if (totcnt > 0) {
            PointInfo[] result = new PointInfo[totcnt];

            int info_type = 0;
            // Maps the kind to a PointInfo type: station 2, bus stop 4, spot 5; any other kind
            // returns null without logging.
            switch (dkind) {
                case DKIND_STATION:
                    info_type = 2;
                    break;
                case DKIND_BUSSTOP:
                    info_type = 4;
                    break;
                case DKIND_SPOT:
                    info_type = 5;
                    break;
                default:
                    return null;
            }

            int cnt = 0;
            for(int i=0; i<totcnt ; i++) {
                // Hits outside the static valid area are skipped and mark OUTSIDE_VALID_AREA; for
                // example 10 hits with 3 outside give 7 results.
                if (withinValidArea(lats[i], lons[i])) {
                    result[cnt] = new PointInfo();
                    result[cnt].setTypeAndName(info_type, names[i]);
                    result[cnt].setYomi(yomis[i]);
                    result[cnt].setPrefName(prefs[i]);
                    result[cnt].setCityName(cities[i]);
                    result[cnt].setCityCode(ccodes[i]);
                    result[cnt].setLatLon(new LatLon(lats[i], lons[i]));
                    if (info_type == 2) {
                        // Stations take their POI code from the int array and get category 2;
                        // other kinds use the text code.
                        result[cnt].setPoiCode(String.valueOf(buscodes[i]));
                        result[cnt].setPoiCategoryCode(2);
                    } else {
                        result[cnt].setPoiCode(codes[i]);
                    }
                    cnt++;
                } else {
                    searchErrorCode = SEARCH_STATUS_OUTSIDE_VALID_AREA ;
                }
            }
            retPoi = new PointInfo[cnt];

            // shrinkArray removes the null tail left by skipped hits.
            retPoi = shrinkArray(result);
        } else {
            searchErrorCode = SEARCH_STATUS_NOT_FOUND ;
            retPoi = null;
        }

        long ts3 = System.currentTimeMillis();

        if (LogEx.getDebugFlag(logId)) {
            String skey;
            if (searchType == 'N') {
                skey = String.format("[%s]", key);
            } else {
                skey = String.format("[@%d,%d:%d]", lat, lon, range);
            }
            // Logs the total time plus its split between the native call and building the results;
            // rescnt is the native count before area filtering.
            LogEx.putLogF(logId, "search dkind=%d dfilter=%d key=%s rescnt=%d time=%.3f (%.3f, %.3f)",
                    dkind, dfilter, skey, totcnt, (float) (ts3 - ts) / 1000, (float) (ts2 - ts) / 1000, (float) (ts3 - ts2) / 1000);
        }

        return retPoi;
    }

    /**
     * 'C' looks up exits by station code; any other type uses pos, which must then be non-null.
     */
    private ExitInfo[] findStaExit(int maxCount, char searchType, int staCode, LatLon pos)
    {
        PoiDataUtils.loadUpdates();

        long ts = System.currentTimeMillis();

        byte[][] returnChar = new byte[1][];
        int[][] returnInt = new int[4][];

        int totcnt = 0;

        if( searchType == 'C' )
        {
            totcnt = PoiSearchJNILib.findStaExitByStaCode(staCode, maxCount, returnChar, returnInt);
        }
        else {
            totcnt = PoiSearchJNILib.findStaExitByLL(pos.mslat(), pos.mslon(), maxCount, returnChar, returnInt);
        }

        // A single newline-joined name buffer; the int arrays hold direction, distance, latitude
        // and longitude for each exit.
        String[] names = TextUtils.bytesToString(returnChar[0], PoiSearchJNILib.charSetName).split("\n", -1);

        int ind =0;

        int[] exit_dirs = returnInt[ind++];
        int[] exit_dists= returnInt[ind++];
        int[] lats = returnInt[ind++];
        int[] lons = returnInt[ind++];

        long ts2 = System.currentTimeMillis();

        ExitInfo[] retSta = null;

        if (totcnt > 0) {
            ExitInfo[] result = new ExitInfo[totcnt];

            // Every native hit is converted; unlike searchPoi, there is no valid-area filter here.
            for(int i=0; i<totcnt ; i++) {
                result[i] = new ExitInfo();
                result[i].exitName = names[i];
                result[i].exitDir = exit_dirs[i];
                result[i].exitDistance = exit_dists[i];
                result[i].msecLat = lats[i];
                result[i].msecLon = lons[i];
            }

            retSta = result;
        }
        long ts3 = System.currentTimeMillis();

        if (LogEx.getDebugFlag(logId)) {
            String skey;
            if (searchType == 'C') {
                skey = "" + staCode;
            } else {
                skey = "@" + pos.toString();
            }
            LogEx.putLogF(logId, "findStaExit key=%s cnt=%d time=%.3f (%.3f, %.3f)",
                    skey, totcnt, (float) (ts3 - ts) / 1000, (float) (ts2 - ts) / 1000, (float) (ts3 - ts2) / 1000);
        }

        return retSta;
    }

    public void doError() {
        PoiSearchJNILib.doError();
    }

    /**
     * Collects the non-null entries in order into an exactly sized array; an all-null input gives
     * an empty array.
     */
    private PointInfo[] shrinkArray(PointInfo[] poi) {
        List<PointInfo> rec = new ArrayList<>();
        for(PointInfo p : poi) {
            if (p != null)
                rec.add(p);
        }
        return rec.toArray(new PointInfo[rec.size()]);
    }

    /**
     * Reflects only the latest searchAddr or searchPoi run; suggest-mode searches leave it
     * unchanged.
     */
    public int getSearchErrorCode() {
        return searchErrorCode;
    }

}
