/*
 * Shows one transit route from a search result and turns taps on it into dialogs, reservation
 * links, walk-route searches and share actions. onCreateView returns a bare layout when setRoute
 * was not called first; otherwise it fills the summary texts, the RouteBlockAdapter list, the
 * notice frames, the ad area and the share menu. The fragment registers itself as every listener
 * of the adapter, so block taps come back here with an index into mRoute.getRouteBlocks(). The
 * walk-route handler hands two PointInfo endpoints to SearchWalkRouteTask, which works with other
 * code through the CommModuleIF busy flag and the WrtLib endpoints. The share actions build their
 * text on worker threads through getRouteShareableStrings, which also appends a shortened launch
 * URL.
 */
package jp.co.draralor.walknavi.routesearch;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Calendar;

import jp.co.draralor.common.PointInfo;
import jp.co.draralor.common.utils.LogEx;
import jp.co.draralor.libs.comm.ShareAppUtils;
import jp.co.draralor.libs.comm.UrlShortener;
import jp.co.draralor.libs.norikae.Path;
import jp.co.draralor.libs.norikae.Route;
import jp.co.draralor.libs.norikae.RouteBlock;
import jp.co.draralor.libs.norikae.Stop;
import jp.co.draralor.libs.reservation.Reservation;
import jp.co.draralor.libs.wrt.WrtLib;
import jp.co.draralor.sharedModuleIF.CommModuleIF;
import jp.co.draralor.walknavi.AppCmm;
import jp.co.draralor.walknavi.Cfg;
import jp.co.draralor.walknavi.account.AccountPreferences;
import jp.co.draralor.walknavi.account.PlusModeActivity;
import jp.co.draralor.walknavi.ad.AdCreate;
import jp.co.draralor.walknavi.buslocation2.BusLocationDialog;
import jp.co.draralor.walknavi.favoriteHistoryMgr.RouteDataMgr;
import jp.co.draralor.walknavi.settings.AppPrefFile;
import jp.co.draralor.walknavi.taxi.TaxiFareDialog;
import jp.co.draralor.walknavi.ui.DividerItemDecoration;
import jp.co.draralor.walknavi.ui.TextFactory;
import jp.co.draralor.walknavi.vmap.R;

public class TransitRouteFragment extends Fragment
        implements RouteBlockAdapter.SpotListener, RouteBlockAdapter.PathListener,
                RouteBlockAdapter.BusBannerListener, RouteBlockAdapter.CommuterPassListener {
    private static final String TAG = "TransitRouteFragment";
    /**
     * Tags the LogEx.putLogF entry written when the share URL is built; being static, it is shared
     * by every instance of this fragment.
     */
    public static int logId;

    /**
     * Must be set through setRoute before the view is created; the click handlers and share
     * helpers read it without checking for null.
     */
    private Route mRoute;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private RouteBlockAdapter mAdapter;
    private SearchWalkRouteTask mSearchWalkRouteTask;
    public void setRoute(Route route) {
        this.mRoute = route;
    }

    private boolean walkRouteShown = false;

    public boolean isWalkRouteShown() {
        return walkRouteShown;
    }

    /**
     * Created again on each onCreateView, while showItemDecoration is a field and keeps its value,
     * so a recreated view adds the divider again if the toggle was left on.
     */
    private RecyclerView.ItemDecoration divider;
    private boolean showItemDecoration = false;

    /**
     * Read once, when the fragment is constructed; Firebase Remote Config yields false when the
     * key has no value. When true, searchWalkPath may swap the walk endpoints next to an "F" type
     * block.
     */
    private boolean extendWalkPathForBusGroup =
            FirebaseRemoteConfig.getInstance().getBoolean("UNITED_NAME_EXTEND_WALK_PATH_FLG");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_transit_route, container, false);

        // Without a route nothing is bound: no adapter, no summary and no click listeners, so the
        // rest of this method may assume mRoute is non-null.
        if (mRoute == null) {
            return view;
        }

        TextView datetimeView = view.findViewById(R.id.route_search_result_summary_block_datetime);
        TextView fareView = view.findViewById(R.id.route_search_result_summary_block_fare);

        Calendar departDate = mRoute.getDepartDate();
        Calendar arriveDate = mRoute.getArriveDate();

        int departTimeFlag = mRoute.getDepartTimeFlag();
        int arriveTimeFlag = mRoute.getArriveTimeFlag();

        boolean departArriveDateSame = mRoute.isSameDepartArriveDate();

        // The summary line is the depart/arrive text followed directly by the total required time
        // in brackets.
        datetimeView.setText(TextFactory.createDepartArriveTime(
                requireActivity(), departDate, departTimeFlag, arriveDate, arriveTimeFlag, departArriveDateSame)
         + TextFactory.createRequiredTimeWithBrackets(requireActivity(), mRoute.getTotalTime(), null));

        mRecyclerView = view.findViewById(R.id.route_search_recycler_view);
        mRecyclerView.setDrawingCacheEnabled(true);
        mRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        int count = mRoute.getInterchangeCount();
        // The IC fare is used only when the preference is on and the route has a positive IC fare;
        // with the preference on but an IC fare of 0, the ticket fare is shown.
        int fare = AppPrefFile.isTransitShowIcFare() && mRoute.getTotalIcFare() > 0 ? mRoute.getTotalIcFare() : mRoute.getTotalFare();
        if (mRoute.isUsingCommuterTicket()) {
            fareView.setText(getString(R.string.transit_summary_with_commuter, count, fare));
        } else {
            fareView.setText(getString(R.string.transit_summary, count, fare));
        }

        mLayoutManager = new LinearLayoutManager(requireActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // The adapter holds the route's own block list, so callback positions index straight into
        // mRoute.getRouteBlocks(), and changing a block there changes what the adapter binds.
        mAdapter = new RouteBlockAdapter(requireActivity(), mRoute.getRouteBlocks(), mRoute.hasBusPrefectureParams());
        mAdapter.setValidPaidUser(AccountPreferences.isValidPaidUser());
        mAdapter.setPastDepartTime(mRoute.isPastDepartTime());

        mAdapter.setSpotListener(this);
        mAdapter.setPathListener((this));
        mAdapter.setBusBannerListener(this);
        mAdapter.setCommuterTicketListener(this);

        // The button listener is set even when there are no details; the whole frame stays hidden
        // unless the list below is non-empty.
        view.findViewById(R.id.operation_details_button).setOnClickListener(v -> {
            OperationDetailsDialog dialog = new OperationDetailsDialog();
            dialog.setOperationDetails(mRoute.getOperationDetails());
            dialog.show(requireFragmentManager(), "OperationDetailsDialog");
        });
        // Joins the details with "、" and then removes the trailing separator, e.g. ["A","B"] gives
        // "A、B、" and then "A、B"; the last separator is always the one appended after the final
        // item.
        if (mRoute.getOperationDetails().size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (String od : mRoute.getOperationDetails()) {
                sb.append(od).append("、");
            }
            sb.deleteCharAt(sb.lastIndexOf("、"));
            TextView tv = view.findViewById(R.id.operation_details_text);
            tv.setText(sb.toString());

            View frame = view.findViewById(R.id.operation_details_frame);
            frame.setVisibility(View.VISIBLE);
        }

        view.findViewById(R.id.line_details_button).setOnClickListener(v -> {
            // The date extra is the arrival date as yyyyMMdd, passed with the "rosen" kind; the
            // construction button below uses the same dialog class with "koji" and the
            // construction items.
            String date = String.format("%1$tY%1$tm%1$td", mRoute.getArriveDate());
            LineDetailsDialog dialog = new LineDetailsDialog();
            dialog.setLineInfoItems(mRoute.getLineInfoItems());
            dialog.setExtras("rosen", date);
            dialog.show(requireFragmentManager(), "LineDetailsDialog");
        });
        if (mRoute.getLineInfoItems().size() > 0) {
            TextView lineInfoSummaryText = view.findViewById(R.id.line_details_text);
            lineInfoSummaryText.setText(mRoute.getLineInfoSummary());

            View frame = view.findViewById(R.id.line_details_frame);
            frame.setVisibility(View.VISIBLE);
        }

        view.findViewById(R.id.construction_info_button).setOnClickListener(v -> {
            String date = String.format("%1$tY%1$tm%1$td", mRoute.getArriveDate());
            LineDetailsDialog dialog = new LineDetailsDialog();
            dialog.setLineInfoItems(mRoute.getConstructInfoItems());
            dialog.setExtras("koji", date);
            dialog.show(requireFragmentManager(), "ConstructionInfoDialog");

        });
        if (mRoute.getConstructInfoItems().size() > 0) {
            TextView constructionInfoSummaryText = view.findViewById(R.id.construction_info_summary);
            constructionInfoSummaryText.setText(mRoute.getConstructInfoSummary());

            View frame = view.findViewById(R.id.construction_info_frame);
            frame.setVisibility(View.VISIBLE);
        }

        // The adapter is attached only after every listener has been registered, so no row is
        // bound before its click targets exist.
        mRecyclerView.setAdapter(mAdapter);
        ViewCompat.setNestedScrollingEnabled(mRecyclerView, false);

        LinearLayout linearLayout = view.findViewById(R.id.transit_route_ads);
        // Non-paid users get an ad built for the search destination; paid users have the container
        // emptied and removed from layout.
        if (!AccountPreferences.isValidPaidUser()) {
            linearLayout.addView(AdCreate.create(requireActivity(), Search.getToLatLon()));
            linearLayout.setVisibility(View.VISIBLE);
        } else {
            linearLayout.removeAllViews();
            linearLayout.setVisibility(View.GONE);
        }

        ImageView buttonShare = view.findViewById(R.id.btn_share);
        buttonShare.setVisibility(View.VISIBLE);
        buttonShare.setClickable(true);
        buttonShare.setOnClickListener(v -> {
            ShareMenuDialog dialog = new ShareMenuDialog();
            // Screenshot sharing is offered only for routes that are not walk-only, and it is
            // marked active for paid users or when the screenshot flag is set.
            dialog.setScreenshotAvailable(mRoute != null && !mRoute.isWalkOnlyRoute());
            dialog.setScreenshotActive(AccountPreferences.isValidPaidUser() || AccountPreferences.isScreenshotActive());
            dialog.setListener(action -> {
                // Action codes 1 to 6 pick the share action and any other code is ignored; code 6
                // checks the same entitlement again and sends users without it to the paid-feature
                // flow.
                switch (action) {
                    case 1:
                        shareMail();
                        break;
                    case 2:
                        shareCalendar();
                        break;
                    case 3:
                        shareLine();
                        break;
                    case 4:
                        shareOther();
                        break;
                    case 5:
                        // The favorite is saved under the currently selected result position from
                        // RouteSearchResultLayout, not under mRoute's own index.
                        saveFavoriteRoute(RouteSearchResultLayout.getPosition());
                        break;
                    case 6:
                        if (!(AccountPreferences.isValidPaidUser() || AccountPreferences.isScreenshotActive())) {
                            AppCmm.handlePaidFeature();
                        } else {
                            createScreenshot();
                        }
                        break;
                    default:
                        break;
                }
            });
            dialog.show(requireFragmentManager(), "ShareMenuDialog");
        });

        divider = new DividerItemDecoration(requireActivity());
        if (showItemDecoration) {
            mRecyclerView.addItemDecoration(divider);
        }
        // A long press toggles the list divider; returning true consumes the long click, so the
        // share menu does not open as well.
        buttonShare.setOnLongClickListener(v -> {
            if (showItemDecoration) {
                mRecyclerView.removeItemDecoration(divider);
            } else {
                mRecyclerView.addItemDecoration(divider);
            }
            mRecyclerView.invalidate();
            showItemDecoration = !showItemDecoration;
            return true;
        });

        return view;
    }

    @Override
    public void onSpotMenuClicked(int position, int stopBlockIndex, boolean usePrevious) {
        Log.i(TAG, "Received click from Spot Menu.");

        RouteBlock routeBlock = mRoute.getRouteBlocks().get(position);
        SpotMenuDialog dialog = new SpotMenuDialog();

        if (usePrevious) {
            dialog.usePrevious();
        }
        if (stopBlockIndex != -1) {
            dialog.setStop(routeBlock.getStops().get(stopBlockIndex));
            boolean previousPointInfo = routeBlock.getPreviousBlock().getPointInfo().hasFacilityDetails();
            // The alighting point is the next block's previous point info when present, else its
            // point info; the bus-location and reservation handlers pick the arrival point the
            // same way.
            boolean nextPointInfo = routeBlock.getNextBlock().getPreviousPointInfo() != null
                    ? routeBlock.getNextBlock().getPreviousPointInfo().hasFacilityDetails()
                    : routeBlock.getNextBlock().getPointInfo().hasFacilityDetails();
            dialog.setInBetweenHasDetails(previousPointInfo && nextPointInfo);
        }
        dialog.setRouteBlock(routeBlock);
        // Only action 6 is handled, opening the taxi fare estimate from the position the spot
        // dialog reports back; all other actions are left to the dialog.
        dialog.setListener((position1, action) -> {
            // Only the taxi fare action is handled here
            if (action == 6) {
                TaxiFareDialog taxiDialog = new TaxiFareDialog();
                taxiDialog.setRoute(mRoute);
                taxiDialog.startFrom(position1);
                taxiDialog.show(requireFragmentManager(), "TaxiFareDialog");
            }
        });
        dialog.show(requireFragmentManager(), "SpotMenuDialog");

    }

    @Override
    public void onStopsBetweenClicked(int position) {
        Log.i(TAG, "Received click from Stops Between.");

        RouteBlock routeBlock = mRoute.getRouteBlocks().get(position);
        // Flips the block's own flag and rebinds only that row, so other expanded rows keep their
        // state.
        routeBlock.setShowingStopsBetween(!routeBlock.isShowingStopsBetween());
        mAdapter.notifyItemChanged(position);
    }

    @Override
    public void onWalkRouteClicked(int position) {
        Log.i(TAG, "Received click from Walk Route.");

        // searchWalkPath returns true whenever it gets as far as starting the task, so lookup and
        // search failures are shown later from the task's onPostExecute.
        if (!searchWalkPath(position)) {
            showSearchWalkRouteFailed();
        }
    }

    @Override
    public void onBusLocationClicked(int position, boolean useTestApi) {
        Log.i(TAG, "Received click from Bus Location.");

        RouteBlock routeBlock = mRoute.getRouteBlocks().get(position);
        String busRoute = routeBlock.getLineName();
        // The route name is cut at the first "〔", e.g. "X〔Y〕" becomes "X"; a name without it is
        // passed unchanged.
        if (busRoute.contains("〔")) {
            busRoute = busRoute.substring(0, busRoute.indexOf("〔"));
        }

        RouteBlock beforeBlock = routeBlock.getPreviousBlock();
        RouteBlock afterBlock = routeBlock.getNextBlock();
        // The boarding stop comes from the block before the bus block and the alighting stop from
        // the block after it.
        String departBusStop = beforeBlock.getPointInfo().getName();
        String arriveBusStop = afterBlock.getPreviousPointInfo() != null
                ? afterBlock.getPreviousPointInfo().getName()
                : afterBlock.getPointInfo().getName();
        String busCompany = routeBlock.getBusCompanyName();

        BusLocationDialog dialog = new BusLocationDialog();
        dialog.setRoute(busRoute);
        dialog.setCompany(busCompany);
        dialog.setDepartArriveStops(departBusStop, arriveBusStop);
        if (useTestApi) {
            dialog.useTestAPI();
        }
        dialog.show(requireFragmentManager(), "BusLocationDialog");
    }

    @Override
    public void onBusLocationPromotionClicked() {
        Log.i(TAG, "Received click from Bus Location Promotion.");
        // Both promotion banners lead to the same paid-feature handling.
        AppCmm.handlePaidFeature();
    }

    @Override
    public void onBoardingPromotionClicked() {
        Log.i(TAG, "Received click from Boarding Promotion.");
        AppCmm.handlePaidFeature();
    }

    @Override
    public void onReservationClicked(int position, String reserveText) {
        Log.i(TAG, "Received click to reserve: " + reserveText);

        RouteBlock routeBlock = mRoute.getRouteBlocks().get(position);
        // Both start empty: the first two types build their params from names and dates and call
        // startReservation at once, skipping the null check below; the other types take prebuilt
        // params from the block.
        String params = "";
        String eid = "";
        switch (reserveText) {
            case "jal":
            case "ana":
                String interchangeName = routeBlock.getPreviousBlock().getName();
                String arriveName = routeBlock.getNextBlock().getPreviousName() != null
                        ? routeBlock.getNextBlock().getPreviousName()
                        : routeBlock.getNextBlock().getName();
                // The date becomes "d=YYYYMMDD"; for "jal" the previous block's depart time is
                // added without its colon, e.g. "08:15" gives "&tm=0815", and both names are
                // URI-encoded.
                params = String.format("d=%1$tY%1$tm%1$td", mRoute.getDepartDate());
                if (reserveText.equals("jal")) {
                    String time = routeBlock.getPreviousBlock().getDepartTime();
                    params += String.format("&tm=%s", time.replace(":", ""));
                }
                params += "&f=" + Uri.encode(interchangeName) + "&t=" + Uri.encode(arriveName);
                startReservation(reserveText, params, eid);
                return;
            case "jtravel":
                params = routeBlock.getDraralorTravelParams();
                break;
            case "lcc":
                params = routeBlock.getDraralorLCCParams();
                // The lcc and busbook types also pass the account storage id, which
                // startReservation turns into an eid parameter.
                eid = AccountPreferences.getStorageId();
                break;
            case "busbook":
                params = routeBlock.getDraralorBusParams();
                eid = AccountPreferences.getStorageId();
                break;
            case "kyushu":
                params = routeBlock.getKyushuShinkansenParams();
                break;
            case "kintetsu":
                params = routeBlock.getKintetsuExpressParams();
                break;
            default:
                // Unknown types are only logged, and no link is opened.
                Log.w(TAG, "Unsupported type: " + reserveText);
                return;
        }
        // A missing param string is reported to Crashlytics as a non-fatal exception instead of
        // opening a link with no parameters.
        if (params == null) {
            String message = String.format("Params not received: type=%s", reserveText);
            Log.w(TAG, message);
            Crashlytics.logException(new IllegalArgumentException(message));
            return;
        }

        startReservation(reserveText, params, eid);
    }

    @Override
    public void onBusBannerClicked() {
        // The banner books with the route-level prefecture params under the "busbookp" type,
        // together with the storage id.
        String params = mRoute.getBusPrefectureParams();
        String eid = AccountPreferences.getStorageId();
        startReservation("busbookp", params, eid);
    }

    @Override
    public void onCommuterPassClicked() {
        // Paid users get the commuter-pass search for the current search and this route's index;
        // others are sent to the upgrade screen.
        if (AccountPreferences.isValidPaidUser()) {
            CommuterPassSearchDialogV2.show(requireFragmentManager(), Search.getRouteSearch(), mRoute.getIndex());
        } else {
            PlusModeActivity.startActivity(requireActivity());
        }
    }

    private void startReservation(String type, String params, String eid) {
        // A leading "&" is always added to params; eid is left as "" when empty, otherwise "abc"
        // becomes "&eid=abc", so Reservation.createUri receives ready-made query fragments.
        params = "&" + params;
        eid = eid.equals("") ? eid : "&eid=" + eid;
        Uri uri = Reservation.createUri(type, params, eid);
        // A null URI is logged and reported as non-fatal, and no view intent is started.
        if (uri == null) {
            String message = String.format("Failed to create uri: type=%s, params=%s", type, params);
            Log.w(TAG, message);
            Crashlytics.logException(new IllegalArgumentException(message));
            return;
        }
        Log.i(TAG, "Created uri: " + uri);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Position 1 is handled as the walk leg leaving the search origin and every other position as
     * the walk leg into the destination; each branch may rewrite the endpoint type from the search
     * input before starting the task.
     */
    private boolean searchWalkPath(int oldPathPosition) {
        PointInfo fromPointInfo;
        PointInfo toPointInfo;
        RouteBlock currentBlock = mRoute.getRouteBlocks().get(oldPathPosition);
        if (oldPathPosition == 1) {
            fromPointInfo = currentBlock.getPreviousBlock().getPointInfo();
            int inputType = Search.getRouteSearch().getFromPoint().getType();
            int type = fromPointInfo.getType();
            // When the block's point has type 1 and the searched origin has another type, the
            // origin's type is written into the route's shared PointInfo, e.g. type 1 with input 3
            // becomes 3; this changes the route data, not a copy.
            if (type == 1 && type != inputType) {
                fromPointInfo.setType(inputType);
            }
            toPointInfo = currentBlock.getExitPoint() != null
                    ? currentBlock.getExitPoint()
                    : currentBlock.getNextBlock().getPointInfo();
            // With the flag on and more than three blocks, block 3 is inspected; if it has line
            // type "F" and the origin is of type 4, the walk is redirected to start at the
            // original end point and end at the next block's point, tagged with block 3's platform
            // as its exit name.
            if (extendWalkPathForBusGroup && mRoute.getRouteBlocks().size() > 3) {
                RouteBlock b = mRoute.getRouteBlocks().get(3);
                if (b.getLineType().equals("F") && fromPointInfo.getType() == 4) {
                    PointInfo temp = currentBlock.getNextBlock().getPointInfo();
                    temp.setExitName(b.getPathPlatform());

                    fromPointInfo = toPointInfo;
                    toPointInfo = temp;
                }
            }
        } else {
            fromPointInfo = currentBlock.getExitPoint() != null
                    ? currentBlock.getExitPoint()
                    : currentBlock.getPreviousBlock().getPointInfo();
            toPointInfo = currentBlock.getNextBlock().getPointInfo();
            int inputType = Search.getRouteSearch().getToPoint().getType();
            int type = toPointInfo.getType();
            if (type == 1 && type != inputType) {
                toPointInfo.setType(inputType);
            }
            if (extendWalkPathForBusGroup) {
                // The mirrored check looks two blocks before the walk block, and on a match the
                // walk ends at the former start and starts at the previous block's point carrying
                // that platform name.
                RouteBlock b = mRoute.getRouteBlocks().get(oldPathPosition - 2);
                if (b.getLineType().equals("F") && toPointInfo.getType() == 4) {
                    PointInfo temp = currentBlock.getPreviousBlock().getPointInfo();
                    temp.setExitName(b.getPathPlatform());
                    toPointInfo = fromPointInfo;
                    fromPointInfo = temp;
                }
            }
        }
        // Each tap starts a new task and the field keeps only the latest one.
        mSearchWalkRouteTask = new SearchWalkRouteTask();
        mSearchWalkRouteTask.execute(fromPointInfo, toPointInfo);

        return true;
    }

    /**
     * Resolves both endpoints off the main thread and runs the walk search; the result is -1 when
     * busy or when coordinates cannot be filled in, otherwise the value from WrtLib.searchRoute.
     */
    private class SearchWalkRouteTask extends AsyncTask<PointInfo, Void, Integer> {
        private PointInfo fromPoint;
        private PointInfo toPoint;
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes background writes
         * visible to the main-thread callback.
         */
        private boolean ownsBusyFlag = false;

        @Override
        protected Integer doInBackground(PointInfo... params) {
            // When another operation already holds the busy flag the task returns -1 without
            // touching it, and the user sees the route-not-found message.
            if (CommModuleIF.isBusy()) {
                return -1;
            }
            CommModuleIF.setThreadBusyFlag(true);
            ownsBusyFlag = true;

            fromPoint = params[0];
            toPoint = params[1];

            // 進入地点座標を補完
            if (fromPoint.getLatLon() == null) {
                // A point without coordinates is replaced by the looked-up copy; if that copy
                // still has no coordinates the search stops with -1 and WrtLib keeps its earlier
                // endpoint.
                fromPoint = AppCmm.updatePointInfo(fromPoint);
                if (fromPoint.getLatLon() != null) {
                    WrtLib.setFromPoint(fromPoint);
                } else {
                    return -1;
                }
            } else {
                WrtLib.setFromPoint(fromPoint);
            }

            // 出口地点座標を補完
            if (toPoint.getLatLon() == null) {
                toPoint = AppCmm.updatePointInfo(toPoint);
                if (toPoint.getLatLon() != null) {
                    WrtLib.setToPoint(toPoint);
                } else {
                    return -1;
                }
            } else {
                WrtLib.setToPoint(toPoint);
            }

            // The search config is true only when the navi-route preference is 0; the search then
            // runs with the user's position and the legacy UUID.
            WrtLib.setSearchConfig(AppPrefFile.getNaviRoute() == 0);

            /*
             * メイン通信開始
             */
            return WrtLib.searchRoute(AppCmm.getUserLatLon(), AccountPreferences.getLegacyUUID(), false);
        }

        @Override
        protected void onPostExecute(Integer result) {
            // The busy flag is cleared only when this task set it.
            if (ownsBusyFlag) {
                CommModuleIF.setThreadBusyFlag(false);
            }
            // -3 shows the network timeout message, 0 asks AppCmm to show view 7, and any other
            // value, including -1 from doInBackground, shows route-not-found.
            switch (result) {
                case -3:
                    AppCmm.showConfirmDialog(AppCmm.getString(jp.co.draralor.map.R.string.cmn_msg_network_timeout));
                    break;
                case 0:
                    AppCmm.postShowView(7);
                    break;
                default:
                    showSearchWalkRouteFailed();
            }
        }
    }

    private void showSearchWalkRouteFailed() {
        AppCmm.showConfirmDialog(AppCmm.getString(R.string.navi_msg_route_not_found));
    }

    private void saveFavoriteRoute(int position) {
        // The favorite is keyed by the search's from and to points plus the result position, and a
        // fixed message reports success or failure.
        if (RouteDataMgr.setFavFlag(Search.getRouteSearch().getFromPoint(), Search.getRouteSearch().getToPoint(), true, position)) {
            AppCmm.showConfirmDialog("お気に入りに登録しました。");
        } else {
            AppCmm.showConfirmDialog("お気に入りに登録できませんでした。");
        }
    }

    private void shareMail() {
        // Built on a new plain thread, so the URL shortening inside getRouteShareableStrings stays
        // off the main thread; the fragment must still be attached, since that method calls
        // requireActivity and getString.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String[] strings = getRouteShareableStrings();
                String subject = strings[0];
                String text = strings[1];
                ShareAppUtils.showShareMailAppSelector(AppCmm.getContext(), subject, text, "");
            }
        }).start();
    }

    private void shareCalendar() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String[] strings = getRouteShareableStrings();
                final String title = strings[0];
                final String note = strings[1];

                // The calendar entry spans from the route's departure to its arrival, in epoch
                // milliseconds.
                final long startTime = mRoute.getDepartDate().getTimeInMillis();
                final long endTime = mRoute.getArriveDate().getTimeInMillis();

                int requestCode = ShareAppUtils.shareCalendar(AppCmm.getContext(), title, note, startTime, endTime);
                // -1 means no app took the request, so the user is offered the store listing for a
                // calendar app.
                if (requestCode == -1) {
                    AppCmm.showOkCancelDialog(AppCmm.getString(R.string.msg_calendar_not_available), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            ShareAppUtils.showAppInMarket(AppCmm.getContext(), "market://details?id=com.google.android.calendar");
                        }
                    }, null);
                }
            }
        }).start();
    }

    private void shareLine() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only the body text is shared here; the title is not used.
                String str = getRouteShareableStrings()[1];
                int requestCode = ShareAppUtils.shareLine(AppCmm.getContext(), str);
                // -1 means the target app is not available, and the user is offered its store
                // listing.
                if (requestCode == -1) {
                    AppCmm.showOkCancelDialog(AppCmm.getString(R.string.msg_line_not_available), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            ShareAppUtils.showAppInMarket(AppCmm.getContext(), "market://details?id=jp.naver.line.android");
                        }
                    }, null);
                }
            }
        }).start();
    }

    private void shareOther() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String[] strings = getRouteShareableStrings();
                String title = strings[0];
                String text = strings[1];
                int requestCode = ShareAppUtils.shareSelector(AppCmm.getContext(), title, text);
                // -1 means no app can take the share, and a fixed message is shown instead.
                if (requestCode == -1) {
                    AppCmm.showConfirmDialog(AppCmm.getString(R.string.sharemap_msg_app_client_not_found), null);
                }
            }
        }).start();
    }

    /**
     * Returns {title, body}: the title is app name, from/to and times, and the body is a summary,
     * fare note, dated per-path timetable, app name and short launch URL.
     */
    private String[] getRouteShareableStrings() {
        StringBuilder sb = new StringBuilder();

        String header = getString(jp.co.draralor.map.R.string.app_name);
        String dashLine = getString(R.string.dash_line);
        String fromTo = getString(R.string.route_summary, mRoute.getDepartName(), mRoute.getArriveName());
        int total = mRoute.getTotalTime();
        Calendar departDate = mRoute.getDepartDate();
        Calendar arriveDate = mRoute.getArriveDate();
        int departTimeFlag = mRoute.getDepartTimeFlag();
        int arriveTimeFlag = mRoute.getArriveTimeFlag();
        boolean departArriveDateSame = mRoute.isSameDepartArriveDate();
        String departArriveTimeStr = TextFactory.createDepartArriveTime(
                requireActivity(), departDate, departTimeFlag, arriveDate, arriveTimeFlag, departArriveDateSame);
        String title = String.format("%s %s %s", header, fromTo, departArriveTimeStr);
        String totalStr = TextFactory.createRequiredTime(requireActivity(), total, null);
        // Unlike the on-screen summary, the IC fare is taken whenever the preference is on, even
        // when it is 0.
        int fare = AppPrefFile.isTransitShowIcFare() ? mRoute.getTotalIcFare() : mRoute.getTotalFare();
        // The third summary line is, e.g., "乗換2回 1,230円" for 2 transfers and 1230 yen, with
        // thousands grouping; walk-only routes leave it empty.
        String summary = String.format("%s\n%s (%s)\n%s",
                fromTo, departArriveTimeStr, totalStr,
                !mRoute.isWalkOnlyRoute() ? String.format("乗換%d回 %,d円\n", mRoute.getInterchangeCount(), fare) : "");
        String tail = AppPrefFile.isTransitShowIcFare() ? "ICカード" : "切符";
        // The fare note says whether IC-card or ticket fares are shown; walk-only routes get only
        // a blank line.
        String tail2 = !mRoute.isWalkOnlyRoute() ? tail + "利用時の運賃です。\n\n" : "\n";
        sb.append(summary).append(dashLine).append(tail2);

        String date = String.format("[ %1$tm/%1$td ]\n", mRoute.getDepartDate());
        // Starting from the first path's depart date means the first path never gets a date header
        // of its own.
        String lastArriveDate = mRoute.getPaths().get(0).getDepartDate();
        String nextDay = "";
        // nextDay stays empty when the whole route is on one date, so the date comparisons below
        // then add nothing.
        if (!mRoute.isSameDepartArriveDate()) {
            nextDay = String.format("[ %1$tm/%1$td ]\n", mRoute.getArriveDate());
        }
        sb.append(date);

        // Set to true when the previous path had no arrival line, so the next departure is shown as a continuation
        boolean continuesPrevious = false;
        StringBuilder descSb = new StringBuilder();
        for (Path path : mRoute.getPaths()) {
            int fare1 = AppPrefFile.isTransitShowIcFare() ? path.getIcFare() : path.getFare();
            String departDate1 = "";
            // A path that departs on a date other than the previous path's arrival date is
            // preceded by the arrival-date header.
            if (!path.getDepartDate().equals(lastArriveDate)) {
                departDate1 += nextDay;
            }
            int departTimeFlag1 = path.getDepartTimeFlag();
            // Precedence matters: "発" is appended only to the non-continuation text, so a
            // continuation shows the bare mark; flag 2 on a line type other than E or N shows the
            // no-timetable text, and flag 1 wraps the time as an estimate.
            String departTime = continuesPrevious ? "ﾚ" :
                    (departTimeFlag1 == 2 && !path.getLineType().matches("[EN]") ? getString(R.string.transit_route_no_timetable) :
                            departTimeFlag1 == 1 ? getString(R.string.transit_route_estimated_time, path.getDepartTime()) :
                                    path.getDepartTime()) + "発";
            String departPlatform = continuesPrevious ? "" : path.getDepartPlatform();
            descSb.append(departDate1);
            descSb.append(String.format("%s　%s　%s\n", departTime, path.getDepartName(), departPlatform));
            descSb.append(String.format("　%s\n", path.getTrainName()));
            // Continuations omit the platform and the required minutes, which belong to the path
            // they continue.
            if (!continuesPrevious) {
                descSb.append(String.format("　　%s分\n", path.getRequiredTime()));
            }
            if (fare1 > 0) {
                descSb.append(String.format("　　運賃：%,d円\n", fare1));
            }
            // A header is inserted before the arrival when the path itself crosses into the next
            // date.
            descSb.append(path.getArriveDate().equals(path.getDepartDate()) ? "" : nextDay);
            int arriveTimeFlag1 = path.getArriveTimeFlag();
            // Flag -2 writes no arrival line and marks the next path as a continuation; any other
            // flag writes the arrival and clears the mark.
            if (arriveTimeFlag1 == -2) {
                continuesPrevious = true;
            } else {
                String arriveTime;
                switch (arriveTimeFlag1) {
                    case 2: {
                        // As for departures, flag 2 shows the no-timetable text except on E and N
                        // line types, which keep their raw time.
                        arriveTime = !path.getLineType().matches("[EN]") ? getString(R.string.transit_route_no_timetable) : path.getArriveTime();
                        break;
                    }
                    case 1: {
                        arriveTime = getString(R.string.transit_route_estimated_time, path.getArriveTime());
                        break;
                    }
                    default: {
                        arriveTime = path.getArriveTime();
                    }
                }
                descSb.append(String.format("%s着　%s\n", arriveTime, path.getArriveName()));
                continuesPrevious = false;
            }
            // A positive interchange wait is written as a "▼" line with the minutes.
            if (path.getInterchangeTime() > 0) {
                descSb.append(String.format("　▼%d分\n", path.getInterchangeTime()));
            }
            lastArriveDate = path.getArriveDate();
        }
        sb.append(descSb).append("\n");
        sb.append(header).append("\n");

        String hostUrl;
        // Walk-only routes link by coordinates and URI-encoded names, while transit routes link by
        // node strings, the searched time as yyyyMMddHHmm, D for type 0 or A otherwise, the
        // selected result position and the option string.
        if (mRoute == null || mRoute.isWalkOnlyRoute()) {
            PointInfo fn = Search.getFromPoint(), tn = Search.getToPoint();
            hostUrl = "app=walknavi&apv=2";
            hostUrl += "&cmd=walkroute";
            hostUrl += "&startpos=" + fn.getLatLon().toMillisecondString();
            hostUrl += "&endpos=" + tn.getLatLon().toMillisecondString();
            hostUrl += "&startname=" + Uri.encode(fn.getName());
            hostUrl += "&endname=" + Uri.encode(tn.getName());
        } else {
            String fr = Search.getFromPoint().toNodeString();
            String to = Search.getToPoint().toNodeString();
            String date1 = String.format("%1$tY%1$tm%1$td%1$tH%1$tM", Search.getRouteSearch().getSearchedDatetime());
            String datetp = Search.getRouteSearch().getSearchedDatetimeType() == 0 ? "D" : "A";
            String cond = createOptionString();
            hostUrl = "app=walknavi&apv=2";
            hostUrl += "&cmd=route";
            hostUrl += "&fr=" + Uri.encode(fr);
            hostUrl += "&to=" + Uri.encode(to);
            hostUrl += "&date=" + date1;
            hostUrl += "&datetp=" + datetp;
            hostUrl += "&rn=" + RouteSearchResultLayout.getPosition();
            hostUrl += "&cond=" + cond;
        }
        // The full launch URL is prefixed with Cfg.URL_LAUNCH_APP and shortened; the long and
        // short forms are both logged, and only the short one goes into the text.
        hostUrl = Cfg.URL_LAUNCH_APP + hostUrl;
        String shortUrl = UrlShortener.getShortenUrl(hostUrl);
        LogEx.putLogF(logId, "url=%s shortUrl=%s", hostUrl, shortUrl);
        sb.append(shortUrl).append("\n");

        String text = sb.toString();
        return new String[] { title, text };
    }

    // Builds the comma-separated "cond" parameter of the launch URL from the transit settings
    private String createOptionString() {
        // Five comma-separated flags; extra charge and plane are inverted and non-binary, e.g. IC
        // fare on, bus-only off, extra charge on, plane on and shinkansen priority 0 give
        // "1,0,0,0,0", while extra charge off and plane off give "1,0,3,2,0".
        StringBuilder sb = new StringBuilder();
        sb.append(AppPrefFile.isTransitShowIcFare() ? "1" : "0");
        sb.append(",");
        sb.append(AppPrefFile.isTransitUseBusOnlyRoute() ? "1" : "0");
        sb.append(",");
        sb.append(AppPrefFile.isTransitUseExtraCharge() ? "0" : "3");
        sb.append(",");
        sb.append(AppPrefFile.isTransitUsePlane() ? "0" : "2");
        sb.append(",");
        sb.append(AppPrefFile.getTransitShinkansenPriority() == 0 ? "0" : "1");
        return sb.toString();
    }

    private void createScreenshot() {
        int[] frames = new int[] {0, -1, -2, -3};
        // The list is drawn into one bitmap with the banner drawable as footer; a null bitmap and
        // a failed save each get their own error dialog.
        Bitmap footer = BitmapFactory.decodeResource(requireActivity().getResources(), R.drawable.screenshot_banner);
        Bitmap bitmap = Screenshot.createBitmap(mRecyclerView, frames, footer);
        if (bitmap == null) {
            new AlertDialog.Builder(requireActivity(), jp.co.draralor.suggest.R.style.ThemeAppCompatDialog)
                    .setMessage(R.string.error_screenshot_not_created)
                    .setPositiveButton(jp.co.draralor.map.R.string.cmn_ok, null).show();
        } else {
            // Only a successful save offers sharing, and the image is shared through the saved URI
            // rather than the bitmap.
            final Uri uri = Screenshot.saveInstance(requireActivity().getApplicationContext(), bitmap);
            if (uri == null) {
                new AlertDialog.Builder(requireActivity(), jp.co.draralor.suggest.R.style.ThemeAppCompatDialog)
                        .setMessage(R.string.error_screenshot_not_saved)
                        .setPositiveButton(jp.co.draralor.map.R.string.cmn_ok, null).show();
            } else {
                new AlertDialog.Builder(requireActivity(), R.style.ThemeAppCompatActionDialog)
                        .setMessage(R.string.msg_screenshot_saved)
                        .setPositiveButton(R.string.share_label, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface pDialog, int pWhich) {
                                ShareAppUtils.shareImage(requireActivity().getApplicationContext(), uri);
                            }
                        }).setNegativeButton(R.string.set_close_button, null).show();
            }
        }
    }
}
