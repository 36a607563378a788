/*
 * Stores the push token under "device_token" and other credentials under caller-chosen keys, all
 * as strings in one preferences file through PreferenceStore.
 */
package jp.evvetro.android.obfuscated.prefs;

import android.content.Context;

/**
 * Keeps the device's push token and the temporary access credentials in "pp_token_data".
 */
public final class DeviceToken {
    private static final String FILE = "pp_token_data";

    public static String getToken(Context context) {
        return get(context, "device_token");
    }

    public static void saveToken(Context context, String token) {
        save(context, "device_token", token);
    }

    /**
     * Null when the key has never been saved.
     */
    public static String get(Context context, String key) {
        return PreferenceStore.getString(context, FILE, key);
    }

    public static void save(Context context, String key, String value) {
        PreferenceStore.putString(context, FILE, key, value);
    }
}
