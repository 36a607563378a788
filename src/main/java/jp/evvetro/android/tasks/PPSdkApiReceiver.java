/*
 * Turns broadcasts about detections into typed callbacks for a subclass. onReceive accepts only
 * intents aimed at this app's own package and picks a helper by action name. Each helper walks the
 * extras bundle, casts the value under each known key to its visit or result type and passes it to
 * an empty callback the subclass may override. Before a tag arrival or geo-area arrival is
 * delivered, a copy of the whole event is attached to each tag as its parent. A callback holding a
 * tag can then reach the event it came from.
 */
package jp.evvetro.android.tasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.text.TextUtils;

import jp.evvetro.android.PPErrorCause;
import jp.evvetro.android.PPGeoAreaResult;
import jp.evvetro.android.PPGeoAreaTag;
import jp.evvetro.android.PPWifiTagVisit;
import jp.evvetro.android.PPWifiVisit;
import jp.evvetro.android.PPiBeaconTagVisit;
import jp.evvetro.android.PPiBeaconVisit;
import jp.evvetro.android.obfuscated.util.DeepCopier;

public abstract class PPSdkApiReceiver extends BroadcastReceiver {

    /**
     * 拠点Beacon到着
     * @param context
     * @param ppVisit
     */
    public void onBeaconArrive(Context context, PPiBeaconVisit ppVisit){}
    /**
     * 拠点Beacon補足
     * @param context
     * @param ppVisit
     */
    public void onBeaconSighting(Context context, PPiBeaconVisit ppVisit){}
    /**
     * 拠点Beacon離脱
     * @param context
     * @param ppVisit
     */
    public void onBeaconDepart(Context context, PPiBeaconVisit ppVisit){}
    /**
     * 店舗Beacon到着
     * @param context
     * @param ppTagVisit
     */
    public void onBeaconTagArrive(Context context, PPiBeaconTagVisit ppTagVisit){}
    /**
     * 店舗Beacon補足
     * @param context
     * @param ppTagVisit
     */
    public void onBeaconTagSighting(Context context, PPiBeaconTagVisit ppTagVisit){}
    /**
     * 店舗Beacon離脱
     * @param context
     * @param ppTagVisit
     */
    public void onBeaconTagDepart(Context context, PPiBeaconTagVisit ppTagVisit){}
    /**
     * 拠点Wi-Fi到着
     * @param context
     * @param ppVisit
     */
    public void onWifiArrive(Context context, PPWifiVisit ppVisit){}
    /**
     * 拠点Wi-Fi補足
     * @param context
     * @param ppVisit
     */
    public void onWifiSighting(Context context, PPWifiVisit ppVisit){}
    /**
     * 拠点Wi-Fi離脱
     * @param context
     * @param ppVisit
     */
    public void onWifiDepart(Context context, PPWifiVisit ppVisit){}
    /**
     * 店舗Wi-Fi到着
     * @param context
     * @param ppTagVisit
     */
    public void onWifiTagArrive(Context context, PPWifiTagVisit ppTagVisit){}
    /**
     * 店舗Wi-Fi補足
     * @param context
     * @param ppTagVisit
     */
    public void onWifiTagSighting(Context context, PPWifiTagVisit ppTagVisit){}
    /**
     * 店舗Wi-Fi離脱
     * @param context
     * @param ppTagVisit
     */
    public void onWifiTagDepart(Context context, PPWifiTagVisit ppTagVisit){}
    /**
     * ジオエリア到着
     * @param context
     * @param result
     */
    public void onGeoAreaAt(Context context, PPGeoAreaResult result){}
    /**
     * ジオエリア離脱
     * @param context
     * @param result
     */
    public void onGeoAreaLeft(Context context, PPGeoAreaResult result){}
    /**
     * エラー原因
     * @param context
     * @param errorInfo
     */
    public void onErrorCause(Context context, PPErrorCause errorInfo){}


    /**
     * Final, so subclasses get events only through the callbacks and cannot skip the package
     * check.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        if(intent == null){
            return;
        }
        if(context == null){
            return;
        }
        // An intent without an explicit package is dropped; only one whose package equals this
        // app's own is dispatched.
        String intentPackage = intent.getPackage();
        if(intentPackage == null) {
            return;
        }
        if(context.getPackageName().equals(intent.getPackage())) {
            final String action = intent.getAction();
            // A null or empty action stops here; an action not listed in the switch produces no
            // callback.
            if(TextUtils.isEmpty(action)) {
                return;
            }
            switch (action) {
                case "jp.evvetro.android.BEACON": actBeacon(context, intent.getExtras());
                    break;
                case "jp.evvetro.android.BEACON_TAG": actBeaconTag(context, intent.getExtras());
                    break;
                case "jp.evvetro.android.WIFI": actWifi(context, intent.getExtras());
                    break;
                case "jp.evvetro.android.WIFI_TAG": actWifiTag(context, intent.getExtras());
                    break;
                case "jp.evvetro.android.GEOAREA": actGeoArea(context, intent.getExtras());
                    break;
                case "jp.evvetro.android.ERROR_CAUSE": actErrorCause(context, intent.getExtras());
                    break;
            }
        }
    }

    private void actBeacon(Context context, Bundle bundle){
        // Every matching key in the bundle fires its callback, in whatever order keySet yields, so
        // one broadcast can carry several events; other keys are ignored.
        for (String key : bundle.keySet()) {
            if (key.equals("ppsdk_action_beacon_arrive")) {
                // A value of another type under the key throws ClassCastException; a missing value
                // reaches the callback as null.
                PPiBeaconVisit visit = (PPiBeaconVisit)bundle.get(key);
                this.onBeaconArrive(context, visit);
                continue;
            }
            if (key.equals("ppsdk_action_beacon_visit")) {
                PPiBeaconVisit visit = (PPiBeaconVisit)bundle.get(key);
                this.onBeaconSighting(context, visit);
                continue;
            }
            if (key.equals("ppsdk_action_beacon_depart")) {
                PPiBeaconVisit visit = (PPiBeaconVisit)bundle.get(key);
                this.onBeaconDepart(context, visit);
                continue;
            }
        }
    }
    private void actBeaconTag(Context context, Bundle bundle){
        for (String key : bundle.keySet()) {
            if (key.equals("ppsdk_action_beacon_tag_arrive")) {
                PPiBeaconTagVisit tagVisit = (PPiBeaconTagVisit)bundle.get(key);
                // A null visit still goes to the callback below, with no parent attached.
                if(tagVisit == null){
                }else{
                    if(tagVisit.getPPiBeaconTag() != null){
                        // A failed copy is swallowed, so the callback still runs, only without the
                        // parent link.
                        try{
                            // The copy is a separate object, so the tag's parent is not the same
                            // visit that holds the tag.
                            PPiBeaconTagVisit parentVisit = (PPiBeaconTagVisit)DeepCopier.copy(tagVisit);
                            tagVisit.getPPiBeaconTag().setParentBeaconTagVisit(parentVisit);
                        }catch(Exception e){
                        }
                    }
                }
                // Runs whether or not a parent was attached.
                this.onBeaconTagArrive(context, tagVisit);
                continue;
            }
            if (key.equals("ppsdk_action_beacon_tag_visit")) {
                // Sighting and depart values reach their callbacks unchanged, with no parent link.
                PPiBeaconTagVisit visit = (PPiBeaconTagVisit)bundle.get(key);
                this.onBeaconTagSighting(context, visit);
                continue;
            }
            if (key.equals("ppsdk_action_beacon_tag_depart")) {
                PPiBeaconTagVisit visit = (PPiBeaconTagVisit)bundle.get(key);
                this.onBeaconTagDepart(context, visit);
                continue;
            }
        }
    }
    private void actWifi(Context context, Bundle bundle){
        for (String key : bundle.keySet()) {
            if (key.equals("ppsdk_action_wifi_arrive")) {
                PPWifiVisit visit = (PPWifiVisit)bundle.get(key);
                this.onWifiArrive(context, visit);
                continue;
            }
            if (key.equals("ppsdk_action_wifi_visit")) {
                PPWifiVisit visit = (PPWifiVisit)bundle.get(key);
                this.onWifiSighting(context, visit);
                continue;
            }
            if (key.equals("ppsdk_action_wifi_depart")) {
                PPWifiVisit visit = (PPWifiVisit)bundle.get(key);
                this.onWifiDepart(context, visit);
                continue;
            }
        }
    }
    private void actWifiTag(Context context, Bundle bundle){
        for (String key : bundle.keySet()) {
            if (key.equals("ppsdk_action_wifi_tag_arrive")) {
                PPWifiTagVisit tagVisit = (PPWifiTagVisit)bundle.get(key);
                if(tagVisit == null){
                }else{
                    // Same parent attachment as for beacon tags, reached through the Wi-Fi tag.
                    if(tagVisit.getPPWifiTag() != null){
                        try{
                            PPWifiTagVisit parentVisit = (PPWifiTagVisit)DeepCopier.copy(tagVisit);
                            tagVisit.getPPWifiTag().setParentWifiTagVisit(parentVisit);
                        }catch(Exception e){
                        }
                    }
                }
                // Called even when the visit is null or copying failed.
                this.onWifiTagArrive(context, tagVisit);
                continue;
            }
            if (key.equals("ppsdk_action_wifi_tag_visit")) {
                PPWifiTagVisit visit = (PPWifiTagVisit)bundle.get(key);
                this.onWifiTagSighting(context, visit);
                continue;
            }
            if (key.equals("ppsdk_action_wifi_tag_depart")) {
                PPWifiTagVisit visit = (PPWifiTagVisit)bundle.get(key);
                this.onWifiTagDepart(context, visit);
                continue;
            }
        }
    }
    private void actGeoArea(Context context, Bundle bundle){
        for (String key : bundle.keySet()) {
            if (key.equals("ppsdk_action_geo_area_at")) {
                PPGeoAreaResult geoAreaResult = (PPGeoAreaResult)bundle.get(key);
                if(geoAreaResult == null){
                }else{
                    // A result with no area still reaches onGeoAreaAt, just without parent links.
                    if(geoAreaResult.getPpGeoArea() == null){
                    }else{
                        // Each non-null tag gets its own freshly parcelled copy of the result;
                        // null tags are skipped.
                        for(PPGeoAreaTag geoAreaTag : geoAreaResult.getPpGeoArea().getTags()){
                            if(geoAreaTag == null){
                                continue;
                            }
                            // Parcel経由で結果のコピーを作成し、親として設定
                            Parcel parcel = Parcel.obtain();
                            geoAreaResult.writeToParcel(parcel, 0);
                            // Rewinds so createFromParcel reads from the start of what
                            // writeToParcel just wrote.
                            parcel.setDataPosition(0);
                            PPGeoAreaResult parentResult = PPGeoAreaResult.CREATOR.createFromParcel(parcel);
                            // The Parcel goes back to the pool once the copy exists; a new one is
                            // obtained for the next tag.
                            parcel.recycle();
                            geoAreaTag.setParentGeoAreaResult(parentResult);
                        }
                    }
                }
                this.onGeoAreaAt(context, geoAreaResult);
                continue;
            }
            if (key.equals("ppsdk_action_geo_area_left")) {
                // Left events are passed on without parent links.
                PPGeoAreaResult geoAreaResult = (PPGeoAreaResult)bundle.get(key);
                this.onGeoAreaLeft(context, geoAreaResult);
                continue;
            }
        }
    }
    private void actErrorCause(Context context, Bundle bundle){
        for (String key : bundle.keySet()) {
            // Only this key is handled; any other key in the bundle is ignored.
            if (key.equals("ppsdk_action_key_error_cause")) {
                PPErrorCause errorInfo = (PPErrorCause)bundle.get(key);
                this.onErrorCause(context, errorInfo);
            }
        }
    }
}
