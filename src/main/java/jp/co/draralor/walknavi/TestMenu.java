/*
 * Handles the debug menu: onTestMenuSelected maps each menu item id to one test action. It returns
 * true for handled ids and false for others, so the caller can handle those. Actions reach shared
 * app state through AppCmm and the map, navigation, account, search and invocation helpers. The
 * speech test and the cache download run on their own threads, and view changes go through dialogs
 * or posted tasks. Two static fields carry state between selections: the navigation symbol toggle,
 * and a log id set by setLogId that only the cache download uses.
 */
package jp.co.draralor.walknavi;

import android.content.DialogInterface;
import android.view.MenuItem;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Locale;

import jp.co.draralor.common.LatLon;
import jp.co.draralor.common.utils.HttpReceiver;
import jp.co.draralor.common.utils.LogEx;
import jp.co.draralor.common.utils.TextUtils;
import jp.co.draralor.libs.comm.StatusMsg;
import jp.co.draralor.libs.comm.TextSpeech;
import jp.co.draralor.libs.comm.ZipUtils;
import jp.co.draralor.libs.gps.GPSLib;
import jp.co.draralor.libs.maputil.MapUtilJNILib;
import jp.co.draralor.libs.poisearch.PoiSearchJNILib;
import jp.co.draralor.libs.time.TimeMachine;
import jp.co.draralor.libs.time.Timeshot;
import jp.co.draralor.libs.vmap.VMapJNILib;
import jp.co.draralor.libs.vmap.VMapLib;
import jp.co.draralor.libs.vmap.cache.DiskCacheMgr;
import jp.co.draralor.libs.wrt.WrtJNILib;
import jp.co.draralor.libs.wrt.WrtLib;
import jp.co.draralor.map.MapView;
import jp.co.draralor.sharedModules.navi.WrtNavi;
import jp.co.draralor.walknavi.account.AccountPreferences;
import jp.co.draralor.walknavi.favoriteHistoryMgr.FavoritesMgr;
import jp.co.draralor.walknavi.favoriteHistoryMgr.RouteDataMgr;
import jp.co.draralor.walknavi.poi.PoiSpotLayout;
import jp.co.draralor.walknavi.poi.PoiSpotResLayout;
import jp.co.draralor.walknavi.promotion.AppPr;
import jp.co.draralor.walknavi.routesearch.Search;
import jp.co.draralor.walknavi.settings.AppPrefFile;
import jp.co.draralor.walknavi.settings.AppSetting;
import jp.co.draralor.walknavi.ui.InputDialog;
import jp.co.draralor.walknavi.ui.TimeMachineDialog;
import jp.co.draralor.walknavi.vmap.R;

public class TestMenu {
    /**
     * Mirrors the value last pushed to WrtLib.setConfigSymbol; it starts false, so the first
     * toggle turns it on.
     */
    private static boolean debugNaviSymbol = false;
    /**
     * Log channel for the cache download messages; it stays 0 until setLogId is called.
     */
    private static int logId = 0;

    public static void setLogId(int id) {
        logId = id;
    }

    // デバッグメニューの項目選択処理
    public static boolean onTestMenuSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_test_stopGPS:
                GPSLib.stopService(AppCmm.getContext());
                break;
            case R.id.action_test_outOfRoute:
                WrtNavi.testOutOfRoute();
                break;
            case R.id.action_test_clearFavHist:
                FavoritesMgr.removeAll();
                RouteDataMgr.removeAll();
                break;
            case R.id.action_test_restore_route_index:
                RouteDataMgr.restoreIndex();
                // Only the index is restored here; confirming the dialog does nothing but finish
                // the activity.
                AppCmm.showConfirmDialog(
                        AppCmm.getString(R.string.debug_restart_restore_route_index), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AppCmm.getActivity().finish();
                            }
                        });
                break;
            case R.id.action_test_clearDiskCache:
                DiskCacheMgr.clearCache();
                break;
            case R.id.action_account_reset:
                // Reset and logout both reinitialise settings and then drop the search storage id,
                // so search no longer holds the previous account's id.
                AccountPreferences.reset(AppCmm.getContext());
                AppSetting.reinit();
                Search.setStorageId(null); // クリアするのが正しい？
                break;
            case R.id.action_account_logout:
                AccountPreferences.logout(AppCmm.getContext());
                AppSetting.reinit();
                Search.setStorageId(null); // クリアするのが正しい？
                break;
            case R.id.action_test_poshist: {
                // Builds N + 1 = 81 evenly spaced points from the start to the end coordinate,
                // both ends included, and hands them to the map as location history.
                final int N = 80;
                final LatLon[] latLons = new LatLon[N + 1];

                final int latFr = 128477090;
                final int lonFr = 502944160;
                final int latTo = 128471349;
                final int lonTo = 502957062;

                for (int i = 0; i <= N; i++) {
                    // Integer division truncates toward zero: for i = 40 the latitude becomes
                    // 128477090 + (-5741 * 40 / 80) = 128477090 - 2870 = 128474220. The longitude
                    // becomes 502944160 + 12902 * 40 / 80 = 502950611. The spans are small, so the
                    // products stay far inside int range.
                    int lat = latFr + (latTo - latFr) * i / N;
                    int lon = lonFr + (lonTo - lonFr) * i / N;
                    latLons[i] = new LatLon(lat, lon);
                }
                AppCmm.getMapView().setLocationHistory(latLons);
                break;
            }
            case R.id.action_test_tts:
                // Reports a status message and stops while speech is disabled or still starting.
                if (!TextSpeech.enabled()) {
                    StatusMsg.putFlushMessage("TTSが無効または初期化中です。");
                    break;
                }
                // Runs off the UI thread because it blocks while waiting for each utterance to
                // end.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < 3; i++) {
                            StatusMsg.putMessage(String.format("発声中(%d/%d)", i + 1, 3));
                            TextSpeech.ttsSpeak("右に曲がったら、その先の新宿二丁目の交差点の横断歩道を渡って左です。");
                            try {
                                // Polls every 500 ms until the utterance ends before the next of
                                // the three rounds; an interrupt or any other exception cuts short
                                // only that round's wait.
                                while (TextSpeech.isSpeaking()) {
                                    Thread.sleep(500);
                                }
                            } catch (Exception ignore) {
                            }
                        }
                        StatusMsg.putFlushMessage("TTSテスト終了");
                    }
                }).start();
                break;
            case R.id.action_test_enable_mapL:
                // After the zoom range is widened, the zoom buttons are refreshed from the current
                // level so they follow the new limits.
                VMapLib.changeMinMaxZoom(6, 19);
                {
                    final float curLevel = VMapLib.getMapValue(VMapLib.VALUETYPE_ZOOM);
                    BaseLayout.updateZoomButton(curLevel);
                }
                break;
            case R.id.action_test_importMapConfig:
                final String configDir = DirEnv.getConfigDir(AppCmm.getContext());
                VMapLib.loadMapConfig(AppCmm.getContext(), R.raw.map_config, configDir, 1);
                break;
            case R.id.action_test_poi_test1:
            case R.id.action_test_poi_test2:
                // Both test items do the same thing; the view changes are posted as a task rather
                // than run inline.
                AppCmm.postTaskAction(new Runnable() {
                    @Override
                    public void run() {
                        PoiSpotLayout.setViewType(1);
                        BaseLayout.showView(4);
                        PoiSpotResLayout.setListLayoutType(83);
                    }
                });
                break;
            case R.id.action_test_navi_add_symbol:
                // Flips the static flag, pushes it to the navigation library and reports ON or
                // OFF.
                debugNaviSymbol = !debugNaviSymbol;
                WrtLib.setConfigSymbol(debugNaviSymbol);
                StatusMsg.putFlushMessage(String.format("目印テキスト案内を%sにしました", debugNaviSymbol ? "ON" : "OFF"));
                break;
            case R.id.action_account_debug_datetime:
                InputDialog dlgFragment = new InputDialog();
                dlgFragment.setTitle(R.string.action_account_debug_datetime);
                // The dialog is given a fixed length of 12, and whatever it returns is passed
                // straight to the account debug datetime.
                dlgFragment.setFixedLength(12);
                dlgFragment.setOnInputReceivedListener(new InputDialog.InputListener() {
                    @Override
                    public void onInputReceived(String value) {
                        AccountPreferences.setDebugDatetime(value);
                    }
                });
                dlgFragment.show(AppCmm.getActivity().getSupportFragmentManager(), "DebugDatetimeDialog");
                break;

            case R.id.action_test_config1:
            case R.id.action_test_config2:
            case R.id.action_test_config3: {
                // The initial 2 is always overwritten, since only the three config ids reach this
                // block and each sets its own value.
                int config = 2;
                switch (item.getItemId()) {
                    case R.id.action_test_config1: config = 1; break;
                    case R.id.action_test_config2: config = 2; break;
                    case R.id.action_test_config3: config = 3; break;
                }
                changeRenderConfig(config);
                break;
            }

            case R.id.action_test_rotatex:
                // Replaces the angle with 30 minus itself, so starting from 0 each press
                // alternates between 30 and 0.
                VMapLib.angleRotateX = 30 - VMapLib.angleRotateX;
                VMapLib.rotateMapX(0, VMapLib.angleRotateX);
                AppCmm.getMapView().requestRender();
                break;

            case R.id.action_test_debugline_tx:
                // Each debug render item flips its own bit pattern in the map view's render flags
                // and redraws.
                toggleRenderFlags(1073741824);
                break;

            case R.id.action_test_debugline_pl:
                toggleRenderFlags(Integer.MIN_VALUE);
                break;

            case R.id.action_test_path_rmroad:
                toggleRenderFlags(8388608);
                break;

            case R.id.action_test_path_trim:
                toggleRenderFlags(2097152);
                break;

            case R.id.action_test_highlight:
                final LatLon position = new LatLon(128541450, 502808246);
                // 中野ブロードウェイ
                final byte[] highlightText = TextUtils.convertHighlightString("Nakano Broadway\n中野ブロードウェイ");
                final byte[] playOrder = TextUtils.stringToBytes("", "US-ASCII");
                // Earlier highlight strings are cleared first so only this one remains, then the
                // map moves to its position.
                AppCmm.getMapView().clearHighlightStrings();
                AppCmm.getMapView().setHighlightString(position, highlightText, playOrder);
                AppCmm.getMapView().moveTo(position);
                break;

            case R.id.action_test_write_to_cache:
                // Download and unpacking run on a worker thread because they do network and disk
                // work; any failure is only printed.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final String url = "https://cache.example/dev-test/wnavi_dummy_cache.zip";
                            HttpReceiver.ResultBytes rs = HttpReceiver.getBytes(url, "", 10000);
                            LogEx.putLogF(logId, "wnavi_dummy_cache.zip received. size=%d", rs.bytesResult.length);
                            InputStream zipStream = new ByteArrayInputStream(rs.bytesResult);
                            // Unpacks the zip under the data root directory; result[0] and
                            // result[1] are logged as the count and the size.
                            int[] result = ZipUtils.decode(zipStream, DirEnv.getDataRootDir(AppCmm.getContext()), true);
                            zipStream.close();
                            LogEx.putLogF(logId, "ZipUtils.decode result: cnt=%d size=%d", result[0], result[1]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
                break;

            case R.id.action_show_browser_btn:
                // Toggles the stored browser debug flag, then posts a request to show view 1.
                AppPrefFile.toggleDbg("DBG_BROWSER");
                AppCmm.postShowView(1);
                break;

            case R.id.action_settings:
                AppCmm.showSettingDialog();
                break;

            case R.id.action_print_lib_vers:
                // Builds one line for each of the four native libraries from its packed version
                // number.
                String dlgmsg = getLibVerString("VmapLib", VMapJNILib.getVersion()) + "\n";
                dlgmsg += getLibVerString("PoiSearchLib", PoiSearchJNILib.getVersion()) + "\n";
                dlgmsg += getLibVerString("WrtLib", WrtJNILib.getVersion()) + "\n";
                dlgmsg += getLibVerString("MapUtilLib", MapUtilJNILib.getVersion()) + "\n";
                AppCmm.showDialog(dlgmsg, "Lib vers");
                break;

            case R.id.action_invoke_walkroute_01:
                // Each invoke test parses the built-in test URI for its menu id, then starts the
                // invoked flow with the POI search library.
                Invoke.parseInvokeUri(Invoke.getTestUri(R.id.action_invoke_walkroute_01));
                Invoke.startInvoked(AppCmm.getPoiSearchLib(), true);
                break;

            case R.id.action_invoke_walkroute_02:
                Invoke.parseInvokeUri(Invoke.getTestUri(R.id.action_invoke_walkroute_02));
                Invoke.startInvoked(AppCmm.getPoiSearchLib(), true);
                break;

            case R.id.action_invoke_route_01:
                Invoke.parseInvokeUri(Invoke.getTestUri(R.id.action_invoke_route_01));
                Invoke.startInvoked(AppCmm.getPoiSearchLib(), true);
                break;

            case R.id.action_invoke_route_02:
                Invoke.parseInvokeUri(Invoke.getTestUri(R.id.action_invoke_route_02));
                Invoke.startInvoked(AppCmm.getPoiSearchLib(), true);
                break;

            case R.id.action_invoke_route_03:
                Invoke.parseInvokeUri(Invoke.getTestUri(R.id.action_invoke_route_03));
                Invoke.startInvoked(AppCmm.getPoiSearchLib(), true);
                break;

            case R.id.action_invoke_route_04:
                Invoke.parseInvokeUri(Invoke.getTestUri(R.id.action_invoke_route_04));
                Invoke.startInvoked(AppCmm.getPoiSearchLib(), true);
                break;

            case R.id.action_invoke_top_01:
                Invoke.parseInvokeUri(Invoke.getTestUri(R.id.action_invoke_top_01));
                Invoke.startInvoked(AppCmm.getPoiSearchLib(), true);
                break;

            case R.id.action_invoke_map_01:
            case R.id.action_invoke_map_02:
            case R.id.action_invoke_map_03:
            case R.id.action_invoke_map_04:
            case R.id.action_invoke_map_05:
                Invoke.parseInvokeUri(Invoke.getTestUri(item.getItemId()));
                Invoke.startInvoked(AppCmm.getPoiSearchLib(), true);
                break;

            case R.id.action_promotion_show_cover:
                // Clears the shown flag so the promotion cover counts as not yet seen; confirming
                // only finishes the activity.
                AccountPreferences.setPromotionCoverShown(AppCmm.getActivity(), false);
                AppCmm.showConfirmDialog(
                        AppCmm.getString(R.string.debug_restart_show_promotion_cover), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppCmm.getActivity().finish();
                    }
                });
                break;

            case R.id.action_promotion_disable:
                // Disables promotion, then reinitialises settings as the account items do.
                AppPr.disablePromotion();
                AppSetting.reinit();
                break;

            case R.id.action_time_machine:
                TimeMachineDialog timeMachineDialog = new TimeMachineDialog();
                timeMachineDialog.setTimeshotData(TimeMachine.getTimeshots());
                timeMachineDialog.setVersionClickedListener(new TimeMachineDialog.TimeshotSelectedListener() {
                    @Override
                    public void onTimeshotSelected(Timeshot timeshot) {
                        // The chosen timeshot is set up at once; the confirm dialog shows its
                        // timestamp and then only finishes the activity.
                        TimeMachine.setupTimeshot(timeshot);
                        AppCmm.showConfirmDialog(
                                AppCmm.getString(R.string.debug_restart_setup_timeshot, timeshot.getTimestamp()),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        AppCmm.getActivity().finish();
                                    }
                                });
                    }
                });
                timeMachineDialog.show(AppCmm.getActivity().getSupportFragmentManager(), "TimeMachineDialog");
                break;

            default:
                // Unknown ids return false here so the caller can handle them; every handled id
                // returns true below.
                return false;
        }
        return true;
    }

    /**
     * Unpacks a version int: the top byte (lib_ver >> 24) is the major, the next byte the minor,
     * and the low 16 bits the patch. For example, 0x01020003 prints "name ver 1.2.3". Since >>
     * binds tighter than &, the minor is (lib_ver >> 16) & 0xFF.
     */
    private static String getLibVerString(String name, int lib_ver) {
        return String.format(Locale.ROOT, "%s ver %d.%d.%d", name, lib_ver >> 24, lib_ver >> 16 & 0xFF, lib_ver & 0xFFFF);
    }

    /**
     * Switches the map library's render configuration to the chosen value, refreshes its colour
     * index, then asks the map view to redraw.
     */
    private static void changeRenderConfig(int config) {
        VMapLib.setLibConfig(9001, config, 0);
        VMapLib.updateColorIndex();
        AppCmm.getMapView().requestRender();
    }

    // 指定したビットパターンの有効／無効を切り替え
    private static void toggleRenderFlags(int bitPattern) {
        if ((MapView.renderNegativeFlags & bitPattern) == 0) {
            MapView.renderNegativeFlags |= bitPattern;
        } else {
            MapView.renderNegativeFlags &= ~bitPattern;
        }
        AppCmm.getMapView().requestRender();
    }
}
