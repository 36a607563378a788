/*
 * Checks that route searches between nearby stations end in a walking route whose summary shows a
 * distance and a time. Two searches run in one activity, and the second must show a different
 * result from the first. The helpers pick the points, answer the exit question and then poll the
 * view tree until a fresh summary appears.
 */
package jp.co.draralor.walknavi.routesearch;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.draralor.libs.poisearch.PoiSearchLib;
import jp.co.draralor.walknavi.AppCmm;
import jp.co.draralor.walknavi.AppStart;
import jp.co.draralor.walknavi.Ui;
import jp.co.draralor.walknavi.WalkNaviActivity;
import jp.co.draralor.walknavi.vmap.R;

/** J6: a route search between near points shows the walking route with its distance and time. */
@RunWith(RobolectricTestRunner.class)
public class WalkRouteSearchTest {

    /** The distance and time lines of the walking route shown, or null. */
    static String summary(WalkNaviActivity main) {
        // The fare block of a walking route holds the distance line, so it is read together with
        // the datetime block; if either view is missing or hidden, the result is null.
        TextView fare = shown(main.getWindow().getDecorView(), R.id.route_search_result_summary_block_fare);
        TextView time = shown(main.getWindow().getDecorView(), R.id.route_search_result_summary_block_datetime);
        return fare == null || time == null ? null : fare.getText() + " " + time.getText();
    }

    /**
     * Depth-first search that returns the first shown view with the given id, or null; the id must
     * belong to a TextView or the cast fails.
     */
    static TextView shown(View v, int id) {
        // A hidden view hides its whole subtree, so no child is visited and stale result views
        // behind the current screen are never matched.
        if (!v.isShown()) {
            return null;
        }
        if (v.getId() == id) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = shown(((ViewGroup) v).getChildAt(i), id);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** Searches from one station to another and waits for a walking route other than the one shown before. */
    static String walk(WalkNaviActivity main, String from, String to, String before) {
        PoiSearchLib lib = AppCmm.getPoiSearchLib();
        // Each name takes the first hit of the name search.
        main.onPointSelected(lib.searchByName(1, 0, null, from, 1)[0], 2);
        main.onPointSelected(lib.searchByName(1, 0, null, to, 1)[0], 3);
        main.findViewById(R.id.searchRouteButton).performClick();
        // stations have exits: the app asks whether to walk from them (default setting)
        Ui.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("ExitPreferenceDialog") != null, 10000);
        ((ExitPreferenceDialog) main.getSupportFragmentManager().findFragmentByTag("ExitPreferenceDialog"))
                .getDialog().findViewById(R.id.walk_route_use_exit).performClick();
        // The old summary can stay on screen until the new route is drawn, so the wait ends only
        // on a summary that differs from the one passed in; for the first search, before is null
        // and any summary counts.
        Ui.waitFor(() -> summary(main) != null && !summary(main).equals(before), 10000);
        return summary(main);
    }

    @Test
    public void nearPointsGiveAWalkingRouteWithDistanceAndTime() throws Exception {
        WalkNaviActivity main = AppStart.launch();
        // Passing null as before accepts whatever summary appears first.
        String first = walk(main, "東京", "大手町", null);
        assertTrue(first + " / " + ((android.widget.TextView) main.findViewById(R.id.base_msg_textview)).getText(),
                first != null && first.matches("距離 [1-9]\\d*m .*\\d+分.*"));
        // Going back first clears the first result so the second search starts from the top
        // screen.
        main.findViewById(R.id.route_search_back).performClick();
        AppStart.idle(500);
        String second = walk(main, "神田", "秋葉原", first);
        // Only the distance is checked for the second route, and it must differ from the first.
        assertTrue(second, second != null && second.matches("距離 [1-9]\\d*m .*"));
        assertNotEquals(first, second);
    }
}
