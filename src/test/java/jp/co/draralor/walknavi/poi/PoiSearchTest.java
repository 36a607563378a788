/*
 * Checks nearby spot search from a map centred on Shinjuku station. Covered are a keyword search
 * with pins on the map, the station button, hiding a category from the grid, spot details fetched
 * from the detail server, and two quick popups where the later spot wins. openNearby prepares the
 * search sheet, results returns the laid-out result sheet, and iconAt reads the map icon at a
 * point.
 */
package jp.co.draralor.walknavi.poi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import jp.co.draralor.common.PointInfo;
import jp.co.draralor.libs.poi.PoiLib;
import jp.co.draralor.map.MapView;
import jp.co.draralor.walknavi.AppCmm;
import jp.co.draralor.walknavi.AppStart;
import jp.co.draralor.walknavi.Ui;
import jp.co.draralor.walknavi.WalkNaviActivity;
import jp.co.draralor.walknavi.routesearch.Search;
import jp.co.draralor.walknavi.routesearch.TransitRoutes;
import jp.co.draralor.walknavi.vmap.R;

/** J22 nearby search, J23 category list, J24 spot details. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1400dp")
public class PoiSearchTest {

    static View openNearby(WalkNaviActivity main) {
        // the user has moved the map to Shinjuku station
        AppCmm.getMapView().moveTo(AppCmm.getPoiSearchLib().searchByName(1, 0, null, "新宿", 1)[0].getLatLon());
        AppStart.idle(300);
        main.findViewById(R.id.base_menu_nearby).performClick();
        AppStart.idle(500);
        View sheet = main.findViewById(R.id.poi_search_sheet);
        // The window is laid out, so that text and view lookups see the sheet's measured children.
        Ui.layout(main.getWindow().getDecorView());
        return sheet;
    }

    static View results(WalkNaviActivity main) {
        View sheet = main.findViewById(R.id.poi_search_result_sheet);
        Ui.layout(main.getWindow().getDecorView());
        return sheet;
    }

    /** The kind of map icon shown at a point ('I' search pin, 'F' start/goal flag). */
    static int iconAt(PointInfo p) {
        MapView map = AppCmm.getMapView();
        // Converts the point to screen pixels and probes the icon five pixels above it.
        float[] xy = map.getScreenPosition(p.getLatLon());
        // The shift by 16 drops the low 16 bits of the icon id and keeps the kind, which callers
        // compare with a character such as 'I'.
        return map.getIconId((int) xy[0], (int) xy[1] - 5) >> 16;
    }

    @Test
    public void keywordSearchListsSpotsWithPins() throws Exception {
        WalkNaviActivity main = AppStart.launch();
        View sheet = openNearby(main);
        ((EditText) sheet.findViewById(R.id.poi_search_text)).setText("御苑");
        sheet.findViewById(R.id.poi_name_search_button).performClick();
        AppStart.idle(2000);
        View list = results(main);
        // The result sheet's title must echo the keyword, and the list must contain the matching
        // spot.
        assertEquals("御苑", ((TextView) list.findViewById(R.id.poi_search_title_text)).getText().toString());
        assertNotNull(AppStart.describe(list), Ui.find(list, "新宿御苑"));
        // The first search result must be marked on the map with a search pin.
        assertEquals('I', iconAt(PoiLib.getSearchResult(0)));
    }

    @Test
    public void stationButtonListsNearStationsFromLocalData() throws Exception {
        WalkNaviActivity main = AppStart.launch();
        View sheet = openNearby(main);
        Ui.tap(sheet, "駅");
        AppStart.idle(2000);
        View list = results(main);
        String shown = AppStart.describe(list);
        // 新宿駅 must be listed, and before 新大久保駅. On failure, the message dumps the list.
        assertTrue(shown, shown.indexOf("\"新宿駅\"") >= 0 && shown.indexOf("\"新宿駅\"") < shown.indexOf("\"新大久保駅\""));
    }

    @Test
    public void hiddenCategoryLeavesTheGridAndStaysHidden() throws Exception {
        WalkNaviActivity main = AppStart.launch();
        View sheet = openNearby(main);
        assertNotNull(Ui.find(sheet, "コンビニ"));
        sheet.findViewById(R.id.edit_poi_categories_button).performClick();
        AppStart.idle(300);
        Dialog list = ShadowDialog.getLatestDialog();
        View root = list.getWindow().getDecorView();
        Ui.layout(root);
        View row = (View) Ui.find(root, "コンビニ").getParent();
        // Turns off the switch in the convenience-store row of the category editor. The grid
        // updates once the editor is dismissed.
        row.findViewById(R.id.categoryItemSwitch).performClick();
        list.dismiss();
        AppStart.idle(500);
        Ui.layout(main.getWindow().getDecorView());
        assertNull(Ui.find(sheet, "コンビニ"));
        // The stored display flags must hold false at index 7, the slot the hidden category
        // occupies.
        assertFalse(jp.co.draralor.walknavi.settings.AppPrefFile.getCategoryDisp()[7]);
    }

    @Test
    public void spotDetailsComeFromTheDetailServer() throws Exception {
        WalkNaviActivity main = AppStart.launch();
        View sheet = openNearby(main);
        Ui.tap(sheet, "公園・観光");
        AppStart.idle(2000);
        View row = (View) Ui.find(results(main), "新宿御苑").getParent().getParent();
        row.findViewById(R.id.asearch_res_item_detail).performClick();
        // Waits up to 10 s for a dialog with the phone field, which appears once the detail server
        // has answered.
        assertTrue(Ui.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.poi_detail_phone_number) != null, 10000));
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals("03-5555-0003", ((TextView) details.findViewById(R.id.poi_detail_phone_number)).getText().toString());
        String shown = AppStart.describe(details.getWindow().getDecorView());
        // The details must include a walking-time-from-station line.
        assertTrue(shown, shown.contains("駅から徒歩"));
    }

    @Test
    public void quickSecondPopupSetsItsOwnSpotAsDestination() throws Exception {
        WalkNaviActivity main = AppStart.launch();
        PointInfo meiji = TransitRoutes.spot("明治神宮"), gyoen = TransitRoutes.spot("新宿御苑");
        // Both popups are requested back to back for different spots. The second must replace the
        // first.
        AppCmm.showPoiPopup(meiji, true, PoiTip.STYLE_SET_FRTO);
        AppCmm.showPoiPopup(gyoen, true, PoiTip.STYLE_SET_FRTO);
        assertTrue(Ui.waitFor(AppCmm::isPoiPopupShowing, 5000));
        AppStart.idle(2000);
        Dialog tip = ShadowDialog.getLatestDialog();
        assertEquals("新宿御苑", ((TextView) tip.findViewById(R.id.poi_tip_name1)).getText().toString());
        // The tip's destination button must set its own spot, not the first spot, as the route
        // goal.
        tip.findViewById(R.id.poi_tip_to).performClick();
        AppStart.idle(500);
        assertEquals("新宿御苑", Search.getToPoint().getName());
    }
}
