package jp.evvetro.android.obfuscated.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import jp.evvetro.android.obfuscated.model.BeaconInfo;
import jp.evvetro.android.obfuscated.model.BeaconTagEntry;

/**
 * The PP beacon list with each beacon's auth keys, kept as JSON in "pp_ppbeacon_db"; its tags go
 * to BeaconRepository as type "p".
 */
public final class BeaconStore {
    private static final String FILE = "pp_ppbeacon_db";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    private static synchronized ArrayList<BeaconInfo> getAll(Context context) {
        String json = prefs(context).getString("beacons", null);
        if (json == null) return new ArrayList<>();
        return new Gson().fromJson(json, new TypeToken<ArrayList<BeaconInfo>>() { }.getType());
    }

    private static boolean putAll(Context context, List<BeaconInfo> beacons) {
        return prefs(context).edit().putString("beacons", new Gson().toJson(beacons)).commit();
    }

    public static boolean hasBeaconData(Context context) {
        return !getAll(context).isEmpty();
    }

    /** Whether a stored list may be replaced by a newer one (on unless turned off). */
    public static boolean isBeaconSyncEnabled(Context context) {
        return prefs(context).getBoolean("sync_enabled", true);
    }

    public static synchronized boolean saveBeacons(Context context, ArrayList<BeaconInfo> beacons) {
        List<BeaconTagEntry> tags = new ArrayList<>();
        for (BeaconInfo beacon : beacons) {
            tags.addAll(beacon.tags);
        }
        return putAll(context, beacons) && BeaconRepository.clearTags(context, "p") && BeaconRepository.addTags(context, tags);
    }

    public static BeaconInfo find(Context context, String productNo) {
        for (BeaconInfo beacon : getAll(context)) {
            if (beacon.productNo.equals(productNo)) return beacon;
        }
        return null;
    }

    /** Updates the keys and dates of the stored beacon with the same product number. */
    public static synchronized boolean save(Context context, BeaconInfo info) {
        ArrayList<BeaconInfo> beacons = getAll(context);
        for (BeaconInfo beacon : beacons) {
            if (beacon.productNo.equals(info.productNo)) {
                beacon.beaconKey = info.beaconKey;
                beacon.hashKey = info.hashKey;
                beacon.beaconDate = info.beaconDate;
                beacon.serverDate = info.serverDate;
            }
        }
        return putAll(context, beacons);
    }
}
