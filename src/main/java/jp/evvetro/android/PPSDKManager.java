package jp.evvetro.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import jp.evvetro.android.obfuscated.api.TokenRequest;
import jp.evvetro.android.obfuscated.config.AppCredentials;
import jp.evvetro.android.tasks.TaskHelper;

/**
 * SDK entry point. Starting stores the app id as the app key, fetches the access token, and on
 * success starts the scheduled list fetches and the geo-area detection.
 */
public final class PPSDKManager {
    /** Error code passed to onFailureServiceStart when no token could be fetched. */
    public static final int ERROR_TOKEN = 1;

    public static void serviceStartWithAppId(Context context, final String appId, final PPSDKManagerListener listener) {
        final Context appContext = context.getApplicationContext();
        AppCredentials.getInstance(appContext).setAppKey(appContext, appId);
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean ok = new TokenRequest(appContext).fetchToken();
                if (ok) {
                    TaskHelper.tryStart(appContext);
                }
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener == null) return;
                        if (ok) {
                            listener.onSuccessServiceStart();
                        } else {
                            listener.onFailureServiceStart(ERROR_TOKEN);
                        }
                    }
                });
            }
        }, "PPSDKManager").start();
    }
}
