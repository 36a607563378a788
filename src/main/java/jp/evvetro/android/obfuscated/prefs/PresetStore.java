/*
 * Returns every entry of the preset file as text, or null when the file holds no entries.
 */
package jp.evvetro.android.obfuscated.prefs;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Preset attributes kept in "pp_preset_data"; null when there are none.
 */
public final class PresetStore {
    public static HashMap<String, String> getPresets(Context context) {
        Map<String, ?> all = context.getSharedPreferences("pp_preset_data", Context.MODE_PRIVATE).getAll();
        // An empty file gives null, not an empty map.
        if (all.isEmpty()) return null;
        HashMap<String, String> presets = new HashMap<>();
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            // Non-string values become text, e.g. an Integer 3 gives "3".
            presets.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return presets;
    }
}
