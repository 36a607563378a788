/*
 * Keeps two JSON lists in one preferences file: beacon entries under "entries" and the tags of
 * both beacon lists under "tags", with each tag's type naming its list. Every call reads or
 * rewrites a whole list with Gson. All non-private methods are synchronized on the class, so
 * read-modify-write steps cannot interleave. This also covers BeaconStore's calls to clearTags and
 * addTags.
 */
package jp.evvetro.android.obfuscated.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.evvetro.android.obfuscated.model.BeaconEntry;
import jp.evvetro.android.obfuscated.model.BeaconTagEntry;

/**
 * The downloaded beacon list, and the beacon tags of both beacon lists (type "i" for this one,
 * "p" for the PP list in BeaconStore), kept as JSON in "pp_beacon_db".
 */
public final class BeaconRepository {
    private static final String FILE = "pp_beacon_db";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    private static String typeOf(BeaconTagEntry tag) {
        // A set tagType wins and type is the fallback. A tag with neither matches no type, because
        // type.equals(null) is false.
        return tag.tagType != null ? tag.tagType : tag.type;
    }

    static synchronized List<BeaconTagEntry> getTags(Context context) {
        String json = prefs(context).getString("tags", null);
        // When nothing is saved yet, this gives an empty list that callers may add to.
        if (json == null) return new ArrayList<>();
        return new Gson().fromJson(json, new TypeToken<ArrayList<BeaconTagEntry>>() { }.getType());
    }

    static synchronized boolean addTags(Context context, List<BeaconTagEntry> added) {
        List<BeaconTagEntry> tags = getTags(context);
        tags.addAll(added);
        // Appends without checking for duplicates, so adding the same tags twice stores them
        // twice.
        return prefs(context).edit().putString("tags", new Gson().toJson(tags)).commit();
    }

    public static synchronized boolean exists(Context context) {
        // Only the entries key counts; stored tags alone do not make the list exist.
        return prefs(context).contains("entries");
    }

    public static synchronized boolean clearEntries(Context context) {
        // The tags of removed entries stay under "tags" until clearTags removes them.
        return prefs(context).edit().remove("entries").commit();
    }

    public static synchronized boolean clearTags(Context context, String type) {
        List<BeaconTagEntry> tags = getTags(context);
        for (Iterator<BeaconTagEntry> it = tags.iterator(); it.hasNext(); ) {
            // Removing through the iterator avoids a ConcurrentModificationException during the
            // loop.
            if (type.equals(typeOf(it.next()))) it.remove();
        }
        return prefs(context).edit().putString("tags", new Gson().toJson(tags)).commit();
    }

    public static synchronized boolean hasTagType(Context context, String type) {
        for (BeaconTagEntry tag : getTags(context)) {
            if (type.equals(typeOf(tag))) return true;
        }
        return false;
    }

    public static synchronized boolean saveAll(Context context, ArrayList<BeaconEntry> entries) {
        List<BeaconTagEntry> tags = new ArrayList<>();
        for (BeaconEntry entry : entries) {
            tags.addAll(entry.tags);
        }
        // Entries are committed first, and the && skips addTags if that commit fails. If addTags
        // fails, the entries stay saved and false is returned. Tags are appended, so saving again
        // without clearTags first keeps the old "i" tags as well.
        return prefs(context).edit().putString("entries", new Gson().toJson(entries)).commit() && addTags(context, tags);
    }
}
