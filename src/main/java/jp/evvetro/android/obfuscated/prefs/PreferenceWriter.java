package jp.evvetro.android.obfuscated.prefs;

import android.content.Context;

/**
 * Writes the list bookkeeping times (created, last-modified, save and server dates) into
 * "pp_logs_data", where PreferenceStore.getLong reads them back.
 */
public final class PreferenceWriter {
    public static void putLong(Context context, String key, long value) {
        PreferenceStore.put(context, "pp_logs_data", key, value);
    }

    public static void putLongValue(Context context, String key, long value) {
        putLong(context, key, value);
    }

    public static void putLogTime(Context context, String key, long value) {
        putLong(context, key, value);
    }

    public static void putLogDate(Context context, String key, long value) {
        putLong(context, key, value);
    }

    public static void saveLastModified(Context context, String key, long value) {
        putLong(context, key, value);
    }
}
