/*
 * Checks the bus-location offer on the bus leg of a transit route between two bus stops. An unpaid
 * user sees only the paid button, which starts PlusModeActivity. After a paid login and a new
 * search, the plain button opens BusLocationDialog, which lists the buses and stops for the ride.
 * The finally block logs out so the paid state stays inside this test.
 */
package jp.co.draralor.walknavi.buslocation2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.draralor.common.PointInfo;
import jp.co.draralor.libs.poisearch.PoiSearchLib;
import jp.co.draralor.walknavi.AppCmm;
import jp.co.draralor.walknavi.AppStart;
import jp.co.draralor.walknavi.Ui;
import jp.co.draralor.walknavi.WalkNaviActivity;
import jp.co.draralor.walknavi.account.PlusModeActivity;
import jp.co.draralor.walknavi.routesearch.TransitRoutes;
import jp.co.draralor.walknavi.vmap.R;

/** J17: the bus leg of a transit route offers bus locations; unpaid users get the upgrade screen, paid users the buses. */
@RunWith(RobolectricTestRunner.class)
public class BusLocationTest {

    @Test
    public void busLegOffersPaidBusLocation() throws Exception {
        WalkNaviActivity main = AppStart.launch();
        PoiSearchLib lib = AppCmm.getPoiSearchLib();
        // Takes the first hit of each name search as the start and goal bus stops.
        PointInfo from = lib.searchByName(2, 0, null, "六本木駅前", 1)[0], to = lib.searchByName(2, 0, null, "新橋駅前", 1)[0];
        // Finds the transit result row for the bus line that connects the two stops.
        View bus = TransitRoutes.row(TransitRoutes.list(TransitRoutes.search(main, from, to)), "都市バス渋８８");
        // An unpaid user must see only the paid variant of the button. The plain one must be
        // hidden.
        assertTrue(bus.findViewById(R.id.btn_bus_location_paid).isShown());
        assertTrue(!bus.findViewById(R.id.btn_bus_location).isShown());
        bus.findViewById(R.id.btn_bus_location_paid).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PlusModeActivity.class.getName(), next.getComponent().getClassName());

        // paid: the buses on their way to 六本木駅前 (every 12 minutes, round the clock), then the stops to ride
        try {
            TransitRoutes.logInPaid();
            // Sends a back key down to main after the upgrade screen was started, then reruns the
            // search, so the bus row is rebuilt under the paid login.
            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            AppStart.idle(500);
            bus = TransitRoutes.row(TransitRoutes.list(TransitRoutes.search(main, from, to)), "都市バス渋８８");
            bus.findViewById(R.id.btn_bus_location).performClick();
            AppStart.idle(500);
            View dialog = TransitRoutes.dialog(main, "BusLocationDialog");
            RecyclerView rows = dialog.findViewById(R.id.bus_location_recycler_view);
            // Waits up to 5 s for the dialog's list to receive at least one bus.
            assertTrue(Ui.waitFor(() -> rows.getAdapter().getItemCount() > 0, 5000));
            // The dialog's views are fetched again after the rows load, so the text searches below
            // cover the current view tree.
            dialog = TransitRoutes.dialog(main, "BusLocationDialog");
            // Expects the direction heading, the boarding stop, a count of one stop and the
            // alighting stop.
            assertNotNull(Ui.find(dialog, "新橋駅前行き"));
            assertNotNull(Ui.find(dialog, "六本木駅前"));
            assertNotNull(Ui.find(dialog, "1停留所"));
            assertNotNull(Ui.find(dialog, "新橋駅前"));
        } finally {
            TransitRoutes.logOut();
        }
    }
}
