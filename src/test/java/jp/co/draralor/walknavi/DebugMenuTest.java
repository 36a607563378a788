/*
 * Opens the app through a test link that shows the debug menu button, then picks menu items the
 * way a row tap does and checks what they produce. One item shows a dialog listing library
 * versions. The other lists a capture taken at launch that the following launch brings back.
 */
package jp.co.draralor.walknavi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import jp.co.draralor.walknavi.favoriteHistoryMgr.RouteDataMgr;
import jp.co.draralor.walknavi.routesearch.TransitRoutes;
import jp.co.draralor.walknavi.vmap.R;

/** J39: the test link turns on the debug menu; its items run TestMenu (the library versions, the time machine). */
@RunWith(RobolectricTestRunner.class)
public class DebugMenuTest {

    /** Opens the debug menu from its button and picks the item, as a tap on its row does. */
    static void pick(WalkNaviActivity main, int id) {
        main.findViewById(R.id.debug_menu).performClick();
        AppStart.idle(300);
        // The popup menu is taken to be the last view in the window manager's list, and its chain
        // of first children is followed down to the ListView.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(main.getWindowManager())).getViews();
        View menu = windows.get(windows.size() - 1);
        while (!(menu instanceof ListView)) menu = ((ViewGroup) menu).getChildAt(0);
        ListView items = (ListView) menu;
        for (int i = 0; i < items.getCount(); i++)
            if (((MenuItem) items.getItemAtPosition(i)).getItemId() == id) items.performItemClick(null, i, i);
        AppStart.idle(300);
    }

    @Test
    public void testLinkTurnsOnMenuThatListsLibraryVersions() throws Exception {
        WalkNaviActivity main = InvokeTest.launchWith("walknavi://test?opt_menu=1");
        assertEquals(View.VISIBLE, main.findViewById(R.id.debug_menu).getVisibility());
        pick(main, R.id.action_print_lib_vers);
        String versions = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        // Each library must appear as its name, ver, three dot-separated numbers and a newline;
        // (?s) lets .* span lines.
        for (String lib : new String[] {"VmapLib", "PoiSearchLib", "WrtLib", "MapUtilLib"})
            assertTrue(versions, versions.matches("(?s).*" + lib + " ver \\d+\\.\\d+\\.\\d+\n.*"));
    }

    @Test
    public void timeMachineListsTheStartsCaptureAndRestoresItAtTheNextStart() throws Exception {
        WalkNaviActivity main = InvokeTest.launchWith("walknavi://test?opt_menu=1");
        TransitRoutes.search(main, "東京", "新宿");
        // One search leaves exactly one route in history, which is the state the capture must
        // hold.
        assertEquals(1, RouteDataMgr.getHistoryRoutes().length);

        main = AppStart.launch(); // captures the route history and settings
        pick(main, R.id.action_time_machine);
        View list = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("TimeMachineDialog"))
                .getDialog().getWindow().getDecorView();
        Ui.layout(list);
        TextView capture = (TextView) list.findViewById(R.id.timeshot_item_title);
        // The capture row's title is 14 digits, and the test taps the row by that exact text.
        assertTrue(capture.getText().toString(), capture.getText().toString().matches("\\d{14}"));
        Ui.tap(list, capture.getText().toString());
        AppStart.idle(300);
        // History is cleared after the capture was chosen, so one route after the next launch can
        // only come from the restored capture.
        RouteDataMgr.clearRouteHistory(); // changed after the choice: the next start brings the capture back

        AppStart.launch();
        assertEquals(1, RouteDataMgr.getHistoryRoutes().length);
    }
}
