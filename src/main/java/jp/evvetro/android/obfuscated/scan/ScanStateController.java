/*
 * Process-wide switch that starts or stops the GeoAreaDetector singleton.
 */
package jp.evvetro.android.obfuscated.scan;

import android.content.Context;

import jp.evvetro.android.obfuscated.detect.GeoAreaDetector;

/**
 * Turns geo-area scanning on or off.
 */
public final class ScanStateController {
    private static ScanStateController instance;
    private final Context context;

    private ScanStateController(Context context) {
        this.context = context;
    }

    public static synchronized ScanStateController getInstance(Context context) {
        // Keeps the application context, so the singleton does not hold on to an activity; later
        // callers' contexts are ignored.
        if (instance == null) instance = new ScanStateController(context.getApplicationContext());
        return instance;
    }

    public void setActive(boolean active) {
        if (active) {
            GeoAreaDetector.getInstance().start(context);
        } else {
            GeoAreaDetector.getInstance().stop(context);
        }
    }
}
