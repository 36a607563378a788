/*
 * Stores the last registration time of each batch key as a long in a private preferences file.
 * load returns all of them in a new map.
 */
package jp.evvetro.android.obfuscated.data;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Last registration time of each batch, in "pp_batch_data".
 */
public final class BatchDates {
    private static final String FILE = "pp_batch_data";

    public static HashMap<String, Long> load(Context context) {
        HashMap<String, Long> dates = new HashMap<>();
        for (Map.Entry<String, ?> e : context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getAll().entrySet()) {
            // Values that are not Long are skipped rather than cast, so a wrongly typed entry
            // cannot throw here.
            if (e.getValue() instanceof Long) dates.put(e.getKey(), (Long) e.getValue());
        }
        return dates;
    }

    public static void save(Context context, String key, long date) {
        // apply updates the in-memory copy at once and writes the file asynchronously, so the call
        // does not wait for the disk.
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putLong(key, date).apply();
    }
}
