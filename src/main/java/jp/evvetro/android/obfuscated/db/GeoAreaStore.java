/*
 * Saves the whole area list as one JSON string. Every lookup parses that string again with Gson,
 * and get scans the parsed list for a matching id.
 */
package jp.evvetro.android.obfuscated.db;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import jp.evvetro.android.obfuscated.model.GeoArea;

/**
 * The downloaded geo areas, kept as JSON in "pp_geoarea_db".
 */
public final class GeoAreaStore {
    private static final String FILE = "pp_geoarea_db";

    public static synchronized boolean saveAll(Context context, List<GeoArea> areas) {
        // commit writes synchronously and reports whether the write succeeded.
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
                .putString("areas", new Gson().toJson(areas)).commit();
    }

    public static synchronized List<GeoArea> getAll(Context context) {
        String json = context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString("areas", null);
        // When nothing is saved yet, this gives an empty list, so callers can loop without a null
        // check.
        if (json == null) return new ArrayList<>();
        return new Gson().fromJson(json, new TypeToken<ArrayList<GeoArea>>() { }.getType());
    }

    public static GeoArea get(Context context, int id) {
        for (GeoArea area : getAll(context)) {
            // With duplicate ids the earliest area in the list wins; an unknown id gives null.
            if (area.id == id) return area;
        }
        return null;
    }
}
