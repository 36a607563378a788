/*
 * Opens the facilities dialog from the spot menu of 神田 on a 神田→新宿 transit route and walks through
 * three levels. First come counts by area, inside or outside the gates. Then comes the list of one
 * facility type, and then one item's details. Each dialog is looked up again by its fragment tag
 * after each tap, because every step shows a new view.
 */
package jp.co.draralor.walknavi.stationservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.draralor.walknavi.AppStart;
import jp.co.draralor.walknavi.Ui;
import jp.co.draralor.walknavi.WalkNaviActivity;
import jp.co.draralor.walknavi.routesearch.TransitRoutes;
import jp.co.draralor.walknavi.vmap.R;

/** J15: station facilities from the spot menu of a station on a transit route. */
@RunWith(RobolectricTestRunner.class)
public class StationServiceTest {

    /**
     * A facility row is found through the view showing its name; the count sits in a sibling view
     * under the same parent.
     */
    private static String count(View dialog, String facility) {
        View row = (View) Ui.find(dialog, facility).getParent();
        return ((TextView) row.findViewById(R.id.facility_count)).getText().toString();
    }

    @Test
    public void facilitiesByAreaThenListThenDetails() throws Exception {
        WalkNaviActivity main = AppStart.launch();
        // Searches the route, opens the spot menu of the named station and presses the facilities
        // button in it.
        TransitRoutes.spotMenu(main, "神田", "新宿", R.id.btn_spot_menu_facilities);

        // 神田 has three lines: one toilet inside the gates, two outside, the shop inside, the rest outside
        View services = TransitRoutes.dialog(main, "StationServiceDialog");
        assertEquals("神田", ((TextView) services.findViewById(R.id.station_facilities_station_text)).getText().toString());
        assertEquals("1", count(services, "トイレ"));
        assertEquals("0", count(services, "コインロッカー"));
        assertEquals("1", count(services, "コンビニ"));
        // Switching to the outside area redraws the counts, so the dialog view is fetched again
        // before it is read.
        services.findViewById(R.id.location_outside_button).performClick();
        services = TransitRoutes.dialog(main, "StationServiceDialog");
        assertEquals("2", count(services, "トイレ"));
        assertEquals("1", count(services, "カフェ"));
        assertEquals("0", count(services, "コンビニ"));

        // A type with more than one item opens a list first, not the details.
        TransitRoutes.tap(services, "トイレ");
        View list = TransitRoutes.dialog(main, "ServiceItemListDialog");
        assertNotNull(Ui.find(list, "西口改札前"));
        TransitRoutes.tap(list, "東口改札前");
        View details = TransitRoutes.dialog(main, "ServiceItemDetailsDialog");
        assertNotNull(Ui.find(details, "東口改札前"));
        assertNotNull(Ui.find(details, "1F"));
        assertNotNull(Ui.find(details, "おむつ交換台"));

        // the only cafe opens at once, with its hours
        TransitRoutes.tap(services, "カフェ");
        // The details for this single cafe are reached straight from the counts dialog, with no
        // list in between.
        assertNotNull(Ui.find(TransitRoutes.dialog(main, "ServiceItemDetailsDialog"), "07:00～22:00"));
    }
}
