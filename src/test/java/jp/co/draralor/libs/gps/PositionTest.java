package jp.co.draralor.libs.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import jp.co.draralor.common.LatLon;
import jp.co.draralor.map.MapTest;
import jp.co.draralor.map.MapUtil;
import jp.co.draralor.map.MapView;
import jp.co.draralor.walknavi.AppCmm;
import jp.co.draralor.walknavi.AppStart;
import jp.co.draralor.walknavi.WalkNaviActivity;
import jp.co.draralor.walknavi.settings.AppPrefFile;
import jp.co.draralor.walknavi.theme.ThemeManager;
import jp.co.draralor.walknavi.vmap.R;

/** J3: a platform fix reaches the map through GPSService, GPSLib and the activity's receiver. */
@RunWith(RobolectricTestRunner.class)
public class PositionTest {

    /** Runs the services the app started, as Android would (Robolectric only records them). */
    public static ServiceController<GPSService> runGpsService() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<GPSService> service = null;
        Intent i;
        int id = 0;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (GPSService.class.getName().equals(i.getComponent().getClassName())) {
                service = service == null ? Robolectric.buildService(GPSService.class, i).create() : service.withIntent(i);
                service.startCommand(0, ++id);
            }
        }
        assertTrue("GPSService was not started", service != null);
        return service;
    }

    @Test
    public void fixBecomesCurrentPointAndStaleFixTimesOut() throws Exception {
        WalkNaviActivity main = AppStart.launch();
        ServiceController<GPSService> service = runGpsService();
        AppStart.feedLocation(35.690921, 139.700258);
        AppStart.idle(300);
        View gps = main.findViewById(R.id.map_gps);
        assertEquals(ThemeManager.getTheme(AppPrefFile.getAppTheme()).get("ICON_MAP_LOCATION_ON"), gps.getTag());

        gps.performClick();
        MapView map = AppCmm.getMapView();
        LatLon fix = MapUtil.itrf2tokyo(new LatLon(35.690921, 139.700258));
        MapTest.await(() -> MapUtil.getDistance(fix, map.getLatLngAtHomePosition()) < 2, 10000);

        // no newer fix for more than 5 s: the watchdog's timeout turns the button red
        MapTest.await(() -> Integer.valueOf(R.drawable.mapitem_style01_btn_gps_r).equals(gps.getTag()), 15000);
        service.destroy();
    }
}
