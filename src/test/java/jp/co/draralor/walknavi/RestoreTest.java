/*
 * Searches a route, saves the activity's state, clears the points held by Search, and builds a
 * fresh activity from the saved bundle. The fresh activity must show the same header title and
 * route count.
 */
package jp.co.draralor.walknavi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.draralor.libs.poisearch.PoiSearchLib;
import jp.co.draralor.walknavi.routesearch.Search;
import jp.co.draralor.walknavi.vmap.R;

/** J42: the route on screen comes back after Android ends the process and restores the activity. */
@RunWith(RobolectricTestRunner.class)
public class RestoreTest {

    static String title(WalkNaviActivity main) {
        return ((TextView) main.findViewById(R.id.route_search_header_title)).getText().toString();
    }

    @Test
    public void searchedRouteIsShownAgainAfterRestore() throws Exception {
        WalkNaviActivity main = AppStart.launch();
        PoiSearchLib lib = AppCmm.getPoiSearchLib();
        // Each point is the first result of searchByName; 2 and 3 are the codes this test passes
        // for the two selections before the search button is clicked.
        main.onPointSelected(lib.searchByName(1, 0, null, "東京", 1)[0], 2);
        main.onPointSelected(lib.searchByName(1, 0, null, "新宿", 1)[0], 3);
        main.findViewById(R.id.searchRouteButton).performClick();
        AppStart.idle(4000);
        String shown = title(main);
        assertTrue(shown, shown.contains("東京駅") && shown.contains("新宿駅"));
        int routes = Search.getRouteSearch().getRouteCount();

        Bundle saved = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(main, saved);
        // the process ends: what the old one held in memory is gone
        Search.setFromPoint(null);
        Search.setToPoint(null);

        // A new intent is built rather than reusing the old activity's, so nothing rides along on
        // it.
        Intent again = new Intent(RuntimeEnvironment.getApplication(), WalkNaviActivity.class);
        WalkNaviActivity restored = Robolectric.buildActivity(WalkNaviActivity.class, again).setup(saved).get();
        AppStart.idle(2000);
        // Same title text and same route count as before the state was saved.
        assertEquals(shown, title(restored));
        assertEquals(routes, Search.getRouteSearch().getRouteCount());
    }
}
