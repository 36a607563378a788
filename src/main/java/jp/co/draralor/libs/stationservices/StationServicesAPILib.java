/*
 * Fetches a station's service and facility listing over HTTP and turns the JSON reply into
 * StationService objects, each holding ServiceItem entries. Callers first set the base URL with
 * init and the line and station with setParams, then call getStationFacilities, and read the
 * outcome through getServices or getResults. getStationFacilities builds each category's items
 * with createServiceItems, which in turn fills toilet and locker count arrays through
 * createToiletCount and createLockerCount. All state lives in static fields, so every caller
 * shares one base URL, one pair of search parameters and one last result.
 */
package jp.co.draralor.libs.stationservices;

import java.util.ArrayList;

import jp.co.draralor.common.utils.HttpReceiver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class StationServicesAPILib {
    private static final String FIELD_STATUS = "status";
    private static final String FIELD_RESULT = "result";
    private static final String FIELD_MESSAGE = "msg";

    private static final String FIELD_VERSION = "version";
    private static final String FIELD_SERVICE_ID = "assortid";
    private static final String FIELD_SERVICE_NAME = "assort";
    private static final String FIELD_TYPE = "assorttype";
    private static final String FIELD_TYPE_ID = "assorttypeid";

    private static final String FIELD_LOCATION_ID = "locid";
    private static final String FIELD_AREA = "location";
    /**
     * Compared with each item's location value: exactly this text gives area 0 (outside), anything
     * else gives area 1, matching the area constants in StationService.
     */
    private static final String FIELD_AREA_OUTSIDE = "改札外";
    private static final String FIELD_NAME = "name";
    private static final String FIELD_TAG = "tag";
    private static final String FIELD_LOCATION = "spot";
    private static final String FIELD_FLOOR = "floor";
    private static final String FIELD_ACCESS = "access";
    private static final String FIELD_GENRE_TAG = "genretag";
    private static final String FIELD_EVALUATION_ID = "evid";
    private static final String FIELD_RATE = "rate";
    private static final String FIELD_CHARGE = "charge";
    private static final String FIELD_SPOT_DETAILS = "exspot";
    private static final String FIELD_TIME_NOTE = "tmnote";
    private static final String FIELD_START_TIME = "starttm";
    private static final String FIELD_END_TIME = "endtm";
    private static final String FIELD_EDIT_DATETIME = "editdt";
    private static final String FIELD_ITEMS = "equips";
    private static final String FIELD_COUNT = "sum";

    /**
     * These ids are matched against each category's assortid to decide whether an item gets toilet
     * or locker counts.
     */
    private static final String FIELD_TOILET_ID = "toilet";
    private static final String FIELD_LOCKER_ID = "locker";
    private static final String FIELD_TOILET_COUNT = "counts";
    private static final String FIELD_TOILET_JAPANESE = "和";
    private static final String FIELD_TOILET_WESTERN = "洋";
    private static final String FIELD_TOILET_MULTI = "多機能";
    private static final String FIELD_TOILET_SMALL = "小";
    private static final String FIELD_TOILET_TAG_MALE = "menstoilet";
    private static final String FIELD_TOILET_TAG_FEMALE = "wemenstoilet";
    private static final String FIELD_TOILET_TAG_MULTI = "multitoilet";
    private static final String FIELD_TOILET_TYPES = "wctypes";
    private static final String FIELD_SERVICE = "service";
    private static final String FIELD_LOCKERS_TYPES = "lockertypes";
    private static final String FIELD_LABEL = "label";
    private static final String FIELD_LOCKER_XLARGE = "特大";
    private static final String FIELD_LOCKER_LARGE = "大";
    private static final String FIELD_LOCKER_MEDIUM = "中";
    private static final String FIELD_LOCKER_SMALL = "小";
    private static final String FIELD_EQUIPMENT = "equip";
    private static final String FIELD_EQUIPMENT_ID = "equipid";

    /**
     * Set by init and setParams and read only when getStationFacilities runs, so both must be
     * called first; an unset line or station is formatted into the query as the text null.
     */
    private static String BASE_URL;
    private static String searchLine, searchStation;

    private static String resultString;

    public static final int STATUS_OK = 0;
    public static final int STATUS_ERROR_NOT_FOUND = -1;
    public static final int STATUS_ERROR_NETWORK = -2;

    private static JSONArray jsonResult;
    /**
     * Replaced with a new list on each reply that passes the status check; readers get this same
     * list object, not a copy.
     */
    private static ArrayList<StationService> services;

    public static void init(String baseUrl) {
        BASE_URL = baseUrl;
    }

    public static int getStationFacilities() {
        // The line and station are inserted as they are, with no encoding here; e.g. line A and
        // station B give r=A&e=B.
        String query = String.format("r=%s&e=%s", searchLine, searchStation);
        HttpReceiver.ResultText rResult = HttpReceiver.getText(BASE_URL, query, "UTF-8");
        // A plain substring test: the reply must contain the status pair written with exactly one
        // space after the colon, otherwise it is reported as not found without any parsing.
        if (rResult.stringResult.contains("\"status\": \"ok\"")) {
            resultString = rResult.stringResult;

            try {
                JSONObject jObj = new JSONObject(rResult.stringResult);
                // A reply that passes the text test but lacks a result array throws here, before
                // services is replaced, so the previous list stays.
                JSONArray result = jObj.getJSONArray(FIELD_RESULT);
                services = new ArrayList<>();
                int resultLength = result.length();
                for (int i = 0; i < resultLength; i++) {
                    JSONObject service = result.getJSONObject(i);
                    String id = service.getString(FIELD_SERVICE_ID);
                    String serviceName = service.getString(FIELD_SERVICE_NAME);
                    JSONArray jsonItems = service.getJSONArray(FIELD_ITEMS);
                    // items is null for a category whose equips array is empty, and StationService
                    // handles that.
                    ArrayList<ServiceItem> items = createServiceItems(id, serviceName, jsonItems);
                    StationService mService = new StationService(id, serviceName, items);
                    services.add(mService);
                }
            } catch (JSONException e) {
                // Parse errors are only printed; the method still returns STATUS_OK and services
                // keeps the categories built before the failure.
                e.printStackTrace();
            }
            return STATUS_OK;
        } else {
            // services and resultString are not cleared on this branch, so getServices and
            // getResults still return the previous successful reply.
            jsonResult = null;
            return STATUS_ERROR_NOT_FOUND;
        }
    }

    /**
     * Returns null for an empty array, otherwise one ServiceItem per entry. detailsList records,
     * in a fixed order (floor, toilet, service, locker, charge, tmnote, access, editdt), which
     * optional fields the item carries.
     */
    private static ArrayList<ServiceItem> createServiceItems(String serviceId, String serviceName, JSONArray jsonArray) {
        ArrayList<ServiceItem> items = null;
        try {
            int resultLength = jsonArray.length();
            if (resultLength > 0) {
                items = new ArrayList<>();
                for (int i = 0; i < resultLength; i++) {
                    JSONObject item = jsonArray.getJSONObject(i);
                    // location and spot are required; a missing one throws JSONException, which
                    // ends the loop and returns the items parsed so far.
                    String location = item.getString(FIELD_AREA);
                    String name;
                    String spotName;
                    int area = location.equals(FIELD_AREA_OUTSIDE) ? 0 : 1;
                    // Toilet and locker entries use the category name as their item name instead
                    // of reading a name field.
                    if (serviceId.equals("toilet") || serviceId.equals("locker")) {
                        name = serviceName;
                    } else {
                        name = item.getString(FIELD_NAME);
                    }
                    spotName = item.getString(FIELD_LOCATION);

                    ServiceItem mItem = new ServiceItem(serviceId, name, spotName, area);
                    ArrayList<String> detailsList = new ArrayList<>();
                    if (item.has(FIELD_FLOOR)) {
                        mItem.floor = item.getString(FIELD_FLOOR);
                        detailsList.add(FIELD_FLOOR);
                    }

                    // Toilet items need wctypes and service; the comma-separated service text is
                    // later split into lines by ServiceItem.getToiletDetails.
                    if (serviceId.equals(FIELD_TOILET_ID)) {
                        mItem.name = serviceName;
                        mItem.toiletCount = createToiletCount(item.getJSONArray(FIELD_TOILET_TYPES));
                        mItem.toiletDetails = item.getString(FIELD_SERVICE);
                        detailsList.add("toilet");
                        detailsList.add("service");
                    }

                    if (serviceId.equals(FIELD_LOCKER_ID)) {
                        mItem.name = serviceName;
                        mItem.lockerCount = createLockerCount(item.getJSONArray(FIELD_LOCKERS_TYPES));
                        detailsList.add("locker");
                    }
                    // A charge of zero or less is neither stored nor listed, so the item keeps
                    // charge 0.
                    if (item.has(FIELD_CHARGE)) {
                        int charge = item.getInt(FIELD_CHARGE);
                        if (charge > 0) {
                            mItem.charge = charge;
                            detailsList.add(FIELD_CHARGE);
                        }
                    }
                    // The hours entry is added when both start and end times are non-empty, or
                    // when a time note is non-empty; e.g. starttm alone, with no endtm and no
                    // tmnote, records nothing.
                    if (item.has(FIELD_START_TIME) && !item.getString(FIELD_START_TIME).equals("") && item.has(FIELD_END_TIME) && !item.getString(FIELD_END_TIME).equals("") || (item.has(FIELD_TIME_NOTE) && !item.getString(FIELD_TIME_NOTE).equals(""))) {
                        if (item.has(FIELD_START_TIME) && !item.getString(FIELD_START_TIME).equals("") && item.has(FIELD_END_TIME) && !item.getString(FIELD_END_TIME).equals("")) {
                            mItem.openHours = item.getString(FIELD_START_TIME);
                            mItem.closeHours = item.getString(FIELD_END_TIME);
                        }
                        if (item.has(FIELD_TIME_NOTE) && !item.getString(FIELD_TIME_NOTE).equals("")) {
                            mItem.timeNotes = item.getString(FIELD_TIME_NOTE);
                        }
                        if ((mItem.openHours != null && mItem.closeHours != null) || mItem.timeNotes != null) {
                            detailsList.add(FIELD_TIME_NOTE);
                        }
                    }
                    if (item.has(FIELD_ACCESS)) {
                        mItem.access = item.getString(FIELD_ACCESS);
                        detailsList.add(FIELD_ACCESS);
                    }
                    if (item.has(FIELD_EDIT_DATETIME)) {
                        mItem.lastUpdated = item.getString(FIELD_EDIT_DATETIME);
                        detailsList.add(FIELD_EDIT_DATETIME);
                    }
                    mItem.detailsList = detailsList;

                    items.add(mItem);
                }
            }
        } catch (JSONException e) {
            // An error on any entry stops the loop, and the partly filled list is still returned.
            e.printStackTrace();
        }
        return items;
    }

    /**
     * Fills an eight-slot array in the layout noted on each assignment. Slots with no matching tag
     * or label stay 0 and a repeated label overwrites the earlier sum, e.g. menstoilet with a 洋
     * count of 3 sets index 2 to 3.
     */
    private static int[] createToiletCount(JSONArray jsonTypes) {
        int[] toiletCount = new int[8];
        int resultLength = jsonTypes.length();
        if (resultLength > 0) {
            try {
                for (int i = 0; i < resultLength; i++) {
                    JSONObject types = jsonTypes.getJSONObject(i);
                    String tag = types.getString(FIELD_TAG);
                    JSONArray counts = types.getJSONArray(FIELD_TOILET_COUNT);
                    int lengthCounts = counts.length();

                    // Unknown tags are ignored, and only the men's section reads the urinal label;
                    // the women's switch does not handle it.
                    switch (tag) {
                        case FIELD_TOILET_TAG_MALE:
                            for (int j = 0; j < lengthCounts; j++) {
                                JSONObject count = counts.getJSONObject(j);
                                String label = count.getString(FIELD_LABEL);
                                int sum = count.getInt(FIELD_COUNT);
                                switch (label) {
                                    case FIELD_TOILET_SMALL:
                                        toiletCount[0] = sum;//男性用・小便器
                                        break;
                                    case FIELD_TOILET_JAPANESE:
                                        toiletCount[1] = sum;//男性用・和式便器
                                        break;
                                    case FIELD_TOILET_WESTERN:
                                        toiletCount[2] = sum;//男性用・洋式便器
                                        break;
                                    case FIELD_TOILET_MULTI:
                                        toiletCount[3] = sum;//男性用・多機能便器
                                        break;
                                }
                            }
                            break;
                        case FIELD_TOILET_TAG_FEMALE:
                            for (int j = 0; j < lengthCounts; j++) {
                                JSONObject count = counts.getJSONObject(j);
                                String label = count.getString(FIELD_LABEL);
                                int sum = count.getInt(FIELD_COUNT);
                                switch (label) {
                                    case FIELD_TOILET_JAPANESE:
                                        toiletCount[4] = sum;//女性用・和式便器
                                        break;
                                    case FIELD_TOILET_WESTERN:
                                        toiletCount[5] = sum;//女性用・洋式便器
                                        break;
                                    case FIELD_TOILET_MULTI:
                                        toiletCount[6] = sum;//女性用・多機能便器
                                        break;
                                }
                            }
                            break;
                        case FIELD_TOILET_TAG_MULTI:
                            // Only the first count entry is read; an empty counts array throws,
                            // and the catch below stops all remaining types.
                            toiletCount[7] = counts.getJSONObject(0).getInt(FIELD_COUNT);
                            break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return toiletCount;
    }

    /**
     * Unknown size labels are skipped, leaving their pair at 0; e.g. an entry labelled 大 with sum
     * 10 and charge 300 sets index 2 to 10 and index 3 to 300.
     */
    private static int[] createLockerCount(JSONArray jsonCounts) {
        // Pairs of (count, charge) per size: extra large, large, medium, small
        int[] lockersCount = new int[8];
        int resultLength = jsonCounts.length();
        if (resultLength > 0) {
            try {
                for (int i = 0; i < resultLength; i++) {
                    JSONObject count = jsonCounts.getJSONObject(i);
                    String label = count.getString(FIELD_LABEL);
                    int sum = count.getInt(FIELD_COUNT);
                    // Every entry must carry a charge; one without it throws and ends parsing of
                    // the rest, though sizes read earlier stay filled.
                    int charge = count.getInt(FIELD_CHARGE);

                    switch (label) {
                        case FIELD_LOCKER_XLARGE:
                            lockersCount[0] = sum;
                            lockersCount[1] = charge;
                            break;
                        case FIELD_LOCKER_LARGE:
                            lockersCount[2] = sum;
                            lockersCount[3] = charge;
                            break;
                        case FIELD_LOCKER_MEDIUM:
                            lockersCount[4] = sum;
                            lockersCount[5] = charge;
                            break;
                        case FIELD_LOCKER_SMALL:
                            lockersCount[6] = sum;
                            lockersCount[7] = charge;
                            break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return lockersCount;
    }

    /**
     * Only stores the values; nothing is fetched until getStationFacilities is called.
     */
    public static void setParams(String line, String station) {
        searchLine = line;
        searchStation = station;
    }

    public static String getResults() {
        return resultString;
    }

    public static JSONArray getJsonResult() {
        return jsonResult;
    }

    /**
     * Returns null before the first successful fetch.
     */
    public static ArrayList<StationService> getServices() {
        return services;
    }
}
