package jp.evvetro.android.obfuscated.geoarea;

/**
 * A tag of a geo area.
 */
public class GeoAreaTag {
    public int geoAreaId;
    public String tagId;
    public String tagName;
}
