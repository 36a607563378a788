/*
 * Main screen of a walking-navigation map app. onCreate sets up logging, preferences, account
 * callbacks, remote config, POI search, the map view, the GPS receiver and the bottom navigation.
 * It then either starts an external invocation or runs the normal startup path of account,
 * tutorial or startup-check dialogs. GPS fixes flow from gpsReceiver into locationUpdated, which
 * updates the location button, the first map position, the walk trail and the current-point
 * marker. Lifecycle methods start and stop the GPS service and wake lock according to navi mode,
 * and onDestroy saves map, settings and account data before it kills the process. The suggest and
 * my-page dialog callbacks push chosen points and routes into popups, from/to fields, favourites
 * and history.
 */
package jp.co.draralor.walknavi;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

import jp.co.draralor.common.LatLon;
import jp.co.draralor.common.PointInfo;
import jp.co.draralor.common.models.FavoriteInfo;
import jp.co.draralor.common.models.RouteDataFileInfo;
import jp.co.draralor.common.utils.HttpReceiver;
import jp.co.draralor.common.utils.LogEx;
import jp.co.draralor.jid.Account;
import jp.co.draralor.jid.AccountActionsProvider;
import jp.co.draralor.jid.JIDManager;
import jp.co.draralor.jid.Listener;
import jp.co.draralor.jid.error.JIDError;
import jp.co.draralor.jid.ui.AccountActivity;
import jp.co.draralor.libs.comm.AppUtils;
import jp.co.draralor.libs.comm.CryptUtils;
import jp.co.draralor.libs.comm.FileUtils;
import jp.co.draralor.libs.comm.PowerUtils;
import jp.co.draralor.libs.comm.ShareAppUtils;
import jp.co.draralor.libs.comm.SpeechInput;
import jp.co.draralor.libs.comm.StatusMsg;
import jp.co.draralor.libs.comm.UrlShortener;
import jp.co.draralor.libs.comm.ZipUtils;
import jp.co.draralor.libs.gps.GPSLib;
import jp.co.draralor.libs.gps.LocationInfo;
import jp.co.draralor.libs.log.CrashHandler;
import jp.co.draralor.libs.log.LogcatHelper;
import jp.co.draralor.libs.poi.PoiLib;
import jp.co.draralor.libs.poisearch.PoiSearchLib;
import jp.co.draralor.libs.stationservices.StationServicesAPILib;
import jp.co.draralor.libs.time.TimeMachine;
import jp.co.draralor.libs.vmap.VMapLib;
import jp.co.draralor.libs.wrt.WrtLib;
import jp.co.draralor.map.MapView;
import jp.co.draralor.sharedModules.navi.WrtAdapter;
import jp.co.draralor.sharedModules.navi.WrtNavi;
import jp.co.draralor.stats.StatManager;
import jp.co.draralor.suggest.MyPageDialog;
import jp.co.draralor.suggest.SuggestDialog;
import jp.co.draralor.suggest.SuggestManager;
import jp.co.draralor.walknavi.account.AccountPreferences;
import jp.co.draralor.walknavi.account.PlusModeActivity;
import jp.co.draralor.walknavi.ai.AiMgr;
import jp.co.draralor.walknavi.browser.Browser;
import jp.co.draralor.walknavi.cloudFavorites.CloudFavoritesMgr;
import jp.co.draralor.walknavi.contents.ExtContentsDialog;
import jp.co.draralor.walknavi.contents.ExtContentsPopup;
import jp.co.draralor.walknavi.contents.ExtContentsRepository;
import jp.co.draralor.walknavi.favoriteHistoryMgr.FavoritesMgr;
import jp.co.draralor.walknavi.favoriteHistoryMgr.PoiHistoryMgr;
import jp.co.draralor.walknavi.favoriteHistoryMgr.RouteDataMgr;
import jp.co.draralor.walknavi.poi.PoiSearch;
import jp.co.draralor.walknavi.ppsdk.PPSDKImpl;
import jp.co.draralor.walknavi.promotion.AppPr;
import jp.co.draralor.walknavi.routesearch.RouteSearchResultLayout;
import jp.co.draralor.walknavi.routesearch.Search;
import jp.co.draralor.walknavi.settings.AppPrefFile;
import jp.co.draralor.walknavi.settings.AppSetting;
import jp.co.draralor.walknavi.settings.HotFix;
import jp.co.draralor.walknavi.suggest.SearchHandlerImpl;
import jp.co.draralor.walknavi.suggest.SuggestDelegateImpl;
import jp.co.draralor.walknavi.theme.Theme;
import jp.co.draralor.walknavi.theme.ThemeManager;
import jp.co.draralor.walknavi.topmenu.TopLayout;
import jp.co.draralor.walknavi.user.PrivacyDialog;
import jp.co.draralor.walknavi.user.UserExperienceDialog;
import jp.co.draralor.walknavi.user.UserSupportManager;
import jp.co.draralor.walknavi.vmap.R;

public class WalkNaviActivity extends AppCompatActivity implements
        SuggestDialog.Listener,
        MyPageDialog.Listener {
    /**
     * Application context, assigned in onCreate after setLogConfigs; it stays null until then, so
     * code that runs earlier must not use it.
     */
    private Context mContext = null;
    private MapView mapView = null;
    private PoiSearchLib poiSearchLib = null;
    private JIDManager jidManager;
    /**
     * True when onCreate had to ask for permissions. While it is set, onCreate and onNewIntent
     * skip Invoke.startInvoked and onCreate skips PPSDKImpl.init; both are then handled in
     * onRequestPermissionsResult.
     */
    private boolean checkingPermissions = false;
    /**
     * Loading spinner; null whenever no spinner is showing, which is what keeps showProgressDialog
     * from creating a second one.
     */
    private ProgressDialog mProgress = null;
    /**
     * Log channel for general app messages; 0 until setLogConfigs sets it to 11.
     */
    private int logIdAppInfo = 0;
    private FirebaseRemoteConfig rc;
    /**
     * Set by the ExtContentsRepository callback when contents were updated; one of the two
     * triggers read by shouldShowContentPopup.
     */
    private boolean showContentPopup = false;
    /**
     * Behaviour of the bottom sheet that setCurrentSheet last expanded, or null when none is open.
     */
    private BottomSheetBehavior currentSheet = null;
    /**
     * Non-null only while a StartupCheckTask is in flight; onCreate starts one only when this is
     * null, and onPostExecute clears it.
     */
    private StartupCheckTask mStartupCheckTask;

    /**
     * Returning true lets the tapped tab show as selected. My page, browser and settings return
     * false, so they open their dialog or screen while the previous tab stays highlighted.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener tabSelectedListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.base_menu_map:
                    // Switches to view mode 1 only if it is not already active, then hides any
                    // open sheet directly instead of going through setCurrentSheet.
                    if (AppStat.getViewMode() != 1)
                        BaseLayout.showView(1);
                    if (currentSheet != null) {
                        currentSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
                        currentSheet = null;
                    }
                    break;
                case R.id.base_menu_my_page:
                    Theme theme = ThemeManager.getTheme(AppPrefFile.getAppTheme());
                    MyPageDialog.show(getSupportFragmentManager(), new int[]{1, 1}, theme.getSuggestItems());
                    // Passing null hides whichever sheet is open and does nothing when none is.
                    setCurrentSheet(null);
                    return false;
                case R.id.base_menu_nearby:
                    BaseLayout.showView(4);
                    // Shows view mode 4 and expands the POI search sheet, which hides any other
                    // sheet first.
                    setCurrentSheet(findViewById(R.id.poi_search_sheet));
                    break;
                case R.id.base_menu_browser:
                    new Browser(AppCmm.getActivity(), 1);
                    return false;
                case R.id.base_menu_settings:
                    AppCmm.showSettingDialog();
                    return false;
            }
            return true;
        }
    };

    /**
     * True until the first GPS fix reaches locationUpdated, which then hides the positioning
     * message and may centre the map once.
     */
    private boolean firstLoc = true;

    /**
     * Status 1 carries a fix and forwards it with floor 0. Status 2 swaps the location button icon
     * and sets map location status 1, which locationUpdated resets to 0 on the next fix. Any other
     * status is ignored.
     */
    public GPSLib.Receiver gpsReceiver = new GPSLib.Receiver() {
        @Override
        public void onGpsReceive(int status, LatLon loc) {
            switch (status) {
                case 1:
                    locationUpdated(loc, 0);
                    break;
                case 2:
                    BaseLayout.changeLocationButton(R.drawable.mapitem_style01_btn_gps_r);
                    mapView.setLocStatus(1);
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Crash reporting is set up before any other initialisation in onCreate.
        Fabric.with(this, new Crashlytics());

        // Load Contents
        ExtContentsRepository.CACHE_ROOT = DirEnv.getExtContentsDir(getApplicationContext());
        // Both static roots must be set before loadContents, which uses them for the cache
        // directory and download base.
        ExtContentsRepository.URL_ROOT = Cfg.URL_EXT_CONTENTS;
        ExtContentsRepository.loadContents(new ExtContentsRepository.Callback() {
            @Override
            public void onComplete(boolean updated) {
                showContentPopup = updated;
            }
        });

        // checkAppPermissions returns true only when it launched a permission request, i.e. at
        // least one permission is missing.
        checkingPermissions = checkAppPermissions();

        if (!checkingPermissions) {
            // Runs here only when both permissions were already granted; otherwise
            // onRequestPermissionsResult performs this init once both are granted.
            PPSDKImpl.init(this, AccountPreferences.getLegacyUUID(getApplicationContext(), true));
        }

        // ログ設定
        setLogConfigs();

        LogEx.putLogF(logIdAppInfo, "onCreate");

        mContext = getApplicationContext();

        // Must run before any AppPrefFile getter such as getDbg, getDbgConfigSectName or
        // getStartMapInfo below.
        AppPrefFile.init(mContext, "walknavi");
        if (AppPrefFile.getDbg("DBG_OPTMENU")) {
            TimeMachine.init(getApplicationInfo().dataDir, DirEnv.getTimeDir(mContext));
        }

        String dbgKey = AppPrefFile.getDbgConfigSectName();
        // A non-empty debug section name means a test environment is selected; its keys and loaded
        // test URLs are shown in a dialog.
        if (!dbgKey.equals("")) {
            AppCmm.showDialog("KEYS:" + dbgKey + "\n\n" + Cfg.loadTestUrls(mContext, dbgKey), "テスト環境");
        }

        AccountPreferences.init(getApplication(), "accounts");
        jidManager = jp.co.draralor.jid.JIDManager.getInstance(getApplication());
        // Routes account events: login completion goes to AppCmm.handleLogin, email verification
        // and change open a mail composer through launchMail(true/false), and plus mode opens
        // PlusModeActivity. The JID change, merge and password callbacks do nothing.
        jidManager.setAccountActions(new AccountActionsProvider() {
            @Override
            public void loginCompleted() {
                AppCmm.handleLogin();
            }

            @Override
            public void shouldVerifyEmail() {
                launchMail(true);
            }

            @Override
            public void shouldChangeEmail() {
                launchMail(false);
            }

            @Override
            public void shouldChangeJID() {
            }

            @Override
            public void shouldMergeJID() {
            }

            @Override
            public void shouldShowPlusMode() {
                PlusModeActivity.startActivity(AppCmm.getActivity());
            }

            @Override
            public void shouldChangePassword() {
            }
        });

        // 画面初期化
        AppCmm.init(this);
        // requestWindowFeature must be called before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.base);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        LogEx.putLogF(logIdAppInfo, "DisplayMetrics w=%d h=%d density=%f densityDpi=%d scaledDensity=%f xdpi=%f ydpi=%f", dm.widthPixels, dm.heightPixels, dm.density, dm.densityDpi, dm.scaledDensity, dm.xdpi, dm.ydpi);

        // ライブラリに環境設定
        setLibEnvs();

        LogEx.putLogF(logIdAppInfo, "WalkNaviActivity:onCreate");

        // 端末情報
        LogEx.putLogF(logIdAppInfo, "DeviceInfo %s", AppUtils.getDeviceInfo(this));

        startLog();

        BaseLayout.setAppTheme();

        {
            // The same encrypted device/user string is handed to WrtLib and appended to the stats
            // login command.
            String strUdInfo = CryptUtils.getLogString(mContext, AccountPreferences.getLegacyUUID(), "WalkNavi", false);
            final String loginCmd = "cmd=login" + strUdInfo;

            WrtLib.init(mContext, strUdInfo, null);
            WrtLib.setConfigSymbol(false);
            StatManager.login(Cfg.URL_WRT, loginCmd);
        }
        AppPrefFile.MapInfo mapInfo = AppPrefFile.getStartMapInfo();
        // Seeds the GPS library's last location with the saved start position. The invoker
        // location applied to mapInfo further down does not affect this seed, because it is
        // assigned later.
        GPSLib.clearLastLoc(new LatLon(mapInfo.lat, mapInfo.lng));

        // Init PoiSearch
        poiSearchLib = new PoiSearchLib(mContext);
        poiSearchLib.init(DirEnv.getPoiDataDir(mContext), Cfg.URL_SUGGEST, Cfg.APV_SUGGEST);
        // setMapRange receives the same four values with the second and third swapped. Keep these
        // calls and PoiLib.setValidArea in step when changing any of them.
        poiSearchLib.setValidArea(72127042, 165589061, 439250976, 557903320);
        poiSearchLib.updateData(Cfg.URL_POIDATA);
        poiSearchLib.setMapRange(72127042, 439250976, 165589061, 557903320);

        AppCmm.setPoiSearchLib(poiSearchLib);

        // WALKNAVI_UNITEDNAME_FLG
        rc = FirebaseRemoteConfig.getInstance();
        rc.setDefaults(R.xml.rc_defaults);
        // A cache expiration of 0 asks Firebase for fresh values on every launch. Only on success
        // are the values activated and the bus-grouping flag pushed to the POI library; on failure
        // setBusGrouped is not called at all.
        rc.fetch(0).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    rc.activateFetched();
                    poiSearchLib.setBusGrouped(rc.getBoolean("WALKNAVI_UNITEDNAME_FLG"));
                }
            }
        });

        SuggestManager.setupDelegate(new SuggestDelegateImpl());
        // The search handler takes poiSearchLib, so it must be built after poiSearchLib.init
        // above.
        SuggestManager.setupSearchHandler(new SearchHandlerImpl(poiSearchLib, Cfg.URL_SEARCH_ADDR_NAME, Cfg.URL_SEARCH_ADDR_CODE));

        PoiLib.init(poiSearchLib);
        PoiLib.setValidArea(72127042, 165589061, 439250976, 557903320);
        PoiLib.setMaxResult(50, 50, 20);

        PoiSearch.init(mContext);

        // Init URL
        Search.init(Cfg.URL_NORI_NEXT_API, Cfg.URL_NORI_NEXT_API_DEBUG);
        StationServicesAPILib.init(Cfg.URL_PINCH_MAP_API);

        // Init Favorites, History
        FavoritesMgr.init(Cfg.MAX_FAV_POI);
        RouteDataMgr.init(DirEnv.getRouteDataDir(AppCmm.getContext()), Cfg.MAX_HIST_ROUTE, Cfg.MAX_FAV_ROUTE);
        AppCmm.initCloudFavoritesMgr();

        {
            if (savedInstanceState != null) {
                // Restores StateMgr state when the activity is being recreated after the OS saved
                // it in onSaveInstanceState.
                StateMgr.restoreFrom(savedInstanceState);
            }
            LatLon loc = Invoke.getWrtFromLoc();
            // When an invoking app passed a start point, it replaces the saved map position and
            // zoom level 17 is forced; otherwise the saved position and zoom are used.
            if (loc != null) {
                // 呼び出し元から渡された出発地を初期表示位置にする
                mapInfo.lat = loc.mslat();
                mapInfo.lng = loc.mslon();
                mapInfo.zoom = 17f;
            }
        }

        mapView = new MapView(this);
        mapView.debugFpsOutput(false);
        mapView.setConfig(Cfg.URL_MAPDATA, 20000);
        mapView.initAtOrigin(mapInfo.lat, mapInfo.lng, mapInfo.zoom);
        AppCmm.setMapView(mapView);

        // The spinner only covers the synchronous setup below and is dismissed at the end of this
        // same onCreate call.
        showProgressDialog();
        BaseLayout.initMainView();

        BottomNavigationView bottomNav = findViewById(R.id.base_menu);
        // The browser tab exists only when the DBG_BROWSER debug flag is on; otherwise it is
        // removed before the listener is attached.
        if (!AppPrefFile.getDbg("DBG_BROWSER")) {
            bottomNav.getMenu().removeItem(R.id.base_menu_browser);
        }

        bottomNav.setOnNavigationItemSelectedListener(tabSelectedListener);

        mapView.setInfoPinResIds(PoiSearch.getInfoPinResourceIds());

        // With GPS enabled a positioning status message is shown; otherwise a dialog asks the user
        // to turn GPS on. The receiver is registered either way.
        if (GPSLib.isGPSEnable(mContext)) {
            StatusMsg.putMessage(R.string.gps_msg_positioning);
        } else {
            WrtNavi.showGpsOnDialog();
        }
        GPSLib.openReceiver(this, gpsReceiver);

        // The invoked path runs only when no permission request is pending. An invoked launch that
        // is waiting on permissions falls through to the normal path, and
        // onRequestPermissionsResult starts the invocation later. The normal path picks exactly
        // one of the account screen, the tutorial or the startup check, then shows view 1, applies
        // the theme and starts map rendering, none of which the first branch calls.
        if (Invoke.isInvoked() && !checkingPermissions) {
            Invoke.startInvoked(poiSearchLib, true);
        } else {
            // Login Activityの表示
            if (Invoke.isRegistrationComplete()) {
                Invoke.resetRegistrationComplete();
                AccountActivity.startActivity(this);
            } else if (AppPrefFile.isShowTutorial()) {
                startActivity(new Intent(getApplication(), TutorialActivity.class));
            } else if (mStartupCheckTask == null) {
                mStartupCheckTask = new StartupCheckTask(this);
                mStartupCheckTask.execute();
            }
            BaseLayout.showView(1);

            ThemeManager.applyAppTheme(this, AppPrefFile.getAppTheme());
            mapView.startRender();
        }
        dismissProgress();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this new intent instead of the launch
        // intent.
        setIntent(intent);
        LogEx.putLogF(logIdAppInfo, "WalkNaviActivity:onNewIntent");
        if (Invoke.isInvoked() && !checkingPermissions){
            Invoke.startInvoked(poiSearchLib, true);
        }
    }

    /**
     * Also called from onRequestPermissionsResult once storage is granted. Logcat capture and the
     * crash handler are installed only when Cfg.bSaveLogFile is set, and GPS logging only when
     * Cfg.bSaveGPSLogFile is set.
     */
    private void startLog() {
        final String logDir = DirEnv.getLogDir(mContext);
        if (Cfg.bSaveLogFile) {
            LogcatHelper.getInstance(mContext).start();
            // Error時のlogcatログ保存
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(mContext, logDir, "error_", 7));
        }
        // GPSログ
        if (Cfg.bSaveGPSLogFile) {
            GPSLib.startSaveLog(mContext);
        }
    }

    private void setLibEnvs() {
        String logDir = DirEnv.getLogDir(mContext);
        LogcatHelper.setEnv("WNAVI_", logDir, 7);
        GPSLib.setGPSLogEnv(Cfg.bSaveGPSLogFile, logDir, 7);
        HttpReceiver.setConnectionTimeout(20000);
        UrlShortener.setEnv(Cfg.URL_SHORTEN_URL);
        WrtLib.setConfigWrtServer(Cfg.URL_WRT, 20000, AppCmm.getString(R.string.cmn_exit_fmt));
    }

    /**
     * Assigns log channel ids to each library by walking ids 1 to 99 through a switch: 11 for the
     * app, 21 to 23 for map rendering, receiving and cache, 31 to 34 for navi, route search,
     * search and POI, and 41 for GPS. All other ids fall through untouched.
     */
    private void setLogConfigs() {
        int logId = 0;
        for (logId = 1; logId <= 99; logId++) {
            switch (logId) {
                case 21: // 地図描画系
                    VMapLib.setLogIds(logId, logId + 1, logId + 2);
                    LogEx.setLogEnv(logId, "WNAVI_MAP", Cfg.bLogMapRender);
                    LogEx.setLogEnv(logId + 1, "WNAVI_MAP", Cfg.bLogMapRecv);
                    LogEx.setLogEnv(logId + 2, "WNAVI_MAP", Cfg.bLogMapCache);
                    // Skips the two ids consumed as logId + 1 and + 2. Trace: at 21 this makes 23,
                    // the loop increment makes 24, so 22 and 23 never reach the switch.
                    logId += 2;
                    break;
                case 31:
                    WrtLib.setLogId(logId);
                    WrtNavi.setLogId(logId);
                    WrtAdapter.setLogId(logId);
                    LogEx.setLogEnv(logId, "WNAVI_SEARCH", Cfg.bLogNavi);
                    break;
                case 32:
                    Search.setLogId(logId);
                    AiMgr.setLogId(logId);
                    LogEx.setLogEnv(logId, "WNAVI_SEARCH", Cfg.bLogTrt);
                    break;
                case 33:
                    PoiLib.setLogId(logId);
                    HttpReceiver.setLogId(logId);
                    LogEx.setLogEnv(logId, "WNAVI_SEARCH", Cfg.bLogSearch);
                    break;
                case 34: // POI
                    PoiSearch.setLogId(logId);
                    PoiSearchLib.setLogId(logId);
                    ZipUtils.setLogId(logId);
                    LogEx.setLogEnv(logId, "WNAVI_POISEARCH", Cfg.bLogSuggest);
                    break;
                case 41: // GPS関係
                    GPSLib.setLogId(logId);
                    LogEx.setLogEnv(logId, "WNAVI_GPS", Cfg.bLogGPS);
                    break;
                case 11: // アプリ本体
                    FileUtils.setLogId(logId);
                    Invoke.setLogId(logId);
                    BaseLayout.setLogId(logId);
                    TopLayout.setLogId(logId);
                    AppPrefFile.setLogId(logId);
                    HotFix.setLogId(logId);
                    AppPr.setLogId(logId);
                    CloudFavoritesMgr.setLogId(logId);
                    TestMenu.setLogId(logId);

                    // Stored so every putLogF(logIdAppInfo, ...) in this class writes to channel
                    // 11.
                    logIdAppInfo = logId;
                    LogEx.setLogEnv(logId, "WNAVI_APP", Cfg.bLogAppInfo);
                    break;
            }
        }

        // Warning/Errorログ
        LogEx.setLogEnv(255, "WNAVI_APP", true, true, true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogEx.putLogF(logIdAppInfo, "WalkNaviActivity:onStart");

        // 経路案内中のみ画面消灯しない
        if (AppStat.isNaviMode()) {
            PowerUtils.setWakeLock(this, true);
        }
        // The GPS service starts only with location permission. Without it,
        // onRequestPermissionsResult starts the service once the permission is granted.
        if (AppCmm.hasAccessGpsPermission()) {
            GPSLib.startService(mContext);
        }

        if (AppPrefFile.getAutoCompassMode() != 0) {
            BaseLayout.startAutoCompass();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // OS都合で終了する前に状態を保存しておく
        StateMgr.saveTo(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogEx.putLogF(logIdAppInfo, "WalkNaviActivity:onStop");

        // ナビ中でないなら GPSロケーションの解放をする
        if (!AppStat.isNaviMode()) {
            GPSLib.stopService(mContext);
        }
        BaseLayout.stopAutoCompass();
        // 画面消灯しないモード解除
        PowerUtils.setWakeLock(this, false);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        LogEx.putLogF(logIdAppInfo, "WalkNaviActivity:onRestart");
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogEx.putLogF(logIdAppInfo, "WalkNaviActivity:onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogEx.putLogF(logIdAppInfo, "WalkNaviActivity:onResume");

        // onCreate runs the same check. Resetting the flag before launching means the account
        // screen opens once per registration.
        if (Invoke.isRegistrationComplete()) {
            Invoke.resetRegistrationComplete();
            AccountActivity.startActivity(this);
        }

        // View mode 6 has its route result views rebuilt each time the activity resumes.
        if (AppStat.getViewMode() == 6) {
            RouteSearchResultLayout.initViews();
        }

        AppSetting.updateAccountDetails();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
            // Request 1 returns an address pick. A non-zero addrFlag reopens the suggest dialog
            // with the name in mode 3. Otherwise a type-6 point is built from the name with every
            // "｜" removed, the integer lat/lon and the code, and its address tag is the flag,
            // which is 0 on this path.
            case 1:
                if (resultCode == RESULT_OK) {
                    String name = intent.getStringExtra("addrName");
                    String code = intent.getStringExtra("addrCode");
                    int flag = intent.getIntExtra("addrFlag", 0);
                    int lat = intent.getIntExtra("addrLat", 0);
                    int lon = intent.getIntExtra("addrLon", 0);

                    if (flag != 0) {
                        Theme theme = ThemeManager.getTheme(AppPrefFile.getAppTheme());
                        SuggestDialog.show(getSupportFragmentManager(), name, 3, theme.getSuggestItems());
                    } else {
                        final PointInfo poi = new PointInfo();
                        name = name.replace("｜", "");
                        poi.setTypeAndName(6, name);
                        poi.setLatLon(new LatLon(lat, lon));
                        poi.setPoiCode(code);
                        poi.setAddressTag(flag);
                        mapView.setZoom(17);

                        // The popup is posted through AppCmm.postTaskAction instead of being shown
                        // directly, after the zoom change is applied.
                        AppCmm.postTaskAction(new Runnable() {
                            @Override
                            public void run() {
                                AppCmm.showPoiPopup(poi, true, 3);
                            }
                        });
                    }
                }
                break;
            // Request 2 returns recognised speech, which is passed to AiMgr. This case does not
            // check resultCode.
            case 2: {
                String word = SpeechInput.getText(intent);
                AiMgr.execute(word);
                break;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogEx.putLogF(logIdAppInfo, "WalkNaviActivity:onDestroy");

        {
            // Persisting happens first, while mapView is still alive for getZoom;
            // mapView.onDestroy runs only after the map position is saved.
            PoiHistoryMgr.setToAppPrefFile();

            // 地図位置保存
            AppPrefFile.saveMapInfo(AppCmm.getLatLngAtHomePosition(), mapView.getZoom());

            AppPrefFile.saveSettings();

            AccountPreferences.save(mContext);
        }

        BaseLayout.stopAutoCompass();

        WrtLib.close();
        mapView.onDestroy();

        PoiLib.clearAll();

        // GPS停止
        GPSLib.stopService(mContext);
        GPSLib.closeReceiver(mContext);

        if (Invoke.isInvoked()) {
            Invoke.returnInvoke(this);
        }

        if (Cfg.bSaveLogFile) {
            LogcatHelper.getInstance(mContext).stop();

            // Errorがあれば通知
            if (LogcatHelper.getInstance(mContext).isError()) {
                // The toast needs a Looper, so it runs on its own prepared thread. The main thread
                // sleeps 2 seconds so the toast can show before the process is killed below.
                new Thread() {
                    @Override
                    public void run() {
                        Looper.prepare();
                        Toast.makeText(mContext, "Warning/Errorログがあります。" + LogcatHelper.getInstance(mContext).getLogFilePath() + "を参照してください。", Toast.LENGTH_LONG).show();
                        Looper.loop();
                    }
                }.start();

                try {
                    Thread.sleep(2000);
                } catch (final InterruptedException e) {
                }
            }
        }
        if (Cfg.bSaveGPSLogFile) {
            GPSLib.stopSaveLog(mContext);
        }

        finish();
        // Killing the process means each launch starts with fresh static state in AppCmm, AppStat
        // and the libraries.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Checks storage and fine location, records each result in AppCmm, and requests only the
     * missing ones under request code 0. Example: with storage granted and location denied, one
     * permission is requested and true is returned.
     */
    private boolean checkAppPermissions() {
        List<String> notGranted = new ArrayList<>();

        boolean isPermissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        AppCmm.setWriteStoragePermission(isPermissionGranted);
        if (!isPermissionGranted) notGranted.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        isPermissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        AppCmm.setAccessGpsPermission(isPermissionGranted);
        if (!isPermissionGranted) notGranted.add(Manifest.permission.ACCESS_FINE_LOCATION);

        if (notGranted.size() > 0) {
            ActivityCompat.requestPermissions(this, notGranted.toArray(new String[notGranted.size()]), 0);
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 0 is the startup request from checkAppPermissions. Storage approval records
        // the grant and starts logging; location approval starts the GPS service.
        if (requestCode == 0) {
            boolean storageGranted = true;
            boolean locationGranted = true;
            for (int i = 0, ix = permissions.length; i < ix; i++) {
                switch (permissions[i]) {
                    case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                        if (grantResults.length > 0 && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            AppCmm.setWriteStoragePermission(true);
                            startLog();
                        } else {
                            storageGranted = false;
                        }
                        break;
                    case Manifest.permission.ACCESS_FINE_LOCATION:
                        if (grantResults.length > 0 && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            GPSLib.startService(mContext);
                        } else {
                            locationGranted = false;
                        }
                        break;
                }
                // On the last result, a denied location permission shows the exit dialog and
                // returns before the invocation and PPSDK init. With an empty permissions array
                // the loop never runs, both flags stay true and PPSDK is initialised.
                if (i == ix - 1) {
                    // 位置情報が許可されなければアプリを終了する
                    if (!locationGranted) {
                        showNoPermissionsDialog();
                        return;
                    }
                    if (Invoke.isInvoked()) {
                        Invoke.startInvoked(poiSearchLib, false);
                    }
                }
            }
            if (storageGranted && locationGranted) {
                PPSDKImpl.init(this, AccountPreferences.getLegacyUUID(mContext, true));
            }

        } else if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                PrivacyDialog.show(getSupportFragmentManager(), R.raw.privacy);
            }
        }
    }

    /**
     * ロードダイアログをつける
     */
    private void showProgressDialog() {
        if (mProgress == null) {
            mProgress = new ProgressDialog(this);
            mProgress.setMessage("Loading...");
            mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgress.setIndeterminate(false);
            mProgress.show();
        }
    }

    /**
     * ロードダイアログをはずす
     */
    private void dismissProgress() {
        // Safe to call without a spinner and always leaves mProgress null, so showProgressDialog
        // can create a new one.
        if (mProgress != null) {
            mProgress.dismiss();
        }
        mProgress = null;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the back-key press is consumed and handed to BaseLayout together with the current
        // back button resource; every other event, including the back-key release, goes to the
        // default dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            int resId = BaseLayout.getButtonResourceId();
            BaseLayout.doBackButtonAction(resId);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * GPSの位置連絡
     */
    public void locationUpdated(LatLon loc, int floor) {
        String strGPS = "";
        LocationInfo lastGPS = GPSLib.getLastOutdoorLocationInfo();

        if (lastGPS != null) {
            strGPS = String.format("%d %d", lastGPS.getLatLng().mslat(), lastGPS.getLatLng().mslon());
        }
        LogEx.putLogF(logIdAppInfo, "locUpdated: %d %d floor=%d GPS: %s", loc.mslat(), loc.mslon(), floor, strGPS);

        if (!AppStat.isNaviMode() || WrtNavi.isAutoMovingMode()) {
            Theme theme = ThemeManager.getTheme(AppPrefFile.getAppTheme());
            BaseLayout.changeLocationButton((floor != 0) ? theme.get("ICON_MAP_LOCATION_FLOOR") : theme.get("ICON_MAP_LOCATION_ON"));
        }

        if (firstLoc) {
            firstLoc = false;
            LogEx.putLogF(logIdAppInfo, "gpsReceiver: 1st loc has received.");
            StatusMsg.hideMessage(true);
            if (AppStat.getViewMode() == 1) {
                mapView.moveTo(loc); // 初回のみ移動
            }
        }
        // Trail mode 1 always draws the position history; mode 2 draws it only during navigation;
        // any other mode draws none.
        if (AppPrefFile.getWalkTrailMode() == 1
                || (AppPrefFile.getWalkTrailMode() == 2 && AppStat.isNaviMode())) {
            LatLon hourList[] = GPSLib.getPosHist(true);
            if (hourList != null)
                mapView.setLocationHistory(hourList);
        }
        mapView.setLocStatus(0);

        // Outside navi mode the current-point marker is drawn here; during navigation this method
        // does not draw it.
        if (!AppStat.isNaviMode()) {
            mapView.drawCurPoint(loc, false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The debug menu is inflated only when DBG_OPTMENU is on, but true is returned either way.
        if (AppPrefFile.getDbg("DBG_OPTMENU")) {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.main, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean hit = false;

        // TestMenu gets the first chance at every item; unhandled items fall back to the default
        // handling.
        hit |= TestMenu.onTestMenuSelected(item);

        if (!hit)
            return super.onOptionsItemSelected(item);
        return true;
    }

    private void showNoPermissionsDialog() {
        AppCmm.showConfirmDialog(getString(R.string.msg_permission_not_granted), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Only the dialog button closes the activity; finish then leads to onDestroy,
                // which kills the process.
                finish();
            }
        });
    }

    /**
     * Null hides the open sheet. Passing the sheet that is already current does nothing. Any other
     * sheet hides the current one and expands the new one, so at most one sheet is open at a time.
     */
    private void setCurrentSheet(View sheet) {
        if (sheet == null) {
            if (currentSheet == null) {
                return;
            }
            currentSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
            currentSheet = null;
            return;
        }
        // BottomSheetBehavior.from requires the view to be a CoordinatorLayout child with a
        // bottom-sheet behaviour; otherwise it throws.
        BottomSheetBehavior newSheet = BottomSheetBehavior.from(sheet);
        if (currentSheet == newSheet) {
            return;
        }
        if (currentSheet != null) {
            currentSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        }
        currentSheet = newSheet;
        currentSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    @Override
    public void onCurrentLocationSelected(int mode) {
        PointInfo point = AppCmm.getUserLocPointInfo();
        // Mode 1 opens a popup on the user location. Any other mode centres the map and fills the
        // from field when mode is 2, or the to field otherwise.
        if (mode == 1) {
            AppCmm.showPoiPopup(point, true, 1);
        } else {
            mapView.moveTo(point.getLatLon());
            AppCmm.setFromToPoiInfo(mode == 2, point, false, false);
        }
    }

    @Override
    public void onPointSelected(PointInfo point, int mode) {
        if (mode == 1) {
            mapView.setZoom(17);
            AppCmm.showPoiPopup(point, true, 1);
        } else {
            mapView.moveTo(point.getLatLon());
            AppCmm.setFromToPoiInfo(mode == 2, point, false, false);
        }

        // 履歴に保持
        if (point.getType() != 8 && point.getType() != 9) {
            if (point.getType() == 4) {
                point.setGroupFlag(0);  // Not show GroupType in the History
            }
            PoiHistoryMgr.addPoi(point);
        }
    }

    @Override
    public void onPointCleared(int mode) {
        if (AppStat.getViewMode() == 1) {
            AppCmm.setFromToPoiInfo(mode == 2, null, false, false);
        }
    }

    @Override
    public void onRouteSelected(final RouteDataFileInfo route, boolean from) {
        RouteDataMgr.moveToHead(route); // 履歴最前列に移動
        AppCmm.setFromToPoiInfo(true, route.frPoi, false, false);
        AppCmm.setFromToPoiInfo(false, route.toPoi, false, false);
        // A route with stored transit data, chosen with from set, is searched from that route on a
        // new thread. Every other case calls Search.run() on the calling thread after the from/to
        // fields are set.
        if (from && RouteDataMgr.getTransRouteData(route) != null) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Search.run(route);
                }
            });
            thread.start();
        } else {
            Search.run();
        }
    }

    @Override
    public int onPointToggled(PointInfo point) {
        // When favorites are full, nothing is added and the remaining count is returned.
        // Otherwise the return value is 1.
        if (FavoritesMgr.isFull() && FavoritesMgr.findFavoriteInfo(point.getPoiCode()) == null) {
            return FavoritesMgr.getRemainingCount();
        }
        boolean favorited = FavoritesMgr.findFavoriteInfo(point.getPoiCode()) != null;
        if (favorited) {
            FavoritesMgr.removeFavoriteInfo(point.getPoiCode());
        } else {
            FavoritesMgr.addFavoriteInfo(new FavoriteInfo(point));
        }
        return 1;
    }

    @Override
    public int onFixedPointToggled(PointInfo point, int mode) {
        // Mode -2 targets registered slot 0 and any other mode slot 1. A null point clears the
        // slot and returns 0 only when that slot is already empty.
        int idx = mode == -2 ? 0 : 1;
        FavoriteInfo favorite = null;
        if (point == null) {
            if (FavoritesMgr.getRegPoint(idx) == null) return 0;
        } else {
            favorite = new FavoriteInfo(point);
        }
        FavoritesMgr.setRegPoint(idx, favorite);
        return 1;
    }

    @Override
    public boolean onRouteToggled(RouteDataFileInfo route) {
        // When the route is not flagged and RouteDataMgr.isFavFull() is true, false is returned
        // and the flag stays as it is.
        if (!route.favFlag && RouteDataMgr.isFavFull()) {
            return false;
        }
        RouteDataMgr.setFavFlag(route, !route.favFlag);
        return true;
    }

    @Override
    public void onContentsClicked() {
        ExtContentsDialog.show(getSupportFragmentManager());
    }

    private boolean shouldShowContentPopup() {
        // Needs downloaded contents plus either the account preference or an update reported by
        // the repository during this launch.
        return ExtContentsRepository.hasData() && (AccountPreferences.showContentPopup() || showContentPopup);
    }

    private boolean shouldShowPromotion() {
        return AccountPreferences.showPromotionCover() && AppPr.hasLoadedPromotion();
    }

    /**
     * Background work syncs the account when logged in, whose response is ignored, and loads
     * promotions. onPostExecute then shows at most one dialog. Paid users get the contents popup
     * or the experience dialog and never a promotion. Everyone else is checked for the contents
     * popup, then promotions, then the experience dialog.
     */
    private class StartupCheckTask extends AsyncTask<Void, Void, Integer> {
        private Activity mActivity;

        StartupCheckTask(Activity activity) {
            mActivity = activity;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            if (jidManager.isLoggedIn()) {
                // Sync account
                jidManager.sync(new Listener<Account>() {
                    @Override
                    public void onResponse(Account response) {

                    }

                    @Override
                    public void onError(JIDError e) {
                    }
                });
            }
            AppPr.init(false);
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Marks the task finished; onCreate starts a new one only when this field is null.
            mStartupCheckTask = null;
            if (AccountPreferences.isValidPaidUser()) {
                if (shouldShowContentPopup()) {
                    ExtContentsPopup.show(getSupportFragmentManager());
                } else if (UserSupportManager.isShowExperienceDialog(mContext)) {
                    UserExperienceDialog.show(getSupportFragmentManager());
                }
                return;
            }

            if (shouldShowContentPopup()) {
                ExtContentsPopup.show(getSupportFragmentManager());
            } else if (shouldShowPromotion()) {
                if (AppPr.hasActivePromotion()) {
                    // The active promotion is compared with the literal 40901000. A minimum app
                    // version at or below it shows the cover; a higher one shows a dialog naming
                    // the promotion instead.
                    if (40901000 >= AppPr.getPromotion().getMinAppVersion()) {
                        AppPr.showPromotionCover(getSupportFragmentManager());
                    } else {
                        AppCmm.showNewPromotionDialog(AppPr.getPromotion().getPrName());
                    }
                } else {
                    // An inactive promotion shows the end screen and resets the promotion features
                    // in account preferences.
                    AppPr.showPromotionEnd(getSupportFragmentManager());
                    AccountPreferences.resetPromotionFeatures(mContext);
                }
            } else if (UserSupportManager.isShowExperienceDialog(mContext)) {
                UserExperienceDialog.show(getSupportFragmentManager());
            }
        }
    }

    private void launchMail(boolean isRegister) {
        // Builds a register or change URI carrying the storage id, places it in the matching
        // localized body, and opens a mail app chooser with the matching subject.
        String u = (isRegister ? "jupdate://strg=" : "mupdate://strg=") + AccountPreferences.getStorageId();
        String subject = isRegister ? AppCmm.getString(R.string.account_register_mail_subject) : AppCmm.getString(R.string.account_change_mail_subject);
        String text = isRegister ? AppCmm.getString(R.string.account_register_mail_body, u) : AppCmm.getString(R.string.account_change_mail_body, u);
        ShareAppUtils.showShareMailAppSelector(AppCmm.getActivity(), subject, text, "signup@support.example");
    }
}
