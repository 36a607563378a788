/*
 * Prepares the nearby-map screen from static state. setData and setTitle store the point and
 * labels, which initViews later reads, so they must be called first. initViews fills the route
 * header, then, if a point was set, shows its icon, name, optional line label and a favorite
 * toggle, and focuses the shared map on it. The favorite icon's tag holds 1 or 0 for its current
 * state. A tap removes a favorite directly, while adding goes through SaveFavoriteTask, which may
 * refresh the point in the background before storing it.
 */
package jp.co.draralor.walknavi.routesearch;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.DialogTitle;

import jp.co.draralor.common.PointInfo;
import jp.co.draralor.common.models.FavoriteInfo;
import jp.co.draralor.common.utils.ContextUtils;
import jp.co.draralor.libs.norikae.RouteBlock;
import jp.co.draralor.libs.norikae.RouteSearch;
import jp.co.draralor.map.MapView;
import jp.co.draralor.walknavi.AppCmm;
import jp.co.draralor.walknavi.BaseLayout;
import jp.co.draralor.walknavi.FirebaseManager;
import jp.co.draralor.walknavi.favoriteHistoryMgr.FavoritesMgr;
import jp.co.draralor.walknavi.vmap.R;

public class NearbyMapLayout {

	private static RouteBlock mRouteBlock;
	/**
	 * These static fields keep their values across initViews calls until setData or setTitle
	 * overwrite them.
	 */
	private static PointInfo mPointInfo;
	private static String mLineName;
	private static String mSpotName;
	
	public static void initViews() {

        ViewGroup viewGroup = (ViewGroup) AppCmm.findViewById(R.id.menu_nearby_map);
        TextView headerTitleView = (TextView) viewGroup.findViewById(R.id.nearby_map_header_title);
        ImageView mainIconView = (ImageView) viewGroup.findViewById(R.id.nearby_map_main_icon);
        DialogTitle mainTextView = (DialogTitle) viewGroup.findViewById(R.id.nearby_map_main_text);
        ImageView favoriteIconView = (ImageView) viewGroup.findViewById(R.id.nearby_map_main_favorite);
        final Context context = headerTitleView.getContext();

        BaseLayout.createBackButton(R.id.nearby_map_back);

        RouteSearch routeSearch = Search.getRouteSearch();
        // The header is always filled from the route search's start and end names, even when no
        // point has been set.
        headerTitleView.setText(AppCmm.getString(R.string.route_summary, routeSearch.getFromPoint().getName(), routeSearch.getToPoint().getName()));

        // Without a point, the icon, favorite toggle and map focus below are skipped.
        if (mPointInfo == null) {
        	return;
        }
        
        mainIconView.setImageResource(getIconResourceIdFromPointInfo(context, mPointInfo));
        mainTextView.setText(mSpotName);

        TextView subTextView = viewGroup.findViewById(R.id.nearby_map_sub_text);
        if (mLineName != null) {
            subTextView.setVisibility(View.VISIBLE);
            subTextView.setText(mLineName);
        } else {
            subTextView.setVisibility(View.GONE);
        }

        // For type 7 the toggle is made INVISIBLE rather than GONE, so it keeps its space in the
        // layout.
        if (mPointInfo.getType() != 7) {
            final boolean isFavorite = FavoritesMgr.findFavoriteInfo(mPointInfo.getPoiCode()) != null;
            // The tag records the state so the click handler can read it without querying
            // FavoritesMgr again.
            favoriteIconView.setTag(isFavorite ? 1 : 0);
            favoriteIconView.setImageResource(isFavorite ? R.drawable.cmn_btn_favorite_enable : R.drawable.cmn_btn_favorite_disable);
            favoriteIconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageView iconView = (ImageView) v;
                    // Removal happens at once; adding is asynchronous, and the task sets the icon
                    // and tag only when the favorite is actually stored.
                    boolean isFavorite = (Integer) iconView.getTag() == 1;
                    if (isFavorite) {
                        FavoritesMgr.removeFavoriteInfo(mPointInfo.getPoiCode());
                        iconView.setImageResource(R.drawable.cmn_btn_favorite_disable);
                        iconView.setTag(0);
                    } else {
                        SaveFavoriteTask task = new SaveFavoriteTask();
                        task.setFavoriteIconView(iconView);
                        task.execute(mPointInfo);
                    }
                }
            });
            favoriteIconView.setVisibility(View.VISIBLE);
        } else {
            favoriteIconView.setVisibility(View.INVISIBLE);
        }

        // type 4: bus stop
        if (mPointInfo.getType() == 4) {
        	// The warning view is looked up through AppCmm rather than this layout's view group,
        	// and nothing here sets it back to GONE.
        	AppCmm.findViewById(R.id.walk_route_bus_stop_warning).setVisibility(View.VISIBLE);
            FirebaseManager.logFAEvent(context, "nearby_map_bus_stop_warning");
        }

        // poi search
		ImageButton poiSearchButton = (ImageButton) AppCmm.findViewById(R.id.nearby_map_poi_search);
        poiSearchButton.setVisibility(View.VISIBLE);

        LinearLayout popupTop = (LinearLayout) viewGroup.findViewById(R.id.nearby_map_main);
        // measure(0, 0) uses unspecified size specs, so the popup reports its natural height
        // before layout; that height plus 73 dp and 48 dp offsets moves the map viewport and map
        // items below the popup.
        popupTop.measure(0, 0);
        int popupTopHeight = popupTop.getMeasuredHeight();
        MapView.setViewport(popupTopHeight + ContextUtils.getPixelsFromDp(context, 73), 0);
		BaseLayout.alignMapItems(true, popupTopHeight + ContextUtils.getPixelsFromDp(context, 48), 0);
        // Latitude and longitude are taken from getLatLon through mslat and mslon and followed by
        // two values of 1, in the array form setPointInfo takes.
        int [] pointInfo = {mPointInfo.getLatLon().mslat(), mPointInfo.getLatLon().mslon(),1,1};

		MapView mapView = AppCmm.getMapView();
		// Earlier markers, highlights, start and end markers and the route are cleared, so the map
		// shows only this point, at zoom 17, centered on it.
		mapView.clearPointInfo();
		mapView.setPointInfo(pointInfo);
		mapView.clearHighlightStrings();
		mapView.clearFrom();
        mapView.clearTo();
        mapView.clearRoute();
        mapView.setZoom(17.0f);
        MapView.setHomePositionToCenter();
		mapView.moveToPoi(mPointInfo.getLatLon());

	}
	
	public static void setData(RouteBlock mBlock, PointInfo mSportInfo) {
		mRouteBlock = mBlock;
		mPointInfo = mSportInfo;
	}

	public static void setTitle(String lineName, String spotName) {
    	mLineName = lineName;
    	mSpotName = spotName;
	}
	
    /**
     * Known typeEx codes map to fixed icons, then the user location icon; otherwise the drawable
     * name comes from the category code padded to three digits, so category 5 gives
     * "sgr_style01_sgr_005".
     */
    private static int getIconResourceIdFromPointInfo(Context context, PointInfo pointInfo) {
        if (pointInfo.getTypeEx() == 2) {
            return R.drawable.sgr_style01_sgr_station;
        } else if (pointInfo.getTypeEx() == 101) {
            return R.drawable.sgr_style01_sgr_airport;
        } else if (pointInfo.getTypeEx() == 4) {
            return R.drawable.sgr_style01_sgr_bus;
        } else if (pointInfo.getTypeEx() == 102) {
            return R.drawable.sgr_style01_sgr_ferry;
        } else if (pointInfo.isUserLoc()) {
            return R.drawable.sgr_style01_sgr_current;
        } else {
            String drawableName = String.format("sgr_style01_sgr_%03d", pointInfo.getPoiCategoryCode());
            return ContextUtils.getDrawableResourceId(context, drawableName);
        }
    }

    private static class SaveFavoriteTask extends AsyncTask<PointInfo, Void, PointInfo> {

        private ImageView favoriteIconView;

        @Override
        protected PointInfo doInBackground(PointInfo... params) {
            PointInfo point = params[0];

            int type = point.getType();
            // Only types 2 and 4 are refreshed through AppCmm.updatePointInfo on the background
            // thread; other points are returned unchanged.
            if (type == 2 || type == 4) {
                PointInfo sPointInfo;

                if (type == 4) {
                    // The name becomes the POI code without its first two characters, so a code
                    // "AB123" gives the name "123".
                    point.setTypeAndName(4, point.getPoiCode().substring(2));
                }
                sPointInfo = AppCmm.updatePointInfo(point);
                point = sPointInfo;
            }

            return point;
        }

        @Override
        protected void onPostExecute(PointInfo pointInfo) {
            // If the refreshed point is null or the favorites list is full, nothing is added and
            // the icon keeps tag 0, so the next tap tries again.
            if (pointInfo != null && !FavoritesMgr.isFull()) {
                FavoriteInfo favoriteInfo = new FavoriteInfo(pointInfo.getType(), pointInfo.getLatLon(),
                        pointInfo.getNameOrg(), pointInfo.getAddress(), pointInfo.getPoiCode());
                favoriteInfo.poiCategoryCode = pointInfo.getPoiCategoryCode();
                FavoritesMgr.addFavoriteInfo(favoriteInfo);
                favoriteIconView.setImageResource(R.drawable.cmn_btn_favorite_enable);
                favoriteIconView.setTag(1);
            }
        }

        /**
         * Must be called before execute, because onPostExecute updates this view.
         */
        public void setFavoriteIconView(ImageView v) {
            favoriteIconView = v;
        }
    }
}
