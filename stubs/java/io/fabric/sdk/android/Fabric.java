// Stand-in for Fabric (io.fabric.sdk.android:fabric, not served): starting the kits only notes it
// in the Android log, since the Crashlytics stand-in needs no setup.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class Fabric {
    /** Starts the given kits for the application of the given context. */
    public static void with(Context context, Crashlytics... kits) {
        Log.i("Fabric", "Started " + kits.length + " kit(s) for " + context.getPackageName());
    }
}
