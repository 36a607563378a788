package jp.evvetro.android.obfuscated.data;

import android.content.Context;

import android.text.TextUtils;

import jp.evvetro.android.obfuscated.config.AppCredentials;
import jp.evvetro.android.obfuscated.util.AppStatus;

public final class AppState {
    /** Ready once the SDK was started with an app key. */
    public static boolean isReady(Context context) {
        return !TextUtils.isEmpty(AppCredentials.getInstance(context).appKey);
    }

    /** Restricted while a remote stop is in force. */
    public static boolean isRestricted(Context context) {
        return AppStatus.isDisabled(context);
    }
}
