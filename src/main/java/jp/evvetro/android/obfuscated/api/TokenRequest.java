/*
 * Requests temporary credentials from the token API and keeps them both through DeviceToken and on
 * the AppCredentials object that BaseRequest reads. fetchToken returns at once while the current
 * credentials are still valid. Otherwise it builds the URL and a JSON body, sends the body without
 * headers and checks status_code. The response can also trigger RemoteStopHandler, either for
 * status 9999 or through a remote_stop value. The storage requests call fetchToken before signing
 * their headers.
 */
package jp.evvetro.android.obfuscated.api;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;

import jp.evvetro.android.obfuscated.util.AppInfo2;
import jp.evvetro.android.obfuscated.prefs.DeviceToken;
import jp.evvetro.android.obfuscated.config.AppCredentials;
import jp.evvetro.android.obfuscated.network.UrlBuilder;
import jp.evvetro.android.obfuscated.exception.ExceptionFormatter;
import jp.evvetro.android.obfuscated.log.ErrorLogger;
import jp.evvetro.android.obfuscated.json.JsonMapper;
import jp.evvetro.android.obfuscated.remote.RemoteStopHandler;

import org.json.JSONException;
import org.json.JSONObject;

public final class TokenRequest extends BaseRequest {

	public TokenRequest(Context context) {
		super(context);
	}

    /**
     * Creates a new handler for each call and passes it the shared static context and the given
     * type.
     */
    private static void handleRemoteStop(int type) {
        RemoteStopHandler callback = new RemoteStopHandler();
        callback.handle(appContext,type );
    }

    @Override
	protected final void buildRequestBody() {
		try {
			// The body holds os, app name, app key and uuid. If building it throws, nothing is
			// added and requestBodies stays empty.
			JSONObject bodies = new JSONObject();
			bodies.put("os", "android");
			bodies.put("app", AppInfo2.getAppName(appContext));
			bodies.put("app_key", this.appKey);
			bodies.put("uuid", AppCredentials.getInstance(appContext).getUuid());

			this.requestBodies.add(bodies.toString());
		}
		catch (JSONException e) {
			e.getMessage();
			e.fillInStackTrace();
		}
		catch (Exception e) {
			e.getMessage();
			e.fillInStackTrace();
		}
	}

    @Override
	protected final void buildUrl() {
        // The URL comes from the API base and needs no app key, unlike the storage requests.
        this.requestUrl = UrlBuilder.getApiUrl("gettoken/");
	}

	/**
	 * Left empty because the token call carries no headers.
	 */
	@Override
	protected final void signHeaders() {

	}

    public final boolean fetchToken() {
        boolean result = false;
        // 有効なクレデンシャルあり。
        if (hasValidCredentials()) return true;

        HashMap<String, String> map = new HashMap<>();

        buildUrl();
        // Rebuilds requestBodies so each fetch sends a single body.
        this.requestBodies.clear();
        buildRequestBody();

        try {
            // The call sends the single body built above and passes null for the headers.
            String response = httpClient.request(null, this.requestBodies,
                    this.requestUrl, null,null);
            //JSONパースする。
            map = new HashMap<>();
            if (!TextUtils.isEmpty(response)) {
                JSONObject jsonObj = new JSONObject(response);
                map = JsonMapper.toMap(jsonObj);
            }

            // ステータスに応じた処理をする
            int statusCode = 0;
            // A missing or non-numeric status_code is treated as 0, which fails below.
            if (!TextUtils.isEmpty(map.get("status_code"))) {
                try {
                    statusCode = Integer.parseInt(map.get("status_code"));
                } catch (NumberFormatException e) {

                }
            }
            // Any status other than 2000 fails. Status 9999 also calls the remote stop handler
            // with type -1 before false is returned.
            if (2000 != statusCode) {
                if (9999 == statusCode) {
                    handleRemoteStop(-1);
                }
                // 異常終了
                return result;
            }

            // Keys missing from the response give null values, which are passed as they are to
            // DeviceToken and to the credentials object.
            String accessKeyId = map.get("access_key_id");
            String secretAccessKey = map.get("secret_access_key");
            String sessionToken = map.get("session_token");
            String expiration = map.get("expiration");

            // 認証情報を保存する
            DeviceToken.save(appContext, "access_key_id", accessKeyId);
            DeviceToken.save(appContext, "secret_access_key", secretAccessKey);
            DeviceToken.save(appContext, "session_token", sessionToken);
            DeviceToken.save(appContext, "expiration", expiration);

            AppCredentials credentials = AppCredentials.getInstance(appContext);
            // The same values are set on the object from AppCredentials.getInstance, which
            // hasValidCredentials and addSignedHeaders read.
            credentials.accessKeyId = map.get("access_key_id");
            credentials.secretAccessKey = map.get("secret_access_key");
            credentials.sessionToken = map.get("session_token");
            credentials.expiration = map.get("expiration");

            String remoteStop = map.get("remote_stop");
            // A non-numeric remote_stop makes Integer.valueOf throw. The exception is logged and
            // false is returned, even though the credentials were already saved.
            if (!TextUtils.isEmpty(remoteStop)) {
                handleRemoteStop(Integer.valueOf(remoteStop));
            }

            result = true;

        } catch (JSONException e) {
            ErrorLogger.log(appContext, ExceptionFormatter.format(e));
        } catch (NullPointerException e) {
            ErrorLogger.log(appContext, ExceptionFormatter.format(e));
        } catch (IOException e) {
            ErrorLogger.log(appContext, ExceptionFormatter.format(e));
        } catch (Exception e) {
            ErrorLogger.log(appContext, ExceptionFormatter.format(e));
        }
        return result;
    }

}
