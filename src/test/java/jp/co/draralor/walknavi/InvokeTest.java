package jp.co.draralor.walknavi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.draralor.common.LatLon;
import jp.co.draralor.map.MapUtil;
import jp.co.draralor.walknavi.routesearch.Search;
import jp.co.draralor.walknavi.vmap.R;

/** J9: another app starts the app with a walknavi:// link. */
@RunWith(RobolectricTestRunner.class)
public class InvokeTest {

    /** As AppStart.launch, but from a VIEW intent for the link, resolved through the manifest. */
    public static WalkNaviActivity launchWith(String link) throws Exception {
        standin.Server.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(com.google.firebase.provider.FirebaseInitProvider.class,
                app.getPackageName() + ".firebaseinitprovider");
        AppStart.feedLocation(35.681236, 139.767125);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = app.getPackageManager().resolveActivity(view, 0);
        assertEquals(StartupActivity.class.getName(), target.activityInfo.name);
        Robolectric.buildActivity(StartupActivity.class, view).setup();
        AppStart.idle(600);
        Intent next = shadowOf(app).getNextStartedActivity();
        WalkNaviActivity main = Robolectric.buildActivity(WalkNaviActivity.class, next).setup().get();
        AppStart.idle(4000);
        return main;
    }

    @Test
    public void routeLinkSearchesTransitBetweenTheGivenStations() throws Exception {
        WalkNaviActivity main = launchWith("walknavi://route?fr=R-東京&to=R-新宿");
        assertEquals("東京", Search.getFromPoint().getNameOrg());
        assertEquals("新宿", Search.getToPoint().getNameOrg());
        assertTrue(Search.getRouteSearch().getRouteCount() > 0);
        String title = ((TextView) main.findViewById(R.id.route_search_header_title)).getText().toString();
        assertTrue(title, title.contains("東京") && title.contains("新宿"));
    }

    @Test
    public void mapLinkShowsTheMapWithTheCaption() throws Exception {
        WalkNaviActivity main = launchWith("walknavi://map?pos=128370892,503083559&geo=W&zm=16&cap=待ち合わせ");
        assertEquals("待ち合わせ", ((TextView) main.findViewById(R.id.asearch_title_text)).getText().toString());
        LatLon tower = MapUtil.itrf2tokyo(new LatLon(128370892, 503083559));
        assertTrue(MapUtil.getDistance(tower, AppCmm.getLatLngAtHomePosition()) < 50);
    }
}
