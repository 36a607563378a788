/*
 * Checks the paid commuter-pass entry points on the route result and in settings. Each test starts
 * the app itself and searches 新宿 → 上野, logging in through the test-only paid account where it
 * needs one. The @After step logs out after every test, so paid state never carries into the next
 * one. Without payment, the commuter row opens the upgrade screen. With payment, it opens a search
 * dialog that is not restored when the screen is recreated, and settings reports no registered
 * pass.
 */
package jp.co.draralor.walknavi.routesearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import jp.co.draralor.walknavi.AppStart;
import jp.co.draralor.walknavi.Ui;
import jp.co.draralor.walknavi.WalkNaviActivity;
import jp.co.draralor.walknavi.account.PlusModeActivity;
import jp.co.draralor.walknavi.vmap.R;

/** J18: the commuter pass (paid): the route's commuter row and the settings row. */
@RunWith(RobolectricTestRunner.class)
public class CommuterPassTest {

    @After
    public void logOut() {
        // Runs after every test, whether it passed or failed, so a paid login from one test cannot
        // change the next.
        TransitRoutes.logOut();
    }

    @Test
    public void unpaidCommuterRowOpensUpgrade() throws Exception {
        WalkNaviActivity main = AppStart.launch();
        // The list is laid out tall so every row is bound, and the row is matched by the text it
        // shows.
        View row = TransitRoutes.row(TransitRoutes.list(TransitRoutes.search(main, "新宿", "上野")), "定期券の運賃を調べる");
        row.findViewById(R.id.btn_search_commuter).performClick();
        // The button starts an activity instead of opening a dialog; the started intent's
        // component must be the upgrade screen.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PlusModeActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void commuterPassSearchClosesWhenTheScreenIsRecreated() throws Exception {
        WalkNaviActivity main = AppStart.launch();
        // Logged in after launch but before the search, so the route result is built for a paid
        // user.
        TransitRoutes.logInPaid();
        View row = TransitRoutes.row(TransitRoutes.list(TransitRoutes.search(main, "新宿", "上野")), "定期券の運賃を調べる");
        row.findViewById(R.id.btn_search_commuter).performClick();
        AppStart.idle(2000);
        // Throws unless the search dialog is shown, so the recreation below starts from an open
        // dialog.
        TransitRoutes.dialog(main, "CommuterPassSearchDialogV2");
        WalkNaviActivity again = AppStart.restore(main);
        // After recreation, no fragment holds the dialog's tag, so it was closed rather than
        // restored.
        assertNull(again.getSupportFragmentManager().findFragmentByTag("CommuterPassSearchDialogV2"));
    }

    @Test
    public void paidUserWithoutPassSeesNotRegistered() throws Exception {
        WalkNaviActivity main = AppStart.launch();
        TransitRoutes.logInPaid();
        main.findViewById(R.id.base_menu_settings).performClick();
        AppStart.idle(500);
        // The settings dialog is taken as the latest dialog shown just after the menu tap.
        Dialog settings = ShadowDialog.getLatestDialog();
        settings.findViewById(R.id.commuter_pass_item).performClick();
        Dialog alert = null;
        // Polls for up to 20 rounds of 500 ms (10 seconds), checking each showing dialog for the
        // not-registered message, since the alert arrives after background work.
        for (int i = 0; i < 20 && alert == null; i++) {
            AppStart.idle(500);
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d.isShowing() && Ui.find(d.getWindow().getDecorView(), "定期券が登録されていません。") != null) alert = d;
        }
        assertNotNull(alert);
        // The settings row's status text changes to 未登録 along with the alert.
        assertEquals("未登録", ((TextView) settings.findViewById(R.id.commuter_pass_status)).getText().toString());
    }
}
