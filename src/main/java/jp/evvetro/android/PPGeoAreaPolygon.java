/*
 * A polygon area whose corner list is parcelled as a typed list after the base fields by
 * PPGeoArea.
 */
package jp.evvetro.android;

import android.location.Location;

import java.util.List;

/**
 * A polygonal geo area given by its corners.
 */
public class PPGeoAreaPolygon extends PPGeoArea {
    private final List<Location> coordinates;

    /**
     * The corner list is kept as passed.
     */
    public PPGeoAreaPolygon(String id, String name, List<String> wifis, List<Location> coordinates) {
        super(id, name, wifis);
        this.coordinates = coordinates;
    }

    public List<Location> getCoordinates() {
        return coordinates;
    }
}
