/*
 * Subscribes itself to GPS updates, at most every 10 seconds with no minimum distance, delivered
 * on the main looper. Each position is put in an Intent under the extra the geofencing API uses
 * for the triggering location and turned into a GeofencingEvent. That event goes to
 * GeoAreaEventHandler on a background thread. The stored application context doubles as the
 * running flag.
 */
package jp.evvetro.android.obfuscated.detect;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.GeofencingEvent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.evvetro.android.tasks.GeoAreaEventHandler;

/**
 * Feeds every position of the GPS location provider to the geo-area logic, as the geofence event
 * that carries it.
 */
public final class GeoAreaDetector implements LocationListener {
    private static final GeoAreaDetector instance = new GeoAreaDetector();
    /**
     * A single thread runs the handlers one at a time, in the order the positions arrived, away
     * from the main thread.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private Context context;

    public static GeoAreaDetector getInstance() {
        return instance;
    }

    public synchronized void start(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A second start while running returns without subscribing again.
        if (this.context != null) return;
        this.context = context.getApplicationContext();
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000L, 0f, this, Looper.getMainLooper());
    }

    public synchronized void stop(Context context) {
        if (this.context == null) return;
        ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        this.context = null;
    }

    @Override
    public void onLocationChanged(Location location) {
        // A local copy, so a concurrent stop cannot null the context between the check and its use
        // in the task.
        final Context ctx = context;
        if (ctx == null) return;
        Intent intent = new Intent().putExtra("com.google.android.location.intent.extra.triggering_location", location);
        // The event is built on the looper thread; the worker only runs the handler.
        final GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                GeoAreaEventHandler.onGeofenceEvent(ctx, event);
            }
        });
    }
}
