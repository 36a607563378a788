/*
 * Fills the walk route summary screen from the route held by WrtLib. initViews computes the
 * rounded total distance, sets the map viewport and draws the start and end points. It builds a
 * title from both point names plus any exit names, and shows a warning for one point type. It
 * picks the distance text and the start button image by WrtLib's language code. The route must
 * already be in WrtLib, and the screen's views must already be present, when it runs.
 */
package jp.co.draralor.walknavi.routesearch;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.draralor.common.utils.ContextUtils;
import jp.co.draralor.libs.wrt.WrtLib;
import jp.co.draralor.map.MapView;
import jp.co.draralor.sharedModules.navi.WrtNavi;
import jp.co.draralor.sharedModules.navi.WrtNaviLayout;
import jp.co.draralor.walknavi.AppCmm;
import jp.co.draralor.walknavi.BaseLayout;
import jp.co.draralor.walknavi.FirebaseManager;
import jp.co.draralor.walknavi.vmap.R;

public class WalkRoute {

    public static void initViews() {
        // The rounded value is used both for the estimated time and for the distance text shown
        // below.
        int distance = WrtLib.getTotalDistance();
        distance = WrtLib.roundDistance(distance);
        WrtLib.calcEstimateTime(distance);

        TextView title = (TextView) AppCmm.findViewById(R.id.walk_route_title_text);
        TextView distanceInfo = (TextView) AppCmm.findViewById(R.id.walk_route_subtitle_text);
        ImageView button = (ImageView) AppCmm.findViewById(R.id.walk_route_footer_navi_button);

        Context context = title.getContext();

        BaseLayout.createBackButton(R.id.walk_route_back);

        // The 73 dp and 60 dp insets are converted to pixels for the current screen density. The
        // bottom value is reused when aligning map items, with 48 dp as their top offset.
        int topPadding = ContextUtils.getPixelsFromDp(context, 73);
        int bottomPadding = ContextUtils.getPixelsFromDp(context, 60);
        MapView.setViewport(topPadding, bottomPadding);
        BaseLayout.alignMapItems(true, ContextUtils.getPixelsFromDp(context, 48), bottomPadding);

        MapView mapView = AppCmm.getMapView();
        mapView.drawFromPoint(WrtLib.getWrtFromLatLon(), false);
        mapView.drawToPoint(WrtLib.getWrtToLatLon(), false);

        WrtNavi.initRouteMapView(false);

        String fromText;
        String fromName = WrtLib.getFromPoint().getName();
        String fromExit = WrtLib.getFromPoint().getExitName();
        String toText;
        String toName = WrtLib.getToPoint().getName();
        String toExit = WrtLib.getToPoint().getExitName();
        // A null exit name adds nothing, so the text is just the name. Otherwise the exit is
        // formatted with cmn_exit_fmt and appended to the name.
        if (fromExit != null) {
            fromExit = AppCmm.getString(R.string.cmn_exit_fmt, fromExit);
        } else {
            fromExit = "";
        }
        fromText = fromName + fromExit;

        if (toExit != null) {
            toExit = AppCmm.getString(R.string.cmn_exit_fmt, toExit);
        } else {
            toExit = "";
        }
        toText = toName + toExit;

        int type1 = WrtLib.getFromPoint().getType();
        int type2 = WrtLib.getToPoint().getType();
        // The static showWarning flag is set on both branches, so a value from an earlier route
        // does not carry over. Type 4 at either end also shows the warning view and logs an
        // analytics event.
        if (type1 != 4 && type2 != 4) {
            WrtNaviLayout.showWarning = false;
        } else {
            AppCmm.findViewById(R.id.walk_route_bus_stop_warning).setVisibility(View.VISIBLE);
            WrtNaviLayout.showWarning = true;
            FirebaseManager.logFAEvent(context, "navi_summary_bus_stop_warning");
        }
        title.setText(AppCmm.getString(R.string.route_summary, fromText, toText));

        int stringRes;
        int drawableRes;
        // The codes en, cn, tw and kr select the matching text and button images; any other code
        // falls back to the default resources.
        switch (WrtLib.getLang()) {
            case "en": {
                stringRes = R.string.distance_summary_en;
                drawableRes = R.drawable.btn_navi_start_en;
                break;
            }
            case "cn": {
                stringRes = R.string.distance_summary_cn;
                drawableRes = R.drawable.btn_navi_start_cn;
                break;
            }
            case "tw": {
                stringRes = R.string.distance_summary_tw;
                drawableRes = R.drawable.btn_navi_start_tw;
                break;
            }
            case "kr": {
                stringRes = R.string.distance_summary_kr;
                drawableRes = R.drawable.btn_navi_start_kr;
                break;
            }
            default: {
                stringRes = R.string.distance_summary;
                drawableRes = R.drawable.navi_btn_start;
                break;
            }
        }
        // The distance shown is the rounded value computed at the start.
        distanceInfo.setText(AppCmm.getString(stringRes, distance));
        button.setImageResource(drawableRes);
        button.setOnClickListener(view -> AppCmm.postShowView(2));
    }
}
