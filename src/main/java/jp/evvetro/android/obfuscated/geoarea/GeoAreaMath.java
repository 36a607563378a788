package jp.evvetro.android.obfuscated.geoarea;

import android.location.Location;

import java.util.List;

import jp.evvetro.android.obfuscated.model.GeoAreaCoordinate;

/**
 * Inside test for a geo area. Three or more corners (a repeated first corner at the end closes
 * the ring) make a polygon; fewer make a circle around the first coordinate with its radius.
 */
public final class GeoAreaMath {
    public static boolean isInside(List<GeoAreaCoordinate> coordinates, Location location) {
        if (coordinates == null || coordinates.isEmpty() || location == null) return false;
        int n = coordinates.size();
        GeoAreaCoordinate first = coordinates.get(0);
        GeoAreaCoordinate last = coordinates.get(n - 1);
        if (n > 1 && first.latitude == last.latitude && first.longitude == last.longitude) n--;
        double lat = location.getLatitude();
        double lon = location.getLongitude();
        if (n < 3) {
            float[] distance = new float[1];
            Location.distanceBetween(first.latitude, first.longitude, lat, lon, distance);
            return distance[0] <= first.radius;
        }
        boolean inside = false;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            GeoAreaCoordinate a = coordinates.get(i);
            GeoAreaCoordinate b = coordinates.get(j);
            if ((a.latitude > lat) != (b.latitude > lat)
                    && lon < (b.longitude - a.longitude) * (lat - a.latitude) / (b.latitude - a.latitude) + a.longitude) {
                inside = !inside;
            }
        }
        return inside;
    }
}
