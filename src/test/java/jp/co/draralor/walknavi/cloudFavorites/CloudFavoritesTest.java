/*
 * Checks paid cloud favourites. In the first test, points and a route starred while logged in are
 * uploaded. A launch with the local lists wiped and cloud sync cleared must list them in My Page,
 * and deletions made there must hold after another launch. In the second test, the transit host is
 * unreachable while favourites are added and the app relaunched, and the local favourites must
 * survive. awaitCloud orders each step after the cloud requests queued so far. An @After logout
 * keeps the paid login from leaking.
 */
package jp.co.draralor.walknavi.cloudFavorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.draralor.common.LatLon;
import jp.co.draralor.common.PointInfo;
import jp.co.draralor.libs.poisearch.PoiSearchLib;
import jp.co.draralor.walknavi.AppCmm;
import jp.co.draralor.walknavi.AppStart;
import jp.co.draralor.walknavi.Ui;
import jp.co.draralor.walknavi.WalkNaviActivity;
import jp.co.draralor.walknavi.favoriteHistoryMgr.FavoritesMgr;
import jp.co.draralor.walknavi.favoriteHistoryMgr.MyPageTest;
import jp.co.draralor.walknavi.favoriteHistoryMgr.RouteDataMgr;
import jp.co.draralor.walknavi.routesearch.TransitRoutes;
import jp.co.draralor.walknavi.settings.AppPrefFile;
import jp.co.draralor.walknavi.vmap.R;

/** J27 cloud favourites (paid): points and routes kept in the cloud list into My Page; adds and deletes reach the cloud. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1400dp")
public class CloudFavoritesTest {

    @After
    public void logOut() {
        TransitRoutes.logOut();
    }

    /** Waits until the cloud worker has run every request queued before this call. */
    static void awaitCloud() {
        // A marker task is queued behind all earlier requests, so the flag turns true only after
        // the worker has reached it.
        AtomicBoolean done = new AtomicBoolean();
        CloudFavoriteUtils.addRequestTask(() -> done.set(true));
        // Fails if the worker has not reached the marker within 30 s.
        assertTrue(Ui.waitFor(done::get, 30000));
    }

    /** Asserts that My Page shows the point's row with an address that holds the text. */
    static void assertRow(View page, String name, String address) {
        // Finds the name's TextView. The address is read from the suggest_item_subtitle sibling
        // under the same parent.
        TextView row = Ui.find(page, name);
        assertTrue(name + "\n" + AppStart.describe(page), row != null);
        String shown = ((TextView) ((View) row.getParent()).findViewById(R.id.suggest_item_subtitle)).getText().toString();
        // Only containment is checked, so an empty address, as used for the plain-address point,
        // passes whenever the row exists.
        assertTrue(name + ": " + shown, shown.contains(address));
    }

    @Test
    public void pointsAndRoutesInTheCloudListIntoMyPage() throws Exception {
        WalkNaviActivity main = AppStart.launch();
        // Favourites reach the cloud only for a paid login, so it happens before anything is
        // starred. The first awaitCloud lets the login's own requests finish.
        TransitRoutes.logInPaid();
        awaitCloud();
        PoiSearchLib lib = AppCmm.getPoiSearchLib();
        // Stars four points of different kinds: a station hit, a named spot, a bus stop hit and a
        // bare address point.
        main.onPointToggled(lib.searchByName(1, 0, null, "上野", 1)[0]);
        main.onPointToggled(TransitRoutes.spot("明治神宮"));
        main.onPointToggled(lib.searchByName(2, 0, null, "渋谷駅前", 1)[0]);
        main.onPointToggled(new PointInfo("東京都千代田区丸の内", 6, new LatLon(128441360, 503169456), 0));
        // The search puts the Tokyo to Shinjuku route into history, and the next line stars the
        // newest history route.
        TransitRoutes.search(main, "東京", "新宿");
        main.onRouteToggled(RouteDataMgr.getHistoryRoutes()[0]);
        awaitCloud();

        // a new phone for the same account: no favourites of its own, not yet synced
        FavoritesMgr.removeAll();
        RouteDataMgr.removeAll();
        AppPrefFile.setCloudSync(false);
        main = AppStart.launch();
        awaitCloud();
        View page = MyPageTest.openMyPage(main);
        // All four points must come back from the cloud. On failure, the message dumps My Page.
        assertEquals(AppStart.describe(page), 4, FavoritesMgr.getCount());
        assertRow(page, "上野駅", "東京都");
        assertRow(page, "明治神宮", "渋谷区");
        assertRow(page, "渋谷駅前〔みなと交通〕", "渋谷区");
        assertRow(page, "東京都千代田区丸の内", "");
        MyPageTest.delete(page, "明治神宮");
        ((RadioButton) page.findViewById(R.id.suggest_tabsw_route)).setChecked(true);
        AppStart.idle(300);
        Ui.layout(page);
        MyPageTest.delete(page, "東京駅 〜 新宿駅");
        // Lets both deletions reach the cloud before the next launch.
        awaitCloud();

        main = AppStart.launch();
        awaitCloud();
        page = MyPageTest.openMyPage(main);
        // After the relaunch, 4 − 1 = 3 points and 1 − 1 = 0 routes must remain.
        assertEquals(AppStart.describe(page), 3, FavoritesMgr.getCount());
        assertNull(Ui.find(page, "明治神宮"));
        assertEquals(0, RouteDataMgr.getFavoriteRoutes().length);
    }

    @Test
    public void favouritesStayWhenTheCloudCannotBeReachedAtStart() throws Exception {
        WalkNaviActivity main = AppStart.launch();
        TransitRoutes.logInPaid();
        awaitCloud();
        // Searching before the network is cut leaves a history route to star later.
        TransitRoutes.search(main, "東京", "新宿");
        // from here on the transit server, which keeps the cloud favourites, refuses connections
        ProxySelector net = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<Proxy> select(URI uri) {
                // Only requests to the transit host go through a proxy at local port 9, so they
                // cannot reach the server. All other hosts connect directly.
                return Collections.singletonList("mbapi.example".equals(uri.getHost())
                        ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)) : Proxy.NO_PROXY);
            }
            @Override public void connectFailed(URI uri, SocketAddress address, IOException e) { }
        });
        try {
            // Adds a favourite point and route, then relaunches, all while the cloud host cannot
            // be reached.
            main.onPointToggled(TransitRoutes.spot("明治神宮"));
            main.onRouteToggled(RouteDataMgr.getHistoryRoutes()[0]);
            awaitCloud();
            main = AppStart.launch();
            awaitCloud();
        } finally {
            ProxySelector.setDefault(net);
        }
        // With the network restored, My Page must still show the point and route added while the
        // cloud was unreachable.
        View page = MyPageTest.openMyPage(main);
        assertRow(page, "明治神宮", "渋谷区");
        ((RadioButton) page.findViewById(R.id.suggest_tabsw_route)).setChecked(true);
        AppStart.idle(300);
        Ui.layout(page);
        assertTrue(AppStart.describe(page), Ui.find(page, "東京駅 〜 新宿駅") != null);
    }
}
