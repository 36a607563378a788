/*
 * Downloads the beacon list, and when its "created" time differs from the one last stored,
 * rebuilds the local beacon and tag tables from it. syncBeaconList runs the request. Unless
 * signing is disabled, it first makes sure credentials are valid, fetching a token if they are
 * not, and signs the headers. It then builds the URL, sends the request keyed by
 * "beacon_list_last_modified" and reads the "status_code" field of the response body.
 * saveBeaconList turns the "data" and "tags" arrays into BeaconEntry and BeaconTagEntry objects,
 * replaces the stored rows, and then reconciles two timestamps in "pp_logs_data" according to
 * whether saving worked.
 */
package jp.evvetro.android.obfuscated.api;

import android.content.Context;
import android.net.ParseException;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import jp.evvetro.android.obfuscated.db.BeaconRepository;
import jp.evvetro.android.obfuscated.exception.ExceptionFormatter;
import jp.evvetro.android.obfuscated.json.JsonMapper;
import jp.evvetro.android.obfuscated.log.ErrorLogger;
import jp.evvetro.android.obfuscated.model.BeaconEntry;
import jp.evvetro.android.obfuscated.model.BeaconTagEntry;
import jp.evvetro.android.obfuscated.network.UrlBuilder;
import jp.evvetro.android.obfuscated.prefs.PreferenceStore;
import jp.evvetro.android.obfuscated.prefs.PreferenceWriter;
import jp.evvetro.android.obfuscated.util.AppStatus;
import jp.evvetro.android.obfuscated.util.CoordinateParser;
import jp.evvetro.android.obfuscated.util.DateUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BeaconListSync extends BaseRequest {
    /**
     * Returns true only when every entry was parsed and saveAll succeeded. The timestamp step
     * afterwards runs either way: on success the last-modified time is copied into the save date,
     * and on failure the last-modified time is set back to the last save date.
     */
    private static boolean saveBeaconList(HashMap<String, String> responseMap) {
        boolean result;
        try {
            ArrayList beaconEntries = new ArrayList();
            JSONArray dataArray = new JSONArray(responseMap.get("data"));
            JSONArray tagsArray = new JSONArray(responseMap.get("tags"));
            // Tag names are indexed by id first, so each beacon's tag ids can be resolved below;
            // an id absent from "tags" gives a null tagName.
            HashMap tagNamesById = new HashMap();
            for (int i = 0; i < tagsArray.length(); i++) {
                JSONObject tagObj = tagsArray.getJSONObject(i);
                tagNamesById.put(tagObj.getString("id"), tagObj.getString("name"));
            }
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject jsonObj = dataArray.getJSONObject(i);
                // "beacon_tags" arrives as JSON text and is parsed again. Each element is cast to
                // String, so a non-string id throws ClassCastException, which the generic catch
                // logs.
                JSONArray tagArray = new JSONArray(jsonObj.getString("beacon_tags"));
                String name = jsonObj.getString("name");
                String uuid = jsonObj.getString("beacon_uuid");
                int major;
                int minor;
                try {
                    major = Integer.parseInt(jsonObj.getString("beacon_major"));
                    minor = Integer.parseInt(jsonObj.getString("beacon_minor"));
                } catch (NumberFormatException e) {
                    // beacons with a non-numeric major or minor are skipped
                    continue;
                }
                String property = jsonObj.getString("property");
                // Joins the uuid with the parsed numbers, so uuid "A", major 1, minor 2 gives
                // "A_1_2"; this key links each tag row to its beacon.
                String beaconKey = uuid + "_" + major + "_" + minor;
                ArrayList tagEntries = new ArrayList();
                for (int j = 0; j < tagArray.length(); j++) {
                    BeaconTagEntry beaconTagEntry = new BeaconTagEntry();
                    beaconTagEntry.beaconKey = beaconKey;
                    beaconTagEntry.tagId = (String) tagArray.get(j);
                    beaconTagEntry.tagName = (String) tagNamesById.get(tagArray.get(j));
                    // "i" is also the type passed to clearTags below, so only tag rows of this
                    // type are replaced.
                    beaconTagEntry.type = "i";
                    tagEntries.add(beaconTagEntry);
                }
                BeaconEntry beaconEntry = new BeaconEntry();
                beaconEntry.uuid = uuid;
                beaconEntry.name = name;
                beaconEntry.major = major;
                beaconEntry.minor = minor;
                beaconEntry.latitude = CoordinateParser.parse(jsonObj.getString("latitude"));
                beaconEntry.longitude = CoordinateParser.parse(jsonObj.getString("longitude"));
                beaconEntry.property = property;
                beaconEntry.tags = tagEntries;
                beaconEntries.add(beaconEntry);
            }
            // When the table already exists, both the entry clear and the "i" tag clear must
            // succeed before anything is saved; if either fails, saveAll is skipped and the result
            // is false. When there is no table, saveAll runs directly.
            if (BeaconRepository.exists(appContext) && (!BeaconRepository.clearEntries(appContext) || !BeaconRepository.clearTags(appContext, "i"))) {
                result = false;
            } else {
                result = BeaconRepository.saveAll(appContext, beaconEntries);
            }
        } catch (JSONException e) {
            result = false;
        } catch (Exception e) {
            ErrorLogger.log(appContext, ExceptionFormatter.format(e));
            result = false;
        }
        try {
            if (result) {
                PreferenceWriter.putLogTime(appContext, "beacon_list_db_save_date", PreferenceStore.getLong(appContext, "pp_logs_data", "beacon_list_last_modified"));
            } else {
                PreferenceWriter.putLogTime(appContext, "beacon_list_last_modified", PreferenceStore.getLong(appContext, "pp_logs_data", "beacon_list_db_save_date"));
            }
        } catch (Exception e) {
            ErrorLogger.log(appContext, ExceptionFormatter.format(e));
            return result;
        }
        return result;
    }

    public BeaconListSync(Context context) {
        super(context);
    }

    /**
     * Returns true for status 204, for an unchanged "created" time, or after a successful save.
     * Every other path, including a failed token fetch, returns false.
     */
    public final boolean syncBeaconList() {
        if (!AppStatus.isSigningDisabled(appContext)) {
            // A token is fetched only when the current credentials are invalid, because of the
            // short-circuit.
            if (!hasValidCredentials() && !new TokenRequest(appContext).fetchToken()) {
                return false;
            }
            signHeaders();
        }
        buildUrl();
        HashMap<String, String> hashMap = new HashMap<>();
        try {
            String json = "";
            try {
                // An IOException leaves json empty, so the map stays empty, the code stays 0 and
                // the call returns false.
                json = httpClient.request(headers, null, requestUrl, "beacon_list_last_modified", headHeaders);
            } catch (IOException e) {
                ErrorLogger.log(appContext, ExceptionFormatter.format(e));
            }
            if (!TextUtils.isEmpty(json)) {
                hashMap = JsonMapper.toMap(new JSONObject(json));
            }
            // A missing or non-numeric "status_code" leaves 0, which lands in the false branch.
            int code = 0;
            if (!TextUtils.isEmpty(hashMap.get("status_code"))) {
                try {
                    code = Integer.parseInt(hashMap.get("status_code"));
                } catch (NumberFormatException e2) {
                }
            }
            if (2000 != code) {
                if (204 != code) {
                    return false;
                }
                return true;
            } else if (PreferenceStore.getLong(appContext, "pp_logs_data", "beacon_list_created_date") == DateUtil.parseMillis(hashMap.get("created"), "yyyy-MM-dd HH:mm:ss")) {
                return true;
            } else {
                if (!saveBeaconList(hashMap)) {
                    return false;
                }
                // The created date is recorded only after a successful save, so a failed save is
                // retried on the next sync.
                PreferenceWriter.putLogDate(appContext, "beacon_list_created_date", DateUtil.parseMillis(hashMap.get("created"), "yyyy-MM-dd HH:mm:ss"));
                return true;
            }
        } catch (ParseException e3) {
            e3.getMessage();
            return false;
        } catch (JSONException e4) {
            new StringBuilder("JSONException").append(e4.getMessage());
            return false;
        } catch (NullPointerException e5) {
            new StringBuilder("NullPointerException").append(e5.getMessage());
            ErrorLogger.log(appContext, ExceptionFormatter.format(e5));
            return false;
        } catch (Exception e6) {
            ErrorLogger.log(appContext, ExceptionFormatter.format(e6));
            return false;
        }
    }

    @Override
    protected final void buildUrl() {
        // With no appKey, requestUrl keeps whatever value it already had.
        if (appKey != null) {
            requestUrl = UrlBuilder.getS3Url(appKey, "beacon", "beacon_list.json.gz", uuid);
        }
    }

    @Override
    protected final void signHeaders() {
        // Signs for the same "beacon" path and file name that buildUrl puts into the URL.
        addSignedHeaders("beacon", "beacon_list.json.gz", true);
    }

    /**
     * The request is sent with a null body, so nothing is built here.
     */
    @Override
    protected final void buildRequestBody() {
    }
}
