/*
 * A circle area whose center and radius are parcelled after the base fields by PPGeoArea.
 */
package jp.evvetro.android;

import android.location.Location;

import java.util.List;

/**
 * A circular geo area: center and radius in metres.
 */
public class PPGeoAreaCircle extends PPGeoArea {
    private final Location center;
    private final int radius;

    /**
     * Center and radius are stored as given, without checks.
     */
    public PPGeoAreaCircle(String id, String name, List<String> wifis, Location center, int radius) {
        super(id, name, wifis);
        this.center = center;
        this.radius = radius;
    }

    public Location getCenter() {
        return center;
    }

    public int getRadius() {
        return radius;
    }
}
