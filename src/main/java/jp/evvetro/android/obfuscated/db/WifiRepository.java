/*
 * Keeps the Wi-Fi entries as one JSON string under "entries", each entry carrying its own tags.
 * Each call reloads or rewrites the whole list with Gson while holding the class lock.
 */
package jp.evvetro.android.obfuscated.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import jp.evvetro.android.obfuscated.model.WifiEntry;
import jp.evvetro.android.obfuscated.model.WifiTagEntry;

/**
 * The downloaded Wi-Fi list with each entry's tags, kept as JSON in "pp_wifi_db".
 */
public final class WifiRepository {
    private static final String FILE = "pp_wifi_db";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static synchronized List<WifiEntry> getAll(Context context) {
        String json = prefs(context).getString("entries", null);
        if (json == null) return new ArrayList<>();
        return new Gson().fromJson(json, new TypeToken<ArrayList<WifiEntry>>() { }.getType());
    }

    public static synchronized boolean exists(Context context) {
        // Only the presence of the key is checked, so a saved empty list still counts as existing.
        return prefs(context).contains("entries");
    }

    public static synchronized boolean clearEntries(Context context) {
        return prefs(context).edit().remove("entries").commit();
    }

    /**
     * Empties every entry's tag list and saves the entries back in place.
     */
    public static synchronized boolean clearTags(Context context) {
        List<WifiEntry> entries = getAll(context);
        for (WifiEntry entry : entries) {
            entry.tags = new ArrayList<WifiTagEntry>();
        }
        // When nothing is stored, getAll gave an empty list. The method then returns true without
        // writing, so no empty "entries" key is created.
        return !exists(context) || saveAll(context, entries);
    }

    /**
     * The raw List lets any objects through. getAll reads the JSON back as WifiEntry objects.
     */
    public static synchronized boolean saveAll(Context context, List entries) {
        return prefs(context).edit().putString("entries", new Gson().toJson(entries)).commit();
    }
}
