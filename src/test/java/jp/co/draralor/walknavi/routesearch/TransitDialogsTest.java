/*
 * Checks the dialogs and screens reached from a transit result, mostly on 新宿 → 上野. They cover
 * operation and line details, the timetable for unpaid and paid users, alighting doors, bus
 * booking, and the walk leg, spot details and nearby map. Tests find rows by position in the shown
 * page's list and dialogs by a view id they must contain. Tests that log in always log out in a
 * finally block. One test parses a timetable text directly, without launching the app.
 */
package jp.co.draralor.walknavi.routesearch;

import static jp.co.draralor.walknavi.routesearch.TransitSearchTest.shownPage;
import static jp.co.draralor.walknavi.routesearch.TransitSearchTest.texts;
import static jp.co.draralor.walknavi.routesearch.TransitSearchTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import jp.co.draralor.libs.norikae.Timetable;
import jp.co.draralor.libs.poi.PoiLib;
import jp.co.draralor.libs.poisearch.PoiSearchLib;
import jp.co.draralor.sharedModuleIF.CommModuleIF;
import jp.co.draralor.walknavi.AppCmm;
import jp.co.draralor.walknavi.AppStart;
import jp.co.draralor.walknavi.AppStat;
import jp.co.draralor.walknavi.WalkNaviActivity;
import jp.co.draralor.walknavi.account.PlusModeActivity;
import jp.co.draralor.walknavi.vmap.R;

/** J12 disruption and line info, J13 timetable gate, J14 alighting door, J19 booking links, J21 walk legs, nearby map, spot details. */
@RunWith(RobolectricTestRunner.class)
public class TransitDialogsTest {

    @Before
    public void freshProcess() {
        // Puts these static settings in a known state before each test, as the share tests do.
        RouteSearchResultLayout.setShowOverview(true);
        CommModuleIF.setThreadBusyFlag(false);
    }

    /** The latest dialog once it holds a shown view with this id. */
    static Dialog dialogWith(int id) {
        // Waits until the latest dialog contains the id and that view is shown. Checking only that
        // the view exists could return a dialog still being built.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(id) != null
                && ShadowDialog.getLatestDialog().findViewById(id).isShown());
        return ShadowDialog.getLatestDialog();
    }

    /** Row i of the shown route's block list. */
    static View row(WalkNaviActivity main, int i) {
        RecyclerView list = shownPage(main).getView().findViewById(R.id.route_search_recycler_view);
        // The layout manager returns null for a position that has not been laid out, so i must be
        // a row already on screen.
        return list.getLayoutManager().findViewByPosition(i);
    }

    static String started() {
        // Removes the next queued start and returns its class; with nothing queued, the chained
        // call throws.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void operationAndLineDetailsShowServerAnswers() throws Exception {
        WalkNaviActivity main = TransitSearchTest.search("新宿", "上野");
        // The operation and line buttons sit on the page, not on a row; each dialog is found by
        // its text frame.
        shownPage(main).getView().findViewById(R.id.operation_details_button).performClick();
        Dialog op = dialogWith(R.id.operation_details_text_frame);
        assertEquals("現在みどり環状線は平常どおり運転しています。", texts(op.getWindow().getDecorView(), R.id.operation_details_text).get(0));
        // Dismissed first, so the next dialogWith finds the line dialog and not this one.
        op.dismiss();
        shownPage(main).getView().findViewById(R.id.line_details_button).performClick();
        Dialog line = dialogWith(R.id.line_details_text_frame);
        String text = texts(line.getWindow().getDecorView(), R.id.line_details_text).get(0);
        assertTrue(text, text.contains("停車駅：東京・有楽町・新橋"));
    }

    @Test
    public void timetableIsGatedForUnpaidUser() throws Exception {
        WalkNaviActivity main = TransitSearchTest.search("新宿", "上野");
        // Row 0 is the start of the route; its point button opens the spot menu.
        row(main, 0).findViewById(R.id.point_button).performClick();
        Dialog menu = dialogWith(R.id.btn_spot_menu_timetable);
        menu.findViewById(R.id.btn_spot_menu_timetable).performClick();
        // Gives the tap time to queue the upgrade screen's start before started() reads it.
        AppStart.idle(500);
        assertEquals(PlusModeActivity.class.getName(), started());
    }

    /** A paid user (log out after) taps the timetable of the start of 新宿 → 上野; returns once a timetable dialog is there. */
    static WalkNaviActivity openTimetableAsPaidUser() throws Exception {
        WalkNaviActivity main = TransitSearchTest.search("新宿", "上野");
        // Logged in after the search, so only the timetable tap runs as a paid user.
        TransitRoutes.logInPaid();
        row(main, 0).findViewById(R.id.point_button).performClick();
        Dialog menu = dialogWith(R.id.btn_spot_menu_timetable);
        menu.findViewById(R.id.btn_spot_menu_timetable).performClick();
        // Either a timetable or a timetable selector counts as opened; callers choose between them
        // by tag.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("TimetableDialog") != null
                || main.getSupportFragmentManager().findFragmentByTag("TimetableSelectorDialog") != null);
        return main;
    }

    @Test
    public void timetableForPaidUserListsTheServersTimes() throws Exception {
        try {
            WalkNaviActivity main = openTimetableAsPaidUser();
            // Uses whichever dialog exists; TransitRoutes.dialog lays its window out at 1080×1920
            // so the list binds rows.
            View shown = TransitRoutes.dialog(main, main.getSupportFragmentManager().findFragmentByTag("TimetableDialog") != null
                    ? "TimetableDialog" : "TimetableSelectorDialog");
            RecyclerView times = shown.findViewById(R.id.timetable_recycler_view);
            assertTrue(times.getAdapter().getItemCount() > 0);
        } finally {
            TransitRoutes.logOut();
        }
    }

    @Test
    public void timetableDialogClosesWhenTheScreenIsRecreated() throws Exception {
        try {
            WalkNaviActivity main = openTimetableAsPaidUser();
            // Unlike the test above, this one requires the timetable dialog itself; the selector
            // alone fails here.
            TransitRoutes.dialog(main, "TimetableDialog");
            WalkNaviActivity again = AppStart.restore(main);
            // A recreated screen must not bring the timetable dialog back.
            assertNull(again.getSupportFragmentManager().findFragmentByTag("TimetableDialog"));
        } finally {
            TransitRoutes.logOut();
        }
    }

    @Test
    public void timetableWhoseLastTypeAndDestinationAreCutShortStillParses() {
        // one train at 08:05 of type 1 to destination 1, cut-short type and destination rows
        Timetable timetable = Timetable.create("2222\n東京,みどり線\n\n上野方面\n1,快速,快\n1,上野\n1,みどり線\n\n\n\n\n\n\n"
                + "0801%!!!E__ 00001A1U1      \n");
        // First weekday train; the asserts check time, type and destination as parsed from the
        // cut-short rows.
        Timetable.Item train = timetable.getWeekdayItems().get(0);
        assertEquals("08:05 - --:--", train.time);
        assertEquals("快速", train.type);
        assertEquals("上野", train.destination);
    }

    @Test
    public void alightingDoorShowsWhereToGetOff() throws Exception {
        WalkNaviActivity main = TransitSearchTest.search("新宿", "上野");
        // Row 2 is the leg that reaches 上野, whose alighting mark opens the door dialog.
        row(main, 2).findViewById(R.id.alight_mark).performClick();
        Dialog door = dialogWith(R.id.door_details_text_frame);
        String text = texts(door.getWindow().getDecorView(), R.id.door_details_text).get(0);
        // the side the doors open at 上野, as the server reports it
        assertTrue(text, text.matches("(右側|左側|両側)のドアが開きます"));
    }

    @Test
    public void busBookingOpensTheBookingPage() throws Exception {
        WalkNaviActivity main = AppStart.launch();
        PoiSearchLib lib = AppCmm.getPoiSearchLib();
        // Both ends are picked as the first hit of a name search, passed straight to the search
        // tap instead of the station helper.
        TransitSearchTest.tapSearch(main, lib.searchByName(2, 0, null, "渋谷駅前", 1)[0], lib.searchByName(2, 0, null, "新橋駅前", 1)[0]);
        TransitSearchTest.waitForResult(main);
        // The booking button must be visible on row 1 before it is tapped.
        View book = row(main, 1).findViewById(R.id.reserve_draralor_bus);
        assertTrue(book.isShown());
        book.performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        String url = open.getData().toString();
        // Only the prefix is checked, so the value after the last parameter may vary between
        // answers.
        assertTrue(url, url.startsWith("https://app.transit.example/cmn/link2.cgi?cmd=busbook_ik_and&line=B88&no="));
    }

    @Test
    public void walkLegNearbyMapAndSpotDetailsFromTransitResult() throws Exception {
        WalkNaviActivity main = AppStart.launch();
        // Starts from a spot rather than a station, so row 0 is the spot and row 1 the walk to the
        // station.
        TransitSearchTest.tapSearch(main, PoiLib.getSpotDetails("0003"), TransitSearchTest.station("上野"));
        TransitSearchTest.waitForResult(main);
        // the spot's name opens its details
        row(main, 0).findViewById(R.id.point_button).performClick();
        // Here the spot menu is found by its title, and tapping the title opens the spot's
        // details.
        Dialog menu = dialogWith(R.id.alertTitle);
        menu.findViewById(R.id.alertTitle).performClick();
        Dialog details = dialogWith(R.id.poi_detail_category);
        assertEquals("新宿御苑", texts(details.getWindow().getDecorView(), androidx.media.R.id.title).get(0));
        // Dismissed so that later dialogWith calls do not return the details dialog.
        details.dismiss();
        // the walk to the station opens the walk route (view 7)
        row(main, 1).findViewById(R.id.route_search_btn_walk_route).performClick();
        waitFor(() -> AppStat.getViewMode() == 7);
        assertEquals(7, AppStat.getViewMode());
        // Back from the walk route; the wait holds until view mode 6 and the result pager are
        // back, so rows can be tapped again.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitFor(() -> AppStat.getViewMode() == 6 && main.findViewById(R.id.route_search_view_pager) != null);
        // the spot menu's map button opens the nearby map (view 8)
        row(main, 0).findViewById(R.id.point_button).performClick();
        // The menu is waited for by its nearby-map button, which the same chain then taps.
        dialogWith(R.id.btn_spot_menu_nearby_map).findViewById(R.id.btn_spot_menu_nearby_map).performClick();
        waitFor(() -> AppStat.getViewMode() == 8);
        assertEquals(8, AppStat.getViewMode());
    }
}
