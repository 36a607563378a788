package jp.evvetro.android.obfuscated.storage;

import android.content.Context;

import jp.evvetro.android.obfuscated.prefs.PreferenceStore;

/**
 * Records whether the last geo-area list was stored.
 */
public final class BoolPrefs {
    public static void put(Context context, boolean value) {
        PreferenceStore.put(context, "pp_logs_data", "geoarea_list_saved", value);
    }
}
