/*
 * Connects the suggestion UI to favourites, history and route search. Lists come from
 * PoiHistoryMgr, FavoritesMgr and RouteDataMgr, and onCreate initialises PoiHistoryMgr for the
 * history getters. Selecting a point or route sets the start or goal through AppCmm and may start
 * a search. Favourite toggles return false when the matching list is full. The over-limit check
 * decides whether the favourites manager may close.
 */
package jp.co.draralor.sharedModuleIF;

import jp.co.draralor.common.PointInfo;
import jp.co.draralor.common.models.FavoriteInfo;
import jp.co.draralor.common.models.RouteDataFileInfo;
import jp.co.draralor.libs.poi.PoiLib;
import jp.co.draralor.map.MapView;
import jp.co.draralor.walknavi.AppCmm;
import jp.co.draralor.walknavi.AppStat;
import jp.co.draralor.walknavi.cloudFavorites.CloudFavoritesMgr;
import jp.co.draralor.walknavi.favoriteHistoryMgr.FavoritesMgr;
import jp.co.draralor.walknavi.favoriteHistoryMgr.PoiHistoryMgr;
import jp.co.draralor.walknavi.favoriteHistoryMgr.RouteDataMgr;
import jp.co.draralor.walknavi.routesearch.Search;
import jp.co.draralor.walknavi.vmap.R;

public class SuggestModuleIF
{
	public static void onCreate()
	{
		PoiHistoryMgr.init();
	}
	
	public static PointInfo[] getHistoryPoi()
	{
		return PoiHistoryMgr.getHistory();
	}

	public static RouteDataFileInfo[] getHistoryRoute()
	{
		return RouteDataMgr.getRouteDataArray(false);
	}

	public static PointInfo[] getFavoritePoi()
	{
		return FavoritesMgr.getPointInfoArray();
	}

	public static RouteDataFileInfo[] getFavoriteRoute()
	{
		return RouteDataMgr.getRouteDataArray(true);
	}

	public static PointInfo getFavHome(boolean isNeedAtHomePoi)
	{
		// Registered slot 0 is read as home and slot 1, below, as office.
		return FavoritesMgr.getRegPointPointInfo(0, isNeedAtHomePoi);
	}

	public static PointInfo getFavOffice(boolean isNeedAtHomePoi)
	{
		return FavoritesMgr.getRegPointPointInfo(1, isNeedAtHomePoi);
	}

	public static boolean isFavoritePoi(PointInfo spotInfo)
	{
		return FavoritesMgr.findFavoriteInfo(spotInfo.getPoiCode()) != null;
	}

	/**
	 * Unchecking always removes by POI code and returns true. Checking adds a new FavoriteInfo
	 * only while the list is not full; otherwise nothing changes and false is returned.
	 */
	public static boolean onChangeFavPoi(PointInfo spotInfo, boolean isChecked)
	{
		if (!isChecked)
		{
			FavoritesMgr.removeFavoriteInfo(spotInfo.getPoiCode());
			return true;
		}
		else if (!FavoritesMgr.isFull())
		{
			FavoritesMgr.addFavoriteInfo(new FavoriteInfo(spotInfo));
			return true;
		}
		return false;
	}

	/**
	 * Unchecking is never refused, while checking returns false without change when the route
	 * favourites are full.
	 */
	public static boolean onChangeFavRoute(RouteDataFileInfo rtInfo, boolean isChecked)
	{
		if (isChecked && RouteDataMgr.isFavFull())
			return false;
		RouteDataMgr.setFavFlag(rtInfo, isChecked);
		return true;
	}

	public static void onExitFavoriteRegPoi(int i, final PointInfo p)
	{
	}

	public static void startEditFavRegPoi(int i)
	{
	}

	/**
	 * A null point clears the start or goal, but only when the view mode is 1. Otherwise the code
	 * switches to view 1 if needed. With zoom, the map goes to level 17 and the popup is posted.
	 * Without zoom, the map recentres, details are fetched on a new thread and then set as start
	 * or goal in a posted task. History is added right away, before either async step finishes.
	 */
	public static void onSelectPoi(PointInfo spotInfo, boolean isFr, boolean isNeedZoom, boolean isHistory)
	{
		if (spotInfo == null)
		{
			if (AppStat.getViewMode()==1)
				AppCmm.setFromToPoiInfo(isFr, null, false, false);
			return;
		}
		
		final MapView mapview = AppCmm.getMapView();
		
		if (AppStat.getViewMode()!=1)
			AppCmm.postShowView(1);

		if (isNeedZoom)
		{
			mapview.setZoom(17);
			final PointInfo poi = spotInfo;
			AppCmm.postTaskAction(new Runnable()
			{
				@Override
				public void run()
				{
					AppCmm.showPoiPopup(poi, true, 1);
					
				}
			});
		}
		else
		{
			mapview.moveTo(spotInfo.getLatLon());
	        new Thread(new Runnable()
	        {
				@Override
				public void run()
				{
					final PointInfo poiUpd = PoiLib.getSpotDetails(spotInfo);
					AppCmm.postTaskAction(new Runnable()
					{
						@Override
						public void run()
						{
							AppCmm.setFromToPoiInfo(isFr, poiUpd, false, false);
						}
					});
				}
	        }).start();	        
		}
		
		if (isHistory)
			PoiHistoryMgr.addPoi(spotInfo);
	}

	public static void onSelectRoute(final RouteDataFileInfo rtInfo, final boolean isHistory)
	{
		// All work runs in a posted task: the route is moved to the head and both endpoints are
		// set before searching. Only a history selection with stored route data reruns that route,
		// on a new thread. Any other selection calls Search.run() inside the posted task.
		AppCmm.postTaskAction(new Runnable()
		{
			@Override
			public void run()
			{
				RouteDataMgr.moveToHead(rtInfo);
				AppCmm.setFromToPoiInfo(true, rtInfo.frPoi, false, false);
				AppCmm.setFromToPoiInfo(false, rtInfo.toPoi, false, false);
				if (isHistory && RouteDataMgr.getTransRouteData(rtInfo) != null)
			    {
					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
					        Search.run(rtInfo);
						}
					}).start();
			    }
			    else
			    {    
			        Search.run();
			    }			
			}
		});
	}

	public static boolean onExitFavoriteMgr()
	{
		// Exit is allowed only when no over-limit dialog was shown, and then CloudFavoritesMgr is
		// reinitialised with null.
		boolean isExit = !showOverLimitDialog();
		if (isExit)
		{
			CloudFavoritesMgr.init(null);
		}
		return isExit;
	}
	
	public static boolean showOverLimitDialog()
	{
		// A negative remaining count means the list is over its limit, e.g. -3 points inserts 3
		// into the point message. Both messages can appear together, followed by the guide text,
		// and returning true tells the caller a dialog is open.
		int remainingPoints = FavoritesMgr.getRemainingCount();
		int remainingRoutes = RouteDataMgr.getRemainingFavCount();

		String sMsg = "";
		if (remainingPoints < 0)
		{
			sMsg += AppCmm
				.getString(R.string.suggest_msg_favlimit_poi, -remainingPoints);
		}
		if (remainingRoutes < 0)
		{
			sMsg += AppCmm.getString(R.string.suggest_msg_favlimit_route,
				-remainingRoutes);
		}
		if (!sMsg.equals(""))
		{
			sMsg += AppCmm.getString(R.string.suggest_msg_favlimit_guide);
			AppCmm.showConfirmDialog(sMsg);
			return true;
		}
		return false;
	}

	public static void showSettingsDialog() 
	{
		AppCmm.showSettingDialog();
	}
}
