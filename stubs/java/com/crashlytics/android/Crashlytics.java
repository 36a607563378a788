// Stand-in for the Crashlytics kit (com.crashlytics.sdk.android:crashlytics, not served): no crash
// report is sent anywhere; logged exceptions are written to the Android log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    /** Records a non-fatal exception. */
    public static void logException(Throwable throwable) {
        Log.e(TAG, "Non-fatal exception", throwable);
    }
}
