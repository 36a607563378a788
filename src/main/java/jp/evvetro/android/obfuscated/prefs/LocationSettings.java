/*
 * Reports whether the device's location setting is on; false when no location service is
 * available.
 */
package jp.evvetro.android.obfuscated.prefs;

import android.content.Context;
import android.location.LocationManager;

public final class LocationSettings {
    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && lm.isLocationEnabled();
    }
}
