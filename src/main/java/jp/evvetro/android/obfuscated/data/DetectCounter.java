/*
 * Reads the daily detection counts, limits and limit switches from the "pp_app_config"
 * preferences; nothing in this class writes them. isScanEnabled combines the geo-area switch,
 * count and limit into one answer.
 */
package jp.evvetro.android.obfuscated.data;

import android.content.Context;

import jp.evvetro.android.obfuscated.prefs.PreferenceStore;

/**
 * Daily detection counts and limits kept in "pp_app_config" (written by AppConfigRequest and
 * DetectLimitScheduler).
 */
public final class DetectCounter {
    private static final String FILE = "pp_app_config";

    public static long getAlarmTime(Context context) {
        return PreferenceStore.getLong(context, FILE, "pp_config_alarm_date_time");
    }

    public static int getGeoAreaCount(Context context) {
        // Reads 0 before any count has been stored.
        return PreferenceStore.get(context, FILE, "pp_geoarea_detect_count", 0);
    }

    public static int getBeaconCount(Context context) {
        return PreferenceStore.get(context, FILE, "pp_beacon_detect_count", 0);
    }

    public static boolean isGeoAreaDetectEnabled(Context context) {
        return PreferenceStore.get(context, FILE, "pp_geoarea_detect_limit_enable");
    }

    public static boolean isBeaconDetectEnabled(Context context) {
        return PreferenceStore.get(context, FILE, "pp_beacon_detect_limit_enable");
    }

    /** Scanning stays on unless the enabled geo-area limit is used up. */
    public static boolean isScanEnabled(Context context) {
        // With the limit switched on, a count of 4 against a limit of 5 gives true, and a count of
        // 5 gives false. If no limit is stored, it reads as 0, so scanning turns off as soon as
        // the switch is on.
        return !isGeoAreaDetectEnabled(context)
                || getGeoAreaCount(context) < PreferenceStore.get(context, FILE, "pp_geoarea_detect_limit", 0);
    }
}
