package jp.evvetro.android.obfuscated.alarm;

import android.content.Context;

import java.util.Timer;
import java.util.TimerTask;

import jp.evvetro.android.obfuscated.detect.BeaconDetector;
import jp.evvetro.android.obfuscated.prefs.PreferenceStore;

/**
 * Scans again a minute later to see whether the user left the base beacon. The flag
 * "pp_beacon_depart_alarm_flag" in "pp_alarm" is set while the check is pending.
 */
public final class BeaconDepartAlarm {
    private static final BeaconDepartAlarm instance = new BeaconDepartAlarm();
    private final Timer timer = new Timer("BeaconDepartAlarm", true);

    public static BeaconDepartAlarm getInstance() {
        return instance;
    }

    public void schedule(final Context context) {
        PreferenceStore.put(context, "pp_alarm", "pp_beacon_depart_alarm_flag", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                PreferenceStore.put(context, "pp_alarm", "pp_beacon_depart_alarm_flag", false);
                BeaconDetector.getInstance().start(context);
            }
        }, 60 * 1000L);
    }
}
