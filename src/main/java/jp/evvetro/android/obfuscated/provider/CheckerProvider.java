/*
 * Creates device checkers on demand; each call returns a new instance, and no checker is cached.
 */
package jp.evvetro.android.obfuscated.provider;

import android.content.Context;

import jp.evvetro.android.obfuscated.checker.BluetoothChecker;
import jp.evvetro.android.obfuscated.checker.GpsChecker;
import jp.evvetro.android.obfuscated.checker.WifiChecker;

public final class CheckerProvider {
    public static GpsChecker getGpsChecker(Context context) {
        return new GpsChecker();
    }

    /** The checker that decides whether device checks apply when areas are stored. */
    public static GpsChecker getDetectionChecker(Context context) {
        // Gives the same kind of checker as getGpsChecker, as a separate new instance.
        return getGpsChecker(context);
    }

    public static WifiChecker getWifiChecker(Context context) {
        return new WifiChecker();
    }

    public static BluetoothChecker getBluetoothChecker(Context context) {
        return new BluetoothChecker();
    }
}
