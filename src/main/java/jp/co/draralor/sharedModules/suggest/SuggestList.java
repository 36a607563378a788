/*
 * Drives a full-screen suggestion dialog where the user picks a point or route from history,
 * favorites, station, bus, spot or address results, or manages favorites. The `start*` entry
 * points set the action mode and the kind of list to show, then call `initComponents`, which wires
 * the listeners, reloads history and favorites and configures the search box. Text edits are
 * debounced and run name or address searches. Those searches fill the `SuggestRes` slots, which
 * are indexed by the `DK_` constants, sometimes from background threads. `putSuggestInfo` rebuilds
 * the visible rows from those slots. Choosing a row or backing out goes through `exitSuggest`,
 * which reports to `SuggestModuleIF` and then either reopens a saved previous page from
 * `RestoreInfo` or dismisses the dialog.
 */
package jp.co.draralor.sharedModules.suggest;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import jp.co.draralor.common.LatLon;
import jp.co.draralor.common.PointInfo;
import jp.co.draralor.common.models.RouteDataFileInfo;
import jp.co.draralor.common.utils.ContextUtils;
import jp.co.draralor.common.utils.LogEx;
import jp.co.draralor.common.utils.ViewUtils;
import jp.co.draralor.libs.comm.AppUtils;
import jp.co.draralor.libs.poisearch.PoiSearchLib;
import jp.co.draralor.sharedModuleIF.CommModuleIF;
import jp.co.draralor.sharedModuleIF.SuggestModuleIF;
import jp.co.draralor.suggest.R;
import jp.co.draralor.walknavi.AppCmm;
import jp.co.draralor.walknavi.settings.AppPrefFile;
import jp.co.draralor.walknavi.theme.Theme;
import jp.co.draralor.walknavi.theme.ThemeManager;

/**
 * One instance owns one dialog, and each constructor call records itself in the static `thisObj`
 * used by `favoriteItemSet` and `removeListRow`. The static `init` must run first, because every
 * `start*` method calls `poiSearchLib.estimateAreaCode`.
 */
public class SuggestList {
    /**
     * Suggest表示種類
     */
    //駅・バス・スポット順
    public static final int DISP_ORD_STA_BUS_SPOT = 2;
    //駅・スポット・バス順
    public static final int DISP_ORD_STA_SPOT_BUS = 1;

    //未設定
    public static final int SET_NDEF = 45;
    //お気に入り管理
    public static final int FAV_MGR = 77;

    //お気に入り管理（件数超過）
    public static final int FAV_MGR_LIMIT = 88;
    //出発地・目的地の設定
    public static final int SET_FROM = 70;
    /**
     * Action modes, stored in `dlgActMode`, that `exitSuggest` and the list layout branch on:
     * `SET_FROM` marks the chosen point as a start point, and `SET_FROM_OR_TO` is passed on as a
     * separate flag.
     */
    public static final int SET_TO = 84;
    public static final int SET_FROM_OR_TO = 80;
    /**
     * `SET_HOME` and `SET_OFFICE` switch the search hint and route the choice to
     * `onExitFavoriteRegPoi` rather than `onSelectPoi`.
     */
    public static final int SET_HOME = 72; //自宅登録
    public static final int SET_OFFICE = 67;//勤務先登録

    //サーチ取得件数制限
    private static final int MAX_SUGGEST = 10000; //共通リミット
    private static final int MAX_SUGGEST_HIST_FAV = 10000;  //履歴・お気に入りリミット
    private static final int MAX_SUGGEST_STA_BUS_SPOT = 100; //駅・バス・スポットリミット
    /**
     * Limit passed to the search library for each section of the mixed list; `putSuggestInfo` also
     * caps each mixed section at 10 rows.
     */
    private static final int MAX_SUGGEST_MIXED = 10;   //混合リストリミット
    private static final int MAX_SUGGEST_ADDR_NAME = 100; //住所リミット
    private static final int MAX_SUGGEST_HIST_FAV_FRTO = 10000; //履歴・お気に入りルートリミット
    private static final int MAX_SUGGEST_ADDR_CODE = 10000; //住所リミット

    //リスト切り替えラベルデータ種類
    private final int DK_NDEF = -2;
    /**
     * These values double as indexes into `suggestRes`, so their order must match the array
     * entries: 0 station, 1 bus, 2 spot, 3 address, 4 and 5 point history and favorites, 6 and 7
     * route history and favorites.
     */
    private final int DK_MIXED = -1;  // 混合リスト
    private final int DK_STA = 0;     // 駅リスト
    private final int DK_BUS = 1;     // バスリスト
    private final int DK_SPOT = 2;    // スポットリスト
    private final int DK_ADDR = 3;    // 住所リスト
    private final int DK_HIST = 4;    // 履歴リスト
    private final int DK_FAVO = 5;    // お気に入りリスト
    /**
     * The route kinds sit exactly 2 above their point counterparts, and `setKindButtonsEnabled`
     * relies on that when it maps them back to the history and favorite buttons.
     */
    private final int DK_FRTO_HIST = 6; //履歴リスト
    private final int DK_FRTO_FAVO = 7; //お気に入りリスト

    //データ種類の範囲
    private final int DK_BEGIN = DK_STA;
    /**
     * Only indexes 0..5 get a button in `addSuggestLabelListeners`; the route kinds 6 and 7 reuse
     * the history and favorite buttons and keep a null `dataKindButton`.
     */
    private final int DK_END = DK_FRTO_FAVO;
    //ラベルボタンのループ範囲
    private final int DK_LABEL_BEGIN = DK_STA;
    private final int DK_LABEL_END = DK_FAVO;

    //住所タグ
    private final int ADDR_TAG_NEXT_EXIST = 1; //次のデータあり
    /**
     * Values stored in an address point's address tag; `onItemClick` treats any nonzero tag below
     * the search statuses as "drill down", and tag 0 as a final selection.
     */
    private final int ADDR_TAG_NEXT_NOT_EXIST = 0; //次のデータなし
    /**
     * Status tags for the placeholder rows built by `getSearchAddrPoiInfo`; `putSuggestList` shows
     * any tag at or above `ADDR_TAG_START_SEARCH` as a message row.
     */
    private final int ADDR_TAG_START_SEARCH = 0x64; //検索開始
    private final int ADDR_TAG_SEARCHING = 0x65; //検索中
    private final int ADDR_TAG_RESEARCH = 0x66; //再検索

    //F-POIタグ
    private final int TAG_HIST = 1;
    /**
     * Written into `PointInfo` tags so that rows can tell history entries and fixed points (user
     * location, home, office) apart; `exitSuggest` reports whether the chosen point was fixed.
     */
    private final int TAG_FIXED_POI = 2;

    //タブレイヤー
    private final int TAB_HIST_FAVORITE = 1;
    /**
     * Arguments for `showTabLayer`: the history/favorite layer or the search-results layer.
     */
    private final int TAB_SUGGESTS = 2;

    /**
     * Set by `init` and passed unchanged to the address-by-name and address-by-code searches.
     */
    private static String URL_SEARCH_ADDR_NAME;//住所名からの検索URL
    private static String URL_SEARCH_ADDR_CODE;//住所コードからの検索URL
    /**
     * Set by `favoriteItemSet` after a successful favorite change; the next `putSuggestInfo`
     * clears it and reloads favorites.
     */
    private static boolean favUpdated; //お気に入りデータが更新された
    /**
     * Debounce delay for text edits; `init` replaces the default.
     */
    private static int REQUEST_DELAY_MSEC = 500;
    private static int logId;
    /**
     * Shared by every instance; assigned only in `init`.
     */
    private static PoiSearchLib poiSearchLib;
    /**
     * Suggest表示種類
     */
    private static int DISP_ORD_TYPE = DISP_ORD_STA_SPOT_BUS;

    /**
     * One slot per `DK_` index. Entries 6 and 7 repeat the history and favorite labels and button
     * ids, but never receive a button object.
     */
    private SuggestRes[] suggestRes = {
            new SuggestRes(1, R.string.suggest_tab_station, jp.co.draralor.walknavi.vmap.R.id.suggest_tab_station),
            new SuggestRes(2, R.string.suggest_tab_bus, jp.co.draralor.walknavi.vmap.R.id.suggest_tab_bus),
            new SuggestRes(3, R.string.suggest_tab_spot, jp.co.draralor.walknavi.vmap.R.id.suggest_tab_spot),
            new SuggestRes(9, R.string.suggest_tab_address, jp.co.draralor.walknavi.vmap.R.id.suggest_tab_address),
            new SuggestRes(0, R.string.suggest_tab_history, jp.co.draralor.walknavi.vmap.R.id.suggest_tab_history),
            new SuggestRes(0, R.string.suggest_tab_favorite, R.id.suggest_tab_favorite),
            new SuggestRes(0, R.string.suggest_tab_history, jp.co.draralor.walknavi.vmap.R.id.suggest_tab_history),
            new SuggestRes(0, R.string.suggest_tab_favorite, R.id.suggest_tab_favorite),
    };
    /**
     * レイアウト選択
     */
    private int dispType = 1;

    /**
     * 現在のリスト種類
     */
    private int currentSuggestKind = DK_HIST;
    /**
     * 初期リスト種類
     */
    private int suggestKindOnEmpty = DK_HIST;

    /**
     * Estimated from the search base position at each `start*` call and passed to every name
     * search.
     */
    private int defaultUserAreaCode = 0;//利用者エリアコード

    private PointInfo[] fixedPoiList = null; //初期表示でも表示する固定データリスト（自分の位置・自宅・勤務先のポイント）
    /**
     * Rebuilt by each `putSuggestInfo` call. Click positions and the static favorite helpers index
     * into it, and that count includes header rows.
     */
    private List<SuggestRow> listRows = null;
    private EditText editSearchKey = null;
    private View btnExit = null;
    /**
     * Text the edit box held when the page opened. `exitSuggest` compares it with the current text
     * to detect a cleared home or office registration, and `restorePrevPage` refills the box with
     * it.
     */
    private String startingEditText = null;
    /**
     * Address chosen at an intermediate level and waiting for confirmation with the done button.
     * While it is non-null, `getSuggestNames` only redraws the list.
     */
    private RouteDataFileInfo addrTempPoi = null;
    private boolean flagEditing = true; // falseの間はテキスト変更で検索しない

    private Dialog mDialog = null; // 遷移ダイアログ
    private int dlgActMode = SET_NDEF;// Suggestダイアグでメインとこのクラスとの受け渡し定数

    /**
     * Holds one saved page, so a point-setting screen opened on top of another can return to it
     * instead of closing the dialog.
     */
    RestoreInfo restoreInfo = new RestoreInfo();

    /**
     * Created with the constructing thread's looper, so posted runnables and the debounce timer
     * run on that thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Name-search request and receive counters; only a result whose request number is higher than
     * the last applied one is shown.
     */
    private int reqCnter = 0;
    private int recvCnter = 0;
    /**
     * The static counterparts for address searches, guarded by the class lock in `searchAddress`.
     */
    private static int reqAddrCnter;
    private static int recvAddrCnter;
    private static SuggestList thisObj = null;

    /**
     * Records this instance for the static helpers, then builds the dialog. `mDialog` is always
     * null at this point, so the block always runs.
     */
    public SuggestList() {
        thisObj = this;
        if (mDialog == null) {
            // ダイアログ生成
            mDialog = new Dialog(AppCmm.getActivity(), jp.co.draralor.walknavi.vmap.R.style.cmn_dialog);
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mDialog.setContentView(jp.co.draralor.walknavi.vmap.R.layout.suggest_dialog);
            mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // For station-bus-spot order, the bus and spot tabs exchange layout parameters, so
            // each takes the other's placement. `DISP_ORD_TYPE` must therefore be set before
            // construction for the tabs to match the list order.
            if (DISP_ORD_TYPE == DISP_ORD_STA_BUS_SPOT) {
                View busView = mDialog.findViewById(jp.co.draralor.walknavi.vmap.R.id.suggest_tab_bus);
                View spotView = mDialog.findViewById(jp.co.draralor.walknavi.vmap.R.id.suggest_tab_spot);
                ViewGroup.LayoutParams busViewParam = busView.getLayoutParams();
                ViewGroup.LayoutParams spotViewParam = spotView.getLayoutParams();
                busView.setLayoutParams(spotViewParam);
                spotView.setLayoutParams(busViewParam);
            }
            // Attaches the text watcher and the done button only once per dialog, because
            // `initComponents` runs again on every start and restore.
            initEditSearchEditAndButton(mDialog.getContext());
        }
    }

    public static void setDispOrder(int dispOrder) {
        DISP_ORD_TYPE = dispOrder;
    }

    public static void setLogId(int inLogid) {
        logId = inLogid;
    }

    /**
     * Stores the shared search library, URLs and debounce delay, then notifies `SuggestModuleIF`;
     * this must run before any instance starts a search.
     */
    public static void init(PoiSearchLib poiSearchLibIn, String addrNameUrl, String addrCodeUrl, int delayMsec) {
        poiSearchLib = poiSearchLibIn;
        URL_SEARCH_ADDR_NAME = addrNameUrl;
        URL_SEARCH_ADDR_CODE = addrCodeUrl;
        REQUEST_DELAY_MSEC = delayMsec;
        SuggestModuleIF.onCreate();
    }

    // Suggest表示状態
    public boolean isShowing() {
        return (mDialog != null && mDialog.isShowing());
    }

    /**
     * Opens point search on the history tab. The user's own location is not copied into the box,
     * so the box starts empty for it; `initComponents` still gets a non-null text and shows the
     * search box.
     */
    public void startSuggest(PointInfo defPoint, int actMode) {
        String defName = "";
        dlgActMode = actMode;
        // An empty search box will return to the history list, via `resetSuggestRes`.
        suggestKindOnEmpty = currentSuggestKind = DK_HIST;

        // A normal start discards any saved page, so closing always dismisses the dialog.
        restoreInfo.clear();
        defaultUserAreaCode = poiSearchLib.estimateAreaCode(CommModuleIF.getSearchBaseLatLon());

        if (defPoint != null && !defPoint.isUserLoc())
            defName = defPoint.getNameOrg();
        initComponents(defName, true);
        showTabLayer(TAB_HIST_FAVORITE);
        putSuggestInfo(mDialog.getContext());
        showThemedDialog();
    }

    /**
     * Opens directly on the address list and starts an address search for `defName`. With empty
     * text, `searchAddress` resets to the address kind set just above. The keyboard is not raised
     * automatically here.
     */
    public void startSuggestAddress(String defName, int actMode) {
        dlgActMode = actMode;
        suggestKindOnEmpty = currentSuggestKind = DK_ADDR;

        restoreInfo.clear();
        defaultUserAreaCode = poiSearchLib.estimateAreaCode(CommModuleIF.getSearchBaseLatLon());

        initComponents(defName, false);
        showTabLayer(TAB_SUGGESTS);
        searchAddress(mDialog.getContext(), null);
        showThemedDialog();
    }

    /**
     * Opens favorite management. A null text hides the search box and shows the favorite-manager
     * and settings buttons. In the over-limit mode, a warning dialog is shown on top.
     */
    public void startFavoriteMgr(int actMode) {
        dlgActMode = actMode;
        suggestKindOnEmpty = currentSuggestKind = DK_FAVO;

        restoreInfo.clear();
        defaultUserAreaCode = poiSearchLib.estimateAreaCode(CommModuleIF.getSearchBaseLatLon());

        initComponents(null, false);
        showTabLayer(TAB_HIST_FAVORITE);
        putSuggestInfo(mDialog.getContext());
        showThemedDialog();

        if (actMode == FAV_MGR_LIMIT) {
            SuggestModuleIF.showOverLimitDialog();
        }
    }

    /**
     * Opens point setting, prefilled with the given point's address. With `pushCurrent`, the
     * current page is saved first, so finishing returns to it.
     */
    public void startSettingPoint(int actMode, boolean pushCurrent, PointInfo defPoint) {
        String defName = "";
        if (pushCurrent) {
            // Must run before `dlgActMode` and `currentSuggestKind` are overwritten below, since
            // `set()` copies their current values.
            restoreInfo.set();
        } else {
            restoreInfo.clear();
        }

        dlgActMode = actMode;
        suggestKindOnEmpty = currentSuggestKind = DK_ADDR;

        defaultUserAreaCode = poiSearchLib.estimateAreaCode(CommModuleIF.getSearchBaseLatLon());

        if (defPoint != null)
            defName = defPoint.getAddress();

        initComponents(defName, true);
        showTabLayer(TAB_HIST_FAVORITE);
        putSuggestInfo(mDialog.getContext());
        showThemedDialog();
    }

    /**
     * Recolors the title bar, texts and icons from the current theme; it does nothing if any of
     * the four views is absent from the layout.
     */
    public void applyTheme() {
        View titleBackground = mDialog.findViewById(jp.co.draralor.walknavi.vmap.R.id.suggest_title_background);
        TextView tvFavMgr = mDialog.findViewById(jp.co.draralor.walknavi.vmap.R.id.suggest_fav_mgr);
        ImageButton btnBack = mDialog.findViewById(jp.co.draralor.walknavi.vmap.R.id.cmn_back_btn);
        ImageView btnSettings = mDialog.findViewById(jp.co.draralor.walknavi.vmap.R.id.suggest_settings);

        if (null == titleBackground || null == tvFavMgr || null == btnBack || null == btnSettings) {
            return;
        }

        Context context = titleBackground.getContext();
        Theme theme = ThemeManager.getTheme(AppPrefFile.getAppTheme());
        int primaryColor = ContextCompat.getColor(context, theme.get("COLOR_PRIMARY"));
        int accentColor = ContextCompat.getColor(context, theme.get("COLOR_ACCENT"));
        ContextCompat.getColor(context, theme.get("COLOR_SUGGEST_SEPARATOR"));
        titleBackground.setBackgroundColor(primaryColor);
        tvFavMgr.setTextColor(accentColor);
        editSearchKey.setTextColor(accentColor);
        editSearchKey.setBackgroundResource(theme.get("BACKGROUND_EDIT_TEXT"));
        btnBack.setImageResource(theme.get("ICON_BACK"));
        btnSettings.setImageResource(theme.get("ICON_SETTINGS"));

        // Rebuilds the clear button so its icon follows the theme too.
        ViewUtils.setupClearTextButton(editSearchKey, ContextUtils.getDrawable(context, theme.get("ICON_CLEAR_EDIT_TEXT"), 24));
    }

    private void showThemedDialog() {
        applyTheme();
        mDialog.show();
    }

    public void hide() {
        mDialog.hide();
    }

    /**
     * 前の画面に戻す
     */
    private void restorePrevPage() {
        restoreInfo.restore();
        if (dlgActMode == FAV_MGR || dlgActMode == FAV_MGR_LIMIT) {
            suggestKindOnEmpty = DK_FAVO;
            initComponents(null, false);
            showTabLayer(TAB_HIST_FAVORITE);
        } else {
            suggestKindOnEmpty = DK_HIST;
            initComponents(startingEditText, true);
            showTabLayer(TAB_HIST_FAVORITE);
        }
        putSuggestInfo(mDialog.getContext());
        mDialog.show();
    }

    /**
     * 全コントロールの初期化
     */
    private void initComponents(String defText, boolean downKeybord) {
        // キャンセル
        View btnCancel = mDialog.findViewById(jp.co.draralor.walknavi.vmap.R.id.cmn_back_btn);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitSuggest(null);
            }
        });

        // The hardware Back key ends the dialog the same way as the on-screen back button, and
        // consuming it keeps the dialog from closing on its own.
        mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_BACK) {
                    exitSuggest(null);
                    return true;
                }
                return false;
            }
        });

        // タブ押下設定
        addSuggestLabelListeners(mDialog.getContext());

        // 検索情報のクリア
        clearSearchInfos();

        // ラベルに付けるデータリストの取得
        loadHistoryFavoriteList(true);

        // 設定
        View btnSetting = mDialog.findViewById(jp.co.draralor.walknavi.vmap.R.id.suggest_settings);
        btnSetting.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SuggestModuleIF.showSettingsDialog();
            }
        });

        addrTempPoi = null;
        if (defText != null) {
            //目的地・途中の登録
            setFixedPoiList(5); // 5:ユーザ位置+home+office
            // The soft keyboard can only be raised once the dialog is on screen. A first show
            // waits for the show event, and an already visible dialog waits 500 ms.
            if (!mDialog.isShowing()) {
                //ダイアログが表示されていなければ表示時に呼び出す
                final boolean showIME = downKeybord;
                mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        showSoftInput(showIME);
                    }
                });
            } else {
                final boolean showIME = downKeybord;
                //表示中は遅延実行
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showSoftInput(showIME);
                    }
                }, 500);
            }
            addListViewListener(mDialog.getContext());

            startingEditText = defText;
            // Writes the text with the watcher's search suppressed, so opening the page does not
            // start a search.
            setEditSearchKey(defText);

            // 検索EditTextを設定
            editSearchKey.setVisibility(View.VISIBLE);
            editSearchKey.selectAll();
            editSearchKey.requestFocus();

            int resId = R.string.suggest_hint;
            // Home and office registration get their own hint; every other mode keeps the generic
            // one.
            switch (dlgActMode) {

                case SET_OFFICE: //勤務先設定
                    resId = jp.co.draralor.walknavi.vmap.R.string.suggest_hint_office;
                    break;
                case SET_HOME: //自宅設定
                    resId = jp.co.draralor.walknavi.vmap.R.string.suggest_hint_home;
                    break;
            }
            editSearchKey.setHint(resId);

            // 住所決定ボタン
            btnExit.setVisibility(View.GONE);

            // History and favorite tabs are visible only in search mode; favorite management hides
            // them and shows its own title button instead.
            suggestRes[DK_HIST].dataKindButton.setVisibility(View.VISIBLE);
            suggestRes[DK_FAVO].dataKindButton.setVisibility(View.VISIBLE);
            View btnFavMgr = mDialog.findViewById(jp.co.draralor.walknavi.vmap.R.id.suggest_fav_mgr);
            btnFavMgr.setVisibility(View.GONE);

            View btnSetting2 = mDialog.findViewById(jp.co.draralor.walknavi.vmap.R.id.suggest_settings);
            btnSetting2.setVisibility(View.GONE);
        } else {
            // Flag 4: home and office only, without the user location slot.
            setFixedPoiList(4); // 4:home+office
            // 検索EditTextを設定
            editSearchKey.setVisibility(View.GONE);

            // 住所決定ボタン
            btnExit.setVisibility(View.GONE);
            addListViewListener(mDialog.getContext());

            suggestRes[DK_HIST].dataKindButton.setVisibility(View.GONE);
            suggestRes[DK_FAVO].dataKindButton.setVisibility(View.GONE);
            View btnFavMgr = mDialog.findViewById(jp.co.draralor.walknavi.vmap.R.id.suggest_fav_mgr);
            btnFavMgr.setVisibility(View.VISIBLE);

            View btnSetting2 = mDialog.findViewById(jp.co.draralor.walknavi.vmap.R.id.suggest_settings);
            btnSetting2.setVisibility(View.VISIBLE);
        }
    }

    // 1:ユーザ位置, 2・4:home+office
    private void setFixedPoiList(int poiFlg) {
        fixedPoiList = new PointInfo[3];
        if (0 != (poiFlg & 1)) {
            fixedPoiList[0] = CommModuleIF.getUserLocPointInfo();
        }
        if (0 != (poiFlg & 0x06)) {

            boolean selectEnabled = (poiFlg & 4) != 0;
            //home
            fixedPoiList[1] = SuggestModuleIF.getFavHome(selectEnabled);
            //office
            fixedPoiList[2] = SuggestModuleIF.getFavOffice(selectEnabled);
        }
        // Tags each present fixed point, so its row is drawn as fixed data and `exitSuggest` can
        // report that a fixed point was chosen.
        for (PointInfo p : fixedPoiList) {
            if (p != null) {
                p.setTag(TAG_FIXED_POI); // タグセットするために必要
            }
        }
    }

    /**
     * Shows exactly one of the two tab layers; an unknown layer number hides both.
     */
    private void showTabLayer(int layerNo) {
        int[] viewLayer = new int[2];
        for (int i = 0; i < viewLayer.length; i++)
            viewLayer[i] = View.GONE;
        switch (layerNo) {
            case TAB_HIST_FAVORITE:
                viewLayer[0] = View.VISIBLE;
                break;
            case TAB_SUGGESTS:
                viewLayer[1] = View.VISIBLE;
                break;
        }
        mDialog.findViewById(jp.co.draralor.walknavi.vmap.R.id.suggest_tab_layer1).setVisibility(viewLayer[0]);
        mDialog.findViewById(jp.co.draralor.walknavi.vmap.R.id.suggest_tab_layer3).setVisibility(viewLayer[1]);
    }

    /**
     * Suggest検索ボックスの設定と検索ボタンのリスナー
     */
    private void initEditSearchEditAndButton(final Context context) {
        // 検索EditTextを設定
        editSearchKey = (EditText) mDialog.findViewById(jp.co.draralor.walknavi.vmap.R.id.suggest_edit);
        // サジェスト用のリスナー
        editSearchKey.addTextChangedListener(new TextWatcher() {

            Runnable mUpdateText = new Runnable() {
                public void run() {
                    // Checked again at run time, so a search scheduled before a programmatic text
                    // change does not run while the flag is off.
                    if (flagEditing) {
                        // Typing drops any address picked at an intermediate level and hides the
                        // done button.
                        setAddrTempPoi(null);
                        if (currentSuggestKind == DK_ADDR) {
                            searchAddress(context, null);
                        } else {
                            getSuggestNames(context, getEditText());
                        }
                    }
                }
            };

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable inStr) {
                // Programmatic `setText` calls happen with `flagEditing` false, so they never
                // schedule a search.
                if (flagEditing) {
                    LogEx.putLogF(logId, "post getSuggests %s", inStr.toString());
                    mHandler.removeCallbacks(mUpdateText);
                    mHandler.postDelayed(mUpdateText, REQUEST_DELAY_MSEC);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        // クリアボタンの設定
        Theme theme = ThemeManager.getTheme(AppPrefFile.getAppTheme());
        int iconId = theme.get("ICON_CLEAR_EDIT_TEXT");
        ViewUtils.setupClearTextButton(editSearchKey, ContextUtils.getDrawable(context, iconId, 24));

        btnExit = mDialog.findViewById(jp.co.draralor.walknavi.vmap.R.id.suggest_search_addr_done);
        btnExit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The done button commits the held intermediate address; it is only visible while
                // one is held.
                if (addrTempPoi != null) {
                    exitSuggest(addrTempPoi);
                }
            }
        });
    }

    /**
     * リスト選択時の呼び出し処理
     */
    private void addListViewListener(final Context context) {
        ListView listView = (ListView) mDialog.findViewById(jp.co.draralor.walknavi.vmap.R.id.suggest_list);
        // Touching the list hides the keyboard; returning false lets scrolling and item clicks
        // proceed.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                showSoftInput(false);
                return false;
            }

        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Header rows carry no route data and are ignored; in the over-limit favorite
                // mode, taps on data rows are ignored as well.
                SuggestRow suggestRow = listRows.get(position);

                RouteDataFileInfo routeData = suggestRow.getRouteData();

                if (routeData == null)
                    return;
                if (dlgActMode == SuggestList.FAV_MGR_LIMIT) {
                    return;
                }

                PointInfo poi = routeData.frPoi;

                // A route row, with a destination point, is chosen directly.
                if (routeData.toPoi != null) {
                    exitSuggest(routeData);
                } else {
                    // 住所
                    if (poi.getType() == 6 && poi.getAddressTag() != 0) {
                        if (poi
                                .getAddressTag() == ADDR_TAG_START_SEARCH) {//検索開始
                            // "Start search" row from the mixed list: switch to the address tab
                            // and search the current text.
                            currentSuggestKind = DK_ADDR;
                            setAddrTempPoi(null);
                            searchAddress(context, null);
                        } else if (poi
                                .getAddressTag() == ADDR_TAG_SEARCHING) {//検索中
                        } else if (poi
                                .getAddressTag() == ADDR_TAG_RESEARCH) {//再検索
                            // Clearing the remembered key lets `setSearchKey` accept the same text
                            // again, so the retry is not skipped as a repeat.
                            setAddrTempPoi(null);
                            suggestRes[DK_ADDR].setSearchKey("");
                            searchAddress(context, null);
                        } else {
                            // Drill-down: show the chosen level's name in the box, offer the done
                            // button, and search the next level by its code.
                            setAddrTempPoi(routeData);
                            searchAddress(context, poi.getPoiCode());
                        }
                    } else {
                        exitSuggest(routeData);
                    }
                }
            }
        });
    }

    /**
     * 検索タブの設定
     */
    private void addSuggestLabelListeners(final Context context) {
        // Each tab button carries its `DK_` index as its tag, which the shared listener reads back
        // on click.
        for (int i = DK_LABEL_BEGIN; i <= DK_LABEL_END; i++) {
            suggestRes[i].setResources(i);

            suggestRes[i].dataKindButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showSoftInput(false);
                    // ボタンに持たせておいたタグを取得します。
                    currentSuggestKind = (Integer) v.getTag();
                    View v_tabstyle_spot = mDialog.findViewById(jp.co.draralor.walknavi.vmap.R.id.suggest_tabsw_spot);
                    // The spot switch is enabled only while a route list is shown, per
                    // `setKindButtonsEnabled`. Picking history or favorites then stays in route
                    // mode, moving to kind 6 or 7.
                    if (v_tabstyle_spot.isEnabled()) {
                        if (currentSuggestKind == DK_HIST) {
                            currentSuggestKind = DK_FRTO_HIST;
                        }
                        if (currentSuggestKind == DK_FAVO) {
                            currentSuggestKind = DK_FRTO_FAVO;
                        }
                    }

                    // Address and station/bus/spot tabs start a search for the current text;
                    // history and favorite tabs only redraw from loaded data.
                    if (currentSuggestKind == DK_ADDR) {
                        searchAddress(context, null);
                    } else if (currentSuggestKind >= DK_STA && currentSuggestKind <= DK_SPOT) {
                        // タブ選択に応じた検索の実行
                        getSuggestNames(context, getEditText());
                    }

                    putSuggestInfo(context);
                }
            });
        }

        final Button btnSwSpot = (Button) mDialog.findViewById(jp.co.draralor.walknavi.vmap.R.id.suggest_tabsw_spot);
        final Button btnSwRoute = (Button) mDialog.findViewById(jp.co.draralor.walknavi.vmap.R.id.suggest_tabsw_route);

        // Switching to point lists maps route kinds 6 and 7 back to 4 and 5. The route switch does
        // the reverse, and other kinds only toggle the buttons.
        btnSwSpot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                btnSwSpot.setEnabled(false);
                btnSwRoute.setEnabled(true);
                if (currentSuggestKind == DK_FRTO_HIST) {
                    currentSuggestKind = DK_HIST;
                }
                if (currentSuggestKind == DK_FRTO_FAVO) {
                    currentSuggestKind = DK_FAVO;
                }
                putSuggestInfo(context);
            }
        });
        btnSwRoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                btnSwSpot.setEnabled(true);
                btnSwRoute.setEnabled(false);
                if (currentSuggestKind == DK_HIST) {
                    currentSuggestKind = DK_FRTO_HIST;
                }
                if (currentSuggestKind == DK_FAVO) {
                    currentSuggestKind = DK_FRTO_FAVO;
                }
                putSuggestInfo(context);
            }
        });
    }

    /**
     * 履歴・お気に入りの初期化
     */
    private void loadHistoryFavoriteList(boolean loadh) {
        if (loadh) {
            //履歴リストの読み込み
            suggestRes[DK_HIST].poiList = SuggestModuleIF.getHistoryPoi();
            for (PointInfo p : suggestRes[DK_HIST].poiList) {
                p.setTag(TAG_HIST); // タグセットするために必要
            }
            suggestRes[DK_FRTO_HIST].frtoPoiList = SuggestModuleIF.getHistoryRoute();
        }
        //お気に入りリストの読み込み
        suggestRes[DK_FAVO].poiList = SuggestModuleIF.getFavoritePoi();
        suggestRes[DK_FRTO_FAVO].frtoPoiList = SuggestModuleIF.getFavoriteRoute();
    }

    // ダイアログ破棄
    private void exitSuggest(RouteDataFileInfo routeData) {
        if (dlgActMode == SET_NDEF) {
            if (!restoreInfo.isEmpty()) {
                restorePrevPage();
            } else {
                mDialog.dismiss();
            }
            return;
        }
        if (dlgActMode == FAV_MGR_LIMIT) {
            // The host can veto leaving over-limit favorite management, and the dialog then stays
            // open.
            if (!SuggestModuleIF.onExitFavoriteMgr())
                return;

            if (!restoreInfo.isEmpty()) {
                restorePrevPage();
            } else {
                mDialog.dismiss();
            }
            return;

        } else if (dlgActMode == SET_HOME || dlgActMode == SET_OFFICE) {
            PointInfo point = (routeData == null) ? null : routeData.frPoi;
            if (point == null) {
                // Backing out of home or office setting after erasing a prefilled name asks
                // whether to clear the registration, rather than closing silently.
                if (getEditText().equals("") && !startingEditText.equals("")) {
                    confirmRegPoiClearDialog();
                    return;
                }
            } else {
                SuggestModuleIF.onExitFavoriteRegPoi(dlgActMode, point);
            }
            if (!restoreInfo.isEmpty()) {
                restorePrevPage();
            } else {
                mDialog.dismiss();
            }
            return;

        }
        if (routeData == null) {
            // Backing out of point search with an empty box reports a null point, so the host can
            // clear that end; with text left in the box, nothing is reported.
            if (dlgActMode != FAV_MGR && getEditText().equals("")) {
                //検索データなし：ポイントなしでmainに通知
                SuggestModuleIF.onSelectPoi(null, dlgActMode == SET_FROM, false, false);
            }
            if (!restoreInfo.isEmpty()) {
                restorePrevPage();
            } else {
                mDialog.dismiss();
            }
            return;

        } else if (routeData.frPoi == null || routeData.frPoi.getLatLon() == null) {
            return; //緯度・経度なし：実行なし
        }

        //ルートリスト？
        if (routeData.toPoi != null) {
            // The second argument is true only when the route came from the route history list.
            SuggestModuleIF.onSelectRoute(routeData, currentSuggestKind == DK_FRTO_HIST);
        } else {
            PointInfo point = routeData.frPoi;

            // 再設定かを設定

            SuggestModuleIF.onSelectPoi(point, dlgActMode == SET_FROM,
                    dlgActMode == SET_FROM_OR_TO || dlgActMode == FAV_MGR,
                    (point.getTag() != TAG_FIXED_POI));
        }

        if (!restoreInfo.isEmpty()) {
            restorePrevPage();
        } else {
            mDialog.dismiss();
        }
    }

    /**
     * Asks whether to clear the home or office registration. OK clears it and closes; cancel puts
     * the starting text back.
     */
    private void confirmRegPoiClearDialog() {
        CommModuleIF.showOkCancelDialog(
                AppCmm.getString(jp.co.draralor.walknavi.vmap.R.string.suggest_msg_regpoi_clear, (dlgActMode == SET_HOME) ? AppCmm.getString(jp.co.draralor.map.R.string.cmn_name_home) : AppCmm.getString(jp.co.draralor.map.R.string.cmn_name_office)),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0,
                                        int arg1) {
                        SuggestModuleIF.onExitFavoriteRegPoi(dlgActMode, null);
                        if (!restoreInfo.isEmpty()) {
                            restorePrevPage();
                        } else {
                            mDialog.dismiss();
                        }
                        return;
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0,
                                        int arg1) {
                        // Posted so the text is restored after the dialog callback returns;
                        // `setEditSearchKey` keeps it from starting a search.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                setEditSearchKey(startingEditText);
                            }
                        });
                    }
                });
    }

    /**
     * Turning `flagEditing` off around `setText` works because `afterTextChanged` runs inside that
     * call, before the flag is turned back on.
     */
    private void setEditSearchKey(String text) {
        flagEditing = false;
        editSearchKey.setText(text);
        flagEditing = true;
    }

    // 住所データ選択時にEditTextへ名称をセット
    private void setAddrTempPoi(RouteDataFileInfo routeData) {
        addrTempPoi = routeData;
        if (addrTempPoi != null) {
            PointInfo point = routeData.frPoi;
            setEditSearchKey(point.getName());
        }
        btnExit.setVisibility(routeData != null ? View.VISIBLE : View.GONE);
    }

    /**
     * 住所のサジェスト
     */
    private void searchAddress(final Context context, final String addrCode) {
        final String addrStr = getEditText();
        if (addrStr.equals("")) {
            resetSuggestRes(context);
        } else {
            // The code, when present, is the remembered key, so selecting the same level twice
            // with unchanged text does not search again.
            String prevSearchKey = addrCode == null ? addrStr : addrCode;
            if (!suggestRes[DK_ADDR].setSearchKey(prevSearchKey))
                return; //同じキーの場合、リロードしない

            // A "searching" row is shown at once, while the request runs off the UI thread.
            suggestRes[DK_ADDR].poiList = getSearchAddrPoiInfo(ADDR_TAG_SEARCHING);
            putSuggestInfo(context);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    int reqId;
                    PointInfo[] pointInfos;

                    // 住所検索
                    if (addrCode == null) {//住所名から検索
                        // Both branches take the next request number before the network call; the
                        // number decides later whether this result may still be shown.
                        reqId = ++reqAddrCnter;
                        LatLon currentLatLon = CommModuleIF.getUserLatLon();//ユーザの位置
                        pointInfos = poiSearchLib.searchAddrByName(URL_SEARCH_ADDR_NAME, addrStr,
                                MAX_SUGGEST_ADDR_NAME, currentLatLon);
                    } else {
                        reqId = ++reqAddrCnter;
                        pointInfos = poiSearchLib.searchAddrByCode(URL_SEARCH_ADDR_CODE, addrCode, MAX_SUGGEST_ADDR_CODE);
                    }

                    synchronized (SuggestList.class) {
                    // Results are applied only if no newer request has already been applied. For
                    // example, if request 3 returns before request 2, request 2 finds
                    // `recvAddrCnter` at 3 and is dropped.
                    if (recvAddrCnter < reqId) {
                        recvAddrCnter = reqId;
                        suggestRes[DK_ADDR].poiList = pointInfos;

                        if (suggestRes[DK_ADDR].poiList == null) {
                            poiSearchLib.getSearchErrorCode();
                            // 取得できなかった場合は"再検索"のデータを付けます。
                            suggestRes[DK_ADDR].poiList = getSearchAddrPoiInfo(ADDR_TAG_RESEARCH);
                        }

                        // The list is redrawn on the UI side, because views must not be touched
                        // from this worker thread.
                        AppCmm.postTaskAction(new Runnable() {
                            @Override
                            public void run() {
                                putSuggestInfo(context);
                            }
                        });
                    }
                    }
                }
            }).start();
        }
    }

    /**
     * 住所検索の状態を表示するデータを作成
     */
    private PointInfo[] getSearchAddrPoiInfo(int status) {
        PointInfo[] poiInfo = new PointInfo[1];
        poiInfo[0] = new PointInfo();

        poiInfo[0].setType(6);
        poiInfo[0].setAddressTag(status);
        poiInfo[0].setPoiCode("");

        int resId = R.string.suggest_addr_research;
        switch (status) {
            case ADDR_TAG_START_SEARCH:
                resId = R.string.suggest_addr_start_search;
                break;
            case ADDR_TAG_SEARCHING:
                resId = R.string.suggest_addr_searching;
                break;
            case ADDR_TAG_RESEARCH:
                resId = R.string.suggest_addr_research;
                break;
        }
        poiInfo[0].setTypeAndName(6, AppCmm.getString(resId));
        return poiInfo;
    }

    /**
     * 駅・バス・スポット・住所の検索情報をクリア
     */
    private void clearSearchInfos() {
        // Indexes 0..3, station through address: clearing each remembered key means the next
        // search for any text runs again.
        for (int id = DK_STA; id <= DK_ADDR; id++) {
            suggestRes[id].clearSearchInfo();
        }
    }

    /**
     * サジェストテキストを空にしたときの動作
     */
    private void resetSuggestRes(Context context) {
        clearSearchInfos();
        currentSuggestKind = suggestKindOnEmpty;
        putSuggestInfo(context);
    }

    /**
     * Suggestデータの取得
     */
    private void getSuggestNames(final Context context, final String searchKey) {
        //住所選択中は再表示のみ
        if (addrTempPoi != null) {
            putSuggestInfo(context);
            return;
        }
        //検索キーが空の場合、初期リストを表示
        if (searchKey.equals("")) {
            resetSuggestRes(context);
            return;
        }

        if (currentSuggestKind < DK_STA || currentSuggestKind > DK_ADDR) {
            currentSuggestKind = DK_MIXED;
        }

        //駅リストは先に検索して表示
        if (currentSuggestKind == DK_STA || currentSuggestKind == DK_MIXED) {
            // The search library takes one limit per station, bus and spot slot, and a 0 limit
            // leaves that slot out. Stations are searched here, on the calling thread, and shown
            // first.
            int[] searchLimit = {
                    (currentSuggestKind == DK_STA) ? MAX_SUGGEST_STA_BUS_SPOT
                            : MAX_SUGGEST_MIXED, 0, 0};

            PointInfo[][] suggests = poiSearchLib.searchByNames(false, searchKey, defaultUserAreaCode,
                    CommModuleIF.getSearchBaseLatLon(), searchLimit);

            suggestRes[DK_STA].poiList = suggests[DK_STA];
            putSuggestInfo(context);
            // In the station tab the work ends here; the mixed list continues with bus and spot in
            // the background.
            if (currentSuggestKind == DK_STA) {
                return;
            }
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                long startTM = System.currentTimeMillis();
                PointInfo[][] suggests = null;
                int[] searchLimit = {0, 0, 0};
                // Stays 0 when the search is skipped as a repeated key, so the `recvCnter <
                // currentReq` check below rejects it and nothing is overwritten.
                int currentReq = 0;

                if (currentSuggestKind == DK_MIXED) {
                    //混合検索
                    currentReq = ++reqCnter;
                    searchLimit[1] = MAX_SUGGEST_MIXED;
                    searchLimit[2] = MAX_SUGGEST_MIXED;
                    suggests = poiSearchLib.searchByNames(true, searchKey, defaultUserAreaCode,
                            CommModuleIF.getSearchBaseLatLon(), searchLimit);
                } else {
                    //ラベル毎の検索
                    if (suggestRes[currentSuggestKind].setSearchKey(searchKey)) //False=同じキーの場合、リロードしない
                    {
                        currentReq = ++reqCnter;
                        // Only the selected tab's slot gets a limit, such as index 1 for bus, so
                        // only that list is requested and later replaced.
                        searchLimit[currentSuggestKind] = MAX_SUGGEST_STA_BUS_SPOT;
                        suggests = poiSearchLib.searchByNames(true, searchKey, defaultUserAreaCode,
                                CommModuleIF.getSearchBaseLatLon(), searchLimit);
                    }
                }

                synchronized (SuggestList.this) {
                if (recvCnter < currentReq) {
                    recvCnter = currentReq;
                    // Copies only the slots that were requested, leaving the station list from the
                    // synchronous step in place.
                    if (searchLimit[DK_BUS] > 0)
                        suggestRes[DK_BUS].poiList = suggests[DK_BUS];
                    if (searchLimit[DK_SPOT] > 0)
                        suggestRes[DK_SPOT].poiList = suggests[DK_SPOT];
                    long endTM = System.currentTimeMillis();
                    LogEx.putLogF(logId, "getSuggests key=%s time=%.3f",
                            searchKey, ((float) (endTM - startTM)) / 1000);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            putSuggestInfo(context);
                        }
                    });
                }
                }
            }
        }).start();
    }

    /**
     * Disables the button of the list being shown, so it reads as selected. Route kinds 6 and 7
     * map to buttons 4 and 5 by subtracting 2. The mixed kind, -1, matches no button and leaves
     * them all enabled. The point/route switch buttons are set the same way.
     */
    private void setKindButtonsEnabled() {
        int currentKind = (currentSuggestKind < DK_FRTO_HIST) ? currentSuggestKind
                : (currentSuggestKind - 2);
        boolean isFormItem = false;
        for (int id = DK_LABEL_BEGIN; id <= DK_LABEL_END; id++) {
            suggestRes[id].dataKindButton.setEnabled(id != currentKind);
        }

        if (currentSuggestKind == DK_FRTO_HIST
                || currentSuggestKind == DK_FRTO_FAVO)
            isFormItem = true;

        mDialog.findViewById(jp.co.draralor.walknavi.vmap.R.id.suggest_tabsw_spot).setEnabled(isFormItem);
        mDialog.findViewById(jp.co.draralor.walknavi.vmap.R.id.suggest_tabsw_route).setEnabled(!isFormItem);
    }

    /**
     * 画面にサジェストリストを貼り付け
     */
    private void putSuggestInfo(Context context) {
        // リストを初期化
        listRows = new ArrayList<SuggestRow>();

        // 更新されていたら履歴・お気に入りを取得し直す
        if (SuggestList.favUpdated) {
            SuggestList.favUpdated = false;
            loadHistoryFavoriteList(false);
        }
        // 駅などの種別を表すタブ切り替えボタンの有効・無効を選択中の種別に応じて切り替える
        setKindButtonsEnabled();

        if (currentSuggestKind == DK_MIXED) // 混合リスト
        {
            showTabLayer(TAB_SUGGESTS);

            // In the mixed list the address section is always a single "start search" row;
            // addresses are fetched only after that row is tapped.
            suggestRes[DK_ADDR].poiList = getSearchAddrPoiInfo(ADDR_TAG_START_SEARCH);
            // Section order follows `DISP_ORD_TYPE`; a value other than 1 or 2 leaves only the
            // address section.
            switch (DISP_ORD_TYPE) {
                case DISP_ORD_STA_BUS_SPOT:// 駅・バス・スポット順
                    putSuggestData(suggestRes[DK_STA], 10);
                    putSuggestData(suggestRes[DK_BUS], 10);
                    putSuggestData(suggestRes[DK_SPOT], 10);
                    break;
                case DISP_ORD_STA_SPOT_BUS:// 駅・スポット・バス順
                    putSuggestData(suggestRes[DK_STA], 10);
                    putSuggestData(suggestRes[DK_SPOT], 10);
                    putSuggestData(suggestRes[DK_BUS], 10);
                    break;
            }
            putSuggestData(suggestRes[DK_ADDR], 10);
        } else if (currentSuggestKind == DK_HIST || currentSuggestKind == DK_FAVO) { //履歴・お気に入り
            // Point history and favorites are preceded by the fixed points (user location, home,
            // office) without a section header.
            if (fixedPoiList != null)
                putSuggestList(fixedPoiList, fixedPoiList.length);
            showTabLayer(TAB_HIST_FAVORITE);
            putSuggestData(suggestRes[currentSuggestKind], MAX_SUGGEST_HIST_FAV);
        } else if (currentSuggestKind == DK_FRTO_HIST || currentSuggestKind == DK_FRTO_FAVO) { //履歴・お気に入りルート
            showTabLayer(TAB_HIST_FAVORITE);
            putSuggestData(suggestRes[currentSuggestKind], MAX_SUGGEST_HIST_FAV_FRTO);
        } else if (currentSuggestKind >= DK_STA && currentSuggestKind <= DK_ADDR) {
            showTabLayer(TAB_SUGGESTS);
            putSuggestData(suggestRes[currentSuggestKind], MAX_SUGGEST);
        } else {
            // Any other kind is logged, and the current adapter is left in place.
            LogEx.putErrorLogF(logId, "error: currentSuggestKind=%d",
                    currentSuggestKind);
            return;
        }

        SuggestArrayAdapter adapter = new SuggestArrayAdapter(
                context, 0, listRows);
        // 2:お気に入り管理用レイアウト, 1:通常レイアウト
        adapter.setLayoutType((dlgActMode == FAV_MGR || dlgActMode == FAV_MGR_LIMIT)
                ? 2
                : 1);

        ListView listView = (ListView) mDialog.findViewById(jp.co.draralor.walknavi.vmap.R.id.suggest_list);
        listView.setAdapter(adapter);
    }

    /**
     * 画面にサジェストデータを貼り付け
     */
    private void putSuggestData(SuggestRes suggestRes, int maxCount) {
        // 見出しを付ける
        final SuggestRow suggestRow = new SuggestRow();
        suggestRow.setDataType(0);
        suggestRow.setText(suggestRes.dataKindName);
        listRows.add(suggestRow);

        // データをセットする
        if (suggestRes.frtoPoiList == null) {
            int count = suggestRes.poiList == null ? 0 : suggestRes.poiList.length;
            if (count <= maxCount)
                maxCount = count;
            putSuggestList(suggestRes.poiList, maxCount);
        } else {
            int count = suggestRes.frtoPoiList == null ? 0 : suggestRes.frtoPoiList.length;
            if (count <= maxCount)
                maxCount = count;
            putSuggestList(suggestRes.frtoPoiList, maxCount);
        }
    }

    /**
     * サジェストリストを作成。listRowsにデータを追加
     */
    private void putSuggestList(PointInfo[] poiList, int maxCount) {
        // `maxCount` must not exceed the array length; the callers clamp it, and null slots such
        // as absent fixed points are skipped.
        for (int i = 0; i < maxCount; i++) {
            PointInfo point = poiList[i];
            if (point == null)
                continue;

            final SuggestRow suggestRow = new SuggestRow();

            // 2:固定データ, 1:通常データ
            if (point.getTag() == TAG_FIXED_POI)
                suggestRow.setDataType(2);
            else
                suggestRow.setDataType(1);

            String addrStr = null;

            int imgId = jp.co.draralor.walknavi.vmap.R.drawable.sgr_style01_sgr_address;
            // Picks the icon by the extended type and, for most place kinds, shows the address as
            // the second line. The current location gets no address line, and unmatched types keep
            // the address icon.
            switch (point.getTypeEx()) {
                case 2: /* 駅 */
                    imgId = jp.co.draralor.walknavi.vmap.R.drawable.sgr_style01_sgr_station;
                    addrStr = point.getAddress();
                    break;
                case 102: /* 港湾 */
                    imgId = jp.co.draralor.walknavi.vmap.R.drawable.sgr_style01_sgr_ferry;
                    addrStr = point.getAddress();
                    break;
                case 101: /* 空港 */
                    imgId = jp.co.draralor.walknavi.vmap.R.drawable.sgr_style01_sgr_airport;
                    addrStr = point.getAddress();
                    break;
                case 8: /* 自宅 */
                    imgId = jp.co.draralor.walknavi.vmap.R.drawable.sgr_style01_sgr_home;
                    addrStr = point.getAddress();
                    break;
                case 9: /* 勤務先 */
                    imgId = jp.co.draralor.walknavi.vmap.R.drawable.sgr_style01_sgr_office;
                    addrStr = point.getAddress();
                    break;
                case 7: /* 現在地 */
                    imgId = jp.co.draralor.walknavi.vmap.R.drawable.sgr_style01_sgr_current;
                    break;
                case 4: /* バスの停留所 */
                    imgId = jp.co.draralor.walknavi.vmap.R.drawable.sgr_style01_sgr_bus;
                    addrStr = point.getAddress();
                    break;
                case 6: /* 住所 */
                    // Inside the address tab, address rows have no icon.
                    if (currentSuggestKind == DK_ADDR)
                        imgId = 0;
                    // 3:メッセージ行
                    if (point.getAddressTag() >= ADDR_TAG_START_SEARCH)
                        suggestRow.setDataType(3);
                    break;
                case 5: /* スポット */
                    imgId = jp.co.draralor.walknavi.vmap.R.drawable.sgr_style01_sgr_spot;
                    addrStr = point.getAddress();
                    break;
                default:
                    break;

            }
            suggestRow.setImgKindIcon(imgId);
            // Drives the favorite star on the row.
            suggestRow.setStartFlg(SuggestModuleIF.isFavoritePoi(point));

            if (dispType == 1) // 簡素化
            {
                suggestRow.setText(point.getName());
                suggestRow.setAddr(addrStr);
            } else {
                // Detailed layout: a single text combining name, the `getYomi` value in brackets,
                // prefecture, city and, when known, coordinates.
                String addrLatlon = point.getLatLon() != null ? String.format("(@%s)", point.getLatLon().toDegreeString()) : "";
                addrStr = point.getName() + AppCmm.getString(jp.co.draralor.map.R.string.cmn_mark_lp) + point.getYomi() + AppCmm.getString(jp.co.draralor.map.R.string.cmn_mark_rp)
                        + point.getPrefName() + AppCmm.getString(jp.co.draralor.map.R.string.cmn_mark_spc) + point.getCityName() + AppCmm.getString(jp.co.draralor.map.R.string.cmn_mark_spc) + addrLatlon;
                suggestRow.setText(addrStr);
            }

            // A point row is wrapped as a route with no destination, which is how the click
            // handler tells points from routes.
            suggestRow.setRouteData(new RouteDataFileInfo(point, null));
            listRows.add(suggestRow);
        }
    }

    /**
     * フレトレリストを作成。listRowsにデータを追加
     */
    private void putSuggestList(RouteDataFileInfo[] poiList, int maxCount) {
        for (int i = 0; i < maxCount; i++) {
            // The `instanceof` check also skips null entries in the array.
            if (poiList[i] instanceof RouteDataFileInfo) {
                RouteDataFileInfo frtoPoi = poiList[i];

                final SuggestRow suggestRow = new SuggestRow();

                suggestRow.setDataType(1);
                suggestRow.setImgKindIcon(0);

                suggestRow
                        .setStartFlg(frtoPoi.favFlag);

                if (frtoPoi == null)
                    return;

                // 通常置き換え
                String addrStr = frtoPoi.frPoi.getName() + " \u301c " + frtoPoi.toPoi.getName();

                suggestRow.setText(addrStr);
                if (currentSuggestKind != DK_FRTO_FAVO) {
                    String addrDate = CommModuleIF.formatSearchedDatetime(
                            frtoPoi.searchedDatetime);
                    suggestRow.setAddr(addrDate);
                }

                suggestRow.setRouteData(frtoPoi);
                listRows.add(suggestRow);
            }
        }
    }

    /**
     * 画面表示状態中のEditTextから入力状態の文字列を取得
     *
     * @return 入力された文字列
     */
    private String getEditText() {
        String searchKey = "";
        EditText editText = editSearchKey;
        if (editText != null) {
            searchKey = editText.getText().toString();
        }
        return searchKey;
    }

    /**
     * Raises or hides the keyboard for the search box; without an edit box it does nothing.
     */
    private void showSoftInput(boolean show) {
        EditText editText = editSearchKey;
        if (editText != null) {
            if (show) {
                AppUtils.showSoftInput(mDialog.getContext(), editSearchKey);
            } else {
                AppUtils.hideSoftInput(mDialog.getContext(), editSearchKey);
            }
        }
    }

    /**
     * Called with a list position from outside this class, acting on the most recently constructed
     * instance. Header rows have no route data and return false. On success it marks favorites for
     * reload at the next redraw and invalidates the list.
     */
    public static boolean favoriteItemSet(int position, boolean flg) {
        boolean result = false;
        final SuggestRow suggestRow = thisObj.listRows.get(position);
        RouteDataFileInfo routeData = suggestRow.getRouteData();
        if (routeData != null) {
            if (routeData.toPoi != null)
                result = SuggestModuleIF.onChangeFavRoute(routeData, flg);
            else {
                result = SuggestModuleIF.onChangeFavPoi(routeData.frPoi, flg);
            }
        }
        if (result) {
            favUpdated = true;
            ListView listView = thisObj.mDialog.findViewById(jp.co.draralor.walknavi.vmap.R.id.suggest_list);
            listView.invalidate();
        }
        return result;
    }

    /**
     * Removes a favorite point or route at a list position, ignoring the change result. It reloads
     * favorites immediately and deletes the row from `listRows`; header rows are left alone.
     */
    public static void removeListRow(int position) {
        final SuggestRow suggestRow = thisObj.listRows.get(position);
        RouteDataFileInfo routeData = suggestRow.getRouteData();
        if (routeData != null) {
            if (routeData.toPoi != null)
                SuggestModuleIF.onChangeFavRoute(routeData, false);
            else
                SuggestModuleIF.onChangeFavPoi(routeData.frPoi, false);
            thisObj.loadHistoryFavoriteList(false);
            thisObj.listRows.remove(position);
        }
    }

    /**
     * One list slot: its label, the point or route results, the last search key used, and the tab
     * button.
     */
    public class SuggestRes {
        int dataKind;
        String dataKindName;
        PointInfo[] poiList;
        RouteDataFileInfo[] frtoPoiList;
        String prevSearchKey;
        int dataKindButtonId;
        Button dataKindButton;

        /**
         * The label text is read from resources once, at construction; the button is bound later
         * by `setResources`.
         */
        public SuggestRes(int dataKind, int dataKindNameId, int dataKindButtonId) {
            this.dataKind = dataKind;
            this.poiList = null;
            this.prevSearchKey = "";
            this.dataKindName = AppCmm.getString(dataKindNameId);
            this.dataKindButtonId = dataKindButtonId;

            this.dataKindButton = null;
        }

        /**
         * Binds the tab button and stores the slot index as its tag, which the tab click listener
         * casts back to `Integer`.
         */
        public void setResources(int suggestResId) {
            if (dataKindButtonId > 0) {
                this.dataKindButton = (Button) mDialog.findViewById(dataKindButtonId);
                this.dataKindButton.setTag(suggestResId);
            }
        }

        /**
         * Emptying the remembered key guarantees that the next `setSearchKey` call with any text
         * returns true.
         */
        public void clearSearchInfo() {
            this.poiList = null;
            this.prevSearchKey = "";
        }


        /**
         * サジェスト検索キーワードをセットして有効であればtrueを返す。
         * すでに同じキーワードであるときは無効とし、falseを返す。
         * @param searchKey
         */
        public boolean setSearchKey(String searchKey) {
            // Comparing with the stored key also suppresses repeated empty-string keys right after
            // a clear.
            if (this.prevSearchKey.equals(searchKey))
                return false;
            this.prevSearchKey = searchKey;
            return true;
        }
    }

    /**
     * Saves one page's mode, kind and starting text; a saved mode of `SET_NDEF` counts as nothing
     * saved.
     */
    private class RestoreInfo {
        int restoreDlgActMode = SET_NDEF;// Suggestダイアグでメインとこのクラスとの受け渡し定数
        int restoreSuggestKind = -2;
        String restoreStartingEditText = "";

        RestoreInfo() {
        }

        boolean isEmpty() {
            return restoreDlgActMode == SET_NDEF;
        }

        /**
         * Only the mode is reset; the other fields are ignored while the mode is `SET_NDEF`.
         */
        void clear() {
            restoreDlgActMode = SET_NDEF;

        }

        void set() {
            restoreDlgActMode = dlgActMode;
            restoreSuggestKind = currentSuggestKind;
            restoreStartingEditText = startingEditText;
        }

        /**
         * Copies the saved values back into the outer instance and clears the save, so a page can
         * be returned to only once.
         */
        void restore() {
            dlgActMode = restoreDlgActMode;// Suggestダイアグでメインとこのクラスとの受け渡し定数
            currentSuggestKind = restoreSuggestKind;
            startingEditText = restoreStartingEditText;

            clear();
        }
    }

}
