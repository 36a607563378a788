package jp.co.draralor.walknavi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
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
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        // Fails early if the link resolves to any other activity; the 4000 ms settle below leaves
        // time for the search or map move that the link triggers.
        assertEquals(StartupActivity.class.getName(), target.activityInfo.name);
        return AppStart.launch(view, 4000);
    }

    @Test
    public void routeLinkSearchesTransitBetweenTheGivenStations() throws Exception {
        WalkNaviActivity main = launchWith("walknavi://route?fr=R-東京&to=R-新宿");
        // The R- prefix of the link's values is absent from getNameOrg.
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
        // The link's pos pair goes through itrf2tokyo before it is compared with the map's home
        // position, which must lie within 50 by getDistance.
        LatLon tower = MapUtil.itrf2tokyo(new LatLon(128370892, 503083559));
        assertTrue(MapUtil.getDistance(tower, AppCmm.getLatLngAtHomePosition()) < 50);
    }
}
