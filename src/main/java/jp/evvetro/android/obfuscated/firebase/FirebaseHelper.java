/*
 * Gives the SDK the default FirebaseApp, creating it from the app's resources when none exists
 * yet.
 */
package jp.evvetro.android.obfuscated.firebase;

import android.content.Context;

import com.google.firebase.FirebaseApp;

import java.util.List;

/**
 * Gives the SDK the app's Firebase instance, creating it on first use.
 */
public final class FirebaseHelper {
    private static final FirebaseHelper instance = new FirebaseHelper();

    public static FirebaseHelper getInstance() {
        return instance;
    }

    public synchronized void initialize(Context context) {
        List<FirebaseApp> apps = FirebaseApp.getApps(context);
        // Initializes only when no FirebaseApp exists, so repeated calls, or an app already set up
        // by the host, are left alone.
        if (apps.isEmpty()) FirebaseApp.initializeApp(context);
    }

    public FirebaseApp getFirebaseApp(Context context) {
        initialize(context);
        // Returns the default app; FirebaseApp.getInstance throws IllegalStateException if there
        // is still none.
        return FirebaseApp.getInstance();
    }
}
