/*
 * Holds one static route-search session (endpoints, target datetime, a shared NextAPILib client,
 * the current RouteSearch and a stack of searches) and drives transit and walking route searches
 * from it. init must run first, because it creates the client and the stack that the other methods
 * use. run() checks the inputs, then builds a RouteSearch on a new thread and starts
 * SearchNextApiTask. When a search is type 1, that task goes on to the walking search through
 * preWalkRouteSearch, an optional exit dialog and SearchWalkNaviRouteTask. run(RouteDataFileInfo)
 * replays a saved record instead, and the paging methods push a new RouteSearch for each further
 * request; successful results are stored with RouteDataMgr and view 6 is posted.
 */
package jp.co.draralor.walknavi.routesearch;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Calendar;

import jp.co.draralor.common.LatLon;
import jp.co.draralor.common.PointInfo;
import jp.co.draralor.common.models.RouteDataFileInfo;
import jp.co.draralor.libs.comm.StatusMsg;
import jp.co.draralor.libs.gps.GPSLib;
import jp.co.draralor.libs.norikae.AlightingDoor;
import jp.co.draralor.libs.norikae.CommuterPassResult;
import jp.co.draralor.libs.norikae.LineDetailsItem;
import jp.co.draralor.libs.norikae.NextAPILib;
import jp.co.draralor.libs.norikae.OperationDetails;
import jp.co.draralor.libs.norikae.PreviousNextItem;
import jp.co.draralor.libs.norikae.RouteSearch;
import jp.co.draralor.libs.norikae.Timetable;
import jp.co.draralor.libs.poi.PoiLib;
import jp.co.draralor.libs.wrt.WrtLib;
import jp.co.draralor.libs.wrt.WrtOutput;
import jp.co.draralor.map.MapUtil;
import jp.co.draralor.sharedModuleIF.CommModuleIF;
import jp.co.draralor.walknavi.AppCmm;
import jp.co.draralor.walknavi.StateMgr;
import jp.co.draralor.walknavi.account.AccountPreferences;
import jp.co.draralor.walknavi.favoriteHistoryMgr.RouteDataMgr;
import jp.co.draralor.walknavi.settings.AppPrefFile;
import jp.co.draralor.walknavi.vmap.R;

public class Search {
	public static final int DEPART_TIME = 0;
	public static final int ARRIVE_TIME = 1;
	/**
	 * Used only as the starting capacity of searchStack; the list still grows past ten when more
	 * paging searches are pushed.
	 */
	private static final int MAX_CONTINUOUS_SEARCH = 10;
	/**
	 * Walking-search distance limits, in the units returned by MapUtil.getDistance. run() uses
	 * 1000 when AppPrefFile.getNaviDist() is 0 and 5000 otherwise. For example, endpoints 3000
	 * apart with the default setting give a transit-only (type 2) search.
	 */
	private static final int WALKNAVI_SEARCH_DISTANCE_DEF = 1000;
	private static final int WALKNAVI_SEARCH_DISTANCE_LONG = 5000;
	/**
	 * Used by checkWalkRoute: a full list of 8 routes is cut to 7 before a null slot is put at its
	 * head, so the count stays at 8.
	 */
	private static final int ROUTE_RESULT_COUNT = 8;
	/**
	 * Entry 0 is the base search of the session, and each paging call appends one more.
	 * searchStackIndex points at the last pushed entry, whose plus params the next paging call
	 * copies.
	 */
	private static ArrayList<RouteSearch> searchStack;
	private static int searchStackIndex;
	private static Calendar mDatetime;
	private static int mDatetimeType;
	private static PointInfo mFromPoint;
	private static PointInfo mToPoint;
	/**
	 * Route number passed to RouteSearchResultLayout.setPosition once an asynchronous search
	 * finishes; it starts at 1.
	 */
	private static int mPosition = 1;
	private static NextAPILib mNextAPILib;
	private static RouteSearch mRouteSearch;
	private static SearchWalkNaviRouteTask mSearchWalkNaviRouteTask;
	private static SearchNextApiTask mSearchNextApiTask;
	private static int logId;
	
	/**
	 * The same id is also copied into TransitRouteFragment, so both classes log under one id.
	 */
	public static void setLogId(int logId) {
		Search.logId = logId;
		TransitRouteFragment.logId = logId;
	}
	
	/**
	 * Must run before any other method here, since nearly all of them dereference mNextAPILib and
	 * several use searchStack. Calling it again replaces the client and empties the stack.
	 */
	public static void init (String url, String urlv2) {
		mNextAPILib = new NextAPILib();
		mNextAPILib.setStorageId(AccountPreferences.getStorageId());
		mNextAPILib.setURL(url, urlv2);
		// mDatetime may still be null here; whatever value is current gets passed to the client as
		// it is.
		setSearchParams();
		searchStackIndex = 0;
		searchStack = new ArrayList<RouteSearch>(MAX_CONTINUOUS_SEARCH);
	}
	
	public static void setStorageId (String userId) {
		mNextAPILib.setStorageId(userId);
	}
	
	public static PointInfo getFromPoint () {
		return mFromPoint;
	}
	public static void setFromPoint (PointInfo pi) {
		// Unlike switchPoints and clearPoints, the setters also save the point through StateMgr.
		mFromPoint = pi;
		StateMgr.saveSearchFrom(pi);
	}
	
	public static PointInfo getToPoint () {
		return mToPoint;
	}
	public static void setToPoint (PointInfo pi) {
		mToPoint = pi;
		StateMgr.saveSearchTo(pi);
	}
	
	public static void switchPoints () {
		PointInfo tmp = mFromPoint;
		mFromPoint = mToPoint;
		mToPoint = tmp;
	}
	
	public static void clearPoints () {
		mFromPoint = null;
		mToPoint = null;
	}
	
	public static LatLon getFromLatLon () {
		return (mFromPoint != null) ? mFromPoint.getLatLon() : null;
	}
	public static LatLon getToLatLon () {
		return (mToPoint != null) ? mToPoint.getLatLon() : null;
	}

	public static void setDatetime (Calendar datetime) {
		mDatetime = datetime;
	}
	public static void setDatetimeType (int type) {
		mDatetimeType = type;
	}
	
	public static void clearDatetime () {
		mDatetime = null;
		mDatetimeType = DEPART_TIME;
	}
	
	/**
	 * Leaves the endpoints and searchStack alone; only the datetime and the current RouteSearch
	 * are reset.
	 */
	public static void clear () {
		mDatetime = null;
		mDatetimeType = DEPART_TIME;
		mRouteSearch = null;
	}
	
	/**
	 * Rebuilds the parameter array from the current datetime fields and the transit preferences
	 * each time it is called. The values are passed by position, so reordering them changes what
	 * each slot means to the client.
	 */
	public static void setSearchParams () {
		Object[] params = new Object[] {
				mDatetime,
				mDatetimeType,
				AppPrefFile.isTransitUseBusOnlyRoute(),
				AppPrefFile.isTransitUseExtraCharge(),
				AppPrefFile.isTransitUsePlane(),
				AppPrefFile.getTransitShinkansenPriority(),
				AppPrefFile.isTransitUseCommuterPass()
		};
		mNextAPILib.setSearchParams(params);
	}
	
	public static void setSearchParams (String offset, String count, String bg) {
		mNextAPILib.setSearchParams(offset, count, bg);
	}
	
	public static void setRouteNumber (int r) {
		mPosition = r;
	}
	
	/**
	 * Goes back to the base search at stack index 0, drops every paging result, points the client
	 * at the base search again and redraws the results as the overview of route 1. The stack must
	 * hold at least one entry.
	 */
	public static void setFirstSearch () {
		mRouteSearch = searchStack.get(0);
		mNextAPILib.setRouteSearch(mRouteSearch);
		searchStack.clear();
		searchStack.add(mRouteSearch);
		searchStackIndex = 0;
		RouteSearchResultLayout.resetViews();
		RouteSearchResultLayout.setShowOverview(true);
		RouteSearchResultLayout.setPosition(1);
		RouteSearchResultLayout.initViews();
		RouteSearchResultLayout.hideProgress();
	}
	
	/**
	 * Restores a saved route record. Records with fvTrt 60 are parsed offline from the stored
	 * text; any other record is searched again over the network with its saved parameters. Either
	 * way, the restored search becomes the only entry of a fresh stack.
	 */
	public static void run(RouteDataFileInfo rdfi) {
		PointInfo frPoi = rdfi.frPoi;
		PointInfo toPoi = rdfi.toPoi;
		boolean containsUser = false;
		boolean isNearToUser = false;
		// Only one endpoint is measured, and the origin is checked first. With no GPS fix, dist
		// stays -1 and counts as not near. For example, a last fix 25 from the saved user point
		// gives dist 25, so the user-location node is renamed later instead of only getting its
		// address updated.
		if (frPoi.isUserLoc() || toPoi.isUserLoc()) {
			containsUser = true;
			int dist = -1;
			LatLon uLatLon = GPSLib.getLastLoc();
			if (uLatLon != null) {
				if (frPoi.isUserLoc()) {
					dist = (int) MapUtil.getDistance(uLatLon, frPoi.getLatLon());
				} else if (toPoi.isUserLoc()) {
					dist = (int) MapUtil.getDistance(uLatLon, toPoi.getLatLon());
				}
			}
			if (0 <= dist && dist <= 10) {
				isNearToUser = true;
			}
		}
		mFromPoint = frPoi;
		mToPoint   = toPoi;
		
		mRouteSearch = new RouteSearch(mFromPoint, mToPoint);
		
		// 60 is the same value this class passes to RouteDataMgr.addData when it stores transit
		// results.
		if (rdfi.fvTrt == 60) {
			// 乗換ルートデータを読み込み
			String resText = RouteDataMgr.getTransRouteData(rdfi);
			
			// ウォークナビルートデータを読み込み
			String resNavi = RouteDataMgr.getWalkRouteData(rdfi);
			
			// 乗換案内検索結果テキストデータを解析
			if ( mRouteSearch.addResults(resText) < 0 ) {
				StatusMsg.putFlushMessage(R.string.msg_transit_search_failed);
				return;
			} else {
				updateNodesToPoint(mRouteSearch.getNodes());
				if (containsUser) {
					if (isNearToUser) {
						String uname = frPoi.isUserLoc() ? frPoi.getName() : toPoi.getName();
						updateCurrentLocationAddress(mRouteSearch.getNodes(), uname);
					} else {
						String uname = frPoi.isUserLoc() ? frPoi.getName() : toPoi.getName();
						changeCurrentLocationToAddress(mRouteSearch.getNodes(), uname);
					}
				}
				// Without saved walking data the search is marked type 2; with it, the walking
				// route is rebuilt from the stored text and the search is marked type 1.
				if (resNavi == null) {
					mRouteSearch.setSearchType(2);
				} else {
					WrtLib.setFromPoint(rdfi.frPoi);
					WrtLib.setToPoint(rdfi.toPoi);
					WrtLib.searchRoute(resNavi);
					mRouteSearch.setSearchType(1);
				}
				mNextAPILib.setRouteSearch(mRouteSearch);
				// Passes the stored datetime to the client so that later paging requests start
				// from the original search time.
				mNextAPILib.setSearchedDatetimeParams(mRouteSearch.getSearchedDatetime(), mRouteSearch.getSearchedDatetimeType());
				RouteSearchResultLayout.setPosition(rdfi.routeNo);
			}
		} else {
			// 乗換ルート検索・ウォークナビルート検索
			mNextAPILib.setRouteSearch(mRouteSearch);
			
			StatusMsg.putFlushMessage(R.string.msg_searching);
			
			int nextApiResult;
			// An empty saved parameter string is rebuilt from the stored result text; otherwise
			// the stored parameters are sent again as they are.
			if (rdfi.searchParameters.equals("")) {
				String params = createSearchParametersFrom(RouteDataMgr.getTransRouteData(rdfi));
				nextApiResult = mNextAPILib.requestRouteSearchFromHistory(params);
			} else {
				nextApiResult = mNextAPILib.refreshRouteSearchWith(rdfi.searchParameters);
			}

			// Starts at -5 so that a record with no walk file counts as a failed walking search in
			// the check below; the search type then keeps its default.
			int visoresult = -5;
			if (!rdfi.fnWrt.equals("")) {
				WrtLib.setFromPoint(rdfi.frPoi);
				WrtLib.setToPoint(rdfi.toPoi);
				visoresult = searchRoute(AppCmm.getUserLatLon(), true, AccountPreferences.getLegacyUUID(), false);
				if (visoresult == 0) {					 
					 mRouteSearch.setSearchType(1);
				 } else {
					 mRouteSearch.setSearchType(2);
				 }
			}

			// Gives up only when both searches fail. Transit history is added here, while a
			// walking success was already stored inside searchRoute.
			if ( nextApiResult != 0 && visoresult != 0) {
				StatusMsg.putFlushMessage(R.string.msg_transit_search_failed);
				return;
			} else {
				if (nextApiResult == 0) {
					RouteDataMgr.addData(mFromPoint, mToPoint, mNextAPILib.getRouteSearchTextResult(),
										 60, null, mNextAPILib.getLastSearchedURLParameters());
				}
				RouteSearchResultLayout.setPosition(1);
			}
		}
		searchStackIndex = 0;
		searchStack.clear();
		searchStack.add(mRouteSearch);
		AppCmm.postShowView(6);
	}
	
	
	/**
	 * Each check posts a message and returns before any thread starts. The checks run in this
	 * order: busy state, network, destination, a GPS fix for a missing origin, distance, then the
	 * extra-charge rule.
	 */
	public static void run() {
		if ( CommModuleIF.isBusy() == true ) {
			return;
		}
		if ( AppCmm.isActiveNetwork() == false ) {
			StatusMsg.putFlushMessage(jp.co.draralor.map.R.string.cmn_msg_not_network);
			return;
		}
		
		if (mToPoint == null) {
			StatusMsg.putFlushMessage(jp.co.draralor.map.R.string.cmn_msg_not_set_dest);
			return;
		}
		
		// A missing origin is filled in from the current location, flagged as the user location
		// and saved through setFromPoint.
		if (mFromPoint == null) {
			if (GPSLib.getLastLoc() == null) {
				StatusMsg.putFlushMessage(jp.co.draralor.map.R.string.cmn_msg_gps_has_no_location);
				return;
			}
			PointInfo pi = AppCmm.getUserLocPointInfo();
			pi.setUserLocFlag();
			setFromPoint(pi);
		}
		
		// Worked out on the calling thread and captured for the thread below. The int cast
		// truncates, so points less than one unit apart give 0 and are rejected as the same place.
		final int distance = (int) MapUtil.getDistance(mFromPoint.getLatLon(), mToPoint.getLatLon());
		if ( distance <= 0 ) {
			// 出発地～到着地の距離が近すぎる
			StatusMsg.putFlushMessage(jp.co.draralor.map.R.string.cmn_msg_same_fr_to);
			return;
		}
		
		// Type 4 endpoints are refused unless the extra-charge preference is on.
		if ( !AppPrefFile.isTransitUseExtraCharge() && (mFromPoint.getType() == 4 || mToPoint.getType() == 4)) {
			StatusMsg.putFlushMessage(R.string.msg_extra_charge_mode_warning);
			return;
		}
		
		StatusMsg.putFlushMessage(R.string.msg_searching);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Type 5 points with no exit coordinates that have not been checked yet are
				// replaced by the result of PoiLib.getSpotDetails, before the RouteSearch is built
				// from them.
				if (mToPoint.getType() == 5 && mToPoint.getExitLatLon() == null && !mToPoint.exitChecked()) {
					mToPoint = PoiLib.getSpotDetails(mToPoint);
				}
				if (mFromPoint.getType() == 5 && mFromPoint.getExitLatLon() == null && !mFromPoint.exitChecked()) {
					mFromPoint = PoiLib.getSpotDetails(mFromPoint);
				}

				mRouteSearch = new RouteSearch(mFromPoint, mToPoint);

				if (mDatetime == null) {
					mDatetime = Calendar.getInstance();
				}

				// A new search always resets the stack to this single base entry.
				searchStackIndex = 0;
				searchStack.clear();
				searchStack.add(mRouteSearch);
				mNextAPILib.setRouteSearch(mRouteSearch);

				int searchDistance = (AppPrefFile.getNaviDist()== 0) ? WALKNAVI_SEARCH_DISTANCE_DEF : WALKNAVI_SEARCH_DISTANCE_LONG;
				if ( distance > searchDistance ) {
					// 乗換案内検索のみ(距離が長すぎる)
					mRouteSearch.setSearchType(2);
				} else {
					// 乗換案内検索＋ウォークナビ検索
					mRouteSearch.setSearchType(1);
				}
				mSearchNextApiTask = new SearchNextApiTask();
				mSearchNextApiTask.execute();
			}
		}).start();
	}

	/**
	 * Only sets the route index on the client; the stack and the current search are left
	 * unchanged.
	 */
	public static int getPreviousNextOverview(int routeIndex) {
		mNextAPILib.setRouteIndex(routeIndex);
		return mNextAPILib.getPreviousNextOverview();
	}

	/**
	 * Builds a new RouteSearch that copies the endpoints, the search type and the plus params of
	 * the stack's current top, then pushes it. The push happens before the request, so the stack
	 * grows whether or not the request succeeds, and isFirstSearch becomes false.
	 */
	public static int getPreviousNextRoute(int routeIndex, boolean isPrevious) {
		int searchType = mRouteSearch.getSearchType();
		mRouteSearch = new RouteSearch(mRouteSearch.getFromPoint(), mRouteSearch.getToPoint());
		mRouteSearch.setSearchType(searchType);
		mRouteSearch.setPlusParams(searchStack.get(searchStackIndex).getPlusParams());
		setSearchParams();
		searchStack.add(mRouteSearch);
		searchStackIndex++;
		mNextAPILib.setRouteIndex(routeIndex);
		mNextAPILib.setRouteSearch(mRouteSearch);
		int result = mNextAPILib.getPreviousNextRoute(isPrevious);
		if (result == 0) {
			RouteDataMgr.addData(mFromPoint, mToPoint, mNextAPILib.getRouteSearchTextResult(),
								 60, null, mNextAPILib.getLastSearchedURLParameters());
			updateNodesToPoint(mRouteSearch.getNodes());
		}
		return result;
	}
	
	public static int getPreviousNextPathOverview(int routeIndex, int pathIndex) {
		mNextAPILib.setRouteIndex(routeIndex);
		mNextAPILib.setPathIndex(pathIndex);
		return mNextAPILib.getPreviousNextPathOverview();
	}

	/**
	 * Follows the same push-then-request pattern as getPreviousNextRoute, but passes the
	 * adjustment time to the client instead of a route index.
	 */
	public static int runWithAdjustment(int transingTime, boolean isPrevious) {
		int searchType = mRouteSearch.getSearchType();
		mRouteSearch = new RouteSearch(mRouteSearch.getFromPoint(), mRouteSearch.getToPoint());
		mRouteSearch.setSearchType(searchType);
		mRouteSearch.setPlusParams(searchStack.get(searchStackIndex).getPlusParams());
		setSearchParams();
		searchStack.add(mRouteSearch);
		searchStackIndex++;
		mNextAPILib.setRouteSearch(mRouteSearch);
		int result = mNextAPILib.getPreviousNextWithAdjustment(transingTime, isPrevious);
		if (result == 0) {
			RouteDataMgr.addData(mFromPoint, mToPoint, mNextAPILib.getRouteSearchTextResult(),
								 60, null, mNextAPILib.getLastSearchedURLParameters());
			updateNodesToPoint(mRouteSearch.getNodes());
		}
		return result;
	}

	/**
	 * Re-requests with a new datetime through the RouteSearch the client already holds, so the
	 * stack is not changed.
	 */
	public static int rerun(Calendar calendar, int type) {
		mDatetime = calendar;
		mDatetimeType = type;
		setSearchParams();
		int result = mNextAPILib.requestRouteSearch();
		if (result == 0) {
			RouteDataMgr.addData(mFromPoint, mToPoint, mNextAPILib.getRouteSearchTextResult(),
								 60, null, mNextAPILib.getLastSearchedURLParameters());
			updateNodesToPoint(mRouteSearch.getNodes());
		}
		return result;
	}

	/**
	 * Starts again from the current endpoints (with the origin filled from the user location if it
	 * is missing), keeps the search type and resets the stack. When walk-only routes are present,
	 * the walking search is run again too.
	 */
	public static int research() {
		if (mFromPoint == null) {
			mFromPoint = AppCmm.getUserLocPointInfo();
		}

		int searchType = mRouteSearch.getSearchType();
		mRouteSearch = new RouteSearch(mFromPoint, mToPoint);
		mRouteSearch.setSearchType(searchType);

		searchStackIndex = 0;
		searchStack.clear();
		searchStack.add(mRouteSearch);

		setSearchParams();

		mNextAPILib.setRouteSearch(mRouteSearch);
		int result = mNextAPILib.requestRouteSearch();

		if (result == 0) {
			RouteDataMgr.addData(mFromPoint, mToPoint, mNextAPILib.getRouteSearchTextResult(),
								 60, null, mNextAPILib.getLastSearchedURLParameters());
			updateNodesToPoint(mRouteSearch.getNodes());
		}

		// Starts at 0 so that, when no walking search runs, the removal below is skipped.
		int walkSearchResult = 0;
		if (mRouteSearch.hasWalkOnlyRoute() == true) {
			WrtLib.setFromPoint(mFromPoint);
			WrtLib.setToPoint(mToPoint);
			walkSearchResult = searchRoute(AppCmm.getUserLatLon(), true, AccountPreferences.getLegacyUUID(), false);
		}

		// ウォークナビ検索に失敗した場合、徒歩のみの経路を除外
		if((walkSearchResult != 0) && (mRouteSearch.getRoutes().get(0).isWalkOnlyRoute())) {
			 mRouteSearch.getRoutes().remove(0);
		}

		return result;
	}

	/**
	 * Wraps WrtLib.searchRoute and, on result 0 with the flag set, stores the walking result in
	 * history with -1 and the walk text instead of transit text. Every caller in this class passes
	 * true for the flag and false for bRouteAll.
	 */
	private static int searchRoute(final LatLon userLocation, final boolean bSuccessForHistory, String storageID, boolean bRouteAll) {

		int result = WrtLib.searchRoute(userLocation, storageID, bRouteAll);

		if (result == 0 && bSuccessForHistory == true) {
			RouteDataMgr.addData(WrtOutput.getFromPoint(), WrtOutput.getToPoint(), null, -1, WrtOutput.getRouteInfo().getResText(), null);
		}

		return result;
	}

	/**
	 * The methods from here on are thin delegations to the shared client; they act on whatever
	 * route search and indexes were last set on it.
	 */
	public static int getOperationDetails(String trainNo) {
		return mNextAPILib.requestOperationDetails(trainNo);
	}

	public static int getOperationDetailsById(String trainId) {
		return mNextAPILib.requestOperationDetailsById(trainId);
	}

	public static OperationDetails getOperationDetailsResult() {
		return mNextAPILib.getOperationDetailsResult();
	}

	public static int getLineDetails(String systemCode, String lineCode, String updown, String depFlag) {
		return mNextAPILib.requestLineDetails(systemCode, lineCode, updown, depFlag);
	}

	public static LineDetailsItem getLineDetailsResult() {
		return mNextAPILib.getLineDetailsResult();
	}

	public static String getMyPointsMyRoutesUrl(boolean isDebug, String query) {
		return mNextAPILib.getMyPointsMyRoutesUrl(isDebug, query);
	}

	public static int getMyRoutes(boolean isDebug, String storageId) {
		return mNextAPILib.requestMyRoutes(isDebug, storageId);
	}

	public static String getMyRoutesTextResult() {
		return mNextAPILib.getMyRoutesTextResult();
	}

	public static int getMyPoints(boolean isDebug, String storageId) {
		return mNextAPILib.requestMyPoints(isDebug, storageId);
	}

	public static String getMyPointsTextResult() {
		return mNextAPILib.getMyPointsTextResult();
	}

	public static int getTimetable(PointInfo fromPoint, PointInfo toPoint, String lineCode, String trainNo, int type) {
		return mNextAPILib.requestTimetable(fromPoint, toPoint, lineCode, trainNo, type);
	}

	public static Timetable getTimetableResult() {
		return mNextAPILib.getTimetableResult();
	}

	public static int getTimetableV2(PointInfo pointInfo, String lineCode) {
		return mNextAPILib.requestTimetableV2(pointInfo, lineCode);
	}

	public static String getTimetableTextResult() {
		return mNextAPILib.getTimetableTextResult();
	}

	public static int getTrainInformation(Calendar datetime, PointInfo fromPoint, PointInfo toPoint, String lineCode) {
		return mNextAPILib.requestTrainInformation(datetime, fromPoint, toPoint, lineCode);
	}

	public static int searchCommuterPass(RouteSearch routeSearch, int searchType) {
		return mNextAPILib.searchCommuterPass(routeSearch, searchType);
	}

	public static CommuterPassResult getCommuterPassResult() {
		return mNextAPILib.getCommuterPassResult();
	}

	public static int registerUserCommuterPass(int type, RouteSearch routeSearch) {
		return mNextAPILib.registerUserCommuterPass(type, routeSearch);
	}

	public static int getUserCommuterPass() {
		return mNextAPILib.getUserCommuterPass();
	}

	public static int unregisterUserCommuterPass() {
		return mNextAPILib.unregisterUserCommuterPass();
	}

	public static String getTrainInformationTextResult() {
		return mNextAPILib.getTrainInformationTextResult();
	}

	/**
	 * The three indexes are stored on the shared client before the request is made.
	 */
	public static int getAlightingDoorDetails(int routeIndex, int pathIndex, int nextIndex) {
		mNextAPILib.setRouteIndex(routeIndex);
		mNextAPILib.setPathIndex(pathIndex);
		mNextAPILib.setSplitIndex(nextIndex);
		return mNextAPILib.requestAlightingDoorDetails();
	}
	
	public static AlightingDoor getAlightingDoorResult() {
		return mNextAPILib.getAlightingDoorResult();
	}
	
	public static int requestRouteStops(String stationId) {
		return mNextAPILib.requestRouteStops(stationId);
	}
	
	public static ArrayList<String> getRouteStopsResult() {
		return mNextAPILib.getRouteStopsResult();
	}

	public static String getLastErrorMessage() {
		return mNextAPILib.getLastErrorMessage();
	}

	/**
	 * True until a paging call pushes a second entry, and true again after setFirstSearch or a new
	 * search.
	 */
	public static boolean isFirstSearch() {
		return (searchStackIndex == 0);
	}

	public static Calendar getDatetime () {
		return mDatetime;
	}
	
	public static int getDatetimeType () {
		return mDatetimeType;
	}
	
	/**
	 * Returns an empty string when no datetime is set. Calendar.MONTH is zero-based, hence the +1:
	 * a MONTH of 0 prints as 01.
	 */
	public static String getDatetimeString() {
		String text = "";
		if (mDatetime != null) {
			int year  = mDatetime.get(Calendar.YEAR);
			int month = mDatetime.get(Calendar.MONTH) + 1;
			int day   = mDatetime.get(Calendar.DAY_OF_MONTH);
			int hour  = mDatetime.get(Calendar.HOUR_OF_DAY);
			int min   = mDatetime.get(Calendar.MINUTE);
			String type = (mDatetimeType == DEPART_TIME) ? "出発" : "到着";
			text = String.format("%04d/%02d/%02d %02d:%02d %s", year, month, day, hour, min, type);
		}
		return text;
	}

	/**
	 * For users who are neither paid nor have the feature turned on, the list is cut down. Only
	 * the nearest type -1 item before a type 0 item, the type 0 items, and the first type 1 item
	 * are kept, and the loop stops at that type 1 item; other types are dropped. For example,
	 * types [-1, -1, 0, 1, 1] become [second -1, 0, first 1].
	 */
	public static ArrayList<PreviousNextItem> getPreviousNextResults() {
		ArrayList<PreviousNextItem> list = mNextAPILib.getPreviousNextResults();
		if (!AccountPreferences.isValidPaidUser() && !AccountPreferences.isFeaturePreviousNextActive()) {
			ArrayList<PreviousNextItem> filteredList = new ArrayList<PreviousNextItem>();
			PreviousNextItem prevOverview = null;
			for (PreviousNextItem item : list) {
				if (item.getType() == -1) {
					prevOverview = item;
					continue;
				} else if (item.getType() == 0) {
					if (prevOverview != null) {
						filteredList.add(prevOverview);
					}
					filteredList.add(item);
					continue;
				} else if (item.getType() == 1) {
					filteredList.add(item);
					break;
				}
			}
			return filteredList;
		} else {
			return list;
		}
	}
	
	public static RouteSearch getRouteSearch() {
		return mRouteSearch;
	}
	
	/**
	 * Exit preference 2 with exits present lets the dialog decide. Preference 1 clears both exit
	 * sets before searching. Any other case searches with the exits as they are.
	 */
	private static void preWalkRouteSearch() {
		WrtLib.setFromPoint(mFromPoint);
		WrtLib.setToPoint(mToPoint);
		boolean hasExits = (WrtLib.hasFromExits() || WrtLib.hasToExits());
		int pref = AppPrefFile.getNaviExit();
		if ( hasExits && pref == 2 ) {
			//出口指定ダイアログ表示
			showExitPreferenceDialog();
		} else {
			if ( hasExits && pref == 1 ) {
				// 出口を使わない
				WrtLib.clearFromExits();
				WrtLib.clearToExits();
			}
			startWalkRouteSearch();
		}
	}
	
	private static void showExitPreferenceDialog() {
		ExitPreferenceDialog dialog = new ExitPreferenceDialog();
		dialog.setListener(new ExitPreferenceDialog.Listener() {
			@Override
			public void onItemClicked(int index) {
				// Only index 1 clears the exits; every choice still starts the walking search.
				if ( index == 1 ) {
					// 出口を使わない
					WrtLib.clearFromExits();
					WrtLib.clearToExits();
				}
				startWalkRouteSearch();
			}
		});
		
		dialog.show(AppCmm.getActivity().getSupportFragmentManager(), "ExitPreferenceDialog");
	}
	
	private static void startWalkRouteSearch() {
		mSearchWalkNaviRouteTask = new SearchWalkNaviRouteTask();
		mSearchWalkNaviRouteTask.execute();
	}
	
	/**
	 * busySet marks that this task set the shared busy flag itself, so onPostExecute clears only a
	 * flag it owns. Result 0 shows the results, -3 reports a network timeout, and any other value
	 * reports that no route was found.
	 */
	private static class SearchWalkNaviRouteTask extends AsyncTask<Void, Void, Integer> {
		private boolean busySet = false;

		@Override
		protected Integer doInBackground(Void... nop) {
			int result = -1;
			if (CommModuleIF.isBusy() == true) {
				return result;
			}
			CommModuleIF.setThreadBusyFlag(true);
			busySet = true;

			// A navigation route preference of 0 passes true to WrtLib.setSearchConfig.
			boolean route_0 = (AppPrefFile.getNaviRoute() == 0);
			WrtLib.setSearchConfig(route_0);

			result = searchRoute(AppCmm.getUserLatLon(), true, AccountPreferences.getLegacyUUID(), false);

			return result;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			if (busySet) {
				CommModuleIF.setThreadBusyFlag(false);
			}
			switch ( result ) {
				case 0:
					checkWalkRoute();
					RouteSearchResultLayout.setPosition(mPosition);
					AppCmm.postShowView(6);
					break;
				case -3:
					StatusMsg.putFlushMessage(jp.co.draralor.map.R.string.cmn_msg_network_timeout);
					break;
				default:
					StatusMsg.putFlushMessage(R.string.navi_msg_route_not_found);
					break;
			}
		}
	}
	
	/**
	 * Adds local details to the result nodes: type 2 nodes get a station POI code looked up by
	 * their original name when the lookup is non-empty. Type 5 nodes whose POI code matches an
	 * endpoint copy its category, address and exits. Any other node named like the user-location
	 * string gets the user-location flag. Both endpoints must be non-null.
	 */
	private static void updateNodesToPoint (ArrayList<PointInfo> nodes) {
		String frPoiCode = mFromPoint.getPoiCode();
		String toPoiCode = mToPoint.getPoiCode();
		
		for (PointInfo points : nodes) {
			int type = points.getType();

			if (type == 2) {
				String poiCode = AppCmm.getStationPoiCode(points.getNameOrg());
				if (!poiCode.equals("")) {
					points.setPoiCode(poiCode);
				}
			} else if (type == 5) {
				if (points.getPoiCode().equals(frPoiCode)) {
					points.setPoiCategoryCode(mFromPoint.getPoiCategoryCode());
					points.setAddress(mFromPoint.getAddress());
					points.setExitValues(mFromPoint.getExitValues());
				} else if (points.getPoiCode().equals(toPoiCode)) {
					points.setPoiCategoryCode(mToPoint.getPoiCategoryCode());
					points.setAddress(mToPoint.getAddress());
					points.setExitValues(mToPoint.getExitValues());
				}
			} else {
				if (points.getName().equals(AppCmm.getString(jp.co.draralor.map.R.string.cmn_user_location))) {
					points.setUserLocFlag();
				}
			}
		}
	}
	
	/**
	 * Only the first node with the user-location name is changed, into a type 6 node named after
	 * the saved point.
	 */
	private static void changeCurrentLocationToAddress(ArrayList<PointInfo> nodes, String addressname) {
		for (PointInfo node : nodes) {
			if (node.getName().equals(AppCmm.getString(jp.co.draralor.map.R.string.cmn_user_location))) {
				node.setTypeAndName(6, addressname);
				break;
			}
		}
	}
	
	private static void updateCurrentLocationAddress(ArrayList<PointInfo> nodes, String addressname) {
		for (PointInfo node : nodes) {
			if (node.isUserLoc()) {
				node.setAddress(addressname);
				break;
			}
		}
	}
	
	/**
	 * For a type 1 search with no walk-only route, a null slot is put at the head for the walking
	 * result. For example, 8 routes become 7 and then 8 again, while 5 become 6. A type 2 search
	 * that does contain walk routes has them removed.
	 */
	private static void checkWalkRoute() {
		if ( !mRouteSearch.hasWalkOnlyRoute()) {
			if ( mRouteSearch.getSearchType() == 1 ) {
				// 乗換案内経路＋ウォークナビ経路の場合、先頭にウォークナビ経路の枠を確保
				if ( mRouteSearch.getRoutes().size() == ROUTE_RESULT_COUNT ) {
					mRouteSearch.getRoutes().remove(ROUTE_RESULT_COUNT - 1);	// 8件 → 7件
				}
				mRouteSearch.getRoutes().add(0, null);
			}
		} else {
			if ( mRouteSearch.getSearchType() == 2 ) {
				mRouteSearch.removeWalkRoutes();
			}
		}
	}
	
	/**
	 * The first line holds the result count after ",x" is removed, so "3,x" gives 3. For a
	 * positive count, fields 6, 7 and 8 of the third line become d, tm and ft. A count of zero or
	 * less, or a count that is not a number, gives "&bg=1".
	 */
	private static String createSearchParametersFrom(String lastResultText) {
		String[] items = lastResultText.split("\\n");
		String[] subitems;
		try {
			int resultCount = Integer.parseInt(items[0].replace(",x", ""));
			if (resultCount <= 0) {
				return "&bg=1";
			} else {
				subitems = items[2].split(",");
				return "&d=" + subitems[6] + "&tm=" + subitems[7] + "&ft=" + subitems[8];
			}
		} catch (NumberFormatException nfe) {
			return "&bg=1";
		}
	}

	/**
	 * If another task is busy, it returns -1 without setting busySet, and onPostExecute then exits
	 * early with no message. For type 1 the walking search goes on even when the transit search
	 * failed. On success the result is stored and the nodes are enriched first.
	 */
	private static class SearchNextApiTask extends AsyncTask<Void, Void, Integer> {
		private boolean busySet = false;

		@Override
		protected Integer doInBackground(Void... params) {
			if (CommModuleIF.isBusy() == true) {
				return -1;
			}
			CommModuleIF.setThreadBusyFlag(true);
			busySet = true;
			return mNextAPILib.requestRouteSearch();
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			if (!busySet) {
				return;
			}
			CommModuleIF.setThreadBusyFlag(false);
			if (result != 0) {
				if (mRouteSearch.getSearchType() == 1) {
					preWalkRouteSearch();
				} else {
					StatusMsg.putFlushMessage(R.string.msg_transit_search_failed);
				}
			} else {
				RouteDataMgr.addData(mFromPoint, mToPoint, mNextAPILib.getRouteSearchTextResult(),
									 60, null, mNextAPILib.getLastSearchedURLParameters());
				updateNodesToPoint(mRouteSearch.getNodes());
				if (mRouteSearch.getSearchType() == 1) {
					preWalkRouteSearch();
				} else {
					checkWalkRoute();
					RouteSearchResultLayout.setPosition(mPosition);
					AppCmm.postShowView(6);
				}
			}
		}
	}

}
