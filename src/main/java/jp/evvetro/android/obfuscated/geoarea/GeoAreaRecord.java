package jp.evvetro.android.obfuscated.geoarea;

import jp.evvetro.android.obfuscated.model.GeoArea;

/**
 * A session that also keeps the area it is in (polygon areas).
 */
public class GeoAreaRecord extends GeoAreaSession {
    GeoArea geoArea;

    public GeoArea getGeoArea() {
        return geoArea;
    }
}
