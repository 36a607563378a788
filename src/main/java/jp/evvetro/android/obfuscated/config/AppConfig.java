/*
 * Gives typed access to the key-value map of app_config.json. Numbers are parsed again on every
 * call, not cached.
 */
package jp.evvetro.android.obfuscated.config;

import java.util.HashMap;

/**
 * The fields of app_config.json the SDK uses. Missing or non-numeric numbers read as 0.
 */
public final class AppConfig {
    private final HashMap<String, String> map;

    public AppConfig(HashMap<String, String> map) {
        this.map = map;
    }

    private int getInt(String key) {
        try {
            // A missing key passes null to parseInt, which throws NumberFormatException, so it
            // falls to 0 the same way a non-numeric value does.
            return Integer.parseInt(map.get(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getCreated() {
        return map.get("created");
    }

    public int getStatusCode() {
        return getInt("status_code");
    }

    public int getGeoAreaDetectLimit() {
        return getInt("geoarea_detect_limit");
    }

    public int getBeaconDetectLimit() {
        return getInt("beacon_detect_limit");
    }

    public boolean getGeoAreaPolygonEnable() {
        // Only the exact value 1 turns polygons on; 0, 2 and unreadable values all read as off.
        return getInt("geoarea_polygon_enable") == 1;
    }
}
