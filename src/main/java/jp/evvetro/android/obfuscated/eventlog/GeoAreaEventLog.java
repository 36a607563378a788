/*
 * Writes one info line to the Android log under tag PPSDK for each area entry or exit, giving the
 * area id, name and session id. The context parameters are not used.
 */
package jp.evvetro.android.obfuscated.eventlog;

import android.content.Context;
import android.util.Log;

import jp.evvetro.android.PPGeoAreaResult;

/**
 * Event log of geo-area entries and exits (system log).
 */
public final class GeoAreaEventLog {
    public static void logEnter(Context context, PPGeoAreaResult result) {
        log("enter", result);
    }

    public static void logLeave(Context context, PPGeoAreaResult result) {
        log("leave", result);
    }

    private static void log(String event, PPGeoAreaResult result) {
        // getPpGeoArea() is called twice, so a result whose area is null would throw here.
        Log.i("PPSDK", "geoarea " + event + " id=" + result.getPpGeoArea().getId()
                + " name=" + result.getPpGeoArea().getName() + " session=" + result.getGeoAreaSessionID());
    }
}
