package jp.evvetro.android.obfuscated.prefs;

import android.content.Context;

/**
 * Whether the SDK's notifications are on ("pp_common_data", on unless turned off).
 */
public final class NotificationPreference {
    public static boolean isNotificationEnabled(Context context) {
        return context.getSharedPreferences("pp_common_data", Context.MODE_PRIVATE)
                .getBoolean("notification_enabled", true);
    }
}
