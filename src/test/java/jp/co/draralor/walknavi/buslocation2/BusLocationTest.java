package jp.co.draralor.walknavi.buslocation2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.draralor.walknavi.AppStart;
import jp.co.draralor.walknavi.WalkNaviActivity;
import jp.co.draralor.walknavi.account.PlusModeActivity;
import jp.co.draralor.walknavi.routesearch.TransitRoutes;
import jp.co.draralor.walknavi.vmap.R;

/** J17: the bus leg of a transit route offers bus locations; unpaid users get the upgrade screen. */
@RunWith(RobolectricTestRunner.class)
public class BusLocationTest {

    @Test
    public void busLegOffersPaidBusLocation() throws Exception {
        WalkNaviActivity main = AppStart.launch();
        RecyclerView route = TransitRoutes.list(TransitRoutes.search(main,
                TransitRoutes.spot("みどりカフェ渋谷店"), TransitRoutes.spot("東京タワー")));
        View bus = TransitRoutes.row(route, "都市バス渋８８");
        assertTrue(bus.findViewById(R.id.btn_bus_location_paid).isShown());
        assertTrue(!bus.findViewById(R.id.btn_bus_location).isShown());
        bus.findViewById(R.id.btn_bus_location_paid).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PlusModeActivity.class.getName(), next.getComponent().getClassName());
    }
}
