package jp.co.draralor.walknavi.routesearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.co.draralor.common.LatLon;
import jp.co.draralor.common.PointInfo;
import jp.co.draralor.suggest.SuggestDialog;
import jp.co.draralor.walknavi.AppCmm;
import jp.co.draralor.walknavi.AppStart;
import jp.co.draralor.walknavi.Ui;
import jp.co.draralor.walknavi.WalkNaviActivity;
import jp.co.draralor.walknavi.account.PlusModeActivity;
import jp.co.draralor.walknavi.vmap.R;

/** J10 route search, J11 earlier/later routes. */
@RunWith(RobolectricTestRunner.class)
public class TransitSearchTest {

    static PointInfo station(String name) {
        return AppCmm.getPoiSearchLib().searchByName(1, 0, null, name, 1)[0];
    }

    /** Picks from and to as the suggest list does, sets tomorrow 09:00 departure as the time dialog does, taps search. */
    static void tapSearch(WalkNaviActivity main, PointInfo from, PointInfo to) {
        main.onPointSelected(from, SuggestDialog.DEPART);
        main.onPointSelected(to, SuggestDialog.ARRIVE);
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 9);
        c.set(Calendar.MINUTE, 0);
        Search.setDatetime(c);
        Search.setDatetimeType(Search.DEPART_TIME);
        main.findViewById(R.id.searchRouteButton).performClick();
    }

    static WalkNaviActivity search(String from, String to) throws Exception {
        WalkNaviActivity main = AppStart.launch();
        tapSearch(main, station(from), station(to));
        return waitForResult(main);
    }

    static WalkNaviActivity waitForResult(WalkNaviActivity main) {
        waitFor(() -> main.findViewById(R.id.route_search_view_pager) != null
                && main.findViewById(R.id.route_search_view_pager).isShown());
        return main;
    }

    /** Runs the main looper until the condition holds (at most 20 s: replies come from other threads). */
    static void waitFor(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            AppStart.idle(100);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        AppStart.idle(300);
    }

    /** The page the result pager shows. */
    static Fragment shownPage(WalkNaviActivity main) {
        CustomPager pager = main.findViewById(R.id.route_search_view_pager);
        return (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    /** Texts of the shown TextViews with this id under root, in order. */
    static List<String> texts(View root, int id) {
        List<String> out = new ArrayList<>();
        if (!root.isShown()) return out;
        if (root.getId() == id && root instanceof TextView) out.add(((TextView) root).getText().toString());
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(texts(((ViewGroup) root).getChildAt(i), id));
        return out;
    }

    @Before
    public void freshProcess() {
        // static view state lives as long as the process; each test starts as a fresh one
        RouteSearchResultLayout.setShowOverview(true);
        jp.co.draralor.sharedModuleIF.CommModuleIF.setThreadBusyFlag(false);
    }

    @Test
    public void searchShowsOverviewAndRoutesAfterRequestedTime() throws Exception {
        WalkNaviActivity main = search("新宿", "上野");
        assertEquals("新宿駅～上野駅", ((TextView) main.findViewById(R.id.route_search_header_title)).getText().toString());
        CustomPager pager = main.findViewById(R.id.route_search_view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        Fragment overview = (Fragment) pager.getAdapter().instantiateItem(pager, 0);
        List<String> times = texts(overview.getView(), R.id.depart_arrive_time);
        assertEquals(2, times.size());
        for (String t : times) assertTrue(t, t.compareTo("09:00") > 0);
        assertEquals("09:02～09:26", times.get(0));
        Fragment first = shownPage(main);
        assertTrue(first instanceof TransitRouteFragment);
        assertTrue(texts(first.getView(), R.id.route_search_result_summary_block_datetime).get(0).contains("09:02発 → 09:26着"));
        assertEquals("[新宿, 上野]", texts(first.getView(), R.id.point_name_text).toString());
    }

    @Test
    public void refusedSearchShowsErrorMessage() throws Exception {
        WalkNaviActivity main = AppStart.launch();
        // a point far from every station of the network: the server finds no route
        tapSearch(main, station("新宿"), new PointInfo("横浜市中区", 6, new LatLon(35.4437, 139.6380), 0));
        TextView message = main.findViewById(R.id.base_msg_textview);
        waitFor(() -> message.getText().toString().equals(main.getString(R.string.msg_transit_search_failed)));
        assertEquals(main.getString(R.string.msg_transit_search_failed), message.getText().toString());
        View pager = main.findViewById(R.id.route_search_view_pager);
        assertTrue(pager == null || !pager.isShown());
    }

    /** Waits until the page on screen shows these times and this line. */
    static void shows(WalkNaviActivity main, String times, String line) {
        waitFor(() -> texts(shownPage(main).getView(), R.id.route_search_result_summary_block_datetime).toString().contains(times));
        String shown = texts(shownPage(main).getView(), R.id.route_search_result_summary_block_datetime).get(0);
        assertTrue(shown, shown.contains(times));
        assertEquals(line, rides(main).get(0));
    }

    /** The ride rows' main texts (line names) of the page on screen. */
    static List<String> rides(WalkNaviActivity main) {
        return texts(TransitRoutes.list((TransitRouteFragment) shownPage(main)), R.id.path_main_text);
    }

    /** Taps the button on the page on screen and waits until it shows these times and this line. */
    static void step(WalkNaviActivity main, int button, String times, String line) {
        shownPage(main).getView().findViewById(button).performClick();
        shows(main, times, line);
    }

    @Test
    public void nextRouteShowsLaterService() throws Exception {
        WalkNaviActivity main = search("新宿", "上野"); // two routes; route 1 is the direct line
        String line = rides(main).get(0);
        CustomPager pager = main.findViewById(R.id.route_search_view_pager);
        step(main, R.id.btn_next_route, "09:06発 → 09:30着", line); // the direct line's next train after 09:02
        assertEquals(1, pager.getAdapter().getCount()); // the reply holds that route alone, without an overview page
        step(main, R.id.btn_next_route, "09:10発 → 09:34着", line); // each press steps on from the route shown
        step(main, R.id.btn_previous_route, "09:06発 → 09:30着", line);
        shownPage(main).getView().findViewById(R.id.btn_route_list).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.previous_next_recycler_view) != null);
        View list = TransitRoutes.tall(ShadowDialog.getLatestDialog().findViewById(R.id.previous_next_recycler_view));
        List<String> listed = texts(list, R.id.previous_next_sub_text);
        assertTrue(listed.toString(), listed.get(1).endsWith("09:06～09:30")); // the current route is the one shown
        assertTrue(listed.toString(), listed.get(2).endsWith("09:10～09:34"));
        Ui.tap(list, listed.get(2)); // a pick from the list moves the same route
        shows(main, "09:10発 → 09:34着", line);
    }

    @Test
    public void routeListForUnpaidUserOffersNeighboursAndUpgrade() throws Exception {
        WalkNaviActivity main = search("新宿", "上野");
        shownPage(main).getView().findViewById(R.id.btn_route_list).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.previous_next_recycler_view) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        RecyclerView list = dialog.findViewById(R.id.previous_next_recycler_view);
        // unpaid: only the service just before, the current one and the one just after, under three titles
        assertEquals(6, list.getAdapter().getItemCount());
        List<String> shown = texts(list, R.id.previous_next_sub_text);
        assertTrue(shown.get(0), shown.get(0).endsWith("08:58～09:22"));
        assertTrue(shown.get(1), shown.get(1).endsWith("09:02～09:26"));
        View upgrade = dialog.findViewById(R.id.btn_previous_next_paid);
        assertTrue(upgrade.isShown());
        upgrade.performClick();
        AppStart.idle(500);
        assertEquals(PlusModeActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rideRowCountsTheStationsTravelledAndListsTheStopsPassed() throws Exception {
        WalkNaviActivity main = search("渋谷", "新橋"); // route 1: メトロ黄線 渋谷・表参道・赤坂見附・新橋
        RecyclerView rows = TransitRoutes.list((TransitRouteFragment) shownPage(main));
        View ride = TransitRoutes.row(rows, "メトロ黄線");
        assertEquals("3駅", ((TextView) ride.findViewById(R.id.stops_between_count_text)).getText().toString());
        ride.findViewById(R.id.stops_between_button).performClick();
        AppStart.idle(500);
        rows = TransitRoutes.list((TransitRouteFragment) shownPage(main));
        assertEquals("[表参道, 赤坂見附]", texts(rows, R.id.station_text).toString());

        main = AppStart.launch();
        tapSearch(main, station("渋谷"), station("表参道")); // one station: the ride's time alone
        ride = TransitRoutes.row(TransitRoutes.list((TransitRouteFragment) shownPage(waitForResult(main))), "メトロ黄線");
        assertTrue(!ride.findViewById(R.id.stops_between_frame).isShown() && ride.findViewById(R.id.path_time_text).isShown());
    }

    @Test
    public void timeDialogClosesWhenTheScreenIsRecreated() throws Exception {
        WalkNaviActivity main = AppStart.launch();
        // no start or goal from an earlier test: the top view re-created with both set stops in
        // TopLayout.drawFromToInfo, which is not this dialog's fault
        Search.setFromPoint(null);
        Search.setToPoint(null);
        main.findViewById(R.id.routeTimeSettings).performClick();
        AppStart.idle(500);
        TransitRoutes.dialog(main, "DatetimeDialog");
        WalkNaviActivity again = AppStart.restore(main);
        assertNull(again.getSupportFragmentManager().findFragmentByTag("DatetimeDialog"));
    }

    @Test
    public void currentTimeInTheTimeDialogShowsDepartNow() throws Exception {
        WalkNaviActivity main = AppStart.launch();
        main.findViewById(R.id.routeTimeSettings).performClick();
        AppStart.idle(500);
        View dialog = TransitRoutes.dialog(main, "DatetimeDialog");
        dialog.findViewById(R.id.btn_current_time).performClick();
        AppStart.idle(10);
        dialog.findViewById(R.id.btn_set_datetime).performClick();
        AppStart.idle(300);
        assertEquals(main.getString(R.string.route_datetime_depart_now),
                ((TextView) main.findViewById(R.id.route_datetime_text)).getText().toString());
    }
}
