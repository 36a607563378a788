package jp.evvetro.android.obfuscated.poi;

import java.util.List;

/**
 * The POI condition of a notice: POI ids and the geo-area tag they belong to.
 */
public class PoiConfig {
    private List pois;
    private String geoAreaTagId;

    public void setPois(List pois) {
        this.pois = pois;
    }

    public void setGeoAreaTagId(String geoAreaTagId) {
        this.geoAreaTagId = geoAreaTagId;
    }
}
