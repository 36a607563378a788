/*
 * Builds a banner ad view: each call reads the release ad unit id from resources, initializes
 * Mobile Ads with it, creates a BANNER AdView and starts loading an ad, with one overload adding a
 * location from a LatLon point.
 */
package jp.co.draralor.walknavi.ad;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import jp.co.draralor.common.LatLon;
import jp.co.draralor.walknavi.vmap.R;

public class AdCreate {

    /**
     * 広告を新規作成する
     *
     * @param context コンテキスト
     * @param locLl   表示したい地点の経度緯度
     * @return 作成した広告ビュー
     */
    public static AdView create(Context context, LatLon locLl) {
        Log.i("RunMode:", "BuildConfig.Debug = false");
        String adUnitId = context.getString(R.string.banner_ad_unit_release_id);
        MobileAds.initialize(context, adUnitId);
        AdView adView = new AdView(context);
        adView.setAdUnitId(adUnitId);
        adView.setAdSize(AdSize.BANNER);


        // The provider name is only a label; just latitude and longitude are copied from locLl, so
        // a null locLl throws here.
        Location locationForAd = new Location("adLocation");
        locationForAd.setLatitude(locLl.lat());
        locationForAd.setLongitude(locLl.lon());
        Log.i("AdUse_toPointLatLon", locLl.toSpacedMillisecondString());
        // loadAd returns at once and the ad arrives later, so the returned view may still be empty
        // when placed in a layout.
        adView.loadAd(new AdRequest.Builder().setLocation(locationForAd).build());
        return adView;
    }

    /**
     * Same setup as the other overload, but the request carries no location.
     */
    public static AdView create(Context context) {
        Log.i("RunMode:", "BuildConfig.Debug = false");
        String adUnitId = context.getString(R.string.banner_ad_unit_release_id);
        MobileAds.initialize(context, adUnitId);
        AdView adView = new AdView(context);
        adView.setAdUnitId(adUnitId);
        adView.setAdSize(AdSize.BANNER);
        adView.loadAd(new AdRequest.Builder().build());
        return adView;
    }

}
