package jp.evvetro.android.obfuscated.exception;

import android.util.Log;

/**
 * Turns an exception into the text that ErrorLogger records.
 */
public final class ExceptionFormatter {
    public static String format(Exception e) {
        return Log.getStackTraceString(e);
    }
}
