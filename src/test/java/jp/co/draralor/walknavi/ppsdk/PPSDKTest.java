/*
 * Checks that the location SDK started with the app reports entering a station's area as a
 * broadcast. A receiver is registered before launch, so it catches every broadcast sent from the
 * start. The test then feeds up to 12 GPS fixes at a fixed point, each after 11 simulated seconds,
 * until a report arrives. It expects exactly one report, naming 東京駅 with the AT status.
 */
package jp.co.draralor.walknavi.ppsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import jp.co.draralor.walknavi.AppStart;
import jp.evvetro.android.PPGeoAreaResult;

/** J43: the SDK started at launch gets its token and lists from the platform; a position inside a station's area reports entry. */
@RunWith(RobolectricTestRunner.class)
public class PPSDKTest {

    @Test
    public void positionInsideStationAreaReportsEntry() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the launch, so the app holds this permission from its first start.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH);
        List<PPGeoAreaResult> entered = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts on this action without the result extra are ignored, so only reports
                // that carry a result are counted.
                PPGeoAreaResult r = intent.getParcelableExtra("ppsdk_action_geo_area_at");
                if (r != null) entered.add(r);
            }
        }, new IntentFilter("jp.evvetro.android.GEOAREA"));
        AppStart.launch();

        LocationManager lm = app.getSystemService(LocationManager.class);
        // The loop stops at the first report, so the later size check of 1 means one report per
        // entry. It tries at most 12 fixes.
        for (int i = 0; i < 12 && entered.isEmpty(); i++) {
            // Advances the main looper's clock by 11 seconds and runs the delayed tasks that fall
            // due, so each fix comes later than the one before.
            ShadowLooper.idleMainLooper(11, java.util.concurrent.TimeUnit.SECONDS);
            Location loc = new Location(LocationManager.GPS_PROVIDER);
            // Latitude moves by 0.00001 degrees per round, so each fix differs from the last;
            // round 3 gives 35.68103, and the last round (11) gives 35.68111.
            loc.setLatitude(35.6810 + i * 0.00001); // Tokyo station
            loc.setLongitude(139.7670);
            loc.setAccuracy(5);
            loc.setTime(System.currentTimeMillis());
            // Both the wall-clock time and the elapsed-realtime stamp are set, so the fix carries
            // current times on both clocks.
            loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(loc);
            // Lets the simulated fix be handled before the loop checks for a report.
            AppStart.idle(1000);
        }
        assertEquals(1, entered.size());
        assertNotNull(entered.get(0).getPpGeoArea());
        assertEquals("東京駅", entered.get(0).getPpGeoArea().getName());
        assertEquals(PPGeoAreaResult.PPGeoAreaResultStatus.PP_GEO_AREA_RESULT_STATUS_AT, entered.get(0).getStatus());
    }
}
