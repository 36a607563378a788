/*
 * Opens the suggest dialog from the start or destination label, types a keyword and taps a listed
 * row. It then checks the chosen point three ways: on Search, in the label text, and as the flag
 * icon the map reports there. The tests cover keyword results grouped under headings, the address
 * tab's two-step narrowing, and a history pick made with the field emptied.
 */
package jp.co.draralor.suggest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import jp.co.draralor.common.PointInfo;
import jp.co.draralor.map.MapView;
import jp.co.draralor.walknavi.AppCmm;
import jp.co.draralor.walknavi.AppStart;
import jp.co.draralor.walknavi.Ui;
import jp.co.draralor.walknavi.WalkNaviActivity;
import jp.co.draralor.walknavi.routesearch.Search;

/** J5: the start and destination set through the suggest dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1400dp")
public class SuggestTest {

    /** Opens the suggest dialog from the start (isFrom) or destination label of the top menu. */
    public static View openSuggest(WalkNaviActivity main, boolean isFrom) {
        main.findViewById(R.id.btnShowFrTo).performClick();
        View label = main.findViewById(isFrom ? R.id.fromTextView : R.id.toTextView);
        long t = SystemClock.uptimeMillis();
        // Only a down event is sent, at x 10000 and y 5, so the label has to act on the press
        // itself.
        label.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10000, 5, 0));
        AppStart.idle(300);
        // The cast assumes the fragment under SuggestDialog.TAG is a SuggestDialog; if the dialog
        // has not opened after the 300 ms idle, the lookup gives null.
        SuggestDialog dlg = (SuggestDialog) main.getSupportFragmentManager().findFragmentByTag(SuggestDialog.TAG);
        return dlg.getDialog().getWindow().getDecorView();
    }

    public static void type(View dialog, String text) {
        ((EditText) dialog.findViewById(R.id.suggest_edit)).setText(text);
        // Two seconds of idling let the suggest replies arrive, and the layout pass then binds
        // list rows so that find and tap can see them.
        AppStart.idle(2000);
        Ui.layout(dialog);
    }

    /** The flag the map shows at a point: ('F' << 16) | 0 start, | 1 goal. */
    static int flagAt(PointInfo p) {
        MapView map = AppCmm.getMapView();
        float[] xy = map.getScreenPosition(p.getLatLon());
        // Asks the map for the icon 5 pixels above the point's screen position, with the float
        // position truncated to int.
        return map.getIconId((int) xy[0], (int) xy[1] - 5);
    }

    @Test
    public void keywordListsStationsSpotsAndBusStopsAndSetsTheStart() throws Exception {
        WalkNaviActivity main = AppStart.launch();
        View dialog = openSuggest(main, true);
        type(dialog, "新");
        String shown = AppStart.describe(dialog);
        // Positions in the describe output give on-screen order, because it lists the shown views
        // depth-first; a missing text gives -1 and fails the ordering checks.
        int stations = shown.indexOf("\"駅・空港\""), spots = shown.indexOf("\"スポット\""),
                buses = shown.indexOf("\"バス停・港\"");
        int shinjuku = shown.indexOf("\"新宿駅\""), gyoen = shown.indexOf("\"新宿御苑\""),
                busStop = shown.indexOf("\"新橋駅前〔みなと交通〕\"");
        assertTrue(shown, stations >= 0 && stations < shinjuku && shinjuku < spots);
        assertTrue(shown, shown.indexOf("\"新大久保駅\"") > stations && shown.indexOf("\"新大久保駅\"") < spots);
        assertTrue(shown, spots < gyoen && gyoen < buses);
        assertTrue(shown, buses < busStop);

        Ui.tap(dialog, "新宿駅");
        AppStart.idle(300);
        assertEquals("新宿駅", Search.getFromPoint().getName());
        assertEquals("新宿駅", ((TextView) main.findViewById(R.id.fromTextView)).getText().toString());
        // ('F' << 16) | 0 is 70 × 65536 = 4587520, the start flag; the goal flag below is 4587521.
        assertEquals(('F' << 16) | 0, flagAt(Search.getFromPoint()));
    }

    @Test
    public void addressTabNarrowsToTownAndSetsTheDestination() throws Exception {
        WalkNaviActivity main = AppStart.launch();
        View dialog = openSuggest(main, false);
        ((android.widget.RadioGroup) dialog.findViewById(R.id.suggest_point_types)).check(R.id.suggest_tab_address);
        type(dialog, "港区");
        // The first tap picks the municipality row; the idle and layout that follow load and bind
        // the town rows before the second tap.
        Ui.tap(dialog, "東京都港区");
        AppStart.idle(2000);
        Ui.layout(dialog);
        Ui.tap(dialog, "東京都港区芝公園");
        AppStart.idle(300);
        assertEquals("東京都港区芝公園", Search.getToPoint().getName());
        assertEquals("東京都港区芝公園", ((TextView) main.findViewById(R.id.toTextView)).getText().toString());
        assertEquals(('F' << 16) | 1, flagAt(Search.getToPoint()));
    }

    @Test
    public void historyPickWithTheFieldEmptiedSetsTheDestination() throws Exception {
        WalkNaviActivity main = AppStart.launch();
        for (String name : new String[] {"浅草寺", "明治神宮"}) {
            View dialog = openSuggest(main, false);
            type(dialog, name.substring(0, 2));
            Ui.tap(dialog, name);
            AppStart.idle(300);
        }
        View dialog = openSuggest(main, false);
        // With the field emptied, the list is expected to offer past picks, so tapping the earlier
        // one must set it as the destination again.
        type(dialog, "");
        Ui.tap(dialog, "浅草寺");
        AppStart.idle(300);
        assertEquals("浅草寺", Search.getToPoint().getName());
    }
}
