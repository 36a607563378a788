/*
 * Thin typed access to a named private preferences file, with fixed defaults when a key is absent.
 */
package jp.evvetro.android.obfuscated.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes single values in the SDK's SharedPreferences files, named by the caller.
 */
public final class PreferenceStore {
    private static SharedPreferences prefs(Context context, String file) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    public static long getLong(Context context, String file, String key) {
        // Absent key gives 0.
        return prefs(context, file).getLong(key, 0L);
    }

    public static String getString(Context context, String file, String key) {
        return prefs(context, file).getString(key, null);
    }

    /**
     * Absent key gives false; reading a key stored with another type throws ClassCastException.
     */
    public static boolean get(Context context, String file, String key) {
        return prefs(context, file).getBoolean(key, false);
    }

    public static int get(Context context, String file, String key, int defaultValue) {
        return prefs(context, file).getInt(key, defaultValue);
    }

    public static void putString(Context context, String file, String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after sees the new value.
        prefs(context, file).edit().putString(key, value).apply();
    }

    /**
     * The put overloads are chosen by the value's static type; an int stored here must be read
     * back with the int getter.
     */
    public static void put(Context context, String file, String key, String value) {
        putString(context, file, key, value);
    }

    public static void put(Context context, String file, String key, int value) {
        prefs(context, file).edit().putInt(key, value).apply();
    }

    public static void put(Context context, String file, String key, long value) {
        prefs(context, file).edit().putLong(key, value).apply();
    }

    public static void put(Context context, String file, String key, boolean value) {
        prefs(context, file).edit().putBoolean(key, value).apply();
    }
}
