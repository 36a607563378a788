/*
 * Runs the search result screen. initViews decides whether photos are shown, creates the adapter
 * and wires row clicks to the map POI popup. It also wires the up/down button to cycle the list
 * height, labels the header with the searched key and zooms the map to fit the results. The state
 * is static and kept between calls, so the chosen list height survives when the screen is opened
 * again. setSelectedItem and showDetail use listView and listViewAdapter, so initViews must have
 * run first.
 */
package jp.co.draralor.walknavi.poi;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import jp.co.draralor.common.PointInfo;
import jp.co.draralor.libs.poi.PoiLib;
import jp.co.draralor.walknavi.AppCmm;
import jp.co.draralor.walknavi.AppStat;
import jp.co.draralor.walknavi.BaseLayout;
import jp.co.draralor.walknavi.vmap.R;

public class PoiSpotResLayout {

	/**
	 * These are the list height modes applied by setListHeight.
	 */
	static private final int LIST_HEIGHT_NORMAL = 1;
	static private final int LIST_HEIGHT_SMALL = 2;
	static private final int LIST_HEIGHT_ZERO = 3;
	static private final int LIST_ONE_ITEM = 4;

	static private ListView listView;
	static private PoiSpotResAdapter listViewAdapter;
	static private int marginTop;
	static private boolean flagShowImage = false;

	/**
	 * The list starts collapsed. listHeightTypePrev holds the mode to return to when leaving
	 * LIST_ONE_ITEM.
	 */
	static private int listHeightType = LIST_HEIGHT_ZERO;
	static private int listHeightTypePrev = listHeightType;
	static private int listHeight;

	/**
	 * chgPos also scrolls the list to the index. The redraw is posted so that rows repaint with
	 * the new highlight.
	 */
	public static void setSelectedItem(int index, boolean chgPos) {
		listViewAdapter.setSelectedItem(index);
		if (chgPos) listView.setSelection(index);
		AppCmm.postTaskAction(new Runnable() {
			@Override
			public void run() {
				listView.invalidateViews();
			}
		});
	}
		
	public static void initViews() {

		flagShowImage = false;
		// Photos are enabled as soon as any result of type 5 has a non-empty image URL; the loop
		// stops at the first match.
		for (int i = 0; i < PoiLib.getSearchResCount(); i++) {
			PointInfo point = PoiLib.getSearchResult(i);
			final String imageURL = point.getImageUrl();
			if (point.getType() == 5 && imageURL != null && !imageURL.equals("")) {
				flagShowImage = true;
				break;
			}
		}

		BaseLayout.createBackButton(R.id.searchResultBackButton);
		marginTop = (int) (50 * AppCmm.getContext().getResources()
				.getDisplayMetrics().scaledDensity);
		
		listView = (ListView) AppCmm.findViewById(R.id.asearchResultList);
		listViewAdapter = new PoiSpotResAdapter(AppCmm.getContext(), flagShowImage);
		
		// A row click closes any popup and highlights the row without scrolling. It then opens the
		// popup in style 1, or in the style mapped from the spot select type when that type is 0
		// or above.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AppCmm.dismissPoiPopup(false);
				setSelectedItem(position, false);
				PointInfo point = PoiLib.getSearchResult(position);
				int selectType = AppStat.getSpotSelectType();
				int popupStyleType = 1;
				if (selectType >= 0) popupStyleType = PoiTip.getStyleFromSelectType(selectType);
				AppCmm.showPoiPopup(point, false, popupStyleType);
			}
		});
		
		listView.setAdapter(listViewAdapter);

		// Reapplies whichever height mode is currently stored.
		setListHeight(listHeightType);

		TextView asearch_res_category = (TextView) AppCmm.findViewById(R.id.asearch_res_category);
		asearch_res_category.setText(String.format(AppCmm.getString(R.string.asearch_res_category_fmt), PoiLib.getSearchedKey()));

		View.OnClickListener updownclick = new View.OnClickListener() {
			public void onClick(View v) {
				if (AppCmm.isPoiPopupShowing()) AppCmm.dismissPoiPopup(false);
				// The cycle is NORMAL to SMALL to ZERO and back to NORMAL. LIST_ONE_ITEM falls
				// into the default branch and becomes NORMAL.
				switch (listHeightType){
				case LIST_HEIGHT_NORMAL: listHeightType = LIST_HEIGHT_SMALL;  break;
				case LIST_HEIGHT_SMALL:  listHeightType = LIST_HEIGHT_ZERO;  break;
				default:
					//LIST_HEIGHT_ZERO:
					listHeightType = LIST_HEIGHT_NORMAL; break;
				}
				// The height change is posted rather than applied inside the click handler.
				AppCmm.postTaskAction(new Runnable() {
					@Override
					public void run() {
						setListHeight(listHeightType);
					}
				});
			}
		};
		AppCmm.findViewById(R.id.asearch_list_updown_btn).setOnClickListener(updownclick);

		float zoom = 17.0f;
		// The distance is doubled and widened by 20% before being converted to a zoom level, e.g.
		// 500 becomes 1200. The result is capped at 17, and LIST_ONE_ITEM keeps 17.
		if (listHeightType != LIST_ONE_ITEM) {
			int maxDist = PoiLib.getDistanceOfFarthestPoi(3);
			zoom = (float) (AppCmm.getMapView().getZoomOfWidthDistance(maxDist * 2f * 1.2f));
			if (zoom > 17f) zoom = 17f;
		}
		AppCmm.getMapView().setZoom(zoom);
	}

	public static void showDetail(int index) {
		AppCmm.dismissPoiPopup(false);
		setSelectedItem(index, false);
		PointInfo pointInfo = PoiLib.getSearchResult(index);
		AppCmm.showPointDetailInfo(pointInfo, 1);
	}

	public static void setListLayoutType(int type) {
		// Type 76 restores the saved mode; any other value saves the current mode and switches to
		// LIST_ONE_ITEM. Two calls in a row with other values save LIST_ONE_ITEM itself. This
		// method only stores the mode; setListHeight applies it later.
		if (type == 76) {
			listHeightType = listHeightTypePrev;
		}
		else {
			listHeightTypePrev = listHeightType;
			listHeightType = LIST_ONE_ITEM;
		}
	}
	
	/**
	 * The parameter shadows the static field, so the method stores it first. Worked heights on a
	 * 1920 px tall screen at scaledDensity 3.0: NORMAL 960, SMALL 384, ZERO 120. LIST_ONE_ITEM
	 * uses a fixed 128 px and hides the header. ZERO also hides the list and shows the up icon.
	 */
	private static void setListHeight(int listHeightType) {
		PoiSpotResLayout.listHeightType = listHeightType;
		DisplayMetrics dm = AppCmm.getContext().getResources().getDisplayMetrics();
		int vis = View.VISIBLE;
		int resIcon = R.drawable.btn_asearch_result_down;
		switch (PoiSpotResLayout.listHeightType){
		case LIST_HEIGHT_NORMAL: listHeight = (dm.heightPixels * 50) / 100;  break;
		case LIST_HEIGHT_SMALL:  listHeight = (dm.heightPixels * 20) / 100;  break;
		case LIST_ONE_ITEM:  
			listHeight = 128;
			AppCmm.findViewById(R.id.asearch_res_header).setVisibility(View.GONE);
			break;
		default:
			//LIST_HEIGHT_ZERO:
			listHeight = (int) (dm.scaledDensity * 40);
			vis = View.GONE;
			resIcon = R.drawable.btn_asearch_result_up;
			break;
		}
		LinearLayout asearchListLayout = (LinearLayout) AppCmm.findViewById(R.id.asearchListLayout);
		ViewGroup.LayoutParams lp = asearchListLayout.getLayoutParams();
		// The height is applied to the enclosing layout, not to the ListView.
		lp.height = listHeight;
		asearchListLayout.setLayoutParams(lp);
		AppCmm.findViewById(R.id.asearchResultList).setVisibility(vis);
		ImageView upDownIcon = (ImageView) AppCmm.findViewById(R.id.asearch_list_updown_btn);
		upDownIcon.setImageResource(resIcon);
	}
}
