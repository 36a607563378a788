package jp.evvetro.android.obfuscated.model;

import java.util.List;

import jp.evvetro.android.obfuscated.geoarea.GeoAreaTag;

/**
 * A geo area of the geo-area list: shape type 2 is a polygon with its bounding corners, other
 * shapes a circle given by one coordinate and its radius. wifis holds the access points inside it.
 */
public class GeoArea {
    public int id;
    public int areaType;
    public String name;
    public int shapeType;
    public List<GeoAreaCoordinate> coordinates;
    public List<GeoAreaTag> tags;
    public List<WifiEntry> wifis;
    public double northEastLatitude;
    public double northEastLongitude;
    public double southWestLatitude;
    public double southWestLongitude;
}
