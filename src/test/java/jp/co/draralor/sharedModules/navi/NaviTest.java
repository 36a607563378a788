package jp.co.draralor.sharedModules.navi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

import jp.co.draralor.common.LatLon;
import jp.co.draralor.libs.gps.GPSService;
import jp.co.draralor.libs.wrt.WrtLib;
import jp.co.draralor.libs.wrt.WrtNodeInfo;
import jp.co.draralor.map.MapTest;
import jp.co.draralor.map.MapUtil;
import jp.co.draralor.map.MapView;
import jp.co.draralor.suggest.SuggestDialog;
import jp.co.draralor.walknavi.AppCmm;
import jp.co.draralor.walknavi.AppStart;
import jp.co.draralor.walknavi.AppStat;
import jp.co.draralor.walknavi.WalkNaviActivity;
import jp.co.draralor.walknavi.routesearch.ShareMenuDialog;
import jp.co.draralor.walknavi.settings.AppPrefFile;
import jp.co.draralor.walknavi.vmap.R;

/** J7, J8: walking navigation on a searched route and on the demo route, to arrival. */
@RunWith(RobolectricTestRunner.class)
public class NaviTest {

    private ServiceController<GPSService> gps;

    @Before
    public void freshProcess() {
        MapTest.freshStatics();
    }

    @After
    public void stopGps() {
        if (gps != null) {
            gps.destroy();
        }
    }

    static String text(WalkNaviActivity main, int id) {
        TextView v = main.findViewById(id);
        return v == null ? null : v.getText().toString();
    }

    static boolean routeInView(MapView map) {
        for (WrtNodeInfo n : WrtLib.getNodeList()) {
            float[] p = map.getScreenPosition(n.getLatLng());
            if (p[0] < 0 || p[0] > MapView.getScreenWidth() || p[1] < MapView.getViewportMarginTop()
                    || p[1] > MapView.getScreenHeight() - MapView.getViewportMarginBottom()) {
                return false;
            }
        }
        return true;
    }

    /** J8: the English demo route from the share menu (debug row), then the simulated walk along it. */
    @Test
    public void demoRouteSimulatedNavigationArrives() throws Exception {
        WalkNaviActivity main = AppStart.launch();
        AppPrefFile.setDbg("DBG_MLANG_DEMO", true);
        ShareMenuDialog menu = new ShareMenuDialog();
        menu.setListener(action -> { });
        menu.show(main.getSupportFragmentManager(), "ShareMenuDialog");
        AppStart.idle(300);
        menu.getDialog().findViewById(R.id.btn_share_menu_mlang_en).performClick();
        MapTest.await(() -> AppStat.getViewMode() == 7, 10000);
        assertEquals("Start～Destination", text(main, R.id.walk_route_title_text));
        // J2 full-route button: after zooming in, the whole route is brought back into view
        MapView map = AppCmm.getMapView();
        float fit = map.getZoom();
        main.findViewById(R.id.zoomUpButton).performClick();
        MapTest.await(() -> map.getZoom() > fit + 0.9, 10000);
        main.findViewById(R.id.zoomUpButton).performClick();
        MapTest.await(() -> map.getZoom() > fit + 1.9, 10000);
        assertFalse(routeInView(map));
        main.findViewById(R.id.fullRouteBtn).performClick();
        MapTest.await(() -> routeInView(map), 10000);

        main.findViewById(R.id.walk_route_footer_navi_button).performClick();
        MapTest.await(() -> AppStat.getViewMode() == 2, 10000);
        View demo = main.findViewById(R.id.navi_start_demo);
        assertEquals(View.VISIBLE, demo.getVisibility());
        View box = main.findViewById(R.id.navi_guide_box_frame);
        for (int i = 0; i < 5; i++) {
            box.performClick();
        }
        assertEquals(View.GONE, demo.getVisibility());
        AppStart.idle(1100); // a pause restarts the count
        for (int i = 0; i < 5; i++) {
            box.performClick();
        }
        assertEquals(View.VISIBLE, demo.getVisibility());
        demo.performClick();
        MapTest.await(() -> AppStat.getViewMode() == 3, 10000);
        MapTest.await(() -> "You have arrived at the destination.".equals(text(main, R.id.navi_guide_info_text)), 70000);
    }

    /** A platform fix at a Tokyo-datum point. */
    static void feed(LatLon tokyo) {
        LatLon w = MapUtil.tokyo2itrf(tokyo);
        AppStart.feedLocation(w.lat(), w.lon());
    }

    /** The walker stands at p: two fixes a second apart (a jump alone is dropped as too fast). */
    static void stayAt(LatLon p) {
        AppStart.idle(1100); // the receiver takes one fix a second
        feed(p);
        AppStart.idle(1100);
        feed(p);
        AppStart.idle(100);
    }

    static LatLon between(LatLon a, LatLon b, double f) {
        return new LatLon(a.mslat() + (int) ((b.mslat() - a.mslat()) * f), a.mslon() + (int) ((b.mslon() - a.mslon()) * f));
    }

    /** J6 then J7: walking route Tokyo station → Yurakucho station (pins, not exits), navigation started there. */
    List<WrtNodeInfo> startWalkNavi(WalkNaviActivity main) throws Exception {
        gps = AppStart.runServices();
        stayAt(MapUtil.itrf2tokyo(new LatLon(35.681236, 139.767125)));
        main.onPointSelected(AppCmm.getPoiSearchLib().searchByName(1, 0, null, "東京", 1)[0], SuggestDialog.DEPART);
        main.onPointSelected(AppCmm.getPoiSearchLib().searchByName(1, 0, null, "有楽町", 1)[0], SuggestDialog.ARRIVE);
        main.findViewById(R.id.searchRouteButton).performClick();
        MapTest.await(() -> main.getSupportFragmentManager().findFragmentByTag("ExitPreferenceDialog") != null, 10000);
        AppStart.idle(100);
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ExitPreferenceDialog"))
                .getDialog().findViewById(R.id.walk_route_use_pin).performClick();
        MapTest.await(() -> main.findViewById(R.id.btn_map_start_navi) != null, 10000);
        main.findViewById(R.id.btn_map_start_navi).performClick();
        MapTest.await(() -> AppStat.getViewMode() == 2 && WrtNavi.isRunning(), 10000);
        return WrtLib.getNodeList();
    }

    /** J7: fixes on the route count down the remaining distance; within 30 m of the goal is arrival. */
    @Test
    public void walkingNavigationFollowsFixesToArrival() throws Exception {
        WalkNaviActivity main = AppStart.launch();
        List<WrtNodeInfo> nodes = startWalkNavi(main);
        assertEquals("残り 1000m 約15分", text(main, R.id.navi_guide_info_text));
        stayAt(between(nodes.get(0).getLatLng(), nodes.get(1).getLatLng(), 0.5));
        MapTest.await(() -> "残り 700m 約10分".equals(text(main, R.id.navi_guide_info_text)), 10000);
        assertEquals("340m先", text(main, R.id.navi_distance));
        // 10 m past the goal: no foot on the last link (getProjectionPoint -11), the goal counts
        stayAt(between(nodes.get(1).getLatLng(), nodes.get(2).getLatLng(), 1.03));
        MapTest.await(() -> "目的地に到着しました。".equals(text(main, R.id.navi_guide_info_text)), 10000);
        assertEquals("目的地に到着しました。", text(main, R.id.base_msg_textview));
    }

    /** J7: off the route (over 50 m), the re-search button searches again from where the walker is. */
    @Test
    public void offRouteReSearchStartsFromCurrentPosition() throws Exception {
        WalkNaviActivity main = AppStart.launch();
        List<WrtNodeInfo> nodes = startWalkNavi(main);
        LatLon mid = between(nodes.get(0).getLatLng(), nodes.get(1).getLatLng(), 0.5);
        LatLon off = new LatLon(mid.mslat(), mid.mslon() + 3600); // about 90 m east of the route
        stayAt(off);
        main.findViewById(R.id.btn_navi_research).performClick();
        MapTest.await(() -> AppStat.getViewMode() == 7, 10000);
        assertTrue(MapUtil.getDistance(off, WrtLib.getNodeList().get(0).getLatLng()) < 2);
        assertEquals("現在地～有楽町駅", text(main, R.id.walk_route_title_text));
    }
}
