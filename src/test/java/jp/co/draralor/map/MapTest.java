package jp.co.draralor.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.function.BooleanSupplier;

import jp.co.draralor.common.LatLon;
import jp.co.draralor.libs.vmap.VMapLib;
import jp.co.draralor.sharedModuleIF.CommModuleIF;
import jp.co.draralor.walknavi.AppCmm;
import jp.co.draralor.walknavi.AppStart;
import jp.co.draralor.walknavi.WalkNaviActivity;
import jp.co.draralor.walknavi.settings.AppPrefFile;
import jp.co.draralor.walknavi.vmap.R;

/** J2, J4: the map's zoom buttons, dragging, auto-compass and compass; maputiljni distances and datum. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

    /**
     * Static state lives as long as the process, and all tests share one. From/to pin animations
     * never end under Robolectric (nothing draws), so their busy flag would block map buttons.
     */
    public static void freshStatics() {
        CommModuleIF.setAnimationBusyFlag(false);
        AppPrefFile.setAutoCompassMode(0);
    }

    @Before
    public void freshProcess() {
        freshStatics();
    }

    /** Idles the main looper until cond holds (map animations run on their own threads). */
    public static void await(BooleanSupplier cond, long ms) throws InterruptedException {
        // counted in real sleeps: the clocks the code reads only move as the looper is idled
        for (long t = 0; t < ms && !cond.getAsBoolean(); t += 20) {
            AppStart.idle(50);
            Thread.sleep(20);
        }
        assertTrue("condition not met in " + ms + " ms", cond.getAsBoolean());
    }

    static float angle() {
        float a = VMapLib.getMapValue(VMapLib.VALUETYPE_ANGLE) % 360;
        return a < 0 ? a + 360 : a;
    }

    /** J2: zoom out and in by one level each; a drag carries the point under the finger along. */
    @Test
    public void zoomButtonsAndDragMoveTheMap() throws Exception {
        WalkNaviActivity main = AppStart.launch();
        MapView map = AppCmm.getMapView();
        float z = map.getZoom();
        main.findViewById(R.id.zoomDownButton).performClick();
        await(() -> Math.abs(map.getZoom() - (z - 1)) < 0.01, 10000);
        main.findViewById(R.id.zoomUpButton).performClick();
        await(() -> Math.abs(map.getZoom() - z) < 0.01, 10000);

        int x = MapView.getHomeposX(), y = MapView.getHomeposY();
        LatLon under = map.getLatLngAtHomePosition();
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x + 60, y + 40, 0));
        AppStart.idle(300); // a slow drag: no fling
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x + 60, y + 40, 0));
        LatLon now = map.getLatLng(x + 60, y + 40);
        assertTrue(MapUtil.getDistance(under, now) < 2);
        assertTrue(MapUtil.getDistance(under, map.getLatLngAtHomePosition()) > 20);
    }

    /** J2: auto-compass in map mode turns the map to the heading; the compass turns it back to north. */
    @Test
    public void autoCompassTurnsTheMapAndCompassTurnsItBackNorth() throws Exception {
        WalkNaviActivity main = AppStart.launch();
        SensorManager sm = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager ssm = shadowOf(sm);
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        ssm.addSensor(accel);
        ssm.addSensor(magnetic);
        assertEquals(0, AppPrefFile.getAutoCompassMode());
        main.findViewById(R.id.map_autocompass).performClick(); // icon rotation
        main.findViewById(R.id.map_autocompass).performClick(); // map rotation
        assertEquals(2, AppPrefFile.getAutoCompassMode());
        await(() -> ssm.getListeners().size() > 0, 10000);

        // lying flat, top of the phone to the east
        ssm.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel)
                .setValues(new float[] {0, 0, 9.8f}).build());
        ssm.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetic)
                .setValues(new float[] {-20, 0, -40}).build());
        await(() -> Math.abs(angle() - 270) < 0.01, 10000);
        Thread.sleep(200); // the turn's last frame

        main.findViewById(R.id.compassImageView).performClick();
        AppStart.idle(300);
        assertEquals(0, angle(), 0.01);
        assertEquals(1, AppPrefFile.getAutoCompassMode());
    }

    static void longPress(MapView map, float x, float y) {
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        AppStart.idle(800);
        map.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    static void tap(MapView map, float x, float y) {
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppStart.idle(400);
    }

    static String popupName() {
        Dialog tip = ShadowDialog.getLatestDialog();
        return tip != null && tip.isShowing() ? ((TextView) tip.findViewById(R.id.poi_tip_name1)).getText().toString() : null;
    }

    /** J4: a long press names the point (station from the local data, else the address server); its pin reopens it. */
    @Test
    public void longPressShowsPointNameAndPinReopensIt() throws Exception {
        AppStart.launch();
        MapView map = AppCmm.getMapView();
        map.moveTo(MapUtil.itrf2tokyo(new LatLon(35.681236, 139.767125))); // Tokyo station
        AppStart.idle(100);
        int x = MapView.getHomeposX(), y = MapView.getHomeposY();
        longPress(map, x, y);
        await(() -> "東京駅".equals(popupName()), 10000);

        tap(map, 10, 10); // closes the popup
        assertEquals(null, popupName());
        float[] pin = map.getScreenPosition(MapUtil.itrf2tokyo(new LatLon(35.681236, 139.767125)));
        assertEquals('I', map.getIconId((int) pin[0], (int) pin[1] - 5) >> 16);
        tap(map, pin[0], pin[1] - 5);
        await(() -> "東京駅".equals(popupName()), 10000);

        tap(map, 10, 10);
        LatLon park = MapUtil.itrf2tokyo(new LatLon(35.657000, 139.748000)); // no station near
        map.moveTo(park);
        AppStart.idle(100);
        longPress(map, x, y);
        await(() -> "港区芝公園付近".equals(popupName()), 10000);
    }

    /** maputiljni: distance between two known stations, and the datum shift and its round trip. */
    @Test
    public void distanceAndDatumFromMapUtil() {
        // Tokyo and Shinjuku stations, Tokyo datum
        LatLon tokyo = MapUtil.itrf2tokyo(new LatLon(35.681236, 139.767125));
        LatLon shinjuku = MapUtil.itrf2tokyo(new LatLon(35.690921, 139.700258));
        assertEquals(6134, MapUtil.getDistance(tokyo, shinjuku), 40);
        // the Tokyo datum lies about 11.6" south and 11.6" east of the world datum here
        assertEquals(-11600, tokyo.mslat() - new LatLon(35.681236, 139.767125).mslat(), 300);
        assertEquals(11550, tokyo.mslon() - new LatLon(35.681236, 139.767125).mslon(), 300);
        LatLon back = MapUtil.tokyo2itrf(tokyo);
        assertEquals(35.681236, back.lat(), 0.00002);
        assertEquals(139.767125, back.lon(), 0.00002);
    }
}
