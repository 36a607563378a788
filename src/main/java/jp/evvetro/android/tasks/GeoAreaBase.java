package jp.evvetro.android.tasks;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

import jp.evvetro.android.PPGeoAreaResult;
import jp.evvetro.android.obfuscated.model.GeoAreaCoordinate;
import jp.evvetro.android.obfuscated.model.WifiEntry;

/**
 * Shared part of the geo-area handlers: converting stored areas for the app and telling the app
 * about entries and exits through the "jp.evvetro.android.GEOAREA" broadcast that
 * PPSdkApiReceiver handles.
 */
public abstract class GeoAreaBase {

    protected static void notifyEnter(Context context, String areaId, PPGeoAreaResult result) {
        notify(context, "ppsdk_action_geo_area_at", result);
    }

    protected static void notifyLeave(Context context, String areaId, PPGeoAreaResult result) {
        notify(context, "ppsdk_action_geo_area_left", result);
    }

    private static void notify(Context context, String key, PPGeoAreaResult result) {
        Intent intent = new Intent("jp.evvetro.android.GEOAREA");
        intent.setPackage(context.getPackageName());
        intent.putExtra(key, result);
        context.sendBroadcast(intent);
    }

    /** The coordinates as locations, each named by the area id. */
    protected static List<Location> toLocations(String areaId, List<GeoAreaCoordinate> coordinates) {
        List<Location> locations = new ArrayList<>();
        if (coordinates == null) return locations;
        for (GeoAreaCoordinate coordinate : coordinates) {
            Location location = new Location(areaId);
            location.setLatitude(coordinate.latitude);
            location.setLongitude(coordinate.longitude);
            locations.add(location);
        }
        return locations;
    }

    /** The access points' BSSIDs. */
    protected static List<String> convertWifiList(List<WifiEntry> wifis) {
        List<String> bssids = new ArrayList<>();
        if (wifis == null) return bssids;
        for (WifiEntry wifi : wifis) {
            bssids.add(wifi.bssid);
        }
        return bssids;
    }
}
