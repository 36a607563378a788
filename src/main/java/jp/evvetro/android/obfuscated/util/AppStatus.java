package jp.evvetro.android.obfuscated.util;

import android.content.Context;

import jp.evvetro.android.obfuscated.prefs.PreferenceStore;

/**
 * The SDK's state under a remote stop (see RemoteStopHandler). While stopped, push registration
 * is off and storage requests go out unsigned.
 */
public final class AppStatus {
    private static boolean isStopped(Context context) {
        return PreferenceStore.get(context, "pp_common_data", "remote_stop", 0) != 0;
    }

    public static boolean isDisabled(Context context) {
        return isStopped(context);
    }

    public static boolean isBlocked(Context context) {
        return isStopped(context);
    }

    public static boolean isOnApp(Context context) {
        return isStopped(context);
    }

    public static boolean isSigningDisabled(Context context) {
        return isStopped(context);
    }
}
