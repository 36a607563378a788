/*
 * Exposes app state to the navigation module: view lookup, map and screen size, view switching
 * through AppCmm.postShowView, and preferences read from and written to AppPrefFile. Several
 * getters return fixed values rather than settings, such as the guide colours, font size, timer
 * and zoom levels. Changing one of them here therefore changes it for every caller. isNaviSimMode
 * checks for view mode 3, the same id that showWalkNaviSimView posts.
 */
package jp.co.draralor.sharedModuleIF;

import android.view.View;

import jp.co.draralor.walknavi.AppCmm;
import jp.co.draralor.walknavi.AppStat;
import jp.co.draralor.walknavi.BaseLayout;
import jp.co.draralor.walknavi.Cfg;
import jp.co.draralor.walknavi.settings.AppPrefFile;

public class NaviModuleIF
{
	public static <T extends View> T findViewById( int id )
	{
		return AppCmm.findViewById( id );
	}

	public static jp.co.draralor.map.MapView getMapView()
	{
		return AppCmm.getMapView();
	}

	public static int getScreenHeight()
	{
		return AppCmm.getScreenHeight();
	}

	public static void alignMapItems( boolean isHideCompassBtn, int vwid1, int vwid2 )
	{
		// Only the zoom display preference reaches BaseLayout, as its button mode.
		final boolean btnmode = NaviModuleIF.isZoomDispOn();
		BaseLayout.alignMapItems( btnmode, vwid1, vwid2 );
	}

	public static void setBackButtonOnClickListener( int resid )
	{
		BaseLayout.createBackButton( resid );
	}

	public static void showWalkRouteTabView()
	{
		AppCmm.postShowView( 7 );
	}

	public static void showWalkNaviView()
	{
		AppCmm.postShowView( 2 );
	}

	public static void showWalkNaviSimView()
	{
		AppCmm.postShowView( 3 );
	}

	public static boolean isNaviSimMode()
	{
		return AppStat.getViewMode() == 3;
	}

	public static boolean isTurnCostOn()
	{
		// True only when the route preference equals 0; every other value reads as off.
		return AppPrefFile.getNaviRoute() == 0;
	}

	public static boolean isAutoCompassMapRotate()
	{
		return AppPrefFile.getAutoCompassMode() == 2;
	}

	public static void cancelAutoCompassMapMode()
	{
		AppCmm.cancelAutoCompassMapMode();
	}

	public static boolean isVibrationOn()
	{
		return AppPrefFile.isVibrationOn();
	}

	public static boolean isVoiceSoundOn()
	{
		return AppPrefFile.isVoiceSoundOn();
	}

	public static boolean isWalkTrail()
	{
		// Any non-zero trail mode counts as on.
		return AppPrefFile.getWalkTrailMode() != 0;
	}

	public static boolean isZoomDispOn()
	{
		return AppPrefFile.isZoomDispOn();
	}

	public static int getNaviListSize()
	{
		return AppPrefFile.getNaviListSize();
	}

	/**
	 * Maps the preference to an interval. 0 gives Integer.MAX_VALUE, 2 gives 30 and 3 gives 5.
	 * Value 1 or any other value keeps the initial 60.
	 */
	public static int getNaviExSpeakTime()
	{
		int time = 60;
		switch ( AppPrefFile.getNaviExSpeak() )
		{
			case 0:
				time = Integer.MAX_VALUE;
				break;
			case 2:
				time = 30;
				break;
			case 3:
				time = 5;
				break;
		}
		return time;
	}

	public static String getToEmailAddress()
	{
		return AppPrefFile.getToAddr();
	}

	public static int getGuideBgColorPassed()
	{
		// Colours are ARGB ints whose FF alpha makes them opaque, e.g. 0xFFCCCCCC is light grey
		// for passed entries and 0xFF000000 is black text.
		return 0xFFCCCCCC;
	}

	public static int getGuideBgColorPresent()
	{
		return Cfg.GUIDE_BG_COLOR_PRESENT;
	}

	public static int getGuideBgColorSelected()
	{
		return Cfg.GUIDE_BG_COLOR_SELECTED;
	}

	public static int getGuideBgColorFuture()
	{
		return 0xFFFFFFFF;
	}

	public static int getGuideFontSize()
	{
		return 20;
	}

	public static int getGuideTxColorPassed()
	{
		return 0xFF000000;
	}

	public static int getGuideTxColorPresent()
	{
		return 0xFF000000;
	}

	public static int getGuideTxColorSelected()
	{
		return 0xFF000000;
	}

	public static int getGuideTxColorFuture()
	{
		return 0xFF000000;
	}

	public static int getNaviTimer()
	{
		return 1000;
	}

	public static float getNaviZoom()
	{
		return 17.0f;
	}

	public static float getNaviZoomOut()
	{
		return 18.5f;
	}

	public static void setVoiceSound( boolean on )
	{
		// The preference stores an int, so true is saved as 1 and false as 0.
		AppPrefFile.setVoiceSound( on ? 1 : 0 );
	}

	public static void setNaviListSize( int param )
	{
		AppPrefFile.setNaviListSize( param );
	}

	public static void setToEmailAddress( String param )
	{
		AppPrefFile.saveToAddr( param );
	}
}
