/*
 * Checks each entry of the share menu on the first route of a 新宿 → 上野 search. share() searches,
 * clears activity starts queued by the launch, opens the menu and taps one item. nextStarted()
 * then waits for the start that item makes. Each test then checks that start or the dialog that
 * answers it. The route texts, times, short link and favourite names it expects come from the
 * search answers the tests run against.
 */
package jp.co.draralor.walknavi.routesearch;

import static jp.co.draralor.walknavi.routesearch.TransitDialogsTest.dialogWith;
import static jp.co.draralor.walknavi.routesearch.TransitSearchTest.shownPage;
import static jp.co.draralor.walknavi.routesearch.TransitSearchTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.provider.CalendarContract;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import jp.co.draralor.common.models.RouteDataFileInfo;
import jp.co.draralor.sharedModuleIF.CommModuleIF;
import jp.co.draralor.walknavi.AppStart;
import jp.co.draralor.walknavi.WalkNaviActivity;
import jp.co.draralor.walknavi.account.PlusModeActivity;
import jp.co.draralor.walknavi.favoriteHistoryMgr.RouteDataMgr;
import jp.co.draralor.walknavi.vmap.R;

/** J20 share menu of a transit route: other apps, calendar, LINE, favourite, screenshot gate. */
@RunWith(RobolectricTestRunner.class)
public class ShareMenuTest {

    @Before
    public void freshProcess() {
        // Before each test, these two static settings are put in a known state, so a value left by
        // an earlier test cannot change the search or the result layout.
        RouteSearchResultLayout.setShowOverview(true);
        CommModuleIF.setThreadBusyFlag(false);
    }

    /**
     * Robolectric's application shadow, which records activity starts that no real activity
     * handles.
     */
    static ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    /** Searches 新宿 → 上野 and taps a share menu item on the first route. */
    static WalkNaviActivity share(int item) throws Exception {
        WalkNaviActivity main = TransitSearchTest.search("新宿", "上野");
        // the first start queued the tutorial: only what the share item starts is waited for
        app().clearNextStartedActivities();
        // Opens the share menu from the page shown after the search; dialogWith waits until the
        // tapped item is visible in the latest dialog.
        shownPage(main).getView().findViewById(R.id.btn_share).performClick();
        dialogWith(item).findViewById(item).performClick();
        return main;
    }

    static Intent nextStarted() {
        // Blocks until some start is queued, then removes and returns it, so each call sees one
        // new start.
        waitFor(() -> app().peekNextStartedActivity() != null);
        return app().getNextStartedActivity();
    }

    @Test
    public void otherAppGetsRouteTextWithShortLink() throws Exception {
        share(R.id.btn_share_menu_other);
        Intent sent = nextStarted();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        // Passing the text as the message puts the whole shared text into a failure report.
        assertTrue(text, text.startsWith("新宿～上野\n"));
        assertTrue(text, text.contains("09:02発　新宿"));
        assertTrue(text, text.contains("09:26着　上野"));
        assertTrue(text, text.contains("https://tiny.example/"));
    }

    @Test
    public void calendarEventSpansTheRoute() throws Exception {
        share(R.id.btn_share_menu_calendar);
        Intent event = nextStarted();
        assertEquals(Intent.ACTION_INSERT, event.getAction());
        long begin = event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0);
        long end = event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0);
        // Duration rounded down to whole minutes. For example, 1,470,000 ms leaves 30,000 over a
        // minute and becomes 1,440,000, the 24 minutes from 09:02 to 09:26.
        assertEquals(24 * 60 * 1000L, end - begin - (end - begin) % 60000);
        // %tR formats the begin time as HH:MM in the JVM's default time zone.
        assertEquals("09:02", String.format("%tR", begin));
    }

    @Test
    public void lineMissingOffersItsStorePage() throws Exception {
        // With activity checking on, a start that no installed activity resolves fails. That
        // failure is what leads the app to offer the not-available message.
        app().checkActivities(true); // no app here takes the LINE intent
        WalkNaviActivity main = share(R.id.btn_share_menu_line);
        Dialog offer = dialogWith(android.R.id.message);
        assertEquals(main.getString(R.string.msg_line_not_available),
                ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void favouriteMarksTheSearchedRoute() throws Exception {
        share(R.id.btn_share_menu_favorite);
        Dialog done = dialogWith(android.R.id.message);
        assertEquals("お気に入りに登録しました。", ((TextView) done.findViewById(android.R.id.message)).getText().toString());
        // The true argument reads the favourites list, which must now hold just this route.
        RouteDataFileInfo[] favs = RouteDataMgr.getRouteDataArray(true);
        assertEquals(1, favs.length);
        assertEquals("新宿駅～上野駅", favs[0].frPoi.getName() + "～" + favs[0].toPoi.getName());
        // routeNo 1 is the first route, the one the share menu was opened from.
        assertEquals(1, favs[0].routeNo);
    }

    @Test
    public void shareMenuClosesWhenTheScreenIsRecreated() throws Exception {
        WalkNaviActivity main = TransitSearchTest.search("新宿", "上野");
        // The menu is opened but no item is tapped, so recreation happens with the dialog still
        // up.
        shownPage(main).getView().findViewById(R.id.btn_share).performClick();
        dialogWith(R.id.btn_share_menu_other);
        WalkNaviActivity again = AppStart.restore(main);
        // After recreation, no fragment holds the ShareMenuDialog tag.
        assertNull(again.getSupportFragmentManager().findFragmentByTag("ShareMenuDialog"));
    }

    @Test
    public void screenshotIsGatedForUnpaidUser() throws Exception {
        share(R.id.btn_share_menu_screenshot);
        // Tests run unpaid unless they log in, so the screenshot item opens the upgrade screen.
        assertEquals(PlusModeActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
