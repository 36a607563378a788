package jp.evvetro.android.obfuscated.prefs;

import android.content.Context;

/**
 * Reads a time stamp kept as text (see DateUtil.format); 0 when absent or unreadable.
 */
public final class PreferenceUtil {
    public static long getLong(Context context, String file, String key) {
        try {
            return Long.parseLong(PreferenceStore.getString(context, file, key));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
