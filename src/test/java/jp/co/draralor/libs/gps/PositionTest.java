package jp.co.draralor.libs.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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

    @Test
    public void fixBecomesCurrentPointAndStaleFixTimesOut() throws Exception {
        WalkNaviActivity main = AppStart.launch();
        // the start's fix (Tokyo station) reached the app, and so does a later one a second on
        assertTrue(MapUtil.getDistance(MapUtil.itrf2tokyo(new LatLon(35.681236, 139.767125)), GPSLib.getLastLoc()) < 2);
        ServiceController<GPSService> service = AppStart.runServices();
        AppStart.idle(1000);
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
