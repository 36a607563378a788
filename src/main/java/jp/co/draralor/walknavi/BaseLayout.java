/*
 * Builds and drives the overlay UI around the map from static methods. initMainView wires the map
 * buttons, MapView callbacks and gesture detector once; showView then tears down the inflated menu
 * layer and rebuilds sheets, margins and viewport for the numeric view mode it stores in AppStat.
 * Back handling runs through getButtonResourceId, which maps the current view mode to a button id,
 * and doBackButtonAction, which mostly answers by posting another showView. Compass state lives in
 * static fields: compassAngle is the start angle for the next image rotation, and
 * compassGeneration lets stopAutoCompass cancel a startAutoCompass whose worker thread has not run
 * yet.
 */
package jp.co.draralor.walknavi;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import jp.co.draralor.common.LatLon;
import jp.co.draralor.common.utils.ContextUtils;
import jp.co.draralor.common.utils.LogEx;
import jp.co.draralor.libs.comm.AppUtils;
import jp.co.draralor.libs.comm.PowerUtils;
import jp.co.draralor.libs.comm.StatusMsg;
import jp.co.draralor.libs.compass.Compass;
import jp.co.draralor.libs.gps.GPSLib;
import jp.co.draralor.libs.poi.PoiLib;
import jp.co.draralor.libs.vmap.VMapLib;
import jp.co.draralor.map.MapView;
import jp.co.draralor.sharedModuleIF.CommModuleIF;
import jp.co.draralor.sharedModules.navi.WrtNavi;
import jp.co.draralor.sharedModules.navi.WrtNaviLayout;
import jp.co.draralor.walknavi.poi.PoiSearch;
import jp.co.draralor.walknavi.poi.PoiSearchFragment;
import jp.co.draralor.walknavi.poi.PoiSpotLayout;
import jp.co.draralor.walknavi.poi.PoiTip;
import jp.co.draralor.walknavi.routesearch.NearbyMapLayout;
import jp.co.draralor.walknavi.routesearch.RouteSearchResultLayout;
import jp.co.draralor.walknavi.routesearch.Search;
import jp.co.draralor.walknavi.routesearch.WalkRoute;
import jp.co.draralor.walknavi.settings.AppPrefFile;
import jp.co.draralor.walknavi.settings.AppSetting;
import jp.co.draralor.walknavi.theme.Theme;
import jp.co.draralor.walknavi.theme.ThemeManager;
import jp.co.draralor.walknavi.topmenu.TopLayout;
import jp.co.draralor.walknavi.ui.MenuAnimator;
import jp.co.draralor.walknavi.vmap.R;

/**
 * ベースレイアウト
 * 
 */
public class BaseLayout {

	/** LogID */
	private static int logId;

	/**
	 * Set the LogId for this class.
	 */
	public static void setLogId(int logId) {
		BaseLayout.logId = logId;
	}

	/** コンパス角度 */
	private static int compassAngle;

	/** AutoMapRotate用センサ */
	private static Compass autoMapRotate;
	/**
	 * Incremented under the BaseLayout class lock by each startAutoCompass and stopAutoCompass
	 * call. A start thread proceeds only if the value still equals the one it captured, so a stop
	 * issued before that thread runs cancels it.
	 */
	private static int compassGeneration;
	/**
	 * Holds the zoom read from VMapLib when showView leaves view mode 1; this class only writes
	 * it.
	 */
	private static float prevZoomLevel;

	/**
	 * 初期化.
	 */
	public static void initMainView() {
		// Must run after the activity and its MapView exist, because the listeners below capture
		// mainActivity and mapView once and keep using them.
		final AppCompatActivity mainActivity = AppCmm.getActivity();

		final MapView mapView = AppCmm.getMapView();
		DisplayMetrics metrics = mainActivity.getResources().getDisplayMetrics();
		LogEx.putLogF(logId, "initView %d x %d", metrics.widthPixels, metrics.heightPixels);

		// メッセージ関連
		StatusMsg.init((LinearLayout) AppCmm.findViewById(R.id.base_message_layout),
				(TextView) AppCmm.findViewById(R.id.base_msg_textview));

		// ---- マップビューを配置する ----
		((LinearLayout) AppCmm.findViewById(R.id.mapviewarea)).addView(mapView);

		// ---- 方位磁針ボタンの設定 ----
		OnClickListener compasslForBaseListener = new OnClickListener() {
			public void onClick(View v) {
				// Taps are ignored while a map animation is busy. In auto-compass mode 2 the auto
				// map rotation is cancelled first, and the map and compass image are reset to 0
				// only when the last drawn angle is not already 0.
				if (!CommModuleIF.isAnimationBusy()) {
					// 2: 地図回転モード
					if (AppPrefFile.getAutoCompassMode() == 2) {
						AppCmm.cancelAutoCompassMapMode();
					}
					if (compassAngle != 0 && mapView != null) {
						rotateMapCompassImage(0);
						mapView.rotaTo(0);
					}
				}
			}
		};
		AppCmm.findViewById(R.id.compassImageView).setOnClickListener(compasslForBaseListener);

		// POI検索スポットを表示できるようにボタンを追加

		final OnClickListener PoiSearchForBaseListener = new OnClickListener() {

			public void onClick(View v) {
				// Sets view type -1 before switching to mode 4, then hides the tapped button
				// itself. The nearby_map_back path in doBackButtonAction hides it as well.
				PoiSpotLayout.setViewType(-1);
				showView(4);
				v.setVisibility(View.GONE);
			}
		};
		AppCmm.findViewById(R.id.nearby_map_poi_search).setOnClickListener(PoiSearchForBaseListener);

		// マップの回転ボタン設定
		final OnClickListener autoCompassForBaseListener = new OnClickListener() {
			public void onClick(View v) {
				if (AppCmm.isPoiPopupShowing()) {
					AppCmm.dismissPoiPopup(false);
				}
				// 0: OFF → 1: アイコン回転 → 2: 地図回転 → 0: OFF
				int mode = AppPrefFile.getAutoCompassMode();
				// A stored value outside 0 to 2 falls into default and is written back unchanged.
				// Being non-zero, it then starts the compass, and setAutoCompassModeImage shows
				// the map-rotation icon for it.
				switch (mode) {
					default:
						break;
					case 0:
						mode = 1;
						break;
					case 1:
						mode = 2;
						break;
					case 2:
						mode = 0;
						break;
				}
				AppPrefFile.setAutoCompassMode(mode);
				// Modes 1 and 2 both need the sensor running. They differ only inside the Compass
				// callback, which reads the preference again on every reading.
				if (mode != 0) {
					startAutoCompass();
				} else {
					stopAutoCompass();
				}
				setAutoCompassModeImage();
				AppSetting.reinit();
			}
		};
		AppCmm.findViewById(R.id.map_autocompass).setOnClickListener(autoCompassForBaseListener);
		// Only the icon is set from the stored mode here; the sensor itself is started elsewhere
		// via startAutoCompass.
		setAutoCompassModeImage();

		// 現在地ボタンの設定
		final ImageButton locationBtn = (ImageButton) AppCmm.findViewById(R.id.map_gps);
		OnClickListener locationForBaseListener = new OnClickListener() {
			public void onClick(View v) {
				if (AppCmm.isPoiPopupShowing()) {
					AppCmm.dismissPoiPopup(false);
				}
				if (!GPSLib.isGPSEnable(mainActivity)) {
					// 設定誘導ダイアログを表示。
					WrtNavi.showGpsOnDialog();
				} else {
					LatLon loc = GPSLib.getLastLoc();
					// Without a last known fix the tap does nothing beyond dismissing the popup.
					if (loc != null) {
						mapView.animateMoveTo(loc, null);
						// In navigation mode the tap also turns auto-follow back on and swaps the
						// icon through changeLocationButton, which compares against the tag set
						// below.
						if (AppStat.isNaviMode()) {
							WrtNavi.setAutoMovingMode(true);
							changeLocationButton(ThemeManager.getTheme(AppPrefFile.getAppTheme()).get("ICON_MAP_LOCATION_ON"));
							StatusMsg.hideMessage(true);
						}
					}
				}
			}
		};
		// The tag holds the current icon resource id. changeLocationButton and
		// getLocationButtonImageId unbox it as Integer, so it has to be set before either runs.
		// Because 0 is not a valid resource id, the first real icon passed in always differs and
		// gets applied.
		locationBtn.setTag(0);
		locationBtn.setOnClickListener(locationForBaseListener);

		// Map Zoom
		final OnClickListener ZoomUpForBaseListener = new OnClickListener() {
			public void onClick(View v) {
				if (!CommModuleIF.isAnimationBusy()) {
					if (AppCmm.isPoiPopupShowing()) {
						AppCmm.dismissPoiPopup(false);
					}
					// Zooms in by one step and logs the map's visible width and height in metres.
					// The zoom-out listener below mirrors this with -1.
					mapView.animateZoom(1);
					int ws = (int) mapView.getMapWidthDistance();
					int hs = (int) mapView.getMapHeightDistance();
					LogEx.putLogF(logId, "zm=%.2f map=W %d x H %d (m)", mapView.getZoom(), ws, hs);
				}
			}
		};
		AppCmm.findViewById(R.id.zoomUpButton).setOnClickListener(ZoomUpForBaseListener);

		final OnClickListener ZoomDownForBaseListener = new OnClickListener() {
			public void onClick(View v) {
				if (!CommModuleIF.isAnimationBusy()) {
					if (AppCmm.isPoiPopupShowing()) {
						AppCmm.dismissPoiPopup(false);
					}
					mapView.animateZoom(-1);
					int ws = (int) mapView.getMapWidthDistance();
					int hs = (int) mapView.getMapHeightDistance();
					LogEx.putLogF(logId, "zm=%.2f map=W %d x H %d (m)", mapView.getZoom(), ws, hs);
				}
			}
		};
		AppCmm.findViewById(R.id.zoomDownButton).setOnClickListener(ZoomDownForBaseListener);

		// ナビゲーション中の経路再設定処理
		final ImageButton researchBtn = (ImageButton) AppCmm.findViewById(R.id.btn_navi_research);
		final OnClickListener researchForBaseListener = new OnClickListener() {
			public void onClick(View v) {
				// This button is shown only in navigation mode by updateNaviResearchButton, and
				// the check here repeats that condition.
				if (AppStat.isNaviMode()) {
					WrtNavi.researchWalkRoute();
				}
			}
		};
		researchBtn.setOnClickListener(researchForBaseListener);

		final OnClickListener fullRouteForBaseListener = new OnClickListener() {
			public void onClick(View v) {
				MapView mv = AppCmm.getMapView();
				// Fits the map to the route, then requests a frame so the result is drawn.
				mv.adjustMapToPath(false);
				mv.requestRender();
			}
		};
		final ImageButton fullRouteBtn = (ImageButton) AppCmm.findViewById(R.id.fullRouteBtn);
		fullRouteBtn.setOnClickListener(fullRouteForBaseListener);

		// Set callbacks for MapView.
		mapView.setOnFontChangeListener(new MapView.FontSizeListener() {
			@Override
			public float getFontSize() {
				// Font scale by preference: 0 gives 0.8, 2 gives 1.5, and 1 or any other value
				// gives 1.0.
				switch (AppPrefFile.getFontSize()) {
					case 0:
						return 0.8f;
					case 2:
						return 1.5f;
					case 1:
					default:
						return 1.0f;
				}
			}
		});
		mapView.setOnMapMovedListener(new MapView.OnMapMovedListener() {
			@Override
			public void onMapMoved(boolean moved) {
				// The full-route button is enabled only while moved is false; otherwise it stays
				// visible but dimmed to 40% alpha.
				fullRouteBtn.setEnabled(!moved);
				fullRouteBtn.setAlpha(moved ? 0.4f : 1.0f);
			}
		});
		mapView.setOnDismissPopupListener(new MapView.OnDismissPopupListener() {
			@Override
			public void onDismissPopup() {
				AppCmm.dismissPoiPopup(false);
			}
		});
		mapView.setOnMapRotatedListener(new MapView.OnMapRotatedListener() {
			@Override
			public void onMapRotated(final float angle) {
				// The view update is queued through AppCmm.postTaskAction instead of running
				// inside the MapView callback. The float angle is truncated to int, so 45.9
				// becomes 45.
				AppCmm.postTaskAction(new Runnable(){
					@Override
					public void run() {
						rotateMapCompassImage((int) angle);
					}
				});
			}
		});
		mapView.setOnZoomChangedListener(new MapView.OnZoomChangedListener() {
			@Override
			public void onZoomChanged(final float zoom) {
				AppCmm.postTaskAction(new Runnable(){
					@Override
					public void run() {
						// Re-evaluates the enabled state and alpha of the zoom buttons, plus the
						// zoom text, for each zoom change the map reports.
						updateZoomButton(zoom);
					}
				});
			}
		});
		mapView.setOnPostActionListener(new MapView.OnPostActionListener() {
			@Override
			public void onPostAction(final Runnable action) {
				// Lets MapView schedule arbitrary work on the same task queue the rest of this
				// class posts to.
				AppCmm.postTaskAction(action);
			}
		});
		setGestureTouchEvent();

		// With the debug flag set, both the zoom text and the debug button open a popup menu
		// handled by TestMenu. Without it, the zoom text has no click handler.
		if (AppPrefFile.getDbg("DBG_OPTMENU")) {
			final OnClickListener debugMenuListener = new OnClickListener() {
				public void onClick(View v) {
					PopupMenu popup = new PopupMenu(AppCmm.getActivity(), v, Gravity.BOTTOM);
					popup.inflate(R.menu.main);
					PopupMenu.OnMenuItemClickListener menuListener = new PopupMenu.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							return TestMenu.onTestMenuSelected(item);
						}
					};
					popup.setOnMenuItemClickListener(menuListener);
					popup.show();
				}
			};
			final TextView zoomTxt = (TextView) AppCmm.findViewById(R.id.zoomTextView);
			zoomTxt.setOnClickListener(debugMenuListener);

			final View debugMenuBtn = AppCmm.findViewById(R.id.debug_menu);
			debugMenuBtn.setOnClickListener(debugMenuListener);
			debugMenuBtn.setVisibility(View.VISIBLE);
		}

		{
			final ImageButton magnifyGlassBtn = (ImageButton)AppCmm.findViewById(R.id.magnifyGlassBtn);
			magnifyGlassBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					final LinearLayout zoomLayout = (LinearLayout)AppCmm.findViewById(R.id.zoomLinearLayout);
					// toggleNaviGuideList returns whether the guide list is now shown. Zoom
					// controls are shown along with it; otherwise they become INVISIBLE, which
					// keeps their layout space.
					boolean isShow = WrtNaviLayout.toggleNaviGuideList();
					Theme theme = ThemeManager.getTheme(AppPrefFile.getAppTheme());
					if (isShow) {
						//ガイドリスト表示状態の場合
						((ImageButton) v).setImageResource(theme.get("ICON_MAP_MAGNIFY_IN"));
						zoomLayout.setVisibility(View.VISIBLE);
					} else {
						((ImageButton) v).setImageResource(theme.get("ICON_MAP_MAGNIFY_OUT"));
						zoomLayout.setVisibility(View.INVISIBLE);
					}
				}
			});
		}

		// The search sheet is hideable and skips the collapsed state, so it moves only between
		// hidden and expanded; it starts hidden.
		BottomSheetBehavior poiSearchBehaviour = BottomSheetBehavior.from(mainActivity.findViewById(R.id.poi_search_sheet));
		poiSearchBehaviour.setHideable(true);
		poiSearchBehaviour.setSkipCollapsed(true);
		poiSearchBehaviour.setState(BottomSheetBehavior.STATE_HIDDEN);
		// The fragment is added only when none with this tag exists. That way a recreated activity
		// keeps the fragment the FragmentManager restored instead of gaining a second one.
		if (mainActivity.getSupportFragmentManager().findFragmentByTag(PoiSearchFragment.TAG) == null) {
			PoiSearchFragment newFragment = PoiSearchFragment.newInstance();
			mainActivity.getSupportFragmentManager().beginTransaction().add(R.id.poi_search_sheet, newFragment, PoiSearchFragment.TAG).commit();
		}

		// The result sheet also starts hidden but, unlike the search sheet, may still collapse.
		BottomSheetBehavior poiResultBehaviour = BottomSheetBehavior.from(mainActivity.findViewById(R.id.poi_search_result_sheet));
		poiResultBehaviour.setHideable(true);
		poiResultBehaviour.setState(BottomSheetBehavior.STATE_HIDDEN);
	}

	public static void setAppTheme() {
		// The app's light theme is applied only on API 13 and later. It must stay an AppCompat
		// (MaterialComponents) theme, since the activity is an AppCompatActivity.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			final Activity activity = AppCmm.getActivity();
			LogEx.putLogF(logId, "setAppTheme %s", AppUtils.getDeviceInfo(activity));
			// Activity.setTheme affects only views inflated after the call, so this has to run
			// before the content view is set.
			activity.setTheme(R.style.AppTheme);
		}
	}

	/**
	 * マップレイヤー上に配置する各メニューのレイアウト
	 * 
	 * @param resid
	 *            R.layout.*
	 */
	private static void setMenuLayer(int resid) {
		Activity activity = AppCmm.getActivity();
		// Inflation appends to menuLayer, so callers clear it with removeMenuLayer first, as
		// showView does. Theme 0 keeps the inflated layout as is, and any other theme is restyled
		// by ThemeManager.
		LinearLayout baseView = (LinearLayout) AppCmm.findViewById(R.id.menuLayer);
		activity.getLayoutInflater().inflate(resid, baseView);
		int theme = AppPrefFile.getAppTheme();
		if (theme != 0) {
			ThemeManager.themeMenuLayer(activity, resid, baseView, theme);
		}
	}

	/**
	 * マップレイヤー上に配置する各メニューのレイアウト削除
	 */
	private static void removeMenuLayer() {
		final LinearLayout baseView = (LinearLayout) AppCmm.findViewById(R.id.menuLayer);
		baseView.removeAllViews();
	}

	public static void showLoading(final int resid) {
		// The text change and the hiding of base_frame run later via the task queue; hideLoading
		// makes the frame visible again.
		final View view = AppCmm.findViewById(R.id.base_frame);
		AppCmm.postTaskAction(new Runnable() {
			@Override
			public void run() {
				final TextView textView = (TextView)AppCmm.findViewById(R.id.base_loading);
				textView.setText(resid);
				view.setVisibility(View.INVISIBLE);
			}
		});
	}

	public static void hideLoading(int delay) {
		final View view = AppCmm.findViewById(R.id.base_frame);
		// Nothing is scheduled when base_frame is already visible; otherwise it reappears after
		// delay, as timed by AppCmm.postDelayedTaskAction.
		if (view.getVisibility() != View.VISIBLE) {
			AppCmm.postDelayedTaskAction(new Runnable() {
				@Override
				public void run() {
					view.setVisibility(View.VISIBLE);
				}
			}, delay);
		}
	}

	/**
	 * 方位磁針アイコン及びマップ回転の変更
	 */
	public static void setAutoCompassModeImage() {
		int resId;
		Theme theme = ThemeManager.getTheme(AppPrefFile.getAppTheme());
		// Mode 0 and 1 have their own icons; 2 and any unknown value show the map-rotation icon.
		switch (AppPrefFile.getAutoCompassMode()) {
			case 0:
				resId = theme.get("ICON_MAP_ROTATE_OFF");
				break;
			case 1:
				resId = theme.get("ICON_MAP_ROTATE_ICON");
				break;
			case 2:
			default:
				resId = theme.get("ICON_MAP_ROTATE_MAP");
				break;
		}
		((ImageButton) AppCmm.findViewById(R.id.map_autocompass)).setImageResource(resId);

	}

	/**
	 * 画面を表示する
	 *
	 * @param viewmode
	 */
	public static void showView(int viewmode) {
		// Shortcut that shows the given mode at the home position, with zoom 0.0 and the loading
		// overlay cleared afterwards.
		BaseLayout.showView(viewmode, AppCmm.getLatLngAtHomePosition(), 0.0f, true);
	}

	/**
	 * 画面を表示する
	 *
	 * @param viewMode
	 *            VIEW_xxxx
	 * @param homePos
	 *            表示されるべきLatLon
	 * @param zoomLevel
	 *            ズームレベル（未使用）
	 * @param hideLoading
	 *            ロード表示をhideするなら
	 */
	public static void showView(int viewMode, LatLon homePos, float zoomLevel, boolean hideLoading) {
		// Three phases run in order: common teardown, then per-mode setup in the switch, then the
		// shared refresh of zoom, research button and loading overlay after it.
		final Activity activity = AppCmm.getActivity();
		LogEx.putLogF(logId, "showView viewType=%d mem:%s", viewMode,
				AppUtils.getMemoryStatus());
		LogEx.putLogF(VMapLib.logIdRender, "meminfo:%s", AppUtils.getDeviceInfo(activity));

		final LinearLayout menuLayer = (LinearLayout) AppCmm.findViewById(R.id.menuLayer);
		AppUtils.hideSoftInput(AppCmm.getContext(), menuLayer);
		AppCmm.dismissPoiPopup(true);
		AppCmm.setPinShowing(false);

		// Runs before setViewMode, so it sees the mode being left, and captures the zoom only when
		// leaving mode 1.
		if (AppStat.getViewMode() == 1) {
			prevZoomLevel = VMapLib.getMapValue(VMapLib.VALUETYPE_ZOOM);
		}
		AppStat.setViewMode(viewMode);
		// Runs after setViewMode so isNaviMode reflects the new mode; the wake lock is requested
		// only for navigation.
		PowerUtils.setWakeLock(activity, AppStat.isNaviMode());
		// Top menu Shadow
		toggleShadows(viewMode);
		// Clears the previous menu layout before the switch inflates the new one, and resets the
		// viewport that modes 4 and the route screens set again.
		removeMenuLayer();
		AppCmm.findViewById(R.id.walk_route_bus_stop_warning).setVisibility(View.GONE);
		MapView.resetViewport();
		StatusMsg.hideMessage(true);


		switch (viewMode) {
			case 1: {
				// Main画面.
				setMenuLayer(R.layout.top);
				AppStat.setRouteSearchMode(false);
				magnifyGlassButtonHidden();

				TopLayout.notifyHomeLocation(homePos);
				TopLayout.initViews();

				final View mapMainLayer = AppCmm.findViewById(R.id.baseMapMainLayer);
				final View baseMenuView = AppCmm.findViewById(R.id.base_menu);

				// The bottom menu animates in only when it is not already visible, so calling
				// showView(1) repeatedly does not replay the animation.
				if (AppCmm.findViewById(R.id.base_menu).getVisibility() != View.VISIBLE) {
					MenuAnimator.show(mapMainLayer, baseMenuView, AppCmm.getScreenHeight());
				}
				((BottomNavigationView) baseMenuView).setSelectedItemId(R.id.base_menu_map);

				// top menu
				if (AppCmm.findViewById(R.id.menuLayer).getVisibility() != View.VISIBLE) {
					// Slides the top menu in from 48 dp above, again only when it is hidden.
					MenuAnimator.showFromTop(AppCmm.findViewById(R.id.menuLayer), ContextUtils.getPixelsFromDp(activity, 48));
				}
				break;
			}

			case 2:
			case 3: {
				// Modes 2 and 3 share the navigation setup: the magnify button appears, the
				// navigation layout is inflated and guidance starts.
				magnifyGlassButtonDisplay();
				// 案内開始部分
				setMenuLayer(R.layout.navi_dialog);
				WrtNavi.naviStart();

				break;
			}

			case 4:
			{
				// スポット検索結果画面
				magnifyGlassButtonHidden();
				// The top menu is slid away unless the screen was reached from route search or an
				// external invocation.
				if (!AppStat.isRouteSearchMode() && !Invoke.isInvoked()) {
					// ルート探索の地図検索からの表示で無いなら
					MenuAnimator.hideToTop(AppCmm.findViewById(R.id.menuLayer));
				}

				View sheet = AppCmm.findViewById(R.id.poi_search_sheet);
				// In route search mode the sheet is expanded without padding, and the map's bottom
				// margin and viewport take the sheet's current height, so the home position
				// centres in the remaining area.
				if (AppStat.isRouteSearchMode()) {
					sheet.setPadding(0, 0, 0, 0);
					BottomSheetBehavior sheetBehavior = BottomSheetBehavior.from(sheet);
					sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
					alignMapItems(false, 0, sheet.getHeight());
					MapView.setViewport(0, sheet.getHeight());
					MapView.setHomePositionToCenter();
					AppCmm.getMapView().animateMoveTo(homePos, null);
				} else {
					if (Invoke.isInvoked()) {
						sheet.setPadding(0, 0, 0, 0);
						// Invoked mode shows a title bar with back button and caption in place of
						// the search panel, and hides the centre cross.
						AppCmm.findViewById(R.id.centerCross).setVisibility(View.GONE);

						setMenuLayer(R.layout.asearch);
						ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) AppCmm.findViewById(R.id.baseMapMainLayer).getLayoutParams();
						lp.bottomMargin = 0;
						AppCmm.findViewById(R.id.baseMapMainLayer).setLayoutParams(lp);

						AppCmm.findViewById(R.id.asearch_panel).setVisibility(View.GONE);
						AppCmm.findViewById(R.id.asearch_title).setVisibility(View.VISIBLE);
						createBackButton(R.id.asearch_title_back);
						TextView asearchTitle = (TextView) AppCmm.findViewById(R.id.asearch_title_text);
						asearchTitle.setText(Invoke.getMapCaption());
						final View btnToggle = AppCmm.findViewById(R.id.asearch_toggle);
						// Tag 0 means the sheet is hidden and the button shows the up icon; 1
						// means expanded with the down icon.
						btnToggle.setTag(0);	// 0:up, 1:down
						btnToggle.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Toggles the sheet. The viewport top stays 48 dp for the title
								// bar, and its bottom is the sheet height when expanded or 0 when
								// hidden.
								if ((Integer)v.getTag() == 0) {
									// asearch_toggle is in up state
									BottomSheetBehavior sheetBehavior = BottomSheetBehavior.from(sheet);
									sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
									MapView.setViewport(ContextUtils.getPixelsFromDp(activity, 48), sheet.getHeight());
									v.setTag(1);
									((ImageButton)v).setImageResource(R.drawable.btn_top_down);
								} else {
									BottomSheetBehavior sheetBehavior = BottomSheetBehavior.from(sheet);
									sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
									MapView.setViewport(ContextUtils.getPixelsFromDp(activity, 48), 0);
									v.setTag(0);
									((ImageButton)v).setImageResource(R.drawable.btn_top_up);
								}
							}
						});
						// Menu type 0 removes the toggle; 1 keeps it with the sheet hidden; 2 or
						// more opens the sheet at once and sets the toggle to its expanded state.
						if (Invoke.getMapMenuType() == 0) {
							btnToggle.setVisibility(View.GONE);
						}
						if (Invoke.getMapMenuType() >= 2) {
							BottomSheetBehavior sheetBehavior = BottomSheetBehavior.from(sheet);
							sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
							btnToggle.setTag(1);
							((ImageButton)btnToggle).setImageResource(R.drawable.btn_top_down);
						}
						// The map gets a 48 dp top margin for the title bar and no bottom margin,
						// even when the sheet starts expanded.
						alignMapItems(false, ContextUtils.getPixelsFromDp(activity, 48), 0);
						MapView.setViewport(ContextUtils.getPixelsFromDp(activity, 48), 0);
						MapView.setHomePositionToCenter();
						AppCmm.getMapView().animateMoveTo(homePos, null);
					} else {
						// Plain spot search: the sheet gets 56 dp of bottom padding, is expanded,
						// and the map is laid out above it as in the route search branch.
						sheet.setPadding(0, 0, 0, ContextUtils.getPixelsFromDp(activity, 56));
						BottomSheetBehavior sheetBehavior = BottomSheetBehavior.from(sheet);
						sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
						alignMapItems(false, 0, sheet.getHeight());
						MapView.setViewport(0, sheet.getHeight());
						MapView.setHomePositionToCenter();
						AppCmm.getMapView().animateMoveTo(homePos, null);
					}
				}
				// Replaces the spacing alignMapItems just set with a 10 dp height for this mode.
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ContextUtils.getPixelsFromDp(activity, 10));
				AppCmm.findViewById(R.id.map_tools_spacing).setLayoutParams(lp);
				break;
			}
			case 5: {
				// スポット情報表示レイアウト
				magnifyGlassButtonHidden();
				// Mode 5 only hides the magnify button and leaves the rest of the layout to
				// PoiSearch.showSearchResult.
				PoiSearch.showSearchResult();
				break;
			}
			case 6:
				// ルート検索画面
				magnifyGlassButtonHidden();
				setMenuLayer(R.layout.menu_route_search);
				// This flag is read later by mode 4 and by searchBackButton to decide where to
				// return.
				AppStat.setRouteSearchMode(true);
				// The bottom menu is hidden without animation; returning to mode 1 animates it
				// back in because it is then no longer VISIBLE.
				if (AppCmm.findViewById(R.id.base_menu).getVisibility() == View.VISIBLE) {
					AppCmm.findViewById(R.id.base_menu).setVisibility(View.GONE);
				}
				RouteSearchResultLayout.initViews();

				break;
			case 7:
				// 徒歩経路表示レイアウト
				magnifyGlassButtonHidden();
				setMenuLayer(R.layout.navi_walk_route_map);
				if (AppCmm.findViewById(R.id.base_menu).getVisibility() == View.VISIBLE) {
					AppCmm.findViewById(R.id.base_menu).setVisibility(View.GONE);
				}
				WalkRoute.initViews();
				break;
			case 8:
				// 周辺の地図画面
				magnifyGlassButtonHidden();
				setMenuLayer(R.layout.menu_nearby_map);
				NearbyMapLayout.initViews();
				break;
		}
		// The shared refresh runs for every mode, including values the switch does not handle.
		setZoomVisible();
		// ここでルート再探索ボタンへの切り替えを行う。
		updateZoomButton(AppCmm.getMapView().getZoom());
		updateNaviResearchButton();
		activity.getWindow().getDecorView().invalidate();

		if (hideLoading) {
			// Modes 1 and 4 wait 2000 before restoring base_frame; every other mode waits 100.
			hideLoading(viewMode == 4 ||
					viewMode == 1? 2000: 100);
		}
	}

	/**
	 * 戻るボタンを押した時の処理
	 *
	 * @param buttonId
	 */
	public static void doBackButtonAction(int buttonId) {
		LogEx.putLogF(logId, "doBackButtonAction");
		final MapView mapView = AppCmm.getMapView();

		switch (buttonId) {
			case R.id.asearch_title_back:
				// break through
			case R.id.searchBackButton:
				// When a spot selection type is set (0 or more), backing out of search ends the
				// activity instead of returning to a map screen.
				if (AppStat.getSpotSelectType() >= 0) {
					AppCmm.getActivity().finish();
					return;
				}
				BottomSheetBehavior sheetBehavior = BottomSheetBehavior.from(AppCmm.findViewById(R.id.poi_search_sheet));
				sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

				PoiLib.clearSearchReq();
				PoiLib.clearSearchRes();
				mapView.clearPointInfo();
				TopLayout.notifyHomeLocation(AppCmm.getLatLngAtHomePosition());
				// Posted rather than run directly, so this showView happens after the current
				// click returns; it goes to mode 8 during route search, otherwise to mode 1.
				AppCmm.postShowView(AppStat.isRouteSearchMode() ? 8
						: 1);
				break;
			case R.id.walk_route_back:
				// Invoked sessions have no route search screen to return to, so the activity ends;
				// otherwise the route result screen is shown with the walk route on.
				if (Invoke.isInvoked()) {
					// 戻る場所が無い＝終了
					AppCmm.getActivity().finish();
				} else {
					RouteSearchResultLayout.setShowWalkRoute(true);
					AppCmm.postShowView(6);
				}
				break;
			case R.id.cmn_back_btn:
				// Generic back: returns to whatever mode AppStat recorded as previous.
				AppCmm.postShowView(AppStat.getPrevViewMode());
				break;
			case R.id.exitButton:
				// Exit priority: an open popup is closed first, then a shown pin is cleared, and
				// only then is the exit confirmation shown.
				if (AppCmm.isPoiPopupShowing()) {
					AppCmm.dismissPoiPopup(false);
				} else if (AppCmm.isPinShowing()) {
					mapView.clearPointInfo();
					AppCmm.setPinShowing(false);
				} else {
					// 終了の確認を行う。
					showExitDialog();
				}
				break;
			case R.id.navi_back_button:
				WrtNavi.naviStop();
				// Resets the location icon to a fixed drawable rather than a theme lookup.
				changeLocationButton(R.drawable.mapitem_style01_btn_gps);
				StatusMsg.hideMessage(true);
				if (Invoke.isInvoked()) {
					// ナビ画面への復帰は無く、徒歩経路に戻る
					AppCmm.postShowView(7);
				} else {
					AppCmm.postShowView(6);
				}
				// These map calls run before the posted showView, so the route is fitted and the
				// location history cleared first.
				mapView.adjustMapToPath(true);
				mapView.setLocationHistory(null);
				mapView.requestRender();
				break;
			case R.id.route_search_back:
				// After a repeated search, the first back press only resets the first-search flag
				// and stays on screen, showing progress if the updating frame exists. A later
				// press clears the search and returns to mode 1.
				if (!Search.isFirstSearch()) {
					if (AppCmm.findViewById(R.id.route_search_updating_frame) != null) {
						// 検索したら戻らずに更新するので
						RouteSearchResultLayout.showProgress();
					}
					Search.setFirstSearch();
					break;
				}
				// The start point is dropped only when it is the user's own location; other start
				// points are left for Search.clear.
				if (Search.getFromPoint() != null && Search.getFromPoint().isUserLoc()) {
					Search.setFromPoint(null);
				}
				Search.clear();
				RouteSearchResultLayout.removeDoorDetailListeners();
				mapView.clearHighlightStrings();
				TopLayout.notifyHomeLocation(AppCmm.getLatLngAtHomePosition());
				AppCmm.postShowView(1);
				break;
			case R.id.searchResultBackButton:
				// Closes the result sheet and clears the map marker without changing the view
				// mode.
				BottomSheetBehavior searchSheetBehavior = BottomSheetBehavior.from(AppCmm.findViewById(R.id.poi_search_result_sheet));
				searchSheetBehavior.setHideable(true);
				searchSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
				mapView.clearPointInfo();
				break;
			case R.id.nearby_map_back:
				mapView.clearPointInfo();
				AppCmm.postShowView(6);
				AppCmm.findViewById(R.id.nearby_map_poi_search).setVisibility(View.GONE);
				break;
			default:
				// Any other id, such as a button wired by createBackButton but not listed above,
				// returns to the main map.
				AppCmm.postShowView(1);
				break;
		}
	}

	/**
	 * 現在の携帯端末の表示画面の戻るボタンのリソースIDを返します
	 *
	 * @return
	 */
	public static int getButtonResourceId() {
		// Mirrors the cases of doBackButtonAction. Modes not listed, including 0, map to
		// cmn_back_btn, which returns to the previous mode; asearch_title_back is never returned
		// here.
		switch (AppStat.getViewMode()) {
			default:
				return R.id.cmn_back_btn;
			case 1:
				return R.id.exitButton;
			case 4:
				return R.id.searchBackButton;
			case 5:
				return R.id.searchResultBackButton;
			case 6:
				return R.id.route_search_back;
			case 7:
				return R.id.walk_route_back;
			case 8:
				return R.id.nearby_map_back;
			case 2:
			case 3:
				return R.id.navi_back_button;
		}
	}

	/**
	 * ボタンイベント設定.
	 *
	 * @param id
	 */
	public static void createBackButton(final int id) {
		// Binds a click on the given button to doBackButtonAction with the same id, so the id
		// should be one it handles or the tap goes to mode 1.
		final ImageButton backBtn = (ImageButton) AppCmm.findViewById(id);
		final OnClickListener listener = new OnClickListener() {
			public void onClick(View v) {
				BaseLayout.doBackButtonAction(id);
			}
		};
		backBtn.setOnClickListener(listener);
	}

	/**
	 * Shows or removes the zoom controls and sets the map's margins and viewport. The auto-compass
	 * button becomes INVISIBLE in modes 4 and 5, keeping its space.
	 */
	public static void alignMapItems(boolean setZoom, int topMargin, int bottomMargin) {
		LogEx.putLogF(logId, "alignMapItems %d %d", setZoom ? 1 : 0, bottomMargin);
		LinearLayout layout = (LinearLayout) AppCmm.findViewById(R.id.zoomLinearLayout);
		layout.setVisibility(setZoom ? View.VISIBLE : View.GONE);
		// スポット検索画面では回転ボタンを隠す
		int viewMode = AppStat.getViewMode();
		AppCmm.findViewById(R.id.map_autocompass).setVisibility(viewMode != 4 && viewMode != 5 ? View.VISIBLE : View.INVISIBLE);
		FrameLayout frameLayout = (FrameLayout)AppCmm.findViewById(R.id.baseMapMainLayer);
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)frameLayout.getLayoutParams();
		mlp.topMargin = topMargin;
		mlp.bottomMargin = bottomMargin;
		Context context = layout.getContext();
		// The tool spacing is 60 when there is no bottom margin and 10 otherwise, scaled by
		// scaledDensity; for example, 10 at a scaledDensity of 3.0 gives 30 px.
		int height = 60;
		if (bottomMargin != 0) {
			height = 10;
		}
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(height * context.getResources().getDisplayMetrics().scaledDensity));
		AppCmm.findViewById(R.id.map_tools_spacing).setLayoutParams(lp);

		MapView.setViewport(topMargin, bottomMargin);
	}

	/**
	 * ズームボタンの状態更新.
	 *
	 * @param zoom
	 */
	public static void updateZoomButton(float zoom) {
		final ImageButton buttonUp = (ImageButton) AppCmm.findViewById(R.id.zoomUpButton);
		final ImageButton buttonDown = (ImageButton) AppCmm.findViewById(R.id.zoomDownButton);
		final TextView zoomTxt = (TextView) AppCmm.findViewById(R.id.zoomTextView);

		// At or above the maximum zoom, the up button is disabled and dimmed; at or below the
		// minimum, the down button is. In between, both are enabled at full alpha.
		if (zoom >= VMapLib.ZOOM_MAX) {
			buttonUp.setEnabled(false);
			buttonUp.setAlpha(0.4f);
			buttonDown.setEnabled(true);
		} else if (zoom <= VMapLib.ZOOM_MIN){
			buttonUp.setEnabled(true);
			buttonDown.setEnabled(false);
			buttonDown.setAlpha(0.4f);
		} else {
			buttonUp.setEnabled(true);
			buttonUp.setAlpha(1.0f);
			buttonDown.setEnabled(true);
			buttonDown.setAlpha(1.0f);
		}
		// Formats with two decimals, so a zoom of 12.345 shows as zm=12.35, using the default
		// locale's separator.
		String s = String.format("zm=%.2f", zoom);
		zoomTxt.setText(s);

	}

	/**
	 * ズームボタンの表示設定.
	 */
	public static void setZoomVisible() {
		final LinearLayout zoomLayout = (LinearLayout) AppCmm.findViewById(R.id.zoomLinearLayout);
		// メニューと画面の状態やOptionで表示切替を行う
		int viewMode = AppStat.getViewMode();
		boolean isOn = AppPrefFile.isZoomDispOn();
		// && binds tighter than ||, so only mode 4 also needs a PoiSpotLayout view type other than
		// 2. With the preference off, the zoom controls are hidden in every mode.
		boolean isVisible = isOn
				&& (viewMode == 1
				|| viewMode == 4 && PoiSpotLayout.getViewType() != 2
				|| viewMode == 5
				|| viewMode == 7
				|| viewMode == 6);
		zoomLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		// The full-route button ignores the zoom preference and appears only in modes 6 and 7.
		int visibility = viewMode == 6
				|| viewMode == 7
						? View.VISIBLE : View.GONE;
		AppCmm.findViewById(R.id.fullRouteBtn).setVisibility(visibility);
	}

	/**
	 * 再検索ボタンの有効無効化
	 */
	private static void updateNaviResearchButton() {
		final View btn = AppCmm.findViewById(R.id.btn_navi_research);
		// Visibility follows navigation mode only; the click handler in initMainView checks the
		// same condition again.
		if (AppStat.isNaviMode()) {
			btn.setVisibility(View.VISIBLE);
		} else {
			btn.setVisibility(View.GONE);
		}
	}

	/**
	 * 現在地ボタンの状態更新.
	 *
	 * @param icon
	 */
	public static void changeLocationButton(int icon) {
		final ImageButton btn = (ImageButton) AppCmm.findViewById(R.id.map_gps);
		// Returns quietly when the button is not in the current layout. Otherwise the tag must
		// hold an Integer, which initMainView sets.
		if (btn == null) {
			return;
		}
		int currentIcon = (Integer) btn.getTag();
		// The image is reloaded only when the icon changes, and the tag is updated to match.
		if (currentIcon != icon) {
			btn.setTag(icon);
			btn.setImageResource(icon);
		}
	}

	public static int getLocationButtonImageId() {
		final ImageButton btn = (ImageButton) AppCmm.findViewById(R.id.map_gps);
		// Returns the icon last applied by changeLocationButton, or 0 when none has been applied
		// since initMainView.
		return (int) (Integer) btn.getTag();
	}

	public static void magnifyGlassButtonHidden() {
		final View btn = AppCmm.findViewById(R.id.magnifyGlassBtn);
		btn.setVisibility(View.GONE);
	}

	public static void magnifyGlassButtonDisplay() {
		final ImageButton magnifyGlassBtn = (ImageButton) AppCmm.findViewById(R.id.magnifyGlassBtn);
		Theme theme = ThemeManager.getTheme(AppPrefFile.getAppTheme());
		// Uses the same icon the initMainView toggle sets for the guide-list-shown state; it does
		// not change the list itself.
		magnifyGlassBtn.setImageResource(theme.get("ICON_MAP_MAGNIFY_IN"));
		magnifyGlassBtn.setVisibility(View.VISIBLE);
	}

	/**
	 * 各画面によりtop/base影の表示/非表示の切り替えを行う
	 * @param mode
     */
	private static void toggleShadows(int mode) {
		View shadowTop = AppCmm.findViewById(R.id.top_menu_shadow);
		View shadowBase = AppCmm.findViewById(R.id.base_menu_shadow);
		// If either shadow view is missing from the current layout, neither is touched.
		if (shadowTop == null || shadowBase == null) {
			return;
		}

		// Mode 1 shows both shadows; modes 2, 3 and 5 show only the bottom one; all others hide
		// both.
		switch (mode) {
			case 1: {
				shadowTop.setVisibility(View.VISIBLE);
				shadowBase.setVisibility(View.VISIBLE);
				break;
			}
			case 2:
			case 3:
			case 5: {
				shadowTop.setVisibility(View.GONE);
				shadowBase.setVisibility(View.VISIBLE);
				break;
			}
			default: {
				shadowTop.setVisibility(View.GONE);
				shadowBase.setVisibility(View.GONE);
			}
		}
	}


	public static void rotateMapCompassImage(final int angle) {
		AppCmm.postTaskAction(new Runnable() {
			@Override
			public void run() {
				final ImageView compassView = (ImageView) AppCmm.findViewById(R.id.compassImageView);
				// A zero-length RotateAnimation around the image centre, from the last drawn angle
				// to the new one. fillAfter keeps the view at the end angle.
				RotateAnimation rotate = new RotateAnimation(compassAngle, angle, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
						RotateAnimation.RELATIVE_TO_SELF, 0.5f);
				rotate.setFillAfter(true);
				rotate.setInterpolator(new LinearInterpolator());
				rotate.setDuration(0);

				compassView.startAnimation(rotate);
				// Updated inside the posted runnable, so the next rotation starts from the angle
				// actually drawn.
				compassAngle = angle;
			}
		});
		// Reaching 0 schedules a one-second fade of the compass image after 2000. A later rotation
		// starts a new animation on the view, which replaces the fade.
		if (angle == 0) {
			// タイマーでコンパスを非表示にする。
			AppCmm.postDelayedTaskAction(new Runnable() {
				@Override
				public void run() {
					final ImageView compassView = (ImageView) AppCmm.findViewById(R.id.compassImageView);
					AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
					alpha.setFillAfter(true);
					alpha.setDuration(1000);
					compassView.startAnimation(alpha);
				}
			}, 2000);
		}
	}

	public static void startAutoCompass() {
		final MapView mapView = AppCmm.getMapView();
		final Compass.Callback compassCallback = new Compass.Callback() {
			@Override
			public void onChanged(int angle, int accuracy, int magnetic) {
				// Readings that arrive while the view mode is still 0 are dropped.
				if (AppStat.getViewMode() == 0) {
					return;	// 構築中のため未初期化状態
				}
				int mode = AppPrefFile.getAutoCompassMode();
				// Outside modes 1 and 2, map rotation is downgraded to icon rotation, so the map
				// itself turns only on those screens.
				if (AppStat.getViewMode() != 1
						&& AppStat.getViewMode() != 2) {
					mode = 1;
				}
				switch (mode) {
					case 1:
						// アイコン回転
						mapView.setUserAngle(angle);
						mapView.drawCurPoint(AppCmm.getUserLatLon(), false);
						break;
					case 2:
						// 地図回転
						mapView.animateHeadingMap(angle, AppCmm.getUserLatLon());
						// The compass image turns opposite to the heading: a reading of 90 rotates
						// the map to heading 90 and the image to -90.
						rotateMapCompassImage(-angle);
						break;
				}
			}
		};
		// The user's direction marker is visible whenever the stored mode is not 0, and is redrawn
		// at once.
		mapView.setUserAngleVisibility(AppPrefFile.getAutoCompassMode() != 0);
		mapView.drawCurPoint(AppCmm.getUserLatLon(), false);
		final int generation;
		// Captures a fresh generation under the lock that stopAutoCompass also takes, before
		// starting the thread.
		synchronized (BaseLayout.class) {
			generation = ++compassGeneration;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The sensor is created and started on a separate thread under the class lock,
				// reusing one Compass instance across starts.
				synchronized (BaseLayout.class) {
					// Abandons this start if stopAutoCompass or a newer startAutoCompass ran since
					// the generation was taken.
					if (generation != compassGeneration) {
						return;
					}
					if (autoMapRotate == null) {
						final AppCompatActivity activity = AppCmm.getActivity();
						autoMapRotate = new Compass(activity);
					}
					autoMapRotate.startCompass(compassCallback, 1000);
				}
			}
		}).start();
	}

	public static void stopAutoCompass() {
		// コンパスの終了処理（コンパスが無ければ動いても関係ない）
		synchronized (BaseLayout.class) {
			// Bumping the generation makes any start thread that has not yet run give up; an
			// already running compass is stopped directly.
			compassGeneration++;
			if (autoMapRotate != null) {
				autoMapRotate.stop();
			}
		}
		MapView mapView = AppCmm.getMapView();
		// Hides the direction marker and redraws the current point without it.
		mapView.setUserAngleVisibility(false);
		mapView.drawCurPoint(AppCmm.getUserLatLon(), false);
	}


	private static void showExitDialog() {
		final Activity mainAct = AppCmm.getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(mainAct, jp.co.draralor.suggest.R.style.suggest_ThemeAppCompatAlertDialog);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(jp.co.draralor.map.R.string.app_name);
		// The default message is msg_exit; a non-empty return app name replaces it with that name
		// followed by msg_return.
		String msg = AppCmm.getString(R.string.msg_exit);
		String name = Invoke.getReturnAppName();
		if (name != null && !name.equals("")) {
			name += AppCmm.getString(R.string.msg_return);
			msg = name;
		}
		builder.setMessage(msg);
		builder.setPositiveButton(jp.co.draralor.map.R.string.cmn_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Yes closes the dialog and finishes the activity; No only closes the dialog.
				dialog.cancel();
				mainAct.finish();
			}
		});
		builder.setNegativeButton(jp.co.draralor.map.R.string.cmn_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.show();
	}

	static void updateFloorText(View layout, String floor) {
		// The passed view must be a TextView or the cast throws.
		final TextView floorView = (TextView) layout;
		floorView.setText(floor);
	}

	private static void setGestureTouchEvent() {
		final android.view.GestureDetector.OnDoubleTapListener onDoubleTapListener = new android.view.GestureDetector.OnDoubleTapListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				LogEx.putLog(logId, "GESTURE: onDoubleTap");
				// At maximum zoom the double tap is consumed without doing anything. Below it, the
				// tapped point is turned into a LatLon immediately, and after 100 the map centres
				// on it and zooms in one step.
				if (AppCmm.getMapView().getZoom() < VMapLib.ZOOM_MAX) {
					final int x = (int)e.getX();
					final int y = (int)e.getY();
					final LatLon latLon = AppCmm.getMapView().getLatLng((int)x, (int)y);

					AppCmm.postDelayedTaskAction(new Runnable(){
						@Override
						public void run() {
							AppCmm.getMapView().moveTo(latLon);
							AppCmm.getMapView().animateZoom(1);
						}
					}, 100);
				}
				return true;
			}

			@Override
			public boolean onDoubleTapEvent(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// Single taps are left unhandled here.
				return false;
			}
		};

		final android.view.GestureDetector.OnGestureListener onGestureListener = new android.view.GestureDetector.OnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Whatever AppCmm.onMapTouchEvent returns becomes GestureDetector's result for the
				// down event.
				return AppCmm.onMapTouchEvent((int)e.getX(), (int)e.getY());
			}

			@Override
			public void onShowPress(MotionEvent e) {

			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return false;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				LogEx.putLog(logId, "GESTURE: onLongPress");
				int viewMode = AppStat.getViewMode();
				// Long press works only on the main map and spot search screens.
				if (viewMode != 1 && viewMode != 4) {
					return;
				}
				if (AppCmm.isPoiPopupShowing()) {
					AppCmm.dismissPoiPopup(false);
				}
				e.getActionMasked();
				final int x = (int)e.getX();
				final int y = (int)e.getY();
				final LatLon latLon = AppCmm.getMapView().getLatLng((int)x, (int)y);

				// Spot select type 0 blocks the popup. Positive types are converted to a popup
				// style by PoiTip, and negative ones use style 1.
				int type = AppStat.getSpotSelectType();
				if (type == 0) {
					return;
				}
				type = type > 0 ? PoiTip.getStyleFromSelectType(type) : 1;
				AppCmm.showPoiPopup(AppCmm.searchFromToPoiName(latLon, 80), true, type);
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				return false;
			}
		};

		// The detector is built here and handed to the MapView, which receives the raw touches.
		GestureDetector gestureDetector = new GestureDetector(AppCmm.getContext(), onGestureListener);
		gestureDetector.setOnDoubleTapListener(onDoubleTapListener);
		AppCmm.getMapView().setGestureDetector(gestureDetector);
	}
}
