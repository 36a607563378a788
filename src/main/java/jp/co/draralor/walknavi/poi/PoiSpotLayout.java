/*
 * Builds the spot search screen and switches between its display modes. initViews finds the views
 * through AppCmm and sizes square buttons from the screen width. It fills the search grid with two
 * fixed buttons, one button per visible category, spacer cells and a final edit button, then calls
 * updateLayout. All state is static: viewType, set by setViewType or by the toggle button, decides
 * which of the title bar, toggle button and category panel updateLayout shows. Each layout change
 * also realigns the map items. titleCaption is read inside updateLayout, so setTitle must run
 * before initViews or a toggle for the current title to appear.
 */
package jp.co.draralor.walknavi.poi;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.gridlayout.widget.GridLayout;

import jp.co.draralor.libs.comm.AppUtils;
import jp.co.draralor.map.MapView;
import jp.co.draralor.walknavi.AppCmm;
import jp.co.draralor.walknavi.BaseLayout;
import jp.co.draralor.walknavi.settings.AppPrefFile;
import jp.co.draralor.walknavi.vmap.R;

public class PoiSpotLayout {

    /**
     * These are the view modes read by updateLayout's switch. DEFAULT_VIEW hides the title bar and
     * shows the search back button and the panel, and it leaves showButton as it was.
     */
    public static final int TITLE_ONLY_VIEW = 0;
    public static final int PANEL_OFF_VIEW = 1;
    public static final int PANEL_ON_VIEW = 2;
    public static final int DEFAULT_VIEW = -1;
    /**
     * An unset static int is 0, so the screen starts in TITLE_ONLY_VIEW until setViewType is
     * called.
     */
    private static int viewType;
    private static String titleCaption;
    /**
     * updateLayout rewrites these flags on each call; showButton is only read when showTitle is
     * true.
     */
    private static boolean showTitle = false;
    private static boolean showButton = true;
    private static boolean showPanel = true;
    /**
     * The grid column count also drives the button width and the spacer count. padding is in
     * scaled pixels and is converted with scaledDensity.
     */
    private static int gridCols = 6;
    private static int padding = 8;

    public static void setViewType(int type) {
        viewType = type;
    }

    public static int getViewType() {
        return viewType;
    }

    public static void setTitle(String title) {
        titleCaption = title;
    }

    public static void initViews(Activity activity) {
        LayoutInflater inflater = activity.getLayoutInflater();
        ImageView spotButtonView = null;
        LinearLayout.LayoutParams params;

        final EditText searchSpotEdit = (EditText) AppCmm.findViewById(R.id.searchEditText);
        ImageButton searchSpotButton = (ImageButton) AppCmm.findViewById(R.id.searchButton);
        GridLayout menuLayout = (GridLayout) AppCmm.findViewById(R.id.searchMenuGridLayout);


        // 画面幅からボタンの幅をセット
        DisplayMetrics dm = AppCmm.getContext()
                .getResources()
                .getDisplayMetrics();
        // Worked example: padding 8 at scaledDensity 3.0 gives 24 px, so on a 1080 px wide screen
        // each square button is (1080 - 24) / 6 = 176 px. Integer division drops any remainder.
        int correct = (int) (padding * dm.scaledDensity);
        int ww = (dm.widthPixels - correct) / gridCols;
        params = new LinearLayout.LayoutParams(ww, ww);

        // 戻るボタン
        BaseLayout.createBackButton(R.id.searchBackButton);
        // Both back buttons are wired here. updateLayout only controls whether searchBackButton is
        // visible.
        BaseLayout.createBackButton(R.id.asearch_title_back);

        // 上下ボタン
        ImageButton toggleButton = (ImageButton) AppCmm.findViewById(R.id.asearch_toggle);
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From PANEL_OFF_VIEW the toggle expands the panel. From any other mode, including
                // TITLE_ONLY_VIEW and DEFAULT_VIEW, it goes to PANEL_OFF_VIEW. Any open POI popup
                // is then closed and the layout is reapplied.
                if (viewType == PANEL_OFF_VIEW) {
                    viewType = PANEL_ON_VIEW;
                }
                else {
                    viewType = PANEL_OFF_VIEW;
                }

                // ポップアップ表示中なら閉じる
                if (AppCmm.isPoiPopupShowing()) AppCmm.dismissPoiPopup(false);
                // コントロータ位置合わせ
                updateLayout();
            }
        });

        // デバッグモード変更
        final View.OnClickListener clickQuot = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = searchSpotEdit.getText().toString();
                checkDebugKey(text);
            }

            // Only an exact, case-sensitive match of one of the two phrases changes debug mode:
            // "on" gives level 1 and enables it, "off" gives level 2 and disables it. The method
            // returns true when a phrase was recognised.
            private boolean checkDebugKey(String text) {
                int debugLevel = 0;
                if (text.equals("debug optmenu on")) {
                    debugLevel = 1;
                }
                if (text.equals("debug optmenu off")) {
                    debugLevel = 2;
                }
                if (debugLevel > 0) {
                    AppCmm.setDebugMode(debugLevel == 1);
                }
                return debugLevel != 0;
            }
        };
        // This listener is shared with the category buttons, which carry category codes as tags.
        // onClick reads only the edit text, so the tag does not change what it does.
        searchSpotButton.setTag(0);
        searchSpotButton.setOnClickListener(clickQuot);

        {
            {
                // 駅
                spotButtonView = (ImageView) inflater.inflate(R.layout.asearch_spot_button, null);
                // Station and bus always take the first two grid cells, before any category.
                spotButtonView.setImageResource(R.drawable.sgr_style01_sgr_station_btn);  // 駅
                spotButtonView.setLayoutParams(params);
                spotButtonView.setBackgroundResource(R.drawable.xml_spot_category_button);
                spotButtonView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {}
                });
                menuLayout.addView(spotButtonView);
                // バス
                spotButtonView = (ImageView) inflater.inflate(R.layout.asearch_spot_button, null);
                spotButtonView.setImageResource(R.drawable.sgr_style01_sgr_bus_btn);  // バス
                spotButtonView.setBackgroundResource(R.drawable.xml_spot_category_button);
                spotButtonView.setLayoutParams(params);
                spotButtonView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {}
                });
                menuLayout.addView(spotButtonView);
            }

            // カテゴリ
            for (SpotCategory category : CategoryMgr.getCategoryList()) {
                // Hidden categories are skipped entirely, so they leave no empty cell in the grid.
                if (!category.visible) continue;
                spotButtonView = (ImageView) inflater.inflate(R.layout.asearch_spot_button, null);
                spotButtonView.setBackgroundResource(R.drawable.xml_spot_category_button);
                spotButtonView.setImageResource(category.searchBtnResId);
                spotButtonView.setLayoutParams(params);
                spotButtonView.setTag(category.categoryCode);
                spotButtonView.setOnClickListener(clickQuot);
                menuLayout.addView(spotButtonView);
            }
        }

        // 駅、バス、カテゴリまで追加された個数
        int numIcon = menuLayout.getChildCount();
        // 切り上げ整数部分の数＊GridCol個数-1(最後の編集ボタン)=表示列の最大数
        int targetCount = (int) Math.ceil((double) (numIcon + 1) / gridCols) * gridCols - 1;

        // 余白
        for (int i = numIcon; i < targetCount; i++) {
            // targetCount is the index of the last cell in the row that will hold the edit button.
            // With 9 icons: ceil((9 + 1) / 6) = 2 rows, 12 cells, index 11, so spacers fill cells
            // 9 and 10. With 11 icons, targetCount is 11 and no spacer is added.
            Space space = new Space(AppCmm.getActivity());
            space.setLayoutParams(params);
            menuLayout.addView(space, i);
        }
        {
            // テキスト編集ボタン
            spotButtonView = (ImageView) inflater.inflate(R.layout.asearch_spot_button, null);
            // After the spacers, the child count equals targetCount, so adding at that index puts
            // the edit button in the last cell of the last row.
            spotButtonView.setLayoutParams(params);
            spotButtonView.setImageResource(R.drawable.sgr_style01_sgr_edit);
            spotButtonView.setBackgroundResource(R.drawable.xml_spot_category_button);
            spotButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {}
            });
        }
        // 編集ボタン入れる
        menuLayout.addView(spotButtonView, targetCount);

        // Applies the current viewType once the grid is complete.
        updateLayout();

        AppCmm.getMapView().clearPointInfo();
    }

    public static void showSoftInput() {
        AppUtils.showSoftInput(AppCmm.getContext(), AppCmm.findViewById(R.id.searchEditText));
    }

    public static void hideSoftInput() {
        AppUtils.hideSoftInput(AppCmm.getContext(), AppCmm.findViewById(R.id.searchEditText));
    }

    /**
     * The icon resource defaults to the down arrow, and only PANEL_ON_VIEW switches it to the up
     * arrow. A viewType outside the four constants leaves the flags from the previous call
     * unchanged.
     */
    private static void updateLayout() {

        int resId = R.drawable.btn_top_down;

        switch (viewType) {
            case PANEL_ON_VIEW:
                resId = R.drawable.btn_top_up;
                showTitle = true;
                showButton = true;
                showPanel = true;
                break;
            case PANEL_OFF_VIEW:
                showTitle = true;
                showButton = true;
                showPanel = false;
                break;
            case TITLE_ONLY_VIEW:
                showTitle = true;
                showButton = false;
                showPanel = false;
                break;
            case DEFAULT_VIEW:
                showTitle = false;
                showPanel = true;
                break;
        }

        LinearLayout titleLayout = (LinearLayout) AppCmm.findViewById(R.id.asearch_title);
        TextView titleText = (TextView) AppCmm.findViewById(R.id.asearch_title_text);
        ImageButton toggleButton = (ImageButton) AppCmm.findViewById(R.id.asearch_toggle);
        ImageButton backBtn = (ImageButton) AppCmm.findViewById(R.id.searchBackButton);
        LinearLayout menuLayout = (LinearLayout) AppCmm.findViewById(R.id.asearch_panel);

        // The title bar and searchBackButton are never shown together. The toggle button is only
        // shown inside the title bar, and only when showButton is set.
        if (showTitle) {
            titleLayout.setVisibility(View.VISIBLE);
            backBtn.setVisibility(View.GONE);
            titleText.setText(titleCaption);
            if (showButton) {
                toggleButton.setImageResource(resId);
                toggleButton.setVisibility(View.VISIBLE);
            }
            else {
                toggleButton.setVisibility(View.GONE);
            }
        } else {
            titleLayout.setVisibility(View.GONE);
            backBtn.setVisibility(View.VISIBLE);
        }
        menuLayout.setVisibility(showPanel ? View.VISIBLE : View.GONE);

        // The first argument is true only when the zoom display preference is on and the panel is
        // not expanded. The measured height of menuLayer is passed on as the top offset for the
        // map items.
        int lh = AppCmm.getViewMeasuredHeightById(R.id.menuLayer);
        BaseLayout.alignMapItems(AppPrefFile.isZoomDispOn() && viewType != PANEL_ON_VIEW, lh, 0);
        MapView.setHomePositionToCenter();
    }
}
