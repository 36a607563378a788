/*
 * Answers the Wi-Fi questions for area checks: whether Wi-Fi is on, and which stored Wi-Fi entries
 * lie inside a stored area. getWifis joins two stores. It looks the area up in GeoAreaStore, then
 * tests each WifiRepository entry's position with GeoAreaMath.isInside.
 */
package jp.evvetro.android.obfuscated.checker;

import android.content.Context;
import android.location.Location;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

import jp.evvetro.android.obfuscated.db.GeoAreaStore;
import jp.evvetro.android.obfuscated.db.WifiRepository;
import jp.evvetro.android.obfuscated.geoarea.GeoAreaMath;
import jp.evvetro.android.obfuscated.model.GeoArea;
import jp.evvetro.android.obfuscated.model.WifiEntry;

/**
 * Wi-Fi side of geo-area detection: the Wi-Fi state and the listed access points inside an area.
 */
public class WifiChecker {
    public boolean isEnabled(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wm != null && wm.isWifiEnabled();
    }

    public List<WifiEntry> getWifis(Context context, int areaId) {
        List<WifiEntry> inside = new ArrayList<>();
        GeoArea area = GeoAreaStore.get(context, areaId);
        // An unknown area id gives an empty list.
        if (area == null) return inside;
        for (WifiEntry wifi : WifiRepository.getAll(context)) {
            // The provider name only labels this Location; it is built just to carry the entry's
            // coordinates.
            Location at = new Location("wifi");
            try {
                // Coordinates are stored as strings. An entry whose latitude or longitude does not
                // parse as a double is skipped, so the rest of the list is still checked.
                at.setLatitude(Double.parseDouble(wifi.latitude));
                at.setLongitude(Double.parseDouble(wifi.longitude));
            } catch (NumberFormatException e) {
                continue;
            }
            // isInside picks a polygon or a circle test from the number of coordinates the area
            // has.
            if (GeoAreaMath.isInside(area.coordinates, at)) inside.add(wifi);
        }
        return inside;
    }
}
