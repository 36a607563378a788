/*
 * Answers the position questions for area checks: whether the GPS provider is on, one stored area
 * by id, and the stored areas near a position. Each lookup reloads the whole area list from
 * GeoAreaStore, so results follow the last saved download.
 */
package jp.evvetro.android.obfuscated.checker;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

import jp.evvetro.android.obfuscated.db.GeoAreaStore;
import jp.evvetro.android.obfuscated.model.GeoArea;

/**
 * Position side of geo-area detection: the GPS state and the stored areas near a position.
 */
public class GpsChecker {
    /** Areas whose first coordinate lies within this many metres count as nearby. */
    private static final float NEARBY_METRES = 10000f;

    /**
     * The context is ignored and the check is reported as needed in every case.
     */
    public boolean isCheckRequired(Context context) {
        return true;
    }

    public boolean isEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public GeoArea getGeoArea(Context context, int id) {
        return GeoAreaStore.get(context, id);
    }

    public List<GeoArea> findNearby(Context context, Location location) {
        List<GeoArea> nearby = new ArrayList<>();
        // A null position gives an empty list rather than failing.
        if (location == null) return nearby;
        float[] distance = new float[1];
        for (GeoArea area : GeoAreaStore.getAll(context)) {
            // Areas without coordinates cannot be measured, so they are skipped.
            if (area.coordinates == null || area.coordinates.isEmpty()) continue;
            Location.distanceBetween(area.coordinates.get(0).latitude, area.coordinates.get(0).longitude,
                    location.getLatitude(), location.getLongitude(), distance);
            // Only the distance to the first coordinate counts. An area whose first coordinate is
            // 9,999 m away is kept; one at 10,001 m is left out.
            if (distance[0] <= NEARBY_METRES) nearby.add(area);
        }
        return nearby;
    }
}
