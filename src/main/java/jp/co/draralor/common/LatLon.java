/*
 * Holds a position in both degrees and integer milliseconds of arc, fixing both forms at
 * construction. Equality, hashing and isSameLocation use only the millisecond values, while height
 * and index ride along. The string helpers format either form with a fixed decimal separator.
 */
package jp.co.draralor.common;

import java.util.Locale;

public class LatLon implements Cloneable {
    /**
     * 60 minutes times 60 seconds times 1000 milliseconds per degree.
     */
    private static final int DEGREE_TO_MILLISECONDS = 3600000;
    private double lat = 0D;
    private double lon = 0D;
    private int mslat = 0;
    private int mslon = 0;
    private int height = 0;
    private int index = 0;

    public LatLon(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
        // Truncates toward zero, so 35.1234567 degrees stores 126444444 ms, while lat() still
        // returns the exact input double.
        this.mslat = deg2ms(this.lat);
        this.mslon = deg2ms(this.lon);
    }

    public LatLon(double lat, double lon, int index) {
        this.lat = lat;
        this.lon = lon;
        this.mslat = deg2ms(this.lat);
        this.mslon = deg2ms(this.lon);
        this.index = index;
    }

    public LatLon(int mslat, int mslon) {
        // Here the int values are kept as given, and the degrees are derived from them by
        // division, so 126444444 gives about 35.1234567.
        this.lat = ms2deg(mslat);
        this.lon = ms2deg(mslon);
        this.mslat = mslat;
        this.mslon = mslon;
    }

    public LatLon(int mslat, int mslon, int index) {
        this.lat = ms2deg(mslat);
        this.lon = ms2deg(mslon);
        this.mslat = mslat;
        this.mslon = mslon;
        this.index = index;
    }

    @Override
    public LatLon clone() {
        LatLon clone = null;
        try {
            // Every field is a primitive, so the shallow copy is fully independent.
            clone = (LatLon) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return clone;
    }

    public double lat() { return lat; }

    public double lon() { return lon; }

    public int mslat() { return mslat; }

    public int mslon() { return mslon; }

    public int getIndex() { return index; }

    public void setHeight(int height) { this.height = height; }

    public int getHeight() { return height; }

    @Override
    public String toString() {
        return this.getClass().getSimpleName()
                + String.format(Locale.ROOT, "[lat=%.6f, lon=%.6f, mslat=%d, mslon=%d]", lat, lon, mslat, mslon);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof LatLon)) return false;
        LatLon objLatLon = (LatLon) obj;
        if (objLatLon == null) return false;

        // Points whose degree values truncate to the same milliseconds are equal, even if their
        // height or index differ.
        return this.mslat == objLatLon.mslat && this.mslon == objLatLon.mslon;
    }

    @Override
    public int hashCode() {
        return 31 * mslat + mslon;
    }

    public boolean isSameLocation(LatLon otherLatLon) {
        return this.mslat == otherLatLon.mslat && this.mslon == otherLatLon.mslon;
    }

    public String toDegreeString() {
        // Locale.ROOT keeps a dot as the decimal separator whatever the default locale.
        return String.format(Locale.ROOT, "%.6f,%.6f", lat, lon);
    }

    public String toMillisecondString() {
        return String.format(Locale.ROOT, "%d,%d", mslat, mslon);
    }

    public String toSpacedDegreeString() {
        return String.format(Locale.ROOT, "%.6f, %.6f", lat, lon);
    }

    public String toSpacedMillisecondString() {
        return String.format(Locale.ROOT, "%d, %d", mslat, mslon);
    }

    private int deg2ms(double lat_or_lon) {
        // An int fits values up to about 596 degrees, so any valid latitude or longitude fits.
        return (int) (lat_or_lon * DEGREE_TO_MILLISECONDS);
    }

    private double ms2deg(int mslat_or_mslon) {
       return mslat_or_mslon / (double) DEGREE_TO_MILLISECONDS;
    }
}
