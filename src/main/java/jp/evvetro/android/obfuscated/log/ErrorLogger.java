package jp.evvetro.android.obfuscated.log;

import android.content.Context;
import android.util.Log;

/**
 * Writes the SDK's error reports to the system log.
 */
public final class ErrorLogger {
    public static void log(Context context, String message) {
        Log.w("PPSDK", message);
    }
}
