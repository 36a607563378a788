/*
 * Downloads the app configuration file, checks it and copies its limits into the "pp_app_config"
 * preferences. fetchAppConfig first gets a token through TokenRequest when the cached credentials
 * are missing or near expiry, and then signs the GET headers. It then builds the URL, makes the
 * request and parses the JSON response through JsonMapper into a map for AppConfig. The token and
 * signing steps are skipped when AppStatus.isOnApp reports true.
 */
package jp.evvetro.android.obfuscated.api;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;

import org.json.JSONObject;

import jp.evvetro.android.obfuscated.util.AppStatus;
import jp.evvetro.android.obfuscated.prefs.PreferenceStore;
import jp.evvetro.android.obfuscated.config.AppConfig;
import jp.evvetro.android.obfuscated.network.UrlBuilder;
import jp.evvetro.android.obfuscated.exception.ExceptionFormatter;
import jp.evvetro.android.obfuscated.log.ErrorLogger;
import jp.evvetro.android.obfuscated.json.JsonMapper;

public final class AppConfigRequest extends BaseRequest {
    public AppConfigRequest(Context context) {
        super(context);
    }

    @Override
    protected final void buildUrl() {
        // Without an app key no URL is assigned, so requestUrl keeps whatever it held before,
        // which is null for a new request.
        if (appKey == null) return;
        String region = null;
        this.requestUrl = UrlBuilder.getS3Url(appKey, region, "app_config.json.gz",
                uuid);
    }

    @Override
    protected final void buildRequestBody() {
    }

    @Override
    protected final void signHeaders() {
        addSignedHeaders(null, "app_config.json.gz", false);
    }

    public final boolean fetchAppConfig() {
        // Credentials and signed headers are needed only when isOnApp is false. A failed token
        // fetch returns false before any network request is made.
        if (!AppStatus.isOnApp(appContext)) {
            if (!hasValidCredentials()) {
                TokenRequest tokenRequest = new TokenRequest(appContext);
                if (!tokenRequest.fetchToken()) return false;
            }
            signHeaders();
        }

        try {
            buildUrl();
            HashMap<String, String> map = new HashMap<>();
            String response = httpClient.request(headers, null,
                    this.requestUrl, null, null);
            if (TextUtils.isEmpty(response)) return false;

            JSONObject jsonObj = new JSONObject(response);
            map = JsonMapper.toMap(jsonObj);
            AppConfig appConfig = new AppConfig(map);
            // Both a non-null created value and status 2000 are required. Otherwise nothing is
            // stored and the method falls through to false.
            if (appConfig.getCreated() != null && 2000 == appConfig.getStatusCode()) {
                Context context = appContext;
                PreferenceStore.put(context, "pp_app_config",
                        "pp_status_code", 2000);
                PreferenceStore.put(context, "pp_app_config",
                        "pp_created", appConfig.getCreated());
                PreferenceStore.put(context, "pp_app_config",
                        "pp_geoarea_detect_limit", appConfig.getGeoAreaDetectLimit());
                PreferenceStore.put(context, "pp_app_config",
                        "pp_geoarea_polygon_enable", appConfig.getGeoAreaPolygonEnable());
                // The enable flag is derived from the limit, not read from the response: a limit
                // of 0 stores false and a limit of 5 stores true. The beacon flag below works the
                // same way.
                PreferenceStore.put(context, "pp_app_config",
                        "pp_geoarea_detect_limit_enable", appConfig.getGeoAreaDetectLimit() > 0);

                PreferenceStore.put(context, "pp_app_config",
                        "pp_beacon_detect_limit", appConfig.getBeaconDetectLimit());
                PreferenceStore.put(context, "pp_app_config", "pp_beacon_detect_limit_enable", appConfig.getBeaconDetectLimit() > 0);
                return true;
            }
        } catch (Exception e) {
            // Any parse or network failure in the block is logged, and the method reports false.
            ErrorLogger.log(appContext, ExceptionFormatter.format(e));
        }
        return false;
    }
}
