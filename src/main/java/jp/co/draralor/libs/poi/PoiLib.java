/*
 * Static entry point for point-of-interest searches, backed by shared static state. Station and
 * bus-stop searches go through the injected PoiSearchLib. Spot searches and spot details are
 * fetched over HTTP and parsed either as JSON with Gson or as TSV, depending on libFormat. Every
 * successful search passes through setSearchResult, which refills SearchDataMgr and records the
 * distance origin; the result getters and getSpotInfoIntArray then read from that store. init must
 * run before any search that uses poiSearchLib or gson.
 */
package jp.co.draralor.libs.poi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import jp.co.draralor.common.LatLon;
import jp.co.draralor.common.PointInfo;
import jp.co.draralor.common.PointJsonObject;
import jp.co.draralor.common.utils.HttpReceiver;
import jp.co.draralor.common.utils.LogEx;
import jp.co.draralor.libs.comm.Argv;
import jp.co.draralor.libs.poisearch.ExitInfo;
import jp.co.draralor.libs.poisearch.PoiSearchLib;
import jp.co.draralor.map.MapUtil;

public class PoiLib {
    public static final int CATEGORY_FREE_WORD = 0;
    public static final int CATEGORY_GENERAL = 1;
    public static final int CATEGORY_STATION = 2; // 周辺駅
    public static final int CATEGORY_BUSSTOP = 3; // 周辺バス停
    public static final int CATEGORY_ADDRESS = 4;

    public static final int CATEGORY_SEARCH_BASE = 10;

    /**
     * Full code-to-label table consulted by getCategoryName; LinkedHashMap keeps the entries in
     * insertion order.
     */
    private static final LinkedHashMap<Integer, String> categoryNames = new LinkedHashMap<Integer, String>() {{
        put(101,"食べる");
        put(102,"飲む");
        put(103,"和食");
        put(104,"洋食");
        put(105,"中華");
        put(106,"アジア");
        put(107,"ラーメン");
        put(108,"カフェ");
        put(109,"ファミレス");
        put(110,"居酒屋");
        put(111,"うどん・そば");
        put(112,"ファストフード");
        put(190,"宅配・弁当");
        put(201,"コンビニ");
        put(202,"スーパー");
        put(203,"薬局");
        put(204,"百貨店・ショッピングモール");
        put(230,"小売一般");
        put(300,"エンタメ");
        put(301,"映画館");
        put(302,"レジャー");
        put(303,"エンタメ");
        put(304,"公園・テーマパーク");
        put(305,"観光地");
        put(401,"銀行");
        put(402,"病院");
        put(403,"公共施設");
        put(404,"学校");
        put(405,"金融機関");
        put(406,"寺院");
        put(407,"ホテル・旅館");
        put(408,"郵便局");
        put(901,"一般施設");
    }};

    /**
     * Menu subset of the category table, used by getCategoryMenuName and setSearchedKey. Its
     * insertion order, not numeric order, becomes the order of CATEGORY_LIST, so 408 sits between
     * 401 and 402.
     */
    private static final LinkedHashMap<Integer, String> menuCategoryNames = new LinkedHashMap<Integer, String>() {{
        put(103,"和食");
        put(104,"洋食");
        put(105,"中華");
        put(106,"アジア");
        put(107,"ラーメン");
        put(108,"カフェ");
        put(109,"ファミレス");
        put(201,"コンビニ");
        put(202,"スーパー");
        put(203,"薬局");
        put(301,"映画");
        put(303,"エンタメ");
        put(304,"公園・観光");
        put(401,"銀行");
        put(408,"郵便局");
        put(402,"病院");
        put(403,"公共施設");
        put(404,"学校");
    }};

    public static int[] CATEGORY_LIST = null;
    static {
        CATEGORY_LIST = new int[menuCategoryNames.size()];
        int i = 0;
        for (Integer categoryCode : menuCategoryNames.keySet()) {
            CATEGORY_LIST[i] = categoryCode;
            i++;
        }
    }

    /**
     * Return codes of the search methods: 0 is success and every failure is negative.
     */
    public static final int STATUS_OK = 0;
    public static final int STATUS_NOT_FOUND = -1;
    public static final int STATUS_TIMEOUT = -2; // [Response Timeout]
    public static final int STATUS_ABORT = -3; // [Response Aborted]
    public static final int STATUS_NO_DATA = -4; // no data
    public static final int STATUS_PARAM_ERROR = -5; // Parameter Error
    public static final int STATUS_ERROR = -6; // Error from server

    /**
     * Inclusive bounds checked by withinValidArea against mslat/mslon values; the defaults accept
     * any non-negative coordinate.
     */
    public static int MAP_LAT_MIN = 0;
    public static int MAP_LAT_MAX = Integer.MAX_VALUE;
    public static int MAP_LON_MIN = 0;
    public static int MAP_LON_MAX = Integer.MAX_VALUE;

    /**
     * Per-type caps on stored results; MAX_SEARCH_SPOT is also sent to the server as lmt.
     */
    private static int MAX_SEARCH_STA = 50;
    private static int MAX_SEARCH_BUS = 50;
    private static int MAX_SEARCH_SPOT = 20;

    /**
     * Stored result indexes are numbered from this value, so the first result gets index 1.
     */
    private static int POI_SEARCH_BASE_ID = 1;

    /**
     * Base URLs end in "?" because HttpReceiver is given the query string separately. setEnv and
     * setDebugMode both overwrite them, so whichever runs last wins.
     */
    private static String URL_SEARCH_SPOT = "https://navi.example/api/spot/poi?";
    private static String URL_GET_SPOT_DETAIL = "https://navi.example/api/spot/poi/id?";
    private static String URL_SEARCH_ADDR_GEO = "https://navi.example/api/spot/zen/addr/geo?";

    /**
     * Marker for strings expected to be FORMAT_JSON or FORMAT_TSV; with SOURCE retention nothing
     * checks this at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    private @interface SearchFormat { }
    private final static String FORMAT_JSON = "json";
    private final static String FORMAT_TSV = "tsv";

    @SearchFormat
    private static String libFormat = FORMAT_JSON;

    private static int logId = 0;
    private static Gson gson;
    private static int lastCategory = 0;
    private static LatLon lastLocDistFrom = null;
    private static String lastSearchKey = null;

    /**
     * searchSpot takes a new id from lastSearchId; abortSearch copies the current id here so that
     * the finished search can tell it was cancelled.
     */
    private static int lastSearchId = 0;
    private static int abortSearchId = 0;
    private static PoiSearchLib poiSearchLib;

    // CACHE for API Response
    private static HashMap<String, String> apiResCache = new HashMap<String, String>();

    /**
     * Expands 304 to "304,305" so the park menu entry also covers the 305 category; any other code
     * is sent as a single value.
     */
    private static String getSearchCategoryCodes(int categoryCode) {
        if (categoryCode == 304) {
            return "304,305";
        }
        return String.valueOf(categoryCode);
    }

    public static String getCategoryName(int categoryCode) {
        return getCategoryName(categoryCode, categoryNames);
    }

    public static String getCategoryMenuName(int categoryCode) {
        return getCategoryName(categoryCode, menuCategoryNames);
    }

    /**
     * Station and bus-stop codes 2 and 3 are not keys in either map, so they are answered before
     * the lookup. An unknown code such as 999 yields "---".
     */
    public static String getCategoryName(int categoryCode, LinkedHashMap<Integer, String> categoryNamesMap) {
        String ret;
        if (categoryCode == CATEGORY_STATION) {
            ret = "周辺駅";
        } else if (categoryCode == CATEGORY_BUSSTOP) {
            ret = "周辺バス停";
        } else {
            ret = categoryNamesMap.get(categoryCode);
            if (ret == null) ret = "---";
        }
        return ret;
    }

    public static void setLogId(int id) {
        logId = id;
    }

    public static void setEnv(String urlSearchSpot, String urlGetSpotDetail, String urlSearchAddrGeo) {
        URL_SEARCH_SPOT = urlSearchSpot;
        URL_GET_SPOT_DETAIL = urlGetSpotDetail;
        URL_SEARCH_ADDR_GEO = urlSearchAddrGeo;
    }

    /**
     * Must run before searchStation, searchBusStop, the exit lookups and any JSON parsing, because
     * those use poiSearchLib or gson, which start as null.
     */
    public static void init(PoiSearchLib pl) {
        poiSearchLib = pl;
        gson = new Gson();
    }

    /**
     * Switches all three endpoints between two fixed host sets, replacing anything set by setEnv.
     */
    public static void setDebugMode(boolean debugMode) {
        if (debugMode){
            URL_SEARCH_SPOT = "https://rel.navi.example/api/spot/poi?";
            URL_GET_SPOT_DETAIL = "https://rel.navi.example/api/spot/poi/id?";
            URL_SEARCH_ADDR_GEO = "https://rel.navi.example/api/spot/zen/addr/geo?";
        } else {
            URL_SEARCH_SPOT = "https://navi.example/api/spot/poi?";
            URL_GET_SPOT_DETAIL = "https://navi.example/api/spot/poi/id?";
            URL_SEARCH_ADDR_GEO = "https://navi.example/api/spot/zen/addr/geo?";
        }
    }

    public static void setJsonMode(boolean flag) {
        if (flag) {
            libFormat = FORMAT_JSON;
        } else {
            libFormat = FORMAT_TSV;
        }
    }

    /**
     * Arguments are in the same units as LatLon.mslat/mslon, which is how setSearchResult tests
     * results against them.
     */
    public static void setValidArea(int lat_min, int lat_max, int lon_min, int lon_max) {
        MAP_LAT_MIN = lat_min;
        MAP_LAT_MAX = lat_max;
        MAP_LON_MIN = lon_min;
        MAP_LON_MAX = lon_max;
    }

    public static boolean withinValidArea(int lat, int lon) {
        if ((MAP_LAT_MIN <= lat) && (lat <= MAP_LAT_MAX)
                && (MAP_LON_MIN <= lon) && (lon <= MAP_LON_MAX)) {
            return true;
        }
        return false;
    }

    public static void setMaxResult(int max_sta, int max_bus, int max_spot) {
        MAX_SEARCH_STA = max_sta;
        MAX_SEARCH_BUS = max_bus;
        MAX_SEARCH_SPOT = max_spot;
    }

    public static void clearAll() {
        clearSearchReq();
        clearSearchRes();
    }

    public static void clearSearchReq() {
        // Sets the stored category to -1, a value matching no category constant.
        lastCategory = CATEGORY_FREE_WORD - 1;
    }

    public static void clearSearchRes() {
        SearchDataMgr.clear();
    }

    /**
     * Scans results in order and stops at the first one whose type is not 5, so a list that starts
     * with a station answers false at once. Returns true at the first spot that has a non-empty
     * image URL.
     */
    public static boolean isResultImageAvailable() {
        for (int i = 0; i < getSearchResCount(); i++) {
            PointInfo sr = getSearchResult(i);
            if (sr.getType() != 5) break; // only spot results carry images
            String imgUrl = sr.getImageUrl();
            if (imgUrl != null && !imgUrl.equals("")) {
                return true;
            }
        }
        return false;
    }

    public static int getSearchResCount() {
        return SearchDataMgr.getCount();
    }

    /**
     * Clamps maxCount to the number of stored results and returns the largest stored distance
     * among the first entries. For example, distances 120, 80, 300 with maxCount 2 give 120. An
     * empty store or maxCount <= 0 gives 0.
     */
    public static int getDistanceOfFarthestPoi(int maxCount) {
        int actualCount = maxCount;
        if (maxCount > getSearchResCount()) {
            actualCount = getSearchResCount();
        }
        int maxDistFromLocDistFrom = 0;
        for (int index = 0; index < actualCount; index++) {
            PointInfo pi = SearchDataMgr.get(index);
            int distFromLocDistFrom = pi.getCurrentDistance();
            if (maxDistFromLocDistFrom < distFromLocDistFrom) {
                maxDistFromLocDistFrom = distFromLocDistFrom;
            }
        }
        return maxDistFromLocDistFrom;
    }

    public static PointInfo getSearchResult(int index) {
        return SearchDataMgr.get(index);
    }

    public static PointInfo findSearchResultById(int poiId) {
        // Passes the index from findIndexById straight to get; what an unknown id yields depends
        // on SearchDataMgr.
        return SearchDataMgr.get(SearchDataMgr.findIndexById(poiId));
    }

    public static int findIndexById(int poiId) {
        return SearchDataMgr.findIndexById(poiId);
    }

    public static int getSearchedCategoryCode() {
        return lastCategory;
    }

    public static String getSearchedKey() {
        return lastSearchKey;
    }

    /**
     * Code 0 (free word) stores the typed text. Any other code stores its menu label, so a code
     * missing from the menu table stores "---".
     */
    public static void setSearchedKey(int categoryCode, String inword) {
        if (categoryCode == 0) {
            lastSearchKey = inword;
        } else {
            lastSearchKey = getCategoryMenuName(categoryCode);
        }
    }

    public static LatLon getLocDistFrom() {
        return lastLocDistFrom;
    }

    /**
     * Does not interrupt a running request; it only marks the current search id. A later
     * searchSpot takes a new id, so a stale abort never cancels it.
     */
    public static void abortSearch() {
        abortSearchId = lastSearchId;
    }

    /**
     * Uses coord as the distance origin when none is given. lastCategory is set before the library
     * call, so it changes even when no data comes back.
     */
    public static int searchStation(int raMeter, LatLon coord, LatLon locDistFrom, LatLon locViewCenter) {
        if (coord == null) return STATUS_PARAM_ERROR;
        if (locDistFrom == null) locDistFrom = coord;

        lastCategory = CATEGORY_STATION;
        // The first argument selects the kind of search: 1 here, 2 in searchBusStop.
        PointInfo[] searchResult_s = poiSearchLib.searchByLL(1, coord.mslat(), coord.mslon(), raMeter, MAX_SEARCH_STA);
        if (searchResult_s == null) return STATUS_NO_DATA;

        ArrayList<PointInfo> srs = new ArrayList<>();
        for (int index = 0; index < searchResult_s.length; index++) {
            // The distance is truncated to whole units by the int cast.
            int distFromLocDistFrom = (int) MapUtil.getDistance(searchResult_s[index].getLatLon(), locDistFrom);
            searchResult_s[index].setTypeAndName(2, searchResult_s[index].getNameOrg());
            searchResult_s[index].setPoiCategoryCode(CATEGORY_STATION);
            searchResult_s[index].setCurrentDistance(distFromLocDistFrom);
            // This index is provisional; setSearchResult renumbers the list after sorting and
            // trimming.
            searchResult_s[index].setIndex(POI_SEARCH_BASE_ID + index);
            srs.add(searchResult_s[index]);

        }
        // true sorts near to far before the list is cut to MAX_SEARCH_STA, so the nearest stations
        // are the ones kept.
        return setSearchResult(srs, locDistFrom, MAX_SEARCH_STA, true);
    }

    public static int searchBusStop(int raMeter, LatLon coord, LatLon locDistFrom, LatLon locViewCenter) {
        if (coord == null) return STATUS_PARAM_ERROR;
        if (locDistFrom == null) locDistFrom = coord;

        lastCategory = CATEGORY_BUSSTOP;
        PointInfo[] searchResult_s = poiSearchLib.searchByLL(2, coord.mslat(), coord.mslon(), raMeter, MAX_SEARCH_BUS);
        if (searchResult_s == null) return STATUS_NO_DATA;

        ArrayList<PointInfo> srs = new ArrayList<>();
        for (int index = 0; index < searchResult_s.length; index++) {
            int distFromLocDistFrom = (int) MapUtil.getDistance(searchResult_s[index].getLatLon(), locDistFrom);
            // Bus stops take type 4 and the plain name, whereas stations use getNameOrg.
            searchResult_s[index].setTypeAndName(4, searchResult_s[index].getName());
            searchResult_s[index].setPoiCategoryCode(CATEGORY_BUSSTOP);
            searchResult_s[index].setCurrentDistance(distFromLocDistFrom);
            searchResult_s[index].setIndex(POI_SEARCH_BASE_ID + index);
            srs.add(searchResult_s[index]);
        }
        return setSearchResult(srs, locDistFrom, MAX_SEARCH_BUS, true);
    }


    /**
     * Only type-5 entries with a poi code are refreshed. If the lookup fails, the argument itself
     * is returned, so callers keep their original data.
     */
    public static PointInfo getSpotDetails(PointInfo spotInfo) {
        if (spotInfo.getType() == 5 && spotInfo.hasPoiCode()) {
            PointInfo spotDetails = getSpotDetails(spotInfo.getPoiCode());
            if (spotDetails != null) {
                spotInfo = spotDetails;
            }
        }
        return spotInfo;
    }

    /**
     * The code is placed into the query as given. The result is null on any non-zero HTTP status
     * or parse failure, and this call bypasses apiResCache.
     */
    public static PointInfo getSpotDetails(String poiCode) {
        String subUrl = "geosys=jp&geounit=ms&fmt=" + libFormat +"&sc=%s";
        String queryParam = String.format(subUrl, poiCode);

        // receive response-結果：スポット詳細を取得
        HttpReceiver.ResultText responseText = HttpReceiver.getText(URL_GET_SPOT_DETAIL, queryParam, "UTF-8");
        if (responseText.statusCode != 0) {
            return null;
        }

        PointInfo poi = null;
        switch (libFormat) {
            case FORMAT_JSON:
                poi = parseJsonSpot(responseText.stringResult);
                break;
            case FORMAT_TSV:
                poi = parseSpot(responseText.stringResult);
                break;
        }
        return poi;
    }

    /**
     * Requires exactly one hit, so zero or several hits give null. Malformed JSON is printed and
     * also gives null.
     */
    private static PointInfo parseJsonSpot(String jsonString) {
        try {
            PoiSearchResult poiSearchResult = gson.fromJson(jsonString, PoiSearchResult.class);
            if (poiSearchResult.hits != null && poiSearchResult.hits.length == 1) {
                return PointInfo.createFromJson(poiSearchResult.hits[0]);
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Expects a header line "spotlist\t<n>" with n equal to 1, followed by one record line whose
     * tab-separated fields 0 to 12 are read by position. For example, a header "spotlist\t0"
     * returns null.
     */
    private static PointInfo parseSpot(String result) {
        List<String> lines = new ArrayList<>(Arrays.asList(result.split("\n")));
        String header = lines.remove(0);
        int statusCode;
        try {
            statusCode = Integer.parseInt(header.replace("spotlist\t", ""));
        } catch (Exception ignore) {
            return null;
        }
        if (statusCode != 1) {
            return null;
        }

        Argv list_tsv = new Argv(lines.get(0),"\t","");

        String poiCode = list_tsv.get(0);
        int categoryCode = list_tsv.getInt(1);
        String title = list_tsv.get(2);
        int lat = list_tsv.getInt(3);
        int lon = list_tsv.getInt(4);
        LatLon coord = new LatLon(lat, lon);
        String stationIds = list_tsv.get(5);
        list_tsv.get(6); // reserved field, not used
        // Vertical bars are stripped from the address field before it is stored.
        String address = list_tsv.get(7).replace("|","");
        String tel = list_tsv.get(8);
        String website = list_tsv.get(9);
        String imageUrl = list_tsv.get(10);
        String desc = list_tsv.get(11);
        String details = list_tsv.get(12);

        //アイコンのダウンロード
        Bitmap icon = null;
        // Downloads the image synchronously during parsing. If that fails the icon stays null, but
        // the point is still built.
        if (!imageUrl.equals("")){
            HttpReceiver.ResultBytes responseByte = HttpReceiver.getBytes(imageUrl, "", 3000);
            if (responseByte.bytesResult != null && responseByte.statusCode == 0) {
                icon = BitmapFactory.decodeByteArray(responseByte.bytesResult, 0, responseByte.bytesResult.length);
            }
        }
        LogEx.putLog(logId, list_tsv.toString());
        // Distance is 0 here because a detail lookup has no origin point.
        PointInfo poi = new PointInfo(title, 5, coord, address, poiCode, categoryCode, 0,0);
        poi.setTelNo(tel);
        poi.setUrl(website);
        poi.setDescription(desc);
        poi.setDetails(details);
        poi.setImage(icon);
        poi.setExitValues(stationIds);
        return poi;
    }



    /**
     * The id is taken before parameters are checked, so even a rejected call advances it. The
     * abort test happens only after the network work finishes. On abort or error the previously
     * stored results are left untouched.
     */
    public static int searchSpot(int radiusMeters, int categoryCode, String inword, LatLon where, LatLon locDistFrom, LatLon locViewCenter) {
        lastSearchId++;
        int searchId = lastSearchId;
        lastCategory = categoryCode;

        if (where == null) return STATUS_PARAM_ERROR;
        if (locViewCenter == null) locViewCenter = where;
        if (locDistFrom == null) locDistFrom = where;

        ArrayList<PointInfo> srs = new ArrayList<>();
        int result = searchSpotSub(srs, radiusMeters, categoryCode, inword, where, locDistFrom, locViewCenter, libFormat);

        if (abortSearchId == searchId) {
            result = STATUS_ABORT;
        } else if (result == 0) {
            // false keeps the server's order; the list is only cut to MAX_SEARCH_STA's spot
            // counterpart, MAX_SEARCH_SPOT.
            result = setSearchResult(srs, locDistFrom, MAX_SEARCH_SPOT, false);
        }
        return result;
    }


    /**
     * Fills srs from one or more HTTP requests and returns a status code without touching
     * SearchDataMgr. A free-word search with empty text is rejected before any request.
     */
    public static int searchSpotSub(ArrayList<PointInfo> srs, int radiusMeters, int categoryCode, String inword, LatLon where, LatLon locDistFrom, LatLon locViewCenter, String format)
    {
        if (categoryCode == 0 && inword.equals("")) return STATUS_PARAM_ERROR;
        HttpReceiver.ResultText responseText;
        String apiUrl = URL_SEARCH_SPOT;
        String[] queryParams = getGeoSearchAPIParams(radiusMeters, categoryCode, inword, where, locViewCenter, format);

        // Category 902 discards the parameters built above and uses inword itself as the request
        // URL, with an empty query.
        if (categoryCode == 902) {
            // inword is requested directly as the URL, without query parameters
            apiUrl = inword;
            queryParams = new String[]{""};
        }

        // Each response is appended to srs. The first failing request returns at once, and
        // HttpReceiver status -2 is reported as a timeout.
        for (String queryParam : queryParams) {
            // receive response-結果：スポットリスト
            responseText = HttpReceiver.getText(apiUrl, queryParam, "UTF-8");
            if (responseText.statusCode == -2) return STATUS_TIMEOUT;
            if (responseText.statusCode != STATUS_OK) return STATUS_ERROR;
            switch (format) {
                case FORMAT_JSON:
                    addJsonSpotResults(responseText.stringResult, srs, locDistFrom);
                    break;
                case FORMAT_TSV:
                    addSearchResult(srs, responseText.stringResult, categoryCode, locDistFrom);
                    break;
            }
        }
        return STATUS_OK;
    }

    /**
     * Builds a single query string. Empty text gives a category search (tpsc); otherwise a
     * URL-encoded name search (psn). For example, category 304, radius 500 and JSON format produce
     * "...&tpsc=304,305&sdb=500&fmt=json&lmt=20" with the default limit.
     */
    private static String[] getGeoSearchAPIParams(int radiusMeters, int categoryCode, String inword, LatLon where, LatLon locViewCenter, @SearchFormat String format)
    {
        String[] param = {""};
        // Both halves test the same thing, an empty string.
        if (inword.isEmpty() || inword.equals("")) { //近傍
            String categoryCodes = getSearchCategoryCodes(categoryCode);
            param[0] = String.format("lat=%d&lon=%d&geosys=jp&geounit=ms&tpsc=%s&sdb=%d&fmt=" + format + "&lmt=%d", where.mslat(), where.mslon(), categoryCodes, radiusMeters, MAX_SEARCH_SPOT);
        } else { //普通の名称
            param[0] = String.format("lat=%d&lon=%d&geosys=jp&geounit=ms&psn=%s&sdb=%d&fmt=" + format + "&lmt=%d", where.mslat(), where.mslon(), Uri.encode(inword), radiusMeters, MAX_SEARCH_SPOT);
        }
        return param;
    }


    /**
     * Sets each hit's distance from locDistFrom before appending it. Every path returns 0, and a
     * parse error leaves srs unchanged.
     */
    private static int addJsonSpotResults(String result, ArrayList<PointInfo> srs, LatLon locDistFrom) {
        try {
            PoiSearchResult poiSearchResult = gson.fromJson(result, PoiSearchResult.class);
            if (poiSearchResult.hits != null && poiSearchResult.hits.length > 0) {
                for (PointJsonObject hit : poiSearchResult.hits) {
                    PointInfo poi = PointInfo.createFromJson(hit);
                    int distFromLocDistFrom = (int) MapUtil.getDistance(poi.getLatLon(), locDistFrom);
                    poi.setCurrentDistance(distFromLocDistFrom);
                    srs.add(poi);
                }
            }

            return 0;
        }  catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Parses a TSV list response. Its header's second tab-separated field must equal the number of
     * remaining lines, otherwise nothing is added and 0 is returned.
     */
    private static int addSearchResult(final ArrayList<PointInfo> srs, String result, int categoryCode, LatLon locDistFrom)
    {
        // String.split drops trailing empty strings, so a final newline does not add an empty
        // record to the count.
        String[] recs_tsv = result.split("\\n");
        List<String> lines = new ArrayList<>(Arrays.asList(recs_tsv));
        int headerCount = -1;

        // Check header and count record
        String hdr = lines.remove(0);
        try {
            headerCount = Integer.parseInt(hdr.split("\t")[1]);
        } catch (Exception ignore) {
            return 0;
        }

        int recordcount = lines.size();
        LogEx.putLog(logId, "Header result count: " + headerCount);
        LogEx.putLog(logId, "Actual result count: " + recordcount);
        if (headerCount != recordcount) {
            LogEx.putLog(logId, "Header result count: " + headerCount + " != actual result count: " + recordcount);
            return 0;
        }

        int count = 0;
        for (String line : lines) {
            Argv list_tsv = new Argv(line,"\t","");

            String poiCode = list_tsv.get(0);
            int category = list_tsv.getInt(1);
            String title = list_tsv.get(2);
            int lat = list_tsv.getInt(3);
            int lon = list_tsv.getInt(4);
            LatLon coord = new LatLon(lat, lon);
            String stationIds = list_tsv.get(5);
            list_tsv.get(6); // reserved field, not used
            String address = list_tsv.get(7).replace("|","");
            String tel = list_tsv.get(8);
            String website = list_tsv.get(9);
            String imageUrl = list_tsv.get(10);
            String desc = list_tsv.get(11);
            // Unlike the JSON path, the distance here is computed before construction and passed
            // to the constructor.
            int distFromLocDistFrom = (int) MapUtil.getDistance(coord, locDistFrom);

            LogEx.putLog(logId, "{" + distFromLocDistFrom + "} " + list_tsv.toString());
            PointInfo poi = new PointInfo(title, 5, coord, address, poiCode, category, distFromLocDistFrom, 0);
            poi.setTelNo(tel);
            poi.setUrl(website);
            poi.setImageUrl(imageUrl);
            poi.setDescription(desc);
            poi.setExitValues(stationIds);
            // ArrayList.add returns true, so count ends up equal to the number of records added.
            if (srs.add(poi)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Clears the store before the empty check, so STATUS_NO_DATA also leaves no results.
     * locDistFrom must be non-null.
     */
    private static int setSearchResult(ArrayList<PointInfo> srs, LatLon locDistFrom, final int max_num, boolean isSorting)
    {
        SearchDataMgr.clear();
        // Builds a fresh LatLon from the origin's lat/lon instead of keeping the caller's object.
        lastLocDistFrom = new LatLon(locDistFrom.lat(), locDistFrom.lon());

        if (srs.size() > 0) {
            if (isSorting) {
                class srCmp implements Comparator<PointInfo> {
                    @Override
                    public int compare(PointInfo sr0, PointInfo sr1) {
                        // Orders by ascending distance using subtraction of int distances.
                        return sr0.getCurrentDistance() - sr1.getCurrentDistance();
                    }
                }
                // Sort pois from near to far
                Comparator<PointInfo> comparator = new srCmp();
                Collections.sort(srs, comparator);
            }

            // Copy poi data to display
            int poiCount = max_num;
            if (poiCount > srs.size()) {
                poiCount = srs.size();
            }
            for (int i = 0; i < poiCount; i++) {
                PointInfo sr = srs.get(i);
                if (withinValidArea(sr.getLatLon().mslat(), sr.getLatLon().mslon())) {
                    sr.setIndex(POI_SEARCH_BASE_ID + i);
                    SearchDataMgr.add(sr);
                }
            }

        } else {
            return STATUS_NO_DATA;
        }

        return STATUS_OK;
    }


    /**************************************************************************
     *    cache of API response
     **************************************************************************/
    private static HttpReceiver.ResultText httpGetText(String url, String queryParam, String encoding) {
        // The cache is keyed by the query string alone. A hit returns a synthetic response with
        // status 0, and only successful responses are stored; this class never removes entries.
        if (apiResCache.containsKey(queryParam)){
            HttpReceiver.ResultText cache = new HttpReceiver.ResultText();
            cache.statusCode = 0;
            cache.stringResult = apiResCache.get(queryParam);
            return cache;
        } else {
            HttpReceiver.ResultText responseText = HttpReceiver.getText(url, queryParam, encoding);
            if (responseText.statusCode == 0) {
                apiResCache.put(queryParam, responseText.stringResult);
            }
            return responseText;
        }
    }




    /**************************************************************************
     *    findPoiName
     **************************************************************************/
    public static String findPoiName(LatLon latlon) {
        // A null point gives an empty string, with no request made.
        if(latlon == null) {
            return "";
        }
        String queryParam = "";
        queryParam = String.format("lat=%d&lon=%d&geosys=jp&geounit=ms&mclv=4&fmt=tsv", latlon.mslat(), latlon.mslon());

        // receive response-結果：住所
        HttpReceiver.ResultText responseText = httpGetText(URL_SEARCH_ADDR_GEO, queryParam, "UTF-8");
        String addr = null;

        if (responseText.statusCode != 0) {
            LogEx.putErrorLogF(logId, "receive error : findPoiName ");
        } else {
            String[] lines = responseText.stringResult.split("\n");
            // The name needs a second line with at least four tab fields. Its second field is
            // split on full-width bars, the first piece is only logged, and the rest are joined.
            // For example, "A｜B｜C" becomes "BC付近".
            if (lines.length >= 2) {
                String rec = lines[1];
                String[] fields = rec.split("\t");
                if (fields.length >= 4) {
                    String[] addrs = fields[1].replace("｜", ",").split(",");
                    LogEx.putLogF(logId, "addrs=%d %s", addrs.length, addrs[0]);
                    addr = "";
                    for (int f = 1; f < addrs.length; f++) {
                        addr += addrs[f];
                    }
                    addr += "付近";
                }
            }
        }

        // If the request or parse fails, the text falls back to coordinates, e.g. lat 35.5 and lon
        // 139.25 give "@35.500000_139.250000".
        if (addr == null) {
            double lat = latlon.lat();
            double lon = latlon.lon();
            addr = String.format("@%.6f_%.6f", lat, lon);
        }
        return addr;
    }


    /**************************************************************************
     *    ExitInfo
     **************************************************************************/

    public static ExitInfo renewExitInfo(PointInfo poi) {
        // If the library finds no exit near the point, a fallback ExitInfo is built from the
        // point's own position and exit name.
        ExitInfo eInfo = poiSearchLib.findStaExitByLL(poi.getLatLon());
        if(eInfo == null) {
            eInfo = new ExitInfo();
            eInfo.set(poi.getLatLon(), 8, poi.getExitName(), 0);
            return eInfo;
        } else {
            return eInfo;
        }
    }

    public static ExitInfo[] getStaExitInfoList(int station_id) {
        return poiSearchLib.findStaExitByStaCode(station_id);
    }

    public static int[] getSpotInfoIntArray() {
        // Passes the origin of the last stored search, which is null until setSearchResult has run
        // once.
        return SearchDataMgr.getSpotInfoIntArray(lastLocDistFrom);
    }
}
