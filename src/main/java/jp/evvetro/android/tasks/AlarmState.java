package jp.evvetro.android.tasks;

import android.content.Context;

import jp.evvetro.android.obfuscated.detect.BeaconDetector;

public final class AlarmState {
    /** Active while the beacon scan runs. */
    public static boolean isActive(Context context) {
        return BeaconDetector.getInstance().isScanning();
    }
}
