/*
 * Serializes the whole config with Gson into one string in a private preferences file, replacing
 * any earlier config.
 */
package jp.evvetro.android.obfuscated.frequency;

import android.content.Context;

import com.google.gson.Gson;

/**
 * Keeps the app's push frequency config in "pp_frequency_data".
 */
public final class FrequencyConfigStore {
    public static void save(FrequencyConfig config, Context context) {
        // apply returns at once and writes the file in the background, so a failed write is not
        // reported.
        context.getSharedPreferences("pp_frequency_data", Context.MODE_PRIVATE).edit()
                .putString("app_frequency_config", new Gson().toJson(config)).apply();
    }
}
