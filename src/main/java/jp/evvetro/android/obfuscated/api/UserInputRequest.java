/*
 * Sends the device's registration data to the user input endpoint as a JSON body. The data
 * includes the app id, uuid, time zone offset, SDK version, device token, member id, presets and
 * push type. sendUserInput calls buildUrl, buildRequestBody and signHeaders in that order, then
 * posts requestBodies. When a non-empty response parses as JSON, it stores the current time under
 * "request_user_input" in "pp_common_data" and returns true.
 */
package jp.evvetro.android.obfuscated.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import jp.evvetro.android.obfuscated.exception.ExceptionFormatter;
import jp.evvetro.android.obfuscated.json.JsonMapper;
import jp.evvetro.android.obfuscated.log.ErrorLogger;
import jp.evvetro.android.obfuscated.prefs.DeviceToken;
import jp.evvetro.android.obfuscated.prefs.MemberStore;
import jp.evvetro.android.obfuscated.prefs.PreferenceStore;
import jp.evvetro.android.obfuscated.prefs.PresetStore;
import jp.evvetro.android.obfuscated.config.AppCredentials;
import jp.evvetro.android.obfuscated.util.AppInfo2;
import jp.evvetro.android.obfuscated.util.DateUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UserInputRequest extends BaseRequest {
    public UserInputRequest(Context context) {
        super(context);
    }

    @Override
    protected final void buildUrl() {
        if (appKey != null) {
            StringBuffer urlBuf = new StringBuffer();
            char c = '\uffff';
            // endpoint is chosen by the build environment
            switch ("PRO".hashCode()) {
                case 67573:
                    if ("PRO".equals("DEV")) {
                        c = 0;
                        break;
                    }
                    break;
                case 79501:
                    if ("PRO".equals("PRO")) {
                        c = 2;
                        break;
                    }
                    break;
            }
            switch (c) {
                case 0:
                    urlBuf.append("https://dev.asns-api.example/asns/user/input");
                    break;
                case 1:
                    urlBuf.append("https://staging.asns-api.example/asns/user/input");
                    break;
                default:
                    urlBuf.append("https://asns-api.example/asns/user/input");
                    break;
            }
            requestUrl = urlBuf.toString();
        }
    }

    @Override
    protected final void signHeaders() {
        // Adds only a Content-Type header to the headers list; nothing is signed.
        headers.add(new Pair<>("Content-Type", "application/x-www-form-urlencoded"));
    }

    @Override
    protected final void buildRequestBody() {
        try {
            JSONObject body = new JSONObject();
            body.put("os", "android");
            body.put("app_id", AppInfo2.getAppId(appContext));
            body.put("uuid", AppCredentials.getInstance(appContext).getUuid());
            // getOffset for the current instant includes daylight saving. An offset of 32400000 ms
            // gives 32400 s, then 540 min, then "9.00", and +5:30 gives "5.50". Locale.US keeps
            // the decimal point a dot.
            float offsetSeconds = TimeZone.getDefault().getOffset(new Date().getTime()) / 1000.0f;
            float offsetMinutes = offsetSeconds / 60.0f;
            body.put("time_zone", String.format(Locale.US, "%.2f", offsetMinutes / 60.0f));
            body.put("sdk_ver", String.valueOf(AppCredentials.getSdkVersion()));
            body.put("pp_ver", "2");
            // An empty token is sent as an explicit JSON null so the key stays present, while a
            // null member id passed to put removes the "member_id" key.
            body.put("device_token", TextUtils.isEmpty(DeviceToken.getToken(appContext)) ? JSONObject.NULL : DeviceToken.getToken(appContext));
            body.put("member_id", MemberStore.getMemberId(appContext));
            // Each preset value is wrapped in a one-element array, so {"k":"v"} becomes
            // {"k":["v"]}; a null preset map is sent as JSON null.
            HashMap<String, String> presetList = PresetStore.getPresets(appContext);
            if (presetList != null) {
                JSONObject preset = new JSONObject();
                for (Map.Entry<String, String> entry : presetList.entrySet()) {
                    JSONArray valArray = new JSONArray();
                    valArray.put(entry.getValue());
                    preset.put(entry.getKey(), valArray);
                }
                body.put("Preset", preset);
            } else {
                body.put("Preset", JSONObject.NULL);
            }
            body.put("push_type", "fcm");
            requestBodies.add(body.toString());
        } catch (Exception e) {
            e.getMessage();
            e.fillInStackTrace();
        }
    }

    /**
     * Success only needs a non-empty response that parses as a JSON object; its status code is not
     * checked.
     */
    public final boolean sendUserInput() {
        buildUrl();
        buildRequestBody();
        signHeaders();
        boolean sent = false;
        try {
            String json = httpClient.request(null, requestBodies, requestUrl, null, null);
            if (!TextUtils.isEmpty(json)) {
                JsonMapper.toMap(new JSONObject(json));
                sent = true;
                PreferenceStore.putString(appContext, "pp_common_data", "request_user_input", DateUtil.format(new Date()));
            }
        } catch (JSONException e) {
        } catch (Exception e2) {
            ErrorLogger.log(appContext, ExceptionFormatter.format(e2));
        }
        return sent;
    }
}
