/*
 * Opens the taxi fare dialog from the spot menu of a 新宿→銀座 transit route and checks the fare shown
 * for the whole route. It then narrows the section to start at 神田 through the route selector, and
 * the new fare must be lower. Last, it checks the intents that a company row and the taxi app link
 * start. The fare is taken from the summary text, and the link's pickup and drop-off coordinates
 * are compared to known positions.
 */
package jp.co.draralor.walknavi.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.draralor.walknavi.AppStart;
import jp.co.draralor.walknavi.WalkNaviActivity;
import jp.co.draralor.walknavi.routesearch.TransitRoutes;
import jp.co.draralor.walknavi.vmap.R;

/** J16: taxi fare from the spot menu of a transit route's departure point. */
@RunWith(RobolectricTestRunner.class)
public class TaxiFareTest {

    /**
     * Pulls the yen amount out of text such as "約2300円"; the assertion fails if no such amount
     * appears.
     */
    private static int fare(View taxi) {
        Matcher m = Pattern.compile("約(\\d+)円").matcher(((TextView) taxi.findViewById(R.id.taxi_fare_summary)).getText());
        assertTrue(m.find());
        return Integer.parseInt(m.group(1));
    }

    /** A "lat,lon" in degrees within about 50 m of the place's WGS84 position. */
    private static void near(String latLon, double lat, double lon) {
        // The string must hold a comma; 0.0005 degrees of latitude is about 55 m.
        String[] p = latLon.split(",");
        assertEquals(lat, Double.parseDouble(p[0]), 0.0005);
        assertEquals(lon, Double.parseDouble(p[1]), 0.0005);
    }

    @Test
    public void fareShownShorterSectionCostsLessCompanyDialsAppOpens() throws Exception {
        WalkNaviActivity main = AppStart.launch();
        TransitRoutes.spotMenu(main, "新宿", "銀座", R.id.btn_spot_menu_taxi);
        View taxi = TransitRoutes.dialog(main, "TaxiFareDialog");
        assertEquals("新宿～銀座", ((TextView) taxi.findViewById(R.id.taxi_fare_route_text)).getText().toString());
        int whole = fare(taxi);
        // The fare must be a real amount, above 500 yen, for the later comparison with a shorter
        // section to mean anything.
        assertTrue(whole > 500);

        // the section from the change point (神田) on
        taxi.findViewById(R.id.taxi_change_route_btn).performClick();
        AppStart.idle(300);
        // The selector is a dialog fragment; its departure button opens a plain list of the
        // route's stops.
        View selector = TransitRoutes.dialog(main, "TaxiRouteSelectorDialog");
        selector.findViewById(R.id.taxi_selector_depart_button).performClick();
        AppStart.idle(300);
        // Each item whose text equals 神田 gets a click; it is the new departure.
        android.widget.ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < choices.getCount(); i++)
            if ("神田".equals(choices.getItemAtPosition(i))) shadowOf(choices).performItemClick(i);
        ((AlertDialog) ((androidx.fragment.app.DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("TaxiRouteSelectorDialog")).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the positive button, the fare is fetched again for the new section, so the test
        // waits longer than for a plain redraw.
        AppStart.idle(2000);
        taxi = TransitRoutes.dialog(main, "TaxiFareDialog");
        // The route text confirms that the selection took effect before the fares are compared.
        assertEquals("神田～銀座", ((TextView) taxi.findViewById(R.id.taxi_fare_route_text)).getText().toString());
        int part = fare(taxi);
        assertTrue(part + " < " + whole, part < whole);

        // Tapping a company row should start a dial intent with that company's number, not place
        // the call.
        TransitRoutes.tap(taxi, "みなとキャブ");
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:03-5555-0200", dial.getDataString());

        // the taxi app's link carries the section's pickup (神田) and drop-off (銀座)
        TransitRoutes.tap(taxi, "みどりタクシー配車アプリを開く");
        // The app link is started as a view intent whose data URI carries the pickup and drop-off
        // as "lat,lon" query parameters.
        android.net.Uri ride = shadowOf(main).getNextStartedActivity().getData();
        assertEquals("userapp.sride.jp", ride.getHost());
        near(ride.getQueryParameter("pickup"), 35.691690, 139.770883);
        near(ride.getQueryParameter("dropoff"), 35.671989, 139.763965);
    }
}
