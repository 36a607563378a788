/*
 * Checks that the transit result page carries exactly one banner-sized AdView, with the release
 * unit id, for an unpaid user. After a paid login and a fresh launch, the same container is hidden
 * and empty. The finally block logs out so the paid state cannot carry into other tests.
 */
package jp.co.draralor.walknavi.ad;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.draralor.walknavi.AppStart;
import jp.co.draralor.walknavi.WalkNaviActivity;
import jp.co.draralor.walknavi.routesearch.TransitRoutes;
import jp.co.draralor.walknavi.vmap.R;

/** J40: a transit result carries a banner ad for unpaid users and none for paid users. */
@RunWith(RobolectricTestRunner.class)
public class AdTest {

    /**
     * Runs a Shinjuku to Ueno transit search from the given activity and returns the ad container
     * of the result page.
     */
    private static LinearLayout adsOf(WalkNaviActivity main) {
        return TransitRoutes.search(main, "新宿", "上野").getView().findViewById(R.id.transit_route_ads);
    }

    @Test
    public void transitResultShowsBannerOnlyToUnpaidUsers() throws Exception {
        WalkNaviActivity main = AppStart.launch();
        LinearLayout ads = adsOf(main);
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertEquals(1, ads.getChildCount());
        AdView banner = (AdView) ads.getChildAt(0);
        assertEquals(main.getString(R.string.banner_ad_unit_release_id), banner.getAdUnitId());
        assertEquals(AdSize.BANNER, banner.getAdSize());

        // The page is rebuilt by a new launch after the paid login, so the ad decision is made
        // again with the paid state.
        TransitRoutes.logInPaid();
        try {
            ads = adsOf(AppStart.launch());
            assertEquals(View.GONE, ads.getVisibility());
            assertEquals(0, ads.getChildCount());
        } finally {
            TransitRoutes.logOut();
        }
    }
}
