/*
 * Checks My Page and the favourite stars. A spot starred from suggest appears under the favourites
 * heading, opens its map tip and can be deleted. Names and addresses containing commas survive
 * reloading from storage. A full point list or route list still allows deletion. openMyPage and
 * delete are shared helpers that other test classes also call. The @After resets the static
 * favourite limits.
 */
package jp.co.draralor.walknavi.favoriteHistoryMgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import jp.co.draralor.common.LatLon;
import jp.co.draralor.common.PointInfo;
import jp.co.draralor.common.models.FavoriteInfo;
import jp.co.draralor.libs.poisearch.PoiSearchLib;
import jp.co.draralor.suggest.SuggestTest;
import jp.co.draralor.walknavi.AppCmm;
import jp.co.draralor.walknavi.AppStart;
import jp.co.draralor.walknavi.Cfg;
import jp.co.draralor.walknavi.InvokeTest;
import jp.co.draralor.walknavi.Ui;
import jp.co.draralor.walknavi.WalkNaviActivity;
import jp.co.draralor.walknavi.vmap.R;

/** J25 My Page, J26 favourite stars. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1400dp")
public class MyPageTest {

    @After
    public void defaultLimits() {
        // The limits are static fields, so a limit changed during one test, such as through a
        // fav_max launch, would otherwise carry into the next test.
        Cfg.MAX_FAV_POI = 100;
        Cfg.MAX_FAV_ROUTE = 100;
    }

    public static View openMyPage(WalkNaviActivity main) {
        main.findViewById(R.id.base_menu_my_page).performClick();
        // Waits for the dialog fragment. Afterwards, the decor view is laid out so that callers
        // search a measured tree.
        AppStart.idle(500);
        DialogFragment page = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("MyPageDialog");
        View root = page.getDialog().getWindow().getDecorView();
        Ui.layout(root);
        return root;
    }

    /** Taps the delete icon of the row showing name and answers yes. */
    public static void delete(View page, String name) {
        // The row is the grandparent of the TextView showing the name, and it holds that row's
        // delete icon.
        View row = (View) Ui.find(page, name).getParent().getParent();
        row.findViewById(R.id.my_page_delete_icon).performClick();
        AppStart.idle(300);
        // The confirmation is the most recently shown dialog. Its positive button confirms the
        // deletion.
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle(300);
        // Relays out the page, so later searches see the list without the deleted row.
        Ui.layout(page);
    }

    @Test
    public void starredSpotIsKeptOpenedAndDeletedFromMyPage() throws Exception {
        WalkNaviActivity main = AppStart.launch();
        View suggest = SuggestTest.openSuggest(main, false);
        SuggestTest.type(suggest, "御苑");
        View row = (View) Ui.find(suggest, "新宿御苑").getParent().getParent();
        // Stars the spot from its suggest row. Going back and relaunching then shows that the star
        // was stored.
        row.findViewById(R.id.suggest_favorite_icon).performClick();
        suggest.findViewById(R.id.cmn_back_btn).performClick();
        AppStart.idle(300);

        main = AppStart.launch();
        View page = openMyPage(main);
        String shown = AppStart.describe(page);
        // The favourites heading must appear in the dump before the spot's name, and the spot's
        // ward must be shown.
        assertTrue(shown, shown.indexOf("\"お気に入り\"") < shown.indexOf("\"新宿御苑\""));
        assertTrue(shown, shown.contains("新宿区"));

        Ui.tap(page, "新宿御苑");
        // Tapping the row must bring up the spot's map tip within 10 s.
        assertTrue(Ui.waitFor(AppCmm::isPoiPopupShowing, 10000));
        Dialog tip = ShadowDialog.getLatestDialog();
        assertEquals("新宿御苑", ((TextView) tip.findViewById(R.id.poi_tip_name1)).getText().toString());

        page = openMyPage(main);
        delete(page, "新宿御苑");
        assertNull(Ui.find(page, "新宿御苑"));
        assertEquals(0, FavoritesMgr.getCount());
    }

    @Test
    public void spotWithCommasInNameAndAddressComesBackWhole() throws Exception {
        AppStart.launch();
        // Both the name and the address contain a comma, so a stored form that splits on commas
        // would cut them apart.
        PointInfo spot = new PointInfo("Café, Bar", PointInfo.GENERAL, new LatLon(128448000, 503136000), "新宿区1-1, 2F", "", 0, 0, 0);
        FavoritesMgr.addFavoriteInfo(new FavoriteInfo(spot));
        PoiHistoryMgr.addPoi(spot);
        // read back from the stored lists, as at the next start
        FavoritesMgr.init(Cfg.MAX_FAV_POI);
        PoiHistoryMgr.loadHistoryInfos();
        assertEquals("Café, Bar", FavoritesMgr.getFavoriteInfo(0).poiNameOrg);
        assertEquals("新宿区1-1, 2F", FavoritesMgr.getFavoriteInfo(0).poiAddr);
        assertEquals("Café, Bar", PoiHistoryMgr.getHistory()[0].getNameOrg());
        assertEquals("新宿区1-1, 2F", PoiHistoryMgr.getHistory()[0].getAddress());
    }

    @Test
    public void fullSpotListStillLetsTheUserDelete() throws Exception {
        // The launch parameter lowers the point limit, so starring one station is expected to fill
        // the list.
        WalkNaviActivity main = InvokeTest.launchWith("walknavi://test?fav_max=3");
        PointInfo station = AppCmm.getPoiSearchLib().searchByName(1, 0, null, "新宿", 1)[0];
        main.onPointToggled(station);
        assertTrue(FavoritesMgr.isFull());
        // Deleting from a full list must still work and leave no points.
        delete(openMyPage(main), station.getName());
        assertEquals(0, FavoritesMgr.getCount());
    }

    @Test
    public void fullRouteListStillLetsTheUserDelete() throws Exception {
        // The launch parameter lowers the route limit to one, so starring one route fills the
        // list.
        WalkNaviActivity main = InvokeTest.launchWith("walknavi://test?fav_max=1");
        PoiSearchLib lib = AppCmm.getPoiSearchLib();
        main.onPointSelected(lib.searchByName(1, 0, null, "東京", 1)[0], 2);
        main.onPointSelected(lib.searchByName(1, 0, null, "新宿", 1)[0], 3);
        main.findViewById(R.id.searchRouteButton).performClick();
        // Gives the route search time to finish and write the Tokyo to Shinjuku route into
        // history.
        AppStart.idle(4000);
        main.onRouteToggled(RouteDataMgr.getHistoryRoutes()[0]);
        assertTrue(RouteDataMgr.isFavFull());
        View page = openMyPage(main);
        ((RadioButton) page.findViewById(R.id.suggest_tabsw_route)).setChecked(true);
        AppStart.idle(300);
        Ui.layout(page);
        delete(page, "東京駅 〜 新宿駅");
        assertEquals(0, RouteDataMgr.getFavoriteRoutes().length);
    }
}
