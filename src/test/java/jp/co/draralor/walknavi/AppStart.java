package jp.co.draralor.walknavi;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import jp.co.draralor.libs.gps.GPSService;


/** Starts the app as Android does from the launcher, with the stand-in server running. */
public final class AppStart {

    private static ServiceController<GPSService> gpsService;

    private AppStart() {
    }

    /** Feeds a position (WGS84 degrees) to the platform location provider. */
    public static void feedLocation(double lat, double lon) {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        loc.setAccuracy(5);
        loc.setTime(System.currentTimeMillis());
        // the platform drops a fix no newer (in elapsed realtime) than the last one it handed on
        loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(loc);
    }

    /** Runs the services the app started since the last call, as Android does (Robolectric only records them). */
    public static ServiceController<GPSService> runServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent i;
        int id = 0;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (GPSService.class.getName().equals(i.getComponent().getClassName())) {
                gpsService = gpsService == null ? Robolectric.buildService(GPSService.class, i).create() : gpsService.withIntent(i);
                gpsService.startCommand(0, ++id);
            }
        }
        return gpsService;
    }

    /** Runs the main looper for the given time, letting background replies land. */
    public static void idle(long ms) {
        for (long t = 0; t < ms; t += 50) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The views that show on screen, one a line: id name, class and text. */
    public static String describe(android.view.View v) {
        StringBuilder sb = new StringBuilder();
        describe(v, "", sb);
        return sb.toString();
    }

    private static void describe(android.view.View v, String indent, StringBuilder sb) {
        if (!v.isShown()) {
            return;
        }
        String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "-";
        sb.append(indent).append(id).append(' ').append(v.getClass().getSimpleName());
        if (v instanceof android.widget.TextView) {
            sb.append(" \"").append(((android.widget.TextView) v).getText()).append('"');
        }
        sb.append('\n');
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                describe(g.getChildAt(i), indent + "  ", sb);
            }
        }
    }

    /** The activity as Android re-creates it (rotation, process restore) from the state the shown one saves. */
    public static WalkNaviActivity restore(WalkNaviActivity shown) {
        android.os.Bundle saved = new android.os.Bundle();
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(shown, saved);
        WalkNaviActivity again = Robolectric.buildActivity(WalkNaviActivity.class, shown.getIntent()).setup(saved).get();
        idle(1000);
        return again;
    }

    /** Launcher intent → StartupActivity → (splash) → WalkNaviActivity, resumed. */
    public static WalkNaviActivity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), 500);
    }

    /** StartupActivity started with the given intent, then the activity it starts; settle ms of idling after. */
    public static WalkNaviActivity launch(Intent start, long settle) throws Exception {
        standin.Server.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // Android creates the manifest's providers before any activity; Robolectric leaves it to us.
        Robolectric.setupContentProvider(com.google.firebase.provider.FirebaseInitProvider.class,
                app.getPackageName() + ".firebaseinitprovider");
        feedLocation(35.681236, 139.767125);
        Robolectric.buildActivity(StartupActivity.class, start).setup();
        idle(600);
        Intent next = shadowOf(app).getNextStartedActivity();
        WalkNaviActivity main = Robolectric.buildActivity(WalkNaviActivity.class, next).setup().get();
        gpsService = null;
        runServices();
        idle(500);
        // the position source now runs: its next fix reaches the app
        feedLocation(35.681236, 139.767125);
        idle(settle);
        return main;
    }
}
