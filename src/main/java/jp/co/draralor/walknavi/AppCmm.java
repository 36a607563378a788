/*
 * Holds the app's shared state in static fields and offers helpers that act on it, such as map
 * touches, POI popups, dialogs, from/to point setting, settings callbacks and account and
 * paid-feature flows. init, setMapView and setPoiSearchLib must run before the helpers that read
 * mainActivity, appContext, mapView or poiSearchLib; until then those fields are null. Most UI
 * work is posted through the single static handler, so map touches, view switches and dialogs run
 * later on the handler's thread rather than inside the caller. The POI popup is one lazily created
 * PoiTip that is reused by showPoiPopup, showLastPoiPopup, showPointDetailInfo and the touch
 * handler. The settings callback is passed to AppSetting by showSettingDialog and updates the map
 * and layout when a preference changes.
 */
package jp.co.draralor.walknavi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;

import jp.co.draralor.common.LatLon;
import jp.co.draralor.common.PointInfo;
import jp.co.draralor.common.utils.ContextUtils;
import jp.co.draralor.common.utils.LogEx;
import jp.co.draralor.common.utils.TextUtils;
import jp.co.draralor.libs.comm.RawRSUtils;
import jp.co.draralor.libs.comm.StatusMsg;
import jp.co.draralor.libs.comm.TextSpeech;
import jp.co.draralor.libs.gps.GPSLib;
import jp.co.draralor.libs.poi.PoiLib;
import jp.co.draralor.libs.poisearch.PoiSearchLib;
import jp.co.draralor.libs.wrt.WrtLib;
import jp.co.draralor.map.MapUtil;
import jp.co.draralor.map.MapView;
import jp.co.draralor.sharedModules.navi.WrtNavi;
import jp.co.draralor.suggest.MyPageDialog;
import jp.co.draralor.walknavi.account.AccountActivity;
import jp.co.draralor.walknavi.account.AccountPreferences;
import jp.co.draralor.walknavi.account.PlusModeActivity;
import jp.co.draralor.walknavi.cloudFavorites.CloudFavoritesMgr;
import jp.co.draralor.walknavi.favoriteHistoryMgr.FavoritesMgr;
import jp.co.draralor.walknavi.favoriteHistoryMgr.PoiHistoryMgr;
import jp.co.draralor.walknavi.favoriteHistoryMgr.RouteDataMgr;
import jp.co.draralor.walknavi.poi.PoiSearch;
import jp.co.draralor.walknavi.poi.PoiTip;
import jp.co.draralor.walknavi.promotion.AppPr;
import jp.co.draralor.walknavi.promotion.PromotionCoverDialog;
import jp.co.draralor.walknavi.routesearch.Search;
import jp.co.draralor.walknavi.settings.AppPrefFile;
import jp.co.draralor.walknavi.settings.AppSetting;
import jp.co.draralor.walknavi.theme.ThemeManager;
import jp.co.draralor.walknavi.topmenu.TopLayout;
import jp.co.draralor.walknavi.vmap.R;

/**
 * アプリ内、共有情報クラス<br>
 * アプリ内の共有用参照及び設定等を扱う
 */
public class AppCmm {
    /** ブラウザ起動用 */
    public static final int ReqCode_Browser = 1;
    /** 音声入力 起動用 */
    public static final int ReqCode_SpeechInput = 2;

    /** ハンドラ */
    private static final Handler mHandler = new Handler();
    /** 設定画面のリスナー */
    private static final AppSetting.Callback appSettingCallback = new AppSetting.Callback() {
        // Walk trail mode 1 shows the trail at all times and mode 2 shows it only during
        // navigation; any other value clears it. requestRender redraws the map after either
        // change.
        @Override
        public void onWalkTrailChanged() {
            MapView mapView = getMapView();
            if (AppPrefFile.getWalkTrailMode() == 1 ||
                    (AppPrefFile.getWalkTrailMode() == 2 && AppStat.isNaviMode())) {
                mapView.setLocationHistory(GPSLib.getPosHist(false));
            } else {
                mapView.setLocationHistory(null);
            }
            mapView.requestRender();
        }

        @Override
        public void onZoomButtonChanged() {
            // The zoom button change is posted through the shared handler, so it runs after the
            // current handler message instead of inside the settings callback.
            postTaskAction(new Runnable() {
                @Override
                public void run() {
                    BaseLayout.setZoomVisible();
                }
            });
        }

        @Override
        public void onCenterCrossChanged() {
            // The new center-cross preference is read when the posted task runs, not when the
            // callback fires.
            postTaskAction(new Runnable() {
                @Override
                public void run() {
                    TopLayout.notifyCenterCrossVisible(AppPrefFile.isCenterCrossOn());
                }
            });
        }

        @Override
        public void onFontSizeChanged() {
            getMapView().updateFontSize();
        }

        @Override
        public void onPointIconChanged() {
            MapView mapView = getMapView();
            // The point icons are reset before the redraw, so the next frame uses the icon setting
            // that has just changed.
            mapView.resetPointIcon();
            mapView.requestRender();
        }

        @Override
        public void onAutoCompassChanged() {
            // Any nonzero auto compass mode starts the compass and 0 stops it; the mode image is
            // refreshed in both cases.
            if (AppPrefFile.getAutoCompassMode() != 0) {
                BaseLayout.startAutoCompass();
            } else {
                BaseLayout.stopAutoCompass();
            }
            BaseLayout.setAutoCompassModeImage();
        }

        @Override
        public void onNaviGuideChanged() {
            // Speak timing is refreshed only while navigating; outside navigation the change takes
            // effect the next time navigation starts.
            if (AppStat.isNaviMode()) {
                WrtNavi.updateNaviExSpeakTime();
            }
        }

        @Override
        public void onAppThemeChanged(int theme) {
            // Applies the chosen theme to the activity registered by init, so that activity must
            // be set before settings can change the theme.
            ThemeManager.applyAppTheme(mainActivity, theme);
        }

        @Override
        public void onMenuColorChanged() { }
    };

    /**
     * Set by init and read by every dialog, view lookup and activity start in this class.
     */
    private static AppCompatActivity mainActivity;
    private static MapView mapView;
    private static PoiSearchLib poiSearchLib;
    /**
     * Application context taken from mainActivity in init; used for resource strings and display
     * metrics.
     */
    private static Context appContext;
    private static boolean isRunAnimation;
    private static boolean isThreadRun;
    private static boolean ttsInstalled;
    /**
     * Single popup instance, created on first use and kept for the life of the process so the last
     * shown point can be reopened.
     */
    private static PoiTip poiTip;
    /**
     * When set, a tap on a search result pin in view mode 5 calls this listener instead of opening
     * a popup.
     */
    private static PinSelectedListener mPinSelectedListener;
    /**
     * Flag kept by callers through setPinShowing; the map pin itself is drawn and cleared through
     * MapView.
     */
    private static boolean pinShowing;
    /**
     * Changed only through setWriteStoragePermission, which also switches the log-file flags in
     * Cfg.
     */
    private static boolean writeStoragePermission = false;
    private static boolean accessGpsPermission = false;

    public interface PinSelectedListener {
        void onPinSelected(int no, PointInfo pi);
    }

    /**
     * 初期処理 Activity開始時に一度呼び出すこと
     *
     * @param activity
     */
    public static void init(AppCompatActivity activity) {
        // The application context is taken here so that string and metric lookups keep working
        // without holding more than the activity reference already stored.
        mainActivity = activity;
        appContext = mainActivity.getApplicationContext();
    }

    /**
     * MapView 登録
     *
     * @param view
     */
    public static void setMapView(MapView view) {
        mapView = view;
    }

    /**
     * PoiSearchLib 登録
     *
     * @param lib
     */
    public static void setPoiSearchLib(PoiSearchLib lib) {
        poiSearchLib = lib;
    }

    /**
     * PoiSearchLib 取得
     */
    public static PoiSearchLib getPoiSearchLib() {
        return poiSearchLib;
    }

    /**
     * 各種操作用 コンテキスト取得
     *
     * @return MainActivityのApplicationContextを返す
     */
    public static Context getContext() {
        return appContext;
    }

    /**
     * MainActivity 取得
     *
     * @return MainActivityを返す
     */
    public static AppCompatActivity getActivity() {
        return mainActivity;
    }

    /** MapView 取得 */
    public static MapView getMapView() {
        return mapView;
    }

    public static int getScreenWidth() {
        return MapView.getScreenWidth();
    }

    public static int getScreenHeight() {
        return MapView.getScreenHeight();
    }

    /**
     * mainActivityからの検索 渡されるidがActivityに依存する場合、その画面以外では呼び出さないこと
     *
     * @param id int
     * @return View
     */
    public static <T extends View> T findViewById(int id) {
        // The result is cast to whatever type the caller expects, so a mismatched type fails with
        // a ClassCastException at the call site, and an id that is not in the activity layout
        // returns null.
        return mainActivity.findViewById(id);
    }

    /**
     * リソース文字列取得
     *
     * @param id int
     * @return String
     */
    public static String getString(int id) {
        return appContext.getString(id);
    }

    /**
     * リソース文字列取得 (formatstring用)
     *
     * @param id      int
     * @param formats Object...
     * @return String
     */
    public static String getString(int id, Object... formats) {
        return appContext.getString(id, formats);
    }

    /**
     * 指定IDのView(Ctrlボタン類のHeight)取得
     *
     * @param id
     * @return int
     */
    public static int getViewHeightById(int id) {
        // getHeight reports 0 until the view has been laid out, so this only gives a real value
        // after the first layout pass.
        View view = findViewById(id);
        return view.getHeight();
    }

    /**
     * 指定IDのView(Ctrlボタン類のHeight)取得
     *
     * @param id
     * @return int
     */
    public static int getViewMeasuredHeightById(int id) {
        View view = findViewById(id);
        // Measuring with UNSPECIFIED in both directions gives the height the view asks for with no
        // parent limit, which works before layout but ignores any constraint the real parent would
        // apply.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredHeight();
    }

    /**
     * 指定IDのView(Ctrlボタン類のHeight)取得
     *
     * @param id
     * @return int
     */
    public static int getViewLayoutHeightById(int id) {
        try {
            // This reads the height declared in the layout, so it can be MATCH_PARENT (-1) or
            // WRAP_CONTENT (-2) rather than pixels; a missing view or params of another class
            // raise an exception and give 0.
            FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams)findViewById(id).getLayoutParams();
            return layout.height;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 地図モードでの自動コンパスを解除.
     */
    public static void cancelAutoCompassMapMode() {
        // Only mode 2 is lowered, to mode 1; other modes are left as they are. AppSetting.reinit
        // runs before the image refresh so the settings screen and the button agree.
        if (AppPrefFile.getAutoCompassMode() == 2) {
            //通常の自動コンパスに戻す
            AppPrefFile.setAutoCompassMode(1);
            AppSetting.reinit();
            BaseLayout.setAutoCompassModeImage();
        }
    }

    /**
     * Handles a tap at screen pixel (xscr, yscr) in a fixed order: the map-mode auto compass is
     * cancelled, navigation stops auto-following and returns false, an open popup is closed and
     * the touch ends there, and otherwise the icon under the tap decides what the posted task
     * does. Most icon types return true at once, before the posted work has run.
     */
    public static boolean onMapTouchEvent(int xscr, int yscr) {
        cancelAutoCompassMapMode();     //自動コンパス（地図モード）を解除

        // 案内中の場合は自動追従を解除し、ナビ再開ボタンを表示
        if (AppStat.isNaviMode()) {
            WrtNavi.setAutoMovingMode(false);
            BaseLayout.changeLocationButton(R.drawable.btn_navi_restart);
            StatusMsg.putMessage(R.string.msg_navi_restart);
            return false;
        }

        // ポップアップ表示中の場合は最初に閉じる
        if (isPoiPopupShowing()) {
            dismissPoiPopup(false);
            return true;
        }

        // Example of the split below: icon 0x00490003 gives type 0x49 (73) and id 3. The shift is
        // arithmetic, so a negative icon value gives a negative type that matches none of the
        // branches.
        int icon = getMapView().getIconId(xscr, yscr);
        // 上位16bitがアイコン種別、下位16bitがID
        final int type = icon >> 16;
        final int id = icon & 0xffff;
        // Type 45 is handled at once without posting; the pin is cleared only while it is flagged
        // as shown and the view mode is 1.
        if (type == 45) {
            if (isPinShowing() && AppStat.getViewMode() == 1) {
                //ピン表示中の場合、ピンを非表示にする
                getMapView().clearPointInfo();
                setPinShowing(false);
            }
            return false;
        }
        // type and id are final copies, so the posted task uses the values read at touch time even
        // though the view mode is read again when it runs.
        postTaskAction(new Runnable() {
            @Override
            public void run() {
                // ユーザーのタッチ処理
                int viewMode = AppStat.getViewMode();
                PointInfo tpi = null;
                // In view modes 1 and 4, type 70 with id 0 opens the from point and id 1 the to
                // point; any other id leaves tpi null, so nothing opens.
                if (viewMode == 1 || viewMode == 4) {
                    if (type == 70) {
                        // 出発地・到着地のマーカー
                        if (id == 0) {
                            tpi = Search.getFromPoint();
                            // The index is set on the object that Search returns, so the stored
                            // from point itself is changed, not a copy.
                            tpi.setIndex(70);
                        } else if (id == 1) {
                            tpi = Search.getToPoint();
                            tpi.setIndex(84);
                        }
                        if (tpi != null) {
                            // The popup is closed first so that showPoiPopup starts from a closed
                            // tip.
                            if (isPoiPopupShowing()) {
                                dismissPoiPopup(false);
                            }
                            showPoiPopup(tpi, false, 4);
                        }
                    } else if (type == 73) {
                        if (isPoiPopupShowing()) {
                            dismissPoiPopup(false);
                        }
                        // Type 73 in these modes reopens the last shown point instead of looking
                        // up the tapped id.
                        showLastPoiPopup();
                    } else {
                        // 一旦地図上をタッチされた場合
                        if (poiTip != null && poiTip.isShowing()) { // POIポップアップ中、ポップアップを閉じる
                            dismissPoiPopup(true);
                            AppCmm.setPinShowing(false);
                        }
                    }
                } else if (type == 73) {
                    // 検索管理ID ⇔ pin毎のindex を変換
                    if (AppStat.getViewMode() == 5) {
                        dismissPoiPopup(false);
                        tpi = PoiLib.findSearchResultById(id);
                        if (tpi == null) {
                            return;
                        }
                        // With a listener set, the pin's list index from PoiLib.findIndexById is
                        // passed on and no popup is shown.
                        if (mPinSelectedListener != null) {
                            int index = PoiLib.findIndexById(id);
                            mPinSelectedListener.onPinSelected(index, tpi);
                            return;
                        }
                    }
                    if (tpi != null) {
                        int styleType = AppStat.getSpotSelectType();
                        // A spot select type of 0 or more picks the matching style; a negative one
                        // falls back to style 1.
                        showPoiPopup(tpi, false, styleType >= 0 ? PoiTip.getStyleFromSelectType(styleType) : 1);
                    }
                }
            }
        });
        return true;
    }

    /**
     * ピンのタッチイベントを変更する
     *
     * @param pinSelectedListener
     */
    public static void setPinSelectedListener(PinSelectedListener pinSelectedListener) {
        mPinSelectedListener = pinSelectedListener;
    }

    /**
     * インタネット接続確認
     *
     * @return true 接続可能、false 接続不可能
     */
    public static boolean isActiveNetwork() {
        // False when there is no active network info; otherwise the result of isAvailable on it.
        ConnectivityManager cm = (ConnectivityManager) mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return null != cm.getActiveNetworkInfo() ? cm.getActiveNetworkInfo().isAvailable() : false;
    }

    /**
     * UIスレッドでの処理実行
     *
     * @param action Runnable
     * @return boolean
     */
    public static boolean postTaskAction(Runnable action) {
        // Handler.post returns false when the handler's looper is quitting, in which case the
        // action never runs.
        return mHandler.post(action);
    }

    /**
     * UIスレッドでの遅延処理実行
     *
     * @param action      Runnable
     * @param delayMillis long
     * @return boolean
     */
    public static boolean postDelayedTaskAction(Runnable action, long delayMillis) {
        return mHandler.postDelayed(action, delayMillis);
    }

    /**
     * メニュー ビュー切替 (handlerの明示的使用回避のため、実装部をUIスレッドからだけ呼び出すように作成）
     *
     * @param mode int
     */
    public static void postShowView(final int mode) {
        // The mode is captured as final and the view switch runs when the handler reaches the
        // message, not during this call.
        postTaskAction(new Runnable() {
            public void run() {
                BaseLayout.showView(mode);
            }
        });
    }

    /**
     * メニュー ビュー切替 (handlerの明示的使用回避のため、実装部をUIスレッドからだけ呼び出すように作成）
     *
     * @param mode        int
     * @param delayMillis long
     */
    public static void postDelayedShowView(final int mode, long delayMillis) {
        postDelayedTaskAction(new Runnable() {
            public void run() {
                BaseLayout.showView(mode);
            }
        }, delayMillis);
    }

    /**
     * 共通クリア処理
     */
    public static void clearToTop() {
        // The settings screen is closed at once on the caller's thread; the viewport, compass
        // image and map rotation are reset in the posted task just before the switch to view 1.
        AppSetting.dismissSetting();
        postTaskAction(new Runnable() {
            public void run() {                                        // 座標クリア
                MapView.resetViewport();
                BaseLayout.rotateMapCompassImage(0);
                mapView.rotaTo(0f);
                BaseLayout.showView(1, null, 0, false);
            }
        });
    }


    /**
     * ボタンへの画像セット
     *
     * @param id  int
     * @param res int
     */
    public static void setBtnImage(int id, int res) {
        // Throws ClassCastException if the id is not an ImageButton, and NullPointerException if
        // it is not in the activity layout.
        ImageButton btn = (ImageButton)AppCmm.findViewById(id);
        btn.setImageResource(res);
    }

    /** ホームポジションの緯度経度を返す */
    public static LatLon getLatLngAtHomePosition() {
        return mapView.getLatLngAtHomePosition();
    }

    /**
     * 座標（緯度経度）取得
     *
     * @return LatLon
     */
    public static LatLon getUserLatLon() {
        // Uses the last GPS fix when there is one, otherwise the map's home position, so the
        // result is null only if both are missing.
        LatLon lastLoc = GPSLib.getLastLoc();
        if (lastLoc == null) {
            //ユーザーの座標が取得できない場合、ホームポジションの座標を使う
            lastLoc = getLatLngAtHomePosition();
        }
        return lastLoc;
    }

    /**
     * ユーザーの現在地アイテムを返す
     *
     * @return PointInfo
     */
    public static PointInfo getUserLocPointInfo() {
        // Because it goes through getUserLatLon, this point lies on the home position whenever no
        // GPS fix exists yet.
        return new PointInfo(getString(jp.co.draralor.map.R.string.cmn_user_location), 7, getUserLatLon(), 0);
    }

    /**
     * Set the point into Search class
     *
     * @param isFrom     true:FromPoint,false:ToPoint
     * @param poiInfo    設定するPointInfo
     * @param zoomOnMap  trueの場合、座標を通知する
     * @param addHistory trueの場合、履歴に追加する
     */
    public static void setFromToPoiInfo(boolean isFrom, PointInfo poiInfo, boolean zoomOnMap, boolean addHistory) {
        // Search and the history list get the result of PointInfo.copy, while the zoom target
        // below reads the original poiInfo.
        PointInfo _poiInfo = PointInfo.copy(poiInfo);
        if (isFrom)
            Search.setFromPoint(_poiInfo);
        else
            Search.setToPoint(_poiInfo);

        // A null poiInfo skips the compass cancel, but it still reaches the notify call below.
        if (AppPrefFile.getAutoCompassMode() == 2 && poiInfo != null) {
            //地図モードでの自動コンパスを解除.
            cancelAutoCompassMapMode();
        }

        // With zoomOnMap false, null is passed, so listeners get the update without a position to
        // move to.
        TopLayout.notifyFromToUpdated(zoomOnMap ? poiInfo.getLatLon() : null);
        if (addHistory) {
            //履歴に追加.
            PoiHistoryMgr.addPoi(_poiInfo);
        }
    }

    /**
     * 指定された座標に最も近いPOI名称を取得する. ユーザータッチ時などに使用
     *
     * @param latlon 座標
     * @param type   from or to
     */
    public static PointInfo searchFromToPoiName(LatLon latlon, final int type) {
        // Resolves a name for a tapped point in three stages: the first POI found within a 40 dp
        // radius, the user's own location if the GPS fix is within 10 m, or a "searching"
        // placeholder whose real name is filled in from a background thread. Unless type is 80,
        // the result is also set as the from point (type 70) or the to point (any other type).
        PointInfo ret = null;
        try {
            int radiusPx = ContextUtils.getPixelsFromDp(getContext(), 40);
            // The radius in pixels is turned into a map distance by measuring that many pixels
            // across from the screen origin, so the search area follows the current zoom.
            int radiusMeters = (int) mapView.getDistanceOnScreen(0, 0, radiusPx, 0);
            PointInfo[] hits = poiSearchLib.searchByLL(1, latlon.mslat(), latlon.mslon(), radiusMeters, 100);
            if (hits != null && hits.length > 0) {
                ret = hits[0];
                // The first hit is retyped to 2 under its original name before being used as the
                // from/to point.
                ret.setTypeAndName(2, ret.getNameOrg());
            }
        } catch (Exception e) {
            // Any search failure is only logged, and resolution goes on to the GPS distance check.
            LogEx.putAppErrorLogF("searchByLL : %s", e.toString());
        }
        if (ret == null) {
            // 現在地との距離判定 (約10m)
            LatLon userPosition = GPSLib.getLastLoc();
            if (userPosition != null && MapUtil.getDistance(userPosition, latlon) <= 10) {
                ret = getUserLocPointInfo();
            }
        }

        if (ret == null) {
            // 検索中の仮名称で設定し、別スレッドで名称を取得する
            ret = new PointInfo(getString(jp.co.draralor.map.R.string.cmn_msg_seaching_frto), 1, latlon, 0);
            // The name lookup runs off the caller's thread and its result is posted back. When
            // this method runs on the handler's thread, the placeholder set further down is always
            // applied before the resolved name replaces it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final String addrName = PoiLib.findPoiName(latlon);

                    postTaskAction(new Runnable() {
                        @Override
                        public void run() {
                            // For non-80 types the resolved name becomes a new point that replaces
                            // the placeholder and is added to history without zooming; for type 80
                            // only the open popup is renamed.
                            if (type != 80) {
                                PointInfo fp = new PointInfo(addrName, 6, latlon, 0);
                                setFromToPoiInfo(type == 70, fp, false, true);
                            } else {
                                if (poiTip != null) {
                                    poiTip.setName(addrName);
                                }
                            }
                        }
                    });
                }
            }).start();
        }

        // Only here is the point first set with zoom and without history; the background update
        // later adds history.
        if (type != 80) {    // 80 の場合はポイント設定しない
            setFromToPoiInfo(type == 70, ret, true, false);
        }
        return ret;
    }

    /**
     * PointInfoを種別に応じて検索し、詳細な情報に置き換える.
     */
    public static PointInfo updatePointInfo(PointInfo src) {
        // Types 2 and 4 are searched again by original name (search type 1 for 2, 2 for 4), type 5
        // is reloaded by POI code, and all other types are returned unchanged. When the lookup
        // finds nothing, the error is logged and src is returned, so the result is never null for
        // a non-null src.
        PointInfo dest = null;
        switch (src.getType()) {
            case 2:
            case 4: {
                int searchType = src.getType() == 2 ? 1 : 2;
                PointInfo[] pi = poiSearchLib.searchByName(searchType, 0x00, null, src.getNameOrg(), 1);
                if (pi != null) {
                    if (pi.length >= 1) {
                        dest = pi[0];  //1つのみ
                    } else {
                        // An empty but non-null result is also reported to Crashlytics; a null
                        // result is only logged below.
                        Crashlytics.logException(new RuntimeException("My Point data (" + src.getNameOrg() + ") was not found..."));
                    }
                }
                break;
            }
            case 5: {       //有名スポット
                dest = PoiLib.getSpotDetails(src.getPoiCode());
                break;
            }
            default: {
                dest = src;   //それ以外はそのまま受け取って問題ない
                break;
            }
        }
        if (dest == null) {
            LogEx.putAppErrorLogF("cloud: updatePointInfo: ERROR %s", src.getNameOrg());
        }
        return dest != null ? dest : src;
    }

    //便宜上使える駅最寄り系
    public static String getStationPoiCode(String name) {
        // Takes the POI code of the first station-type hit for the name; with null or no hits the
        // initial value is returned unchanged.
        PointInfo[] pi = poiSearchLib.searchByName(1, 0x00, null, name, 1);
        String poicode = "";
        if (pi != null && pi.length > 0) {
            poicode = pi[0].getPoiCode();
        }
        return poicode;
    }

    /**
     * Opens the popup tip above the point, moving the map first if the tip would fall outside the
     * visible area. When hasName is true a pin is also placed at the point.
     */
    public static void showPoiPopup(PointInfo pointInfo, boolean hasName, int styleType) {
        if(pointInfo == null || pointInfo.getLatLon() == null)
            return;

        int crossadjustx, crossadjusty;

        //自動コンパス（地図モード）を解除する必要があれば解除.
        if (AppPrefFile.getAutoCompassMode() == 2) {
            cancelAutoCompassMapMode();
        }

        if (hasName) {       // pin 表示
            int point_icon = 0;
            int infopoi_icon_nos[] = null;
            point_icon = PoiSearch.getInfoPinNo(pointInfo.getPoiCategoryCode());
            // The pin array holds latitude and longitude in the units of mslat/mslon, then 1, then
            // the pin icon number from the POI category.
            infopoi_icon_nos = new int[4];
            infopoi_icon_nos[0] = pointInfo.getLatLon().mslat(); //lat * 3600000;
            infopoi_icon_nos[1] = pointInfo.getLatLon().mslon(); //lon * 3600000;
            infopoi_icon_nos[2] = 1;
            infopoi_icon_nos[3] = point_icon;
            MapView mapView = getMapView();
            mapView.setPointInfo(infopoi_icon_nos);
            mapView.requestRender();
            setPinShowing(true);
        }
        // The field mapView is used from here on, not the local copy inside the pin block; both
        // come from the same registered view.
        final float[] mapScreenPos = mapView.getScreenPosition(pointInfo.getLatLon());
        crossadjustx = (int)mapScreenPos[0];
        crossadjusty = (int)mapScreenPos[1];

        final DisplayMetrics dm = appContext.getResources().getDisplayMetrics();
        final int top_offset = MapView.getViewportMarginTop();
        // The usable area runs from the top viewport margin down to the screen height minus the
        // bottom margin and the status bar, then shrinks by 20 scaled pixels on each side.
        final int bottom_offset = dm.heightPixels - MapView.getViewportMarginBottom() - ContextUtils.getStatusBarHeight(appContext);
        final int margin = (int)(20 * dm.scaledDensity);
        final int left = margin;
        final int right = dm.widthPixels - margin;
        final int top = top_offset + margin;
        final int bottom = bottom_offset - margin;
        final int tipwidth = PoiTip.getWindowWidth();
        final int tipheight = PoiTip.getWindowHeight();
        final int pinHeight = mapView.getIconHeight();
        final int lmargin = tipwidth / 2;
        // The tip is centred on the point horizontally and sits above the pin. Example: width 1080
        // at scale 3 gives margin 60, so left 60 and right 1020; with a tip width of 400 and the
        // point at x 100, tipleft is -100, so ax = 160 and the anchor moves to x 260.
        int tipleft = crossadjustx - lmargin, tipright = crossadjustx
                + lmargin, tiptop = crossadjusty - pinHeight - tipheight;
        int ax = 0, ay = 0;
        // The tip counts as fully off screen when it lies wholly left or right, the point is above
        // the top edge, or the tip's top is below the bottom edge; then the point is moved to the
        // home position.
        if (tipright < left || tipleft > right || crossadjusty < top
                || tiptop > bottom) {
            // 完全に表示外なので中心に移動
            ax = MapView.getHomeposX() - crossadjustx;
            ay = MapView.getHomeposY() - crossadjusty;
            crossadjustx = MapView.getHomeposX();
            crossadjusty = MapView.getHomeposY();
        } else {
            // 一部が表示されているのでスクリーン内に配置
            if (tipleft < left) {
                ax = left - tipleft;
                crossadjustx += ax;
            } else if (tipright > right) {
                ax = right - tipright;
                crossadjustx += ax;
            }
            if (tiptop < top) {
                ay = top - tiptop;
                crossadjusty += ay;
            } else if (crossadjusty > bottom) {
                ay = bottom - crossadjusty;
                crossadjusty += ay;
            }
        }
        // The anchor passed to the tip is raised by the pin height so the tip sits on top of the
        // icon.
        crossadjusty -= pinHeight;
        if (poiTip == null) {
            poiTip = new PoiTip();
        }
        poiTip.init(crossadjustx, crossadjusty, pointInfo, styleType);
        // With no shift the tip opens at once; otherwise the map is animated by (ax, ay) and the
        // tip opens in the animation callback, so it appears only after the move ends.
        if (ax == 0 && ay == 0)
            poiTip.show();
        else {
            AppCmm.getMapView().animateMoveTo(0, 0, ax, ay, new Runnable() {
                @Override
                public void run() {
                    poiTip.show();
                }
            });
        }
    }

    /**
     * Does nothing when no tip exists or it is already closed; the flag is passed on to
     * PoiTip.dismiss.
     */
    public static void dismissPoiPopup(boolean disVisible) {
        if(poiTip != null && poiTip.isShowing()) {
            poiTip.dismiss(disVisible);
        }
    }

    public static void showLastPoiPopup() {
        if (poiTip != null) {
            // The tip is re-initialised with the current pin height before the last point is shown
            // again, so a zoom change since the last popup is taken into account.
            int pinHeight = mapView.getIconHeight();
            poiTip.reinit(pinHeight);
            PointInfo pi = poiTip.getLastPointInfo();
            int styleType = AppStat.getSpotSelectType();
            // Here only a spot select type above 0 picks a style; 0 or less gives style 1.
            showPoiPopup(pi, false, styleType > 0 ? PoiTip.getStyleFromSelectType(styleType) : 1);
        }
    }

    public static boolean isPoiPopupShowing() {
        return poiTip != null && poiTip.isShowing();
    }

    public static void setPoiTipListener(PoiTip.Listener listener) {
        // Creates the tip if needed so a listener can be attached before any popup has been shown.
        if (poiTip == null) {
            poiTip = new PoiTip();
        }
        poiTip.setListener(listener);
    }

    /**
     * ピンの有無判定.
     */
    public static boolean isPinShowing() {
        return pinShowing;
    }

    public static void setPinShowing(boolean pinshow) {
        pinShowing = pinshow;
    }

    /**
     * 画面中央を基準に詳細表示する.
     */
    public static void showPointDetailInfo(PointInfo pointInfo, int styleType) {
        if(pointInfo != null) {
            if (poiTip == null) {
                poiTip = new PoiTip();
            }
            // The detail view is anchored at the centre of the full display, not of the map
            // viewport used by showPoiPopup.
            DisplayMetrics dm = appContext.getResources().getDisplayMetrics();
            int px = dm.widthPixels / 2;
            int py = dm.heightPixels / 2;
            poiTip.init(px, py, pointInfo, styleType);
            poiTip.showDetail(styleType);
        }
    }


    /**
     * '確認'タイトルで表示する.
     * @param msg show message
     */
    public static void showConfirmDialog(String msg) {
        // With a null listener the OK button still closes the dialog, because AlertDialog buttons
        // dismiss it by default.
        showDialog(msg, getString(jp.co.draralor.map.R.string.cmn_confirm), null);
    }

    /**
     * '確認'タイトルで表示する.
     * @param msg show message
     * @param okClick ok close listener
     */
    public static void showConfirmDialog(String msg, DialogInterface.OnClickListener okClick) {
        showDialog(msg, getString(jp.co.draralor.map.R.string.cmn_confirm), okClick);
    }


    /**
     * ダイアログ表示 (UI Thread)
     * @param msg show message
     */
    public static void showDialog(String msg, String title) {
        showDialog(msg, title, null);
    }

    /**
     * ダイアログ表示 (UI Thread)
     * @param msg show message
     * @param okClick ok close listener
     */
    public static void showDialog(final String msg, final String title, final DialogInterface.OnClickListener okClick) {
        // The builder is created inside the posted task, so callers on any thread can use it as
        // long as the handler's thread can show dialogs.
        postTaskAction(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity, jp.co.draralor.suggest.R.style.suggest_ThemeAppCompatAlertDialog);
                alert.setIcon(android.R.drawable.ic_dialog_info);
                alert.setTitle(title);
                alert.setMessage(msg);
                alert.setPositiveButton(jp.co.draralor.map.R.string.cmn_ok, okClick);
                alert.show();
            }
        });
    }

    /**
     * 'ok,キャンセル'ボタンで表示する.
     * @param msg show message
     * @param okClick Positive Button clicklistener
     * @param cancelClick Negative Button clicklistener
     */
    public static void showOkCancelDialog(String msg, DialogInterface.OnClickListener okClick, DialogInterface.OnClickListener cancelClick) {
        showOkCancelDialog(msg, AppCmm.getString(jp.co.draralor.map.R.string.cmn_confirm), okClick, cancelClick);
    }

    /**
     * 'ok,キャンセル'ボタンで表示する.
     * @param msg show message
     * @param title title
     * @param okClick Positive Button clicklistener
     * @param cancelClick Negative Button clicklistener
     */
    public static void showOkCancelDialog(String msg, String title, DialogInterface.OnClickListener okClick, DialogInterface.OnClickListener cancelClick) {
        // The two-button variants all reach the six-argument showConfirmDialog, which posts the
        // same way as showDialog.
        showConfirmDialog(msg, title, jp.co.draralor.map.R.string.cmn_ok, jp.co.draralor.map.R.string.cmn_cancel, okClick, cancelClick);
    }

    /**
     * 'はい,いいえ'ボタンで表示する.
     * @param msg show message
     * @param yesClick Positive Button clicklistener
     * @param noClick Negative Button clicklistener
     */
    public static void showYesNoDialog(String msg, DialogInterface.OnClickListener yesClick, DialogInterface.OnClickListener noClick) {
        showConfirmDialog(msg, AppCmm.getString(jp.co.draralor.map.R.string.cmn_confirm), jp.co.draralor.map.R.string.cmn_yes, jp.co.draralor.map.R.string.cmn_no, yesClick, noClick);
    }

    /**
     * 'はい,いいえ'ボタンで表示する.
     * @param msg show message
     * @param title title
     * @param yesClick Positive Button clicklistener
     * @param noClick Negative Button clicklistener
     */
    public static void showYesNoDialog(String msg, String title, DialogInterface.OnClickListener yesClick, DialogInterface.OnClickListener noClick) {
        showConfirmDialog(msg, title, jp.co.draralor.map.R.string.cmn_yes, jp.co.draralor.map.R.string.cmn_no, yesClick, noClick);
    }

    /**
     * 任意のCancel,OKタイトルを指定した確認ダイアログを出す.
     * @param msg show message
     * @param title title
     * @param rid_positive Positive button label resource id
     * @param rid_negative Negative button label resource id
     * @param listenerOk Ok button listener
     * @param listenerCancel cancel button listener
     */
    public static void showConfirmDialog(final String msg, final String title, final int rid_positive, final int rid_negative, final DialogInterface.OnClickListener listenerOk, final DialogInterface.OnClickListener listenerCancel) {
        // Both buttons close the dialog by default, whether or not a listener is given.
        postTaskAction(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity, jp.co.draralor.suggest.R.style.suggest_ThemeAppCompatAlertDialog);
                alert.setIcon(android.R.drawable.ic_dialog_info);
                alert.setTitle(title);
                alert.setMessage(msg);
                alert.setPositiveButton(rid_positive, listenerOk);
                alert.setNegativeButton(rid_negative, listenerCancel);
                alert.show();
            }
        });
    }

    /** Dialog that show when new promotion is downloaded */
    public static void showNewPromotionDialog(final String title) {
        // Unlike the other dialog helpers, this one builds and shows at once on the calling
        // thread, so it must be called from a thread that can show dialogs.
        AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity, R.style.ThemeAppCompatActionDialog);
        alert.setIcon(android.R.drawable.ic_dialog_info);
        alert.setTitle(getString(jp.co.draralor.map.R.string.app_name));
        alert.setMessage(getString(R.string.msg_new_promotion_update, title));
        alert.setPositiveButton(R.string.action_show_play_store, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the store details page through an ACTION_VIEW intent; when no installed
                // app handles it, the exception is caught and nothing happens.
                Uri uri = Uri.parse("market://details?id=jp.co.draralor.walknavi.vmap");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    mainActivity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No app on the device handles the store link.
                }
            }
        });
        alert.show();
    }

    /** アプリ終了ダイアログ */
    public static void showAppExitDialog(final String msg) {
        postTaskAction(new Runnable() {
            @Override
            public void run() {
                final AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity, jp.co.draralor.suggest.R.style.suggest_ThemeAppCompatAlertDialog);
                alert.setIcon(android.R.drawable.ic_dialog_info);
                alert.setTitle(jp.co.draralor.map.R.string.app_name);
                alert.setMessage(msg);
                // OK cancels the dialog and then finishes the main activity.
                alert.setPositiveButton(jp.co.draralor.map.R.string.cmn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        mainActivity.finish();
                    }
                });
                alert.show();
            }
        });
    }

    public static void changeSuggestTheme() {
        // The dialog is looked up by the tag equal to its class's simple name, and its theme items
        // are replaced only when it is found.
        MyPageDialog dialog = (MyPageDialog)mainActivity.getSupportFragmentManager().findFragmentByTag(MyPageDialog.class.getSimpleName());
        if (dialog != null) {
            dialog.setThemeItems(ThemeManager.getTheme(AppPrefFile.getAppTheme()).getSuggestItems());
        }
    }

    /**
     * 地図画面表示
     *
     * @param latlon 座標
     * @param zoom   ズームレベル
     * @param point  スポット名称
     * @param icon   POIアイコン
     * @param styleType スポット選択タイプ
     */
    public static void showAsearchMap(final LatLon latlon, final float zoom, final String point, final int icon, final int styleType) {
        // The base menu is hidden and the map rotation reset at once; the switch to view 4 with
        // the given position and zoom is posted.
        findViewById(R.id.base_menu).setVisibility(View.GONE);
        AppStat.setSpotSelectType(styleType);
        BaseLayout.rotateMapCompassImage(0);
        mapView.rotaTo(0f);

        postTaskAction(new Runnable() {
            @Override
            public void run() {
                BaseLayout.showView(4, latlon, zoom, true);
            }
        });
    }

    /**
     * トップメニューの表示
     *
     * @param latLon 座標
     * @param zoom   ズームレベル
     */
    public static void showTopMenu(LatLon latLon, float zoom) {
        // The map position and zoom are set before view 1 is posted, so the top menu opens on the
        // new position.
        getMapView().setPosZoom(latLon, zoom);

        BaseLayout.rotateMapCompassImage(0);
        mapView.rotaTo(0f);
        postShowView(1);
    }
    
    public static void showDemoMultiLangNavi(String lang) {
        // 案内サンプルデータとしてdemo_routeのデータをWrtLibに読み込む
        byte[] routedata = RawRSUtils.getBytes(getContext(), R.raw.demo_route);
        // The raw route resource is read as UTF-8 text and loaded into WrtLib with the language,
        // then the demo button is shown and TTS is switched to that language before view 7 opens.
        String routesources = TextUtils.bytesToString(routedata, "UTF-8");
        WrtLib.setDemoRoute(lang, routesources);
        WrtNavi.setDemoBtnVisibility(true);
        TextSpeech.setTTSLanguage(getContext(), lang);
        postShowView(7);
    }
    
    ////////////////////////////////////////////////////////////////////////
    // Account & Paid features 
    ////////////////////////////////////////////////////////////////////////
    
    public static void startAccountActivity() {
        // Starts the account screen from the main activity.
        Intent i = new Intent(mainActivity, AccountActivity.class);
        mainActivity.startActivity(i);
    }

    /**
     * The promotion cover is shown only when a promotion is loaded and active and presents remain.
     * Example: max present 100 and 100 features activated gives 0, so the plus-mode screen opens
     * instead.
     */
    public static void handlePaidFeature() {
        // if presented promotion is active, show promotion page instead
        // but skip it if ran out of present 
        if (AppPr.hasLoadedPromotion() && AppPr.hasActivePromotion()
                && AppPr.getPromotion().getMaxPresent() - AccountPreferences.getActivatedFeatures() > 0) {
            PromotionCoverDialog dlg = new PromotionCoverDialog();
            dlg.setCoverFilename(AppPr.getPromotion().getCoverFullFileName());
            dlg.show(mainActivity.getSupportFragmentManager(), "PromotionCoverDialog");
        } else {
            PlusModeActivity.startActivity(mainActivity);
        }
    }

    public static void handleLogin() {
        // Cloud favorites are set up before the storage id is passed to Search.
        initCloudFavoritesMgr();
        Search.setStorageId(AccountPreferences.getStorageId());
    }

    public static void initCloudFavoritesMgr() {
        // After CloudFavoritesMgr.init reports back, the My Page dialog is shown 2000 ms later
        // with the remaining favorite and route-favorite counts and the current theme's items.
        CloudFavoritesMgr.init(new Runnable() {
            @Override
            public void run() {
                postDelayedTaskAction(new Runnable() {
                    @Override
                    public void run() {
                        int[] fav = new int[]{
                                FavoritesMgr.getRemainingCount(),
                                RouteDataMgr.getRemainingFavCount()
                        };
                        MyPageDialog.show(AppCmm.getActivity().getSupportFragmentManager(),
                                fav, ThemeManager.getTheme(AppPrefFile.getAppTheme()).getSuggestItems());
                    }
                }, 2000);
            }
        });
    }
    
    ////////////////////////////////////////////////////////////////////////
    // App settings
    ////////////////////////////////////////////////////////////////////////
    
    public static void showSettingDialog() {
        // Passing appSettingCallback here is what lets the handlers at the top of the class react
        // to setting changes.
        AppSetting.showSetting(getContext(), appSettingCallback);
    }

    ////////////////////////////////////////////////////////////////////////
    // App specific functions only for debug and testing 
    ////////////////////////////////////////////////////////////////////////
    
    public static void setDebugMode(final boolean val) {
        // The preference is written on a new thread. The dialog is posted through the handler, and
        // its OK button finishes the activity so the change applies on restart; any exception is
        // only logged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AppPrefFile.setDbg("DBG_OPTMENU", val);
                    showConfirmDialog(
                            String.format(getString(R.string.debug_restart_optmenu), (val ? "ON" : "OFF")),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AppCmm.getActivity().finish();
                                }
                            });
                } catch (Exception e) {
                    LogEx.putAppErrorLogF("error: invokeTransitRoute: %s", e.toString());
                }
            }
        }).start();
    }

    public static boolean isTTSInstalled() {
        // Only reports the value last given to setTTSInstalled; nothing in this class checks TTS
        // itself.
        return ttsInstalled;
    }

    public static void setTTSInstalled(boolean ttsInstalled) {
        AppCmm.ttsInstalled = ttsInstalled;
    }

    public static boolean hasWriteStoragePermission() {
        return writeStoragePermission;
    }

    /**
     * Granting the permission restores both log-file flags to their defaults in Cfg, and denying
     * it turns both off.
     */
    public static void setWriteStoragePermission(boolean hasPermission) {
        writeStoragePermission = hasPermission;
        if (hasPermission) {
            Cfg.bSaveLogFile = Cfg.bSaveLogFileDef;
            Cfg.bSaveGPSLogFile = Cfg.bSaveGPSLogFileDef;
        } else {
            Cfg.bSaveLogFile = false;
            Cfg.bSaveGPSLogFile = false;
        }
    }

    public static boolean hasAccessGpsPermission() {
        return accessGpsPermission;
    }

    public static void setAccessGpsPermission(boolean hasPermission) {
        // Stores the flag only; nothing else in this class changes when it is set.
        accessGpsPermission = hasPermission;
    }
}
