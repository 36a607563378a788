/*
 * Supplies the user's place tag ids ("home", "work", "other") and member group ids as string
 * arrays, keyed by those names. loadUserInfo answers from the "pref_user_info_data" preferences
 * when they were written less than five minutes ago. Otherwise it builds a JSON body with os, app
 * id, app key and uuid, passes it to FcmManager with the notification list and source, and returns
 * null. parseUserInfo turns a response whose "status_code" is 2000 into the same map shape. It
 * also stores the raw fields and the fetch time, which are what the five-minute check in
 * loadUserInfo reads.
 */
package jp.evvetro.android.obfuscated.api;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;

import jp.evvetro.android.PPTagInf;
import jp.evvetro.android.notification.PushNotification;
import jp.evvetro.android.obfuscated.exception.ExceptionFormatter;
import jp.evvetro.android.obfuscated.json.JsonMapper;
import jp.evvetro.android.obfuscated.log.ErrorLogger;
import jp.evvetro.android.obfuscated.prefs.PreferenceStore;
import jp.evvetro.android.obfuscated.config.AppCredentials;
import jp.evvetro.android.obfuscated.util.AppInfo2;
import jp.evvetro.android.tasks.FcmManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UserInfoRequest extends BaseRequest {
    private Context context = null;

    /**
     * Returns null when json is empty, malformed or carries a status other than 2000. If an inner
     * field fails to parse, it returns the map built so far.
     */
    public static HashMap<String, String[]> parseUserInfo(String json) {
        HashMap<String, String> responseMap = new HashMap();
        HashMap result = null;
        try {
            if (!TextUtils.isEmpty(json)) {
                responseMap = JsonMapper.toStringMap(new JSONObject(json));
            }
            int code = 0;
            if (!TextUtils.isEmpty(responseMap.get("status_code"))) {
                try {
                    code = Integer.parseInt(responseMap.get("status_code"));
                } catch (NumberFormatException e) {
                }
            }
            if (2000 != code) {
                return null;
            }
            HashMap resultMap = new HashMap();
            result = resultMap;
            try {
                // Each of "home", "work" and "other" is added only when present and not JSON null,
                // so a missing place is an absent key, not an empty array.
                if (responseMap.get("poi_geoareatag_id") != null) {
                    JSONObject placeJson = new JSONObject(responseMap.get("poi_geoareatag_id"));
                    if (!placeJson.isNull("home")) {
                        resultMap.put("home", JsonMapper.toStringArray(placeJson.getJSONArray("home")));
                    }
                    if (!placeJson.isNull("work")) {
                        resultMap.put("work", JsonMapper.toStringArray(placeJson.getJSONArray("work")));
                    }
                    if (!placeJson.isNull("other")) {
                        resultMap.put("other", JsonMapper.toStringArray(placeJson.getJSONArray("other")));
                    }
                }
                if (responseMap.get("member_group_id") != null) {
                    resultMap.put("member_group_id", JsonMapper.toStringArray(new JSONArray(responseMap.get("member_group_id"))));
                }
                // These writes run only after both inner parses succeed, so a bad field leaves the
                // cached data and its fetch time unchanged. An absent field is stored as null.
                PreferenceStore.putString(appContext, "pref_user_info_data", "poi_geoareatag_id", responseMap.get("poi_geoareatag_id"));
                PreferenceStore.putString(appContext, "pref_user_info_data", "member_group_id", responseMap.get("member_group_id"));
                PreferenceStore.putString(appContext, "pref_user_info_data", "last_user_info_get_time", Long.toString(System.currentTimeMillis()));
            } catch (JSONException e2) {
            }
        } catch (JSONException e3) {
            // result is still null here, because the outer parse failed before it was
            // assigned.
            return result;
        } catch (Exception e4) {
            // Other exceptions are logged, and whatever result already holds is returned.
            ErrorLogger.log(appContext, ExceptionFormatter.format(e4));
        }
        return result;
    }

    public UserInfoRequest(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Returns the cached map when it is fresh and null otherwise, because the fresh request goes
     * out through FcmManager, not through this return value. buildRequestBody appends to
     * requestBodies on each call, but only element 0 is sent.
     */
    public final HashMap<String, String[]> loadUserInfo(List<PushNotification> notificationList, PPTagInf source) {
        buildRequestBody();
        String requestBody;
        try {
            String lastGetTimeStr = PreferenceStore.getString(appContext, "pref_user_info_data", "last_user_info_get_time");
            if (!TextUtils.isEmpty(lastGetTimeStr)) {
                long lastGetTime = 0;
                try {
                    lastGetTime = Long.parseLong(lastGetTimeStr);
                } catch (NumberFormatException e) {
                }
                // An unparsable stored time counts as 0, which gives a huge difference and forces
                // a request. A time 120000 ms ago is served from the cache, while 300000 ms or
                // more, or a negative difference after a clock change, triggers a new request.
                long diffTime = System.currentTimeMillis() - lastGetTime;
                // user info fetched within the last five minutes is served from the preferences
                if (diffTime < 300000 && diffTime > 0) {
                    HashMap resultMap = new HashMap();
                    // Rebuilds the same map shape as parseUserInfo from the raw JSON strings
                    // stored there.
                    if (PreferenceStore.getString(appContext, "pref_user_info_data", "poi_geoareatag_id") != null) {
                        JSONObject poiJson = new JSONObject(PreferenceStore.getString(appContext, "pref_user_info_data", "poi_geoareatag_id"));
                        if (!poiJson.isNull("home")) {
                            resultMap.put("home", JsonMapper.toStringArray(poiJson.getJSONArray("home")));
                        }
                        if (!poiJson.isNull("work")) {
                            resultMap.put("work", JsonMapper.toStringArray(poiJson.getJSONArray("work")));
                        }
                        if (!poiJson.isNull("other")) {
                            resultMap.put("other", JsonMapper.toStringArray(poiJson.getJSONArray("other")));
                        }
                    }
                    if (PreferenceStore.getString(appContext, "pref_user_info_data", "member_group_id") != null) {
                        resultMap.put("member_group_id", JsonMapper.toStringArray(new JSONArray(PreferenceStore.getString(appContext, "pref_user_info_data", "member_group_id"))));
                    }
                    return resultMap;
                }
            }
            // An empty list means buildRequestBody failed, so there is nothing to send.
            if (requestBodies.size() <= 0) {
                return null;
            }
            requestBody = requestBodies.get(0);
        } catch (JSONException e2) {
            return null;
        } catch (Exception e3) {
            ErrorLogger.log(appContext, ExceptionFormatter.format(e3));
            return null;
        }
        try {
            // Failures while sending are swallowed; the method returns null either way.
            FcmManager.getInstance(appContext).sendUserInfoRequest(new JSONObject(requestBody), notificationList, source);
        } catch (Exception e4) {
        }
        return null;
    }

    /**
     * No URL or signed headers are prepared, because the body is handed to FcmManager instead.
     */
    @Override
    protected final void buildUrl() {
    }

    @Override
    protected final void signHeaders() {
    }

    @Override
    protected final void buildRequestBody() {
        // On any exception nothing is appended, so loadUserInfo returns null unless the cache was
        // used.
        try {
            JSONObject body = new JSONObject();
            body.put("os", "android");
            body.put("app", AppInfo2.getAppId(appContext));
            body.put("app_key", appKey);
            body.put("uuid", AppCredentials.getInstance(appContext).getUuid());
            requestBodies.add(body.toString());
        } catch (Exception e) {
            e.getMessage();
            e.fillInStackTrace();
        }
    }
}
