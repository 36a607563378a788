/*
 * Starts point-of-interest searches around the map's home position and opens or closes the
 * category list. Each search method checks its preconditions on the caller's thread and reports a
 * failure through PoiSearchListener.onError with a string resource id. It then raises
 * CommModuleIF's busy flag and runs the PoiLib query on a new thread. On result 0 that thread
 * clears the map pins, passes 5 to AppCmm.postShowView and calls onComplete, then lowers the flag.
 * Listener calls made inside the worker thread run on that thread. showSearchResult later turns
 * PoiLib's spot table into map pins.
 */
package jp.co.draralor.walknavi.poi;

import android.content.Context;

import jp.co.draralor.common.LatLon;
import jp.co.draralor.libs.comm.StatusMsg;
import jp.co.draralor.libs.poi.PoiLib;
import jp.co.draralor.map.MapView;
import jp.co.draralor.sharedModuleIF.CommModuleIF;
import jp.co.draralor.walknavi.AppCmm;
import jp.co.draralor.walknavi.vmap.R;

public class PoiSearch {

	/**
	 * Created on the first showCategoryList call and reused afterwards.
	 */
	private static PoiCategoryList poiCategoryList;					// 詳細カテゴリリスト表示

	// for LOG
	private static int logId = 0;

	public interface PoiSearchListener {
		void onComplete();
		void onError(int resourceId);
	}

	private static class PoiCategoryRadius {
		/**
		 * Search radii handed to PoiLib, in metres, as the 5 km note on the station search shows
		 * for 5000.
		 */
		public static final int Default			= 3000;
		public static final int KeywordSearch	= 5000;
		public static final int NearByStation	= 5000;		// 最寄り駅
		public static final int NearByBusStop	= 3000;		// 最寄りバス停
	}

	public static void setLogId(int id) {
		logId = id;
	}

	public static void init(Context context) {
		// カテゴリ名を設定し、カテゴリコードからカテゴリ名を取得できるようにする。
		CategoryMgr.init(context);
	}

	public static int[] getInfoPinResourceIds() {
		return CategoryMgr.getInfoPinResourceIds();
	}

	public static int getDefaultInfoPinNo() {
		return CategoryMgr.getDefaultInfoPinNo();
	}

	public static int getInfoPinNo(int position) {
		return CategoryMgr.getInfoPinNo(position);
	}

	public static void showSearchMenu(LatLon locScrollTo, float scale) {
		PoiSpotLayout.initViews(AppCmm.getActivity());

		if (locScrollTo != null) {
			AppCmm.getMapView().setPosZoom(locScrollTo, scale);
		}
	}

	
	/* 周辺駅の検索
	 *  ・指定したロケーション位置の周辺の駅を検索します。
	 */
	public static void searchNearStation(final PoiSearchListener listener) {
		// Refuses to start while another search is running. The flag is raised here, before the
		// thread starts, and the worker lowers it when it finishes.
		if (CommModuleIF.isBusy()) {
			listener.onError(R.string.msg_search_failure);
			return;
		}

		CommModuleIF.setThreadBusyFlag(true);

		final MapView mapView = AppCmm.getMapView();

		final LatLon locSearch = AppCmm.getLatLngAtHomePosition();
		final LatLon locUser = AppCmm.getUserLatLon();
		// キーワードバッファ初期化
		PoiLib.setSearchedKey(2, "");

		// 5キロ以内検索
		Thread aThread = new Thread(new Runnable() {
			public void run() {
				// ステータスバー
				StatusMsg.putMessage(R.string.msg_search_start_station);

				int resultCode;

				resultCode = PoiLib.searchStation(PoiCategoryRadius.NearByStation, locSearch, locSearch, locUser);
				// Only result 0 updates the map and calls onComplete. Any other code ends without
				// calling the listener; the status message is still hidden.
				if (resultCode == 0) {
					// 地図上ピン表示
					mapView.clearPointInfo();
					AppCmm.postShowView(5);
					listener.onComplete();
				}

				// ステータスバー
				StatusMsg.hideMessage(true);
				CommModuleIF.setThreadBusyFlag(false);
			}
		});
		aThread.start();
	}


	/* 周辺のバス停の検索
	 *  ・指定したロケーション位置の周辺のバス停を検索します。
	 */
	public static void searchNearBusStop(final PoiSearchListener listener) {
		if (AppCmm.isActiveNetwork() == false) {
			// 前回通信のコンテキストを開放します。
			PoiLib.clearSearchReq();
			listener.onError(jp.co.draralor.map.R.string.cmn_msg_not_network);
			return;
		}

		if (CommModuleIF.isBusy()) {
			listener.onError(R.string.msg_search_failure);
			return;
		}

		CommModuleIF.setThreadBusyFlag(true);

		AppCmm.getLatLngAtHomePosition();
		final LatLon locSearch = AppCmm.getLatLngAtHomePosition();
		final LatLon locUser = AppCmm.getUserLatLon();
		// キーワードバッファ初期化
		PoiLib.setSearchedKey(3, "");

		Thread aThread = new Thread(new Runnable() {
			public void run() {
				// ステータスバー
				StatusMsg.putMessage(R.string.msg_search_start_busstop);

				int resultCode;

				resultCode = PoiLib.searchBusStop(PoiCategoryRadius.NearByBusStop, locSearch, locSearch, locUser);
				// As with stations, a non-zero result just hides the status message and lowers the
				// busy flag.
				if (resultCode == 0) {
					// 地図上ピン表示
					AppCmm.getMapView().clearPointInfo();
					AppCmm.postShowView(5);
					listener.onComplete();
				}

				// ステータスバー
				StatusMsg.hideMessage(true);
				CommModuleIF.setThreadBusyFlag(false);
			}
		});
		aThread.start();
	}


	/* 目的地データの検索
	 *  ・指定したロケーション位置の周辺の目的地データを検索します。
	 */
	public static void searchNearSpot(int categoryCode, String keyword, final PoiSearchListener listener) {
		// The checks run in order: network, category -1, empty keyword for category 0, then busy.
		// The flag is raised only after all of them pass, so an early return never leaves it set.
		// Example: category 0 with keyword "cafe" searches 5000; any other category searches 3000.
		if (AppCmm.isActiveNetwork() == false) {
			// 前回通信のコンテキストを開放します。
			PoiLib.clearSearchReq();
			listener.onError(jp.co.draralor.map.R.string.cmn_msg_not_network);
			return;
		}

		if (categoryCode == -1) {
			listener.onError(R.string.msg_search_failure);
			return;
		}

		int dist;
		if (categoryCode == 0) {						// キーワード
			if (keyword == null || keyword.length() <= 0) {
				listener.onError(jp.co.draralor.map.R.string.cmn_msg_not_input_search);
				return;
			}
			dist = PoiCategoryRadius.KeywordSearch;
		} else {
			dist = PoiCategoryRadius.Default;
		}

		if (CommModuleIF.isBusy()) {
			listener.onError(R.string.msg_search_failure);
			return;
		}

		CommModuleIF.setThreadBusyFlag(true);

		final int searchDist = dist;
		final LatLon locSearch = AppCmm.getLatLngAtHomePosition();
		// キーワードバッファ初期化
		PoiLib.setSearchedKey(categoryCode, keyword);
		Runnable searchTask = new Runnable() {
			public void run() {
				// Any PoiLib request still in progress is aborted before this one starts.
				PoiLib.abortSearch();
				// ステータスバー
				StatusMsg.putMessage(R.string.msg_search_start);
				// Unlike the search centre, the user position is read on the worker thread, at the
				// moment the search starts.
				LatLon loc = AppCmm.getUserLatLon();
				int resultCode;

				resultCode = PoiLib.searchSpot(searchDist, categoryCode, keyword, locSearch, locSearch, loc);
				if (resultCode == 0) {
					// 地図上ピン表示
					AppCmm.getMapView().clearPointInfo();
					StatusMsg.hideMessage(true);
					AppCmm.postShowView(5);
					listener.onComplete();
				} else {
					// On failure, PoiLib's request and response state is discarded before
					// reporting. A code of -3 sends nothing to the listener.
					PoiLib.abortSearch();               // 通信中の処理を中断します。
					PoiLib.clearSearchReq();            // 前回通信のコンテキストを開放します。
					PoiLib.clearSearchRes();            // 前回通信のコンテキストを開放します。
					switch (resultCode) {
						case -2:
							listener.onError(jp.co.draralor.map.R.string.cmn_msg_network_timeout);
							break;
						case -3:
							// 検索失敗 (接続不可含む)
							break;
						case -4:
							// 条件に合うデータがない
							listener.onError(R.string.msg_search_no_data);
							break;
						default:
							listener.onError(R.string.msg_search_failure);
							break;
					}
				}
				CommModuleIF.setThreadBusyFlag(false);
			}
		};
		Thread thread = new Thread(searchTask);
		thread.start();
	}

	/**
	 * <p>マップ上にピン表示する</p>
	 *
	 */
	public static void showSearchResult() {
		int[] infoArray = PoiLib.getSpotInfoIntArray();
		// 4要素ごとの4番目の値をピン番号に置き換える
		for (int i = 3; i < infoArray.length; i += 4) {
			infoArray[i] = getInfoPinNo(infoArray[i]);
		}
		AppCmm.getMapView().setPointInfo(infoArray);

		LatLon locMap = PoiLib.getLocDistFrom();
		// The map moves only when PoiLib supplies a distance origin.
		if (locMap != null) {
			AppCmm.getMapView().moveTo(locMap);
		}
	}

	/**
	 * <p>検索結果選択されたスポットのIDよりマップ上スポットを選択表示する</p>
	 *
	 * @param spotId 検索結果選択されたスポットのID
	 */
	public static void setSelectedItem(int spotId) {
		// スポットテーブル中にある対象スポットの番号（0～）を取得します。
		int number = PoiLib.findIndexById(spotId);
		// A negative index means the id is not in the current spot table, so nothing is selected.
		if (number >= 0) {
			PoiSpotResLayout.setSelectedItem(number, true);
		}
	}

	// 詳細カテゴリリスト表示
	public static void showCategoryList(PoiCategoryList.PoiCategoryListener listener) {
		if (poiCategoryList == null) {
			poiCategoryList = new PoiCategoryList();
		}
		// Calling show only when the list is not already visible keeps repeated requests from
		// opening it twice.
		if (!poiCategoryList.isShowing()) {
			poiCategoryList.show(listener);
		}
	}

	// 詳細カテゴリリスト表示をクローズ
	public static void closeCategoryList() {
		// Does nothing before the first showCategoryList call or while the list is hidden.
		if (poiCategoryList != null) {
			if (poiCategoryList.isShowing()) {
				poiCategoryList.dismiss();
			}
		}
	}

}
