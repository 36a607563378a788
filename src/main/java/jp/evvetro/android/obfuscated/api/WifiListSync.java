/*
 * Downloads the Wi-Fi list, and when its "created" time differs from the stored one, replaces the
 * local Wi-Fi and tag tables with it. syncWifiList follows the same steps as the beacon sync:
 * credentials and signing unless disabled, URL, a request keyed by "wifi_list_last_modified", and
 * status 2000 or 204 read from the response body. saveWifiList has some differences. "tags" and
 * each entry's "wifi_tags" may be absent, tag rows are keyed by the entry's "id", coordinates stay
 * strings, and no log timestamps are adjusted.
 */
package jp.evvetro.android.obfuscated.api;

import android.content.Context;
import android.net.ParseException;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import jp.evvetro.android.obfuscated.db.WifiRepository;
import jp.evvetro.android.obfuscated.exception.ExceptionFormatter;
import jp.evvetro.android.obfuscated.json.JsonMapper;
import jp.evvetro.android.obfuscated.log.ErrorLogger;
import jp.evvetro.android.obfuscated.model.WifiEntry;
import jp.evvetro.android.obfuscated.model.WifiTagEntry;
import jp.evvetro.android.obfuscated.network.UrlBuilder;
import jp.evvetro.android.obfuscated.prefs.PreferenceStore;
import jp.evvetro.android.obfuscated.prefs.PreferenceWriter;
import jp.evvetro.android.obfuscated.util.AppStatus;
import jp.evvetro.android.obfuscated.util.DateUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WifiListSync extends BaseRequest {
    /**
     * Returns true only when every entry parsed and saveAll succeeded. Any exception, JSON or
     * otherwise, returns false without logging.
     */
    private static boolean saveWifiList(HashMap<String, String> responseMap) {
        try {
            ArrayList wifiEntries = new ArrayList();
            JSONArray dataArray = new JSONArray(responseMap.get("data"));
            // A missing "tags" leaves this empty, so every tagName below is null.
            JSONArray tagsArray = new JSONArray();
            if (responseMap.get("tags") != null) {
                tagsArray = new JSONArray(responseMap.get("tags"));
            }
            HashMap tagNamesById = new HashMap();
            for (int i = 0; i < tagsArray.length(); i++) {
                JSONObject tagObj = tagsArray.getJSONObject(i);
                tagNamesById.put(tagObj.getString("id"), tagObj.getString("name"));
            }
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject jsonObj = dataArray.getJSONObject(i);
                ArrayList tagEntries = new ArrayList();
                // isNull is true for a missing key as well as a JSON null, so either gives an
                // entry with no tag rows.
                if (!jsonObj.isNull("wifi_tags")) {
                    JSONArray wifiTagsArray = new JSONArray(jsonObj.getString("wifi_tags"));
                    for (int j = 0; j < wifiTagsArray.length(); j++) {
                        WifiTagEntry wifiTagEntry = new WifiTagEntry();
                        // Tag rows point to their Wi-Fi entry by its "id".
                        wifiTagEntry.wifiId = jsonObj.getString("id");
                        wifiTagEntry.tagId = (String) wifiTagsArray.get(j);
                        wifiTagEntry.tagName = (String) tagNamesById.get(wifiTagsArray.get(j));
                        tagEntries.add(wifiTagEntry);
                    }
                }
                WifiEntry wifiEntry = new WifiEntry();
                wifiEntry.id = jsonObj.getString("id");
                wifiEntry.wifiUuid = jsonObj.getString("wifi_uuid");
                wifiEntry.bssid = jsonObj.getString("bssid");
                wifiEntry.name = jsonObj.getString("name");
                wifiEntry.latitude = jsonObj.getString("latitude");
                wifiEntry.longitude = jsonObj.getString("longitude");
                wifiEntry.visibility = jsonObj.getString("visibility");
                wifiEntry.tags = tagEntries;
                wifiEntries.add(wifiEntry);
            }
            // When the table exists, entries and tags are cleared first, and saveAll runs only if
            // both clears succeed; otherwise saveAll runs directly.
            return !WifiRepository.exists(appContext) ? WifiRepository.saveAll(appContext, wifiEntries) : (!WifiRepository.clearEntries(appContext) || !WifiRepository.clearTags(appContext)) ? false : WifiRepository.saveAll(appContext, wifiEntries);
        } catch (Exception e) {
            return false;
        }
    }

    public WifiListSync(Context context) {
        super(context);
    }

    /**
     * Returns true for status 204, for an unchanged "created" time, or after a successful save. A
     * failed token fetch, another status or any exception returns false.
     */
    public final boolean syncWifiList() {
        if (!AppStatus.isSigningDisabled(appContext)) {
            if (!hasValidCredentials() && !new TokenRequest(appContext).fetchToken()) {
                return false;
            }
            signHeaders();
        }
        buildUrl();
        HashMap<String, String> responseMap = new HashMap<>();
        try {
            String json = "";
            try {
                // An IOException leaves json empty, so the map stays empty, the code stays 0 and
                // false is returned.
                json = httpClient.request(headers, null, requestUrl, "wifi_list_last_modified", headHeaders);
            } catch (IOException e) {
                ErrorLogger.log(appContext, ExceptionFormatter.format(e));
            }
            if (!TextUtils.isEmpty(json)) {
                responseMap = JsonMapper.toMap(new JSONObject(json));
            }
            int code = 0;
            // A missing or non-numeric "status_code" leaves 0 and leads to false.
            if (!TextUtils.isEmpty(responseMap.get("status_code"))) {
                try {
                    code = Integer.parseInt(responseMap.get("status_code"));
                } catch (NumberFormatException e2) {
                }
            }
            if (2000 != code) {
                if (204 != code) {
                    return false;
                }
                return true;
            } else if (PreferenceStore.getLong(appContext, "pp_logs_data", "wifi_list_created_date") == DateUtil.parseMillis(responseMap.get("created"), "yyyy-MM-dd HH:mm:ss")) {
                return true;
            } else {
                if (!saveWifiList(responseMap)) {
                    return false;
                }
                // The created date is stored only after a successful save, so a failed save is
                // retried next time.
                PreferenceWriter.putLogDate(appContext, "wifi_list_created_date", DateUtil.parseMillis(responseMap.get("created"), "yyyy-MM-dd HH:mm:ss"));
                return true;
            }
        } catch (ParseException e3) {
            return false;
        } catch (JSONException e4) {
            return false;
        } catch (NullPointerException e5) {
            // Only NullPointerException and unexpected exceptions are logged; parse and JSON
            // failures return false quietly.
            ErrorLogger.log(appContext, ExceptionFormatter.format(e5));
            return false;
        } catch (Exception e6) {
            ErrorLogger.log(appContext, ExceptionFormatter.format(e6));
            return false;
        }
    }

    @Override
    protected final void buildUrl() {
        // With no appKey, requestUrl keeps its previous value.
        if (appKey != null) {
            requestUrl = UrlBuilder.getS3Url(appKey, "wifi", "wifi_list.json.gz", uuid);
        }
    }

    @Override
    protected final void signHeaders() {
        // Signs for the same "wifi" path and file name that buildUrl uses.
        addSignedHeaders("wifi", "wifi_list.json.gz", true);
    }

    /**
     * The request is sent with a null body, so nothing is built here.
     */
    @Override
    protected final void buildRequestBody() {
    }
}
