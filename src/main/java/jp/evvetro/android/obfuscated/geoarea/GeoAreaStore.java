/*
 * Keeps at most one open geo-area session per area id, as a map from area id to GeoAreaRecord
 * stored as one JSON string under "sessions" in a private preferences file. Every operation loads
 * the whole map, reads or changes it in memory and, for writes, stores the whole map back. The
 * synchronized methods keep these load-change-store cycles from overlapping within the process;
 * the unsynchronized helpers only delegate to them. Sessions saved without an area are stored with
 * a null geoArea and are left out of getAllRecords.
 */
package jp.evvetro.android.obfuscated.geoarea;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.evvetro.android.obfuscated.model.GeoArea;
import jp.evvetro.android.obfuscated.util.DateUtil;

/**
 * The open geo-area sessions, one per area id, kept as JSON in "pp_geoarea_session".
 */
public final class GeoAreaStore {
    private static final String FILE = "pp_geoarea_session";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /**
     * Returns an empty map when nothing has been stored yet, so callers can put into the result
     * directly.
     */
    private static HashMap<String, GeoAreaRecord> load(Context context) {
        String json = prefs(context).getString("sessions", null);
        if (json == null) return new HashMap<>();
        // The TypeToken subclass carries the generic map type past erasure, so Gson builds
        // GeoAreaRecord values, including geoArea, instead of plain maps.
        return new Gson().fromJson(json, new TypeToken<HashMap<String, GeoAreaRecord>>() { }.getType());
    }

    private static void store(Context context, HashMap<String, GeoAreaRecord> sessions) {
        // commit writes synchronously, so the file is updated before the lock is released.
        prefs(context).edit().putString("sessions", new Gson().toJson(sessions)).commit();
    }

    /**
     * Returns the stored GeoAreaRecord typed as a session, or null when the area has none.
     */
    public static synchronized GeoAreaSession getSession(Context context, String areaId) {
        return load(context).get(areaId);
    }

    public static synchronized GeoAreaRecord getRecord(Context context, String areaId) {
        return load(context).get(areaId);
    }

    /** Sessions that keep their area. */
    public static synchronized List<GeoAreaRecord> getAllRecords(Context context) {
        List<GeoAreaRecord> records = new ArrayList<>();
        for (GeoAreaRecord record : load(context).values()) {
            // Skips sessions saved through saveSession, whose geoArea is null.
            if (record.geoArea != null) records.add(record);
        }
        return records;
    }

    public static void saveSession(Context context, String areaId, String sessionId, Date startTime) {
        saveSessionWithArea(context, areaId, sessionId, startTime, null);
    }

    public static synchronized void saveSessionWithArea(Context context, String areaId, String sessionId, Date startTime, GeoArea area) {
        GeoAreaRecord record = new GeoAreaRecord();
        record.areaId = areaId;
        record.sessionId = sessionId;
        // DateUtil formats this in UTC.
        record.startTimeText = DateUtil.formatDate(startTime, "yyyy/MM/dd HH:mm:ss.SSS");
        record.updated = System.currentTimeMillis();
        record.geoArea = area;
        HashMap<String, GeoAreaRecord> sessions = load(context);
        // Replaces any session already stored for the same area id.
        sessions.put(areaId, record);
        store(context, sessions);
    }

    public static synchronized void refreshSession(Context context, GeoAreaSession session) {
        HashMap<String, GeoAreaRecord> sessions = load(context);
        // Looks up by the session's area id, so whatever record is stored under that id is
        // refreshed; a null session or unknown area stores nothing.
        GeoAreaRecord record = session == null ? null : sessions.get(session.areaId);
        if (record == null) return;
        record.updated = System.currentTimeMillis();
        store(context, sessions);
    }

    public static void refreshRecord(Context context, GeoAreaRecord record) {
        refreshSession(context, record);
    }

    public static synchronized void removeSession(Context context, String sessionId) {
        HashMap<String, GeoAreaRecord> sessions = load(context);
        // Iterates a copy of the keys because removing from the map while iterating its own key
        // set would throw; every area holding that session id is removed.
        for (String areaId : new ArrayList<>(sessions.keySet())) {
            if (sessions.get(areaId).sessionId.equals(sessionId)) sessions.remove(areaId);
        }
        store(context, sessions);
    }

    public static void removeRecord(Context context, String sessionId) {
        removeSession(context, sessionId);
    }
}
