package jp.evvetro.android.obfuscated.model;

/**
 * One corner (or the center) of a geo area, in decimal degrees; radius in metres.
 */
public class GeoAreaCoordinate {
    public int geoAreaId;
    public int num;
    public double latitude;
    public double longitude;
    public int radius;
}
