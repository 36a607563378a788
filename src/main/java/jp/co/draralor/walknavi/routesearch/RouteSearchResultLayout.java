/*
 * Builds and drives the transit route result screen through static state only. initViews reads the
 * current search and fills a title, a tab strip and a custom pager; when mShowOverview is set, an
 * overview tab comes first. It also sizes the map viewport around those bars and wires the
 * datetime, door-details and page-change handlers. The selected page index lives in mPosition and
 * is saved through StateMgr whenever the pager selects a page. A re-search runs
 * UpdateRouteSearchTask, which on success calls resetViews, turns the overview back on, selects
 * page 1 and calls initViews again, so initViews runs repeatedly on the same views.
 */
package jp.co.draralor.walknavi.routesearch;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Calendar;

import jp.co.draralor.common.PointInfo;
import jp.co.draralor.common.models.RouteDataFileInfo;
import jp.co.draralor.common.utils.ContextUtils;
import jp.co.draralor.libs.norikae.Route;
import jp.co.draralor.libs.norikae.RouteSearch;
import jp.co.draralor.libs.wrt.WrtLib;
import jp.co.draralor.map.MapView;
import jp.co.draralor.sharedModuleIF.CommModuleIF;
import jp.co.draralor.sharedModules.navi.WrtNavi;
import jp.co.draralor.walknavi.AppCmm;
import jp.co.draralor.walknavi.BaseLayout;
import jp.co.draralor.walknavi.FirebaseManager;
import jp.co.draralor.walknavi.StateMgr;
import jp.co.draralor.walknavi.favoriteHistoryMgr.RouteDataMgr;
import jp.co.draralor.walknavi.settings.AppPrefFile;
import jp.co.draralor.walknavi.theme.ThemeManager;
import jp.co.draralor.walknavi.vmap.R;

/**
 *
 * 探索結果表示ビューを制御
 */
public class RouteSearchResultLayout {


    /**
     * Pager page index, counting the overview page when it is shown, so with the overview on,
     * index 1 is the first route.
     */
    private static int mPosition;
    /**
     * mShowOverview starts true. mShowWalkRoute is cleared only by setOriginalWalkRoute after a
     * stored walk route has been loaded, so each set loads it at most once.
     */
    private static boolean mShowOverview = true, mShowWalkRoute;

    /**
     * Sizes in dp, converted with ContextUtils.getPixelsFromDp before use; their sums place the
     * map viewport and map items below the header bars.
     */
    private static final int STATUS_BAR = 25;
    private static final int BOTTOM_BAR_HEIGHT = 60,
            TOP_TITLE_HEIGHT = 48,
            TABS_BAR_HEIGHT = 48,
            SUMMARY_BAR_HEIGHT = 60;

    public static void setShowOverview(boolean showOverview) {
        mShowOverview = showOverview;
    }

    public static void setShowWalkRoute(boolean showWalkRoute) {
        RouteSearchResultLayout.mShowWalkRoute = showWalkRoute;
    }

    public static int getPosition() {
        return mPosition;
    }

    /**
     * Besides the field, the index is persisted through StateMgr; the page-change listener built
     * in initViews calls this on every selection.
     */
    public static void setPosition(int posision) {
        RouteSearchResultLayout.mPosition = posision;
        StateMgr.saveResultPosition(posision);
    }

    /**
     * Created lazily by the first add and otherwise null; the long-press handler in initViews does
     * nothing while it is null. Clearing keeps the list object, so later adds reuse it.
     */
    private static ArrayList<DoorDetailListener> mListeners;

    /**
     * Kept across calls so the next initViews can detach the previous listener first; otherwise
     * each rebuild would add one more listener to the same pager.
     */
    private static ViewPager.OnPageChangeListener mPageChangeListener;

    static interface DoorDetailListener {
        void onToggleDoorDetails(boolean open);
    }

    public static void addDoorDetailListener(DoorDetailListener listener) {
        if (RouteSearchResultLayout.mListeners == null) {
            RouteSearchResultLayout.mListeners = new ArrayList<>();
        }

        RouteSearchResultLayout.mListeners.add(listener);
    }

    public static void removeDoorDetailListeners() {
        if (RouteSearchResultLayout.mListeners != null) {
            RouteSearchResultLayout.mListeners.clear();
        }
    }

    /**
     * mPosition is changed before the smooth scroll; once the pager selects the new page, the
     * page-change listener calls setPosition, which saves the index.
     */
    static void movePagerBy(int diff) {
        CustomPager pgr = AppCmm.findViewById(R.id.route_search_view_pager);
        pgr.setCurrentItem(RouteSearchResultLayout.mPosition += diff, true);
    }

    /**
     * Returns without touching any view when no search result is held. Otherwise it fills the
     * header, builds a fresh adapter and tabs, resizes the map, then attaches handlers and may
     * show one tutorial.
     */
    public static void initViews() {
        RouteSearch sch = Search.getRouteSearch();
        if (sch == null) {
            return;
        }

        TextView title = AppCmm.findViewById(R.id.route_search_header_title);
        LinearLayout tabsView = AppCmm.findViewById(R.id.route_search_tabs_frame);
        TabLayout tabs = AppCmm.findViewById(R.id.route_search_tabs);
        FrameLayout pgrView = AppCmm.findViewById(R.id.route_search_view_pager_frame);
        CustomPager pgr = AppCmm.findViewById(R.id.route_search_view_pager);

        Context context = title.getContext();
        String from = sch.getFromPoint().getName(),
                to = sch.getToPoint().getName();

        title.setText(AppCmm.getString(R.string.route_summary, from, to));

        BaseLayout.createBackButton(R.id.route_search_back);
        // First alignment accounts for the title bar only; it is replaced further down once the
        // tab and summary bars are visible.
        BaseLayout.alignMapItems(true, ContextUtils.getPixelsFromDp(context, TOP_TITLE_HEIGHT), 0);

        pgr.setOnTouchListener(null);

        RoutePagerAdapter adapter = new RoutePagerAdapter(AppCmm.getActivity().getSupportFragmentManager());
        adapter.setShowOverview(RouteSearchResultLayout.mShowOverview);
        adapter.updateRoutes(sch);
        // Keeps up to nine pages on each side of the current one alive, so route pages are not
        // rebuilt while swiping between them.
        pgr.setOffscreenPageLimit(9);
        pgr.setAdapter(adapter);

        tabs.setupWithViewPager(pgr);
        // The TabLayout's first child is its tab strip, and that strip's first child is the view
        // of tab 0. With the overview on, tab 0 is labelled and unpadded; otherwise tab 0 is a
        // route tab with 12 dp side padding.
        View tab_1 = ((ViewGroup) tabs.getChildAt(0)).getChildAt(0);
        if (mShowOverview) {
            tabs.getTabAt(0).setText("一覧");
            tab_1.setPadding(0, 0, 0, 0);
        } else {
            int padding = ContextUtils.getPixelsFromDp(context, 12);
            ((ViewGroup) tabs.getChildAt(0)).getChildAt(0).setPadding(padding, 0, padding, 0);
        }
        // The loop skips the overview tab. For example, with the overview on and three routes,
        // tabs 1 to 3 get custom views for routes 0 to 2.
        for (int i = (mShowOverview ? 1 : 0); i < tabs.getTabCount(); i++) {
            tabs.getTabAt(i).setCustomView(createTab(context, i));
        }

        tabsView.setVisibility(View.VISIBLE);
        pgrView.setVisibility(View.VISIBLE);

        // Top inset 25 + 48 + 48 + 60 = 181 dp, covering status bar, title, tabs and summary bar;
        // bottom inset 60 dp.
        MapView.setViewport(
                ContextUtils.getPixelsFromDp(context,
                        STATUS_BAR + TOP_TITLE_HEIGHT + TABS_BAR_HEIGHT + SUMMARY_BAR_HEIGHT),
                ContextUtils.getPixelsFromDp(context, SUMMARY_BAR_HEIGHT)
        );
        // Same stack without the status bar: 48 + 48 + 60 = 156 dp on top and 60 dp at the bottom.
        BaseLayout.alignMapItems(true,
                ContextUtils.getPixelsFromDp(context, TOP_TITLE_HEIGHT + TABS_BAR_HEIGHT + SUMMARY_BAR_HEIGHT),
                ContextUtils.getPixelsFromDp(context, SUMMARY_BAR_HEIGHT)
        );

        // Restores the stored page only after the adapter is set, because there are no pages to
        // select before that.
        pgr.setCurrentItem(mPosition);

        // Search type 1, or any walk-only route, gives the pager 60 dp boundaries and paging type
        // 1, and draws the walk endpoints on the map; every other search uses paging type 0.
        if (sch.getSearchType() == 1 || sch.hasWalkOnlyRoute()) {
            pgr.setBoundaries(
                    ContextUtils.getPixelsFromDp(context, SUMMARY_BAR_HEIGHT),
                    ContextUtils.getPixelsFromDp(context, SUMMARY_BAR_HEIGHT)
            );
            pgr.setPagingType(1);

            // For a point that is the user's location, its address replaces the display name,
            // because setOriginalWalkRoute matches stored routes by exact name.
            if (mShowWalkRoute) {
                setOriginalWalkRoute(
                        sch.getFromPoint().isUserLoc() ? sch.getFromPoint().getAddress() : from,
                        sch.getToPoint().isUserLoc() ? sch.getToPoint().getAddress() : to
                );
            }

            MapView map = AppCmm.getMapView();
            // Clears earlier point info before drawing the from and to markers, so markers from a
            // previous search do not remain.
            map.clearPointInfo();
            map.drawFromPoint(WrtLib.getWrtFromLatLon(), false);
            map.drawToPoint(WrtLib.getWrtToLatLon(), false);

            PointInfo fp = WrtLib.getFromPoint();
            PointInfo tp = WrtLib.getToPoint();
            // The route map view and the bus-stop check run only when WrtLib holds both endpoints.
            if (fp != null && tp != null) {
                WrtNavi.initRouteMapView(false);

                // point type 4 is a bus stop
                if (fp.getType() == 4
                        || tp.getType() == 4) {
                    AppCmm.findViewById(R.id.walk_route_bus_stop_warning)
                            .setVisibility(View.VISIBLE);
                    FirebaseManager.logFAEvent(context, "navi_summary_bus_stop_warning");
                }
            }
        } else {
            pgr.setPagingType(0);
        }

        ImageView datetimeButton = AppCmm.findViewById(R.id.route_search_datetime_button);

        datetimeButton.setVisibility(View.VISIBLE);
        datetimeButton.setClickable(true);
        // The button opens a two-item menu. Item 0 re-runs the search at the current time with
        // type 0. Item 1 opens DatetimeDialog, seeded with the search's datetime, and passes on
        // the time and type the user picks.
        datetimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        AppCmm.getActivity(),
                        jp.co.draralor.suggest.R.style.suggest_ThemeAppCompatAlertDialog
                );
                builder.setItems(new String[]{
                                "現在時刻で再検索",
                                "時間指定で再検索"
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        // Progress is shown before the task starts, and
                                        // onPostExecute hides it on both success and failure.
                                        RouteSearchResultLayout.showProgress();

                                        UpdateRouteSearchTask task = new UpdateRouteSearchTask();
                                        task.setParams(Calendar.getInstance(), 0);
                                        task.execute();
                                        break;
                                    case 1:
                                        DatetimeDialog dialog1 = new DatetimeDialog();
                                        dialog1.setDatetime(Search.getDatetime());
                                        dialog1.setListener(new DatetimeDialog.Listener() {
                                            @Override
                                            public void onDatetimeSet(Calendar newDatetime, int which) {
                                                RouteSearchResultLayout.showProgress();

                                                UpdateRouteSearchTask task = new UpdateRouteSearchTask();
                                                task.setParams(newDatetime, which);
                                                task.execute();
                                            }
                                        });
                                        dialog1.show(
                                                AppCmm.getActivity().getSupportFragmentManager(),
                                                "DatetimeDialog"
                                        );
                                        break;
                                }
                            }
                        }
                )
                        .setTitle(AppCmm.getString(R.string.route_datetime_label_change))
                        .show();
            }
        });
        ImageView doorDetailsBtn = AppCmm.findViewById(R.id.door_details_button);
        // A long press flips the door-details preference between 1 and 0 and tells every
        // registered listener the new state. The value is only set here, not saved with
        // saveSettings. Returning true consumes the long press.
        doorDetailsBtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // With no listener ever registered, the preference is left unchanged.
                if (RouteSearchResultLayout.mListeners != null) {
                    int newValue = AppPrefFile.isTransitShowDoorDetails() ? 0 : 1;
                    AppPrefFile.setTransitShowDoorDetails(newValue);

                    for (DoorDetailListener listener : RouteSearchResultLayout.mListeners) {
                        listener.onToggleDoorDetails(newValue == 1);
                    }
                }

                return true;
            }
        });

        if (mPageChangeListener != null) {
            pgr.removeOnPageChangeListener(mPageChangeListener);
        }
        mPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                setPosition(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };
        pgr.addOnPageChangeListener(mPageChangeListener);

        // Shows at most one tutorial per call, door details first. Each flag is cleared and saved
        // straight away, so the taxi tutorial can only appear on a later call.
        if (AppPrefFile.isShowDoorDetailsTutorial()) {
            DoorDetailsTutorialDialog dialog = new DoorDetailsTutorialDialog();
            dialog.show(AppCmm.getActivity().getSupportFragmentManager(), "DoorDetailsTutorialDialog");

            AppPrefFile.setShowDoorDetailsTutorial(0);
            AppPrefFile.saveSettings();
        } else if (AppPrefFile.isShowTaxiTutorial()) {
            TaxiTutorialDialog dialog = new TaxiTutorialDialog();
            dialog.show(AppCmm.getActivity().getSupportFragmentManager(), "TaxiTutorialDialog");

            AppPrefFile.setShowTaxiTutorial(0);
            AppPrefFile.saveSettings();
        }
    }

    /**
     * Inflates the theme's tab layout at 48 dp high and at least 80 dp wide. The label is the
     * 1-based route number: with the overview on, idx 1 gives "1" and route 0; without it, idx 0
     * gives "1" and route 0. A walk-only or null route gets the walk icon; any other route gets
     * any mix of fast, cheap and easy icons.
     */
    private static LinearLayout createTab(Context context, int idx) {
        int resId = ThemeManager.getTheme(AppPrefFile.getAppTheme()).get("LAYOUT_TAB");
        LinearLayout tab = (LinearLayout) AppCmm.getActivity().getLayoutInflater().inflate(resId, null);
        tab.setLayoutParams(
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ContextUtils.getPixelsFromDp(context, TABS_BAR_HEIGHT)
                )
        );
        tab.setMinimumWidth(ContextUtils.getPixelsFromDp(context, 80));

        TextView tabText = tab.findViewById(R.id.route_search_tab_block_text);
        String n = String.valueOf(idx + (!mShowOverview ? 1 : 0));
        Route route = Search.getRouteSearch().getRoutes().get(idx - (mShowOverview ? 1 : 0));
        LinearLayout fast = tab.findViewById(R.id.fastRouteIconFrame);
        LinearLayout cheap = tab.findViewById(R.id.cheapRouteIconFrame);
        LinearLayout easy = tab.findViewById(R.id.easyRouteIconFrame);
        LinearLayout walk = tab.findViewById(R.id.walkRouteIconFrame);

        if (route != null) {
            if (route.isWalkOnlyRoute()) {
                walk.setVisibility(View.VISIBLE);
            } else {
                if (route.isFastRoute()) {
                    fast.setVisibility(View.VISIBLE);
                }
                if (route.isCheapRoute()) {
                    cheap.setVisibility(View.VISIBLE);
                }
                if (route.isEasyRoute()) {
                    easy.setVisibility(View.VISIBLE);
                }
            }
        } else {
            walk.setVisibility(View.VISIBLE);
        }

        tabText.setText(n);

        return tab;
    }

    /**
     * Both methods do nothing when the updating frame is absent from the current layout.
     */
    public static void showProgress() {
        View progress = AppCmm.findViewById(R.id.route_search_updating_frame);
        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
        }
    }

    public static void hideProgress() {
        View progress = AppCmm.findViewById(R.id.route_search_updating_frame);
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
    }

    /**
     * Empties the pager, notifies its current adapter and drops every tab, so the next initViews
     * can rebuild them with a new adapter.
     */
    public static void resetViews() {
        CustomPager pgr = AppCmm.findViewById(R.id.route_search_view_pager);
        pgr.removeAllViews();
        pgr.getAdapter().notifyDataSetChanged();

        TabLayout tabs = AppCmm.findViewById(R.id.route_search_tabs);
        tabs.removeAllTabs();
    }

    /**
     * Takes the first stored route whose from and to names equal the given strings exactly, loads
     * its walk data into WrtLib and clears mShowWalkRoute. With no match the flag stays set, so a
     * later initViews tries again.
     */
    private static void setOriginalWalkRoute(String from, String to) {
        RouteDataFileInfo wr = null;
        for (RouteDataFileInfo route : RouteDataMgr.getRouteDataArray(false)) {
            if (route.frPoi.getName().equals(from) && route.toPoi.getName().equals(to)) {
                wr = route;
                break;
            }
        }

        if (wr != null) {
            String data = RouteDataMgr.getWalkRouteData(wr);
            WrtLib.setFromPoint(wr.frPoi);
            WrtLib.setToPoint(wr.toPoi);
            WrtLib.searchRoute(data);
            mShowWalkRoute = false;
        }
    }

    /**
     * setParams must be called before execute; the task reads both fields on its background
     * thread.
     */
    private static class UpdateRouteSearchTask extends AsyncTask<Void, Void, Integer> {
        private Calendar mDatetime;
        private int mDatetimeType;
        private boolean mBusyTaken;

        @Override
        protected Integer doInBackground(Void... voids) {
            // Returns -1 without searching when CommModuleIF is busy. mBusyTaken records whether
            // this task set the busy flag, so onPostExecute clears only a flag it set itself.
            if (CommModuleIF.isBusy()) {
                return -1;
            }
            CommModuleIF.setThreadBusyFlag(true);
            this.mBusyTaken = true;
            return Search.rerun(this.mDatetime, this.mDatetimeType);
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (this.mBusyTaken) {
                CommModuleIF.setThreadBusyFlag(false);
            }

            RouteSearchResultLayout.hideProgress();

            // Any nonzero result, including the -1 for busy, shows the failure dialog and leaves
            // the current views. Zero rebuilds the screen with the overview on and page 1, the
            // first route, selected.
            if (result != 0) {
                AppCmm.showConfirmDialog(AppCmm.getString(R.string.msg_transit_search_failed));
            } else {
                RouteSearchResultLayout.resetViews();
                RouteSearchResultLayout.setShowOverview(true);
                RouteSearchResultLayout.setPosition(1);
                RouteSearchResultLayout.initViews();
            }
        }

        public void setParams(Calendar datetime, int datetimeType) {
            this.mDatetime = datetime;
            this.mDatetimeType = datetimeType;
        }
    }
}
