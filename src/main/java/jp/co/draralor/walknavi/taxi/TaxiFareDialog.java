/*
 * Shows a full-screen taxi fare estimate for a stretch of a route, between two of its route
 * blocks. onCreateDialog builds the views, applies the theme and starts a GetTaxiFareTask. The
 * route selector (through onRouteChanged) and the fare-type radio group start further tasks, and
 * onPostExecute passes TaxiManager.getResult() on to updateTaxiDetails. mGetTaxiFareTask is shared
 * by these paths: a new search starts only when it is null, and it is cleared when a task
 * finishes. Callers must call setRoute and then startFrom before the dialog is created.
 */
package jp.co.draralor.walknavi.taxi;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import jp.co.draralor.common.PointInfo;
import jp.co.draralor.libs.norikae.Route;
import jp.co.draralor.libs.norikae.RouteBlock;
import jp.co.draralor.libs.taxi.TaxiManager;
import jp.co.draralor.libs.taxi.TaxiSearchResult;
import jp.co.draralor.map.MapUtil;
import jp.co.draralor.walknavi.FirebaseManager;
import jp.co.draralor.walknavi.settings.AppPrefFile;
import jp.co.draralor.walknavi.theme.Theme;
import jp.co.draralor.walknavi.theme.ThemeManager;
import jp.co.draralor.walknavi.ui.TextFactory;
import jp.co.draralor.walknavi.vmap.R;

/**
 * Acts as the listener for route changes from TaxiRouteSelectorDialog and for app taps from
 * TaxiAppsAdapter, so both refreshes and app launches come back to this instance.
 */
public class TaxiFareDialog extends DialogFragment
        implements TaxiRouteSelectorDialog.RouteChangedListener,
        AppSelectedListener {
    /**
     * Created in onCreateDialog; the back button dismisses it.
     */
    private AlertDialog mDialog;
    /**
     * showProgressBar swaps the visibility of these two views; the details frame also stays hidden
     * after a failed first search.
     */
    private View mDetailsFrame;
    private View mProgressBar;

    /**
     * Set by setRoute; when it is null, onCreateDialog returns an empty dialog.
     */
    private Route mRoute;
    /**
     * Endpoints of the last requested search; the radio listener and openSRideApp reuse them, so
     * they must be set before either runs.
     */
    private PointInfo mDepart;
    private PointInfo mArrive;
    /**
     * Last successful search result; a failed search leaves it unchanged, so the previous details
     * stay on screen.
     */
    private TaxiSearchResult mTaxiResult;

    private TextView mRouteTextView;
    private TextView mSummaryTextView;
    private TextView mDetailsTextView;
    private TextView mDefinitionTextView;
    private View mAppsTitleView;
    private RecyclerView mAppsRecyclerView;
    private TaxiAppsAdapter mAppsAdapter;
    private View mCompaniesTitleView;
    private RecyclerView mCompaniesRecyclerView;
    private TaxiCompanyAdapter mCompaniesAdapter;

    /**
     * Indices into mRoute.getRouteBlocks(); startFrom sets the end to the last block, and
     * onRouteChanged replaces both.
     */
    private int mStartingPosition;
    private int mEndingPosition;

    private RadioGroup mTaxiFareGroup;
    /**
     * Non-null while a search is running; each place that starts a search checks it first, and
     * onPostExecute clears it.
     */
    private GetTaxiFareTask mGetTaxiFareTask;

    private static final String TAG = "TaxiFareDialog";

    public TaxiFareDialog() {
    }

    public void setRoute(Route route) {
        mRoute = route;
    }

    /**
     * Must follow setRoute, because it reads the route's block count; for a route with 5 blocks,
     * startFrom(1) selects blocks 1 to 4.
     */
    public void startFrom(int startingPosition) {
        mStartingPosition = startingPosition;
        mEndingPosition = mRoute.getRouteBlocks().size() - 1;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        mDialog = new AlertDialog.Builder(requireActivity(), R.style.ThemeAppCompatFullscreen)
                .create();
        // A dialog recreated by the system has no route, so an empty dialog is returned.
        if (mRoute == null) {
            return mDialog;
        }

        // The fare layout is inflated into the AlertDialog's content panel, found by the jid
        // resource id, and is later set as the dialog's view.
        ViewGroup contentPanel = mDialog.findViewById(jp.co.draralor.jid.R.id.contentPanel);
        View taxiFareView = View.inflate(requireActivity(), R.layout.taxi_fare_dialog, contentPanel);
        mDetailsFrame = taxiFareView.findViewById(R.id.taxi_fare_details_frame);
        mProgressBar = taxiFareView.findViewById(R.id.taxi_fare_progress);
        mRouteTextView = taxiFareView.findViewById(R.id.taxi_fare_route_text);
        mSummaryTextView = taxiFareView.findViewById(R.id.taxi_fare_summary);
        mDetailsTextView = taxiFareView.findViewById(R.id.taxi_fare_details);
        mDefinitionTextView = taxiFareView.findViewById(R.id.taxi_fare_definition_text);
        mAppsTitleView = taxiFareView.findViewById(R.id.taxi_apps_title);
        mAppsRecyclerView = taxiFareView.findViewById(R.id.taxi_apps_recycler_view);
        mCompaniesTitleView = taxiFareView.findViewById(R.id.taxi_fare_companies_title);
        mCompaniesRecyclerView = taxiFareView.findViewById(R.id.taxi_fare_companies_recycler_view);

        ImageButton mBackButton = taxiFareView.findViewById(R.id.taxi_fare_back);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });

        // Shows the names of the start and end blocks; onRouteChanged rewrites this text when the
        // user picks another stretch.
        String routeText = getString(R.string.route_summary,
                mRoute.getRouteBlocks().get(mStartingPosition).getPointInfo().getName(),
                mRoute.getRouteBlocks().get(mEndingPosition).getPointInfo().getName());
        mRouteTextView.setText(routeText);

        Button changeButton = taxiFareView.findViewById(R.id.taxi_change_route_btn);
        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selector gets the name of each point of the route plus the current
                // positions, and it reports the user's choice back through onRouteChanged on this
                // dialog.
                ArrayList<String> names = new ArrayList<>();

                for (PointInfo point : mRoute.getPoints()) {
                    names.add(point.getName());
                }

                TaxiRouteSelectorDialog dialog = new TaxiRouteSelectorDialog();
                dialog.setPoints(names);
                dialog.setPositions(mStartingPosition, mEndingPosition);
                dialog.setOnRouteChangeListener(TaxiFareDialog.this);

                dialog.show(requireFragmentManager(), "TaxiRouteSelectorDialog");
            }
        });

        mTaxiFareGroup = taxiFareView.findViewById(R.id.taxi_fare_radio_group);
        mTaxiFareGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int selectedId) {
                // Only the charge button selects the charge fare type; any other checked id means
                // the normal fare.
                boolean isCharge = (selectedId == R.id.taxi_charge_route_button);

                //taximanagerから結果を取得
                if (mGetTaxiFareTask == null) {
                    // Reuses the current endpoints, so switching the fare type searches the same
                    // stretch again; a switch made while a search is running starts nothing, and
                    // showProgressBar also disables the buttons during that time.
                    mGetTaxiFareTask = new GetTaxiFareTask(mDepart, mArrive, isCharge);
                    mGetTaxiFareTask.execute();

                    showProgressBar(true);
                }
            }
        });

        // タイトルバー・バックボタンの色・アイコンのセット
        Theme theme = ThemeManager.getTheme(AppPrefFile.getAppTheme());
        // Theme ids above zero replace the layout's colors, icons and backgrounds with resource
        // ids looked up by key; other themes keep the layout as inflated.
        if (theme.getId() > 0) {
            View header = taxiFareView.findViewById(R.id.taxi_fare_header);
            View headerSeparator = taxiFareView.findViewById(R.id.taxi_fare_header_separator);
            TextView headerTitle = taxiFareView.findViewById(R.id.taxi_fare_header_title);

            header.setBackgroundResource(theme.get("COLOR_PRIMARY"));
            headerSeparator.setBackgroundResource(theme.get("COLOR_SECONDARY_ACCENT"));
            headerTitle.setTextColor(ContextCompat.getColor(requireActivity(), theme.get("COLOR_ACCENT")));
            mBackButton.setImageResource(theme.get("ICON_BACK"));

            View routeRoot = taxiFareView.findViewById(R.id.taxi_fare_name);
            View routeSeparator = taxiFareView.findViewById(R.id.taxi_fare_name_separator);
            routeRoot.setBackgroundResource(theme.get("COLOR_PRIMARY"));
            routeSeparator.setBackgroundResource(theme.get("COLOR_SECONDARY_ACCENT"));
            mRouteTextView.setTextColor(ContextCompat.getColor(requireActivity(), theme.get("COLOR_ACCENT")));
            changeButton.setBackgroundResource(theme.get("BACKGROUND_BUTTON_OUTLINE"));
            changeButton.setTextColor(ContextCompat.getColor(requireActivity(), theme.get("COLOR_ACCENT")));

            View radioSeparator = taxiFareView.findViewById(R.id.taxi_fare_radio_group_separator);
            RadioButton normalButton = taxiFareView.findViewById(R.id.taxi_normal_route_button);
            RadioButton chargeButton = taxiFareView.findViewById(R.id.taxi_charge_route_button);
            // Padding is set again after the new backgrounds are applied, since a background
            // drawable can replace a view's padding.
            int padding = requireActivity().getResources().getDimensionPixelSize(R.dimen.small_padding);

            mTaxiFareGroup.setBackgroundResource(theme.get("COLOR_PRIMARY"));
            radioSeparator.setBackgroundResource(theme.get("COLOR_SUGGEST_SEPARATOR"));
            normalButton.setBackgroundResource(theme.get("BACKGROUND_LEFT_RADIO"));
            normalButton.setTextColor(ContextCompat.getColorStateList(requireActivity(),
                    theme.get("COLOR_RADIO_BUTTON_TEXT")));
            normalButton.setPadding(padding, padding, padding, padding);
            chargeButton.setBackgroundResource(theme.get("BACKGROUND_RIGHT_RADIO"));
            chargeButton.setTextColor(ContextCompat.getColorStateList(requireActivity(),
                    theme.get("COLOR_RADIO_BUTTON_TEXT")));
            chargeButton.setPadding(padding, padding, padding, padding);
        }

        // タクシーアプリのリストセット
        mAppsAdapter = new TaxiAppsAdapter(this);
        mAppsRecyclerView.setAdapter(mAppsAdapter);
        LinearLayoutManager appsLinearLayoutManager = new LinearLayoutManager(requireActivity());
        mAppsRecyclerView.setLayoutManager(appsLinearLayoutManager);
        mAppsRecyclerView.addItemDecoration(
                new DividerItemDecoration(requireActivity(), appsLinearLayoutManager.getOrientation()));
        // Both lists give up focus and turn off their own nested scrolling; they start empty and
        // are filled by updateTaxiDetails.
        mAppsRecyclerView.setFocusable(false);
        ViewCompat.setNestedScrollingEnabled(mAppsRecyclerView, false);

        // タクシー会社のリストセット
        mCompaniesAdapter = new TaxiCompanyAdapter();
        mCompaniesRecyclerView.setAdapter(mCompaniesAdapter);
        LinearLayoutManager companiesLinearLayoutManager = new LinearLayoutManager(requireActivity());
        mCompaniesRecyclerView.setLayoutManager(companiesLinearLayoutManager);
        mCompaniesRecyclerView.addItemDecoration(
                new DividerItemDecoration(requireActivity(), companiesLinearLayoutManager.getOrientation()));
        mCompaniesRecyclerView.setFocusable(false);
        ViewCompat.setNestedScrollingEnabled(mCompaniesRecyclerView, false);

        mDialog.setView(taxiFareView);

        // The disclaimer reads the fare definition from mTaxiResult, so it depends on a search
        // having succeeded first.
        View mDisclaimerButton = taxiFareView.findViewById(R.id.taxi_fare_disclaimer);
        mDisclaimerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDisclaimerDialog();
            }
        });

        //taximanagerから結果を取得
        if (mGetTaxiFareTask == null) {
            // The first search runs from the starting block to the last block, which startFrom
            // also set as the end, with the normal fare (useCharge false).
            mDepart = mRoute.getRouteBlocks().get(mStartingPosition).getPointInfo();
            mArrive = mRoute.getRouteBlocks().get(mRoute.getRouteBlocks().size() - 1).getPointInfo();

            mGetTaxiFareTask = new GetTaxiFareTask(mDepart, mArrive, false);
            mGetTaxiFareTask.execute();
            showProgressBar(true);
        }

        return mDialog;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Cancels a running search so that its result is not applied after the dialog is gone; an
        // AsyncTask cancelled this way calls onCancelled instead of onPostExecute.
        super.onDismiss(dialog);

        if (mGetTaxiFareTask != null) {
            mGetTaxiFareTask.cancel(true);
        }
    }

    @Override
    public void onRouteChanged(int start, int end) {
        // Ignored while a search is running; otherwise it stores the new positions, rewrites the
        // route text and searches again with whichever fare type is checked.
        if (mGetTaxiFareTask == null) {
            mStartingPosition = start;
            mEndingPosition = end;

            mDepart = mRoute.getRouteBlocks().get(mStartingPosition).getPointInfo();
            mArrive = mRoute.getRouteBlocks().get(mEndingPosition).getPointInfo();

            String routeText = getString(R.string.route_summary, mDepart.getName(), mArrive.getName());
            mRouteTextView.setText(routeText);

            boolean isCharge = (mTaxiFareGroup.getCheckedRadioButtonId() == R.id.taxi_charge_route_button);

            mGetTaxiFareTask = new GetTaxiFareTask(mDepart, mArrive, isCharge);
            mGetTaxiFareTask.execute();
            showProgressBar(true);
        }
    }

    private void updateTaxiDetails() {
        // Fills the summary, details, definition and both lists from mTaxiResult, which
        // onPostExecute sets just before calling this method.
        int fare = mTaxiResult.getCost();

        String timeString = TextFactory.createRequiredTime(requireActivity(), mTaxiResult.getTime(), null);

        mSummaryTextView.setText(getString(R.string.taxi_fare_summary, fare, timeString));

        // Integer division drops the remainder, so a fare of 1000 shows 500, 333 and 250 per
        // person.
        int perPersonOfTwo = fare / 2;
        int perPersonOfThree = fare / 3;
        int perPersonOfFour = fare / 4;

        String distanceString;
        // The distance is counted in steps of 100 m: 25 becomes "2.5km", 10 becomes "1.0km" and 7
        // becomes "700m".
        int distance = mTaxiResult.getDistance();

        if (distance >= 10) {
            distanceString = (mTaxiResult.getDistance() / (float) 10) + "km";
        } else {
            distanceString = distance * 100 + "m";
        }

        mDetailsTextView.setText(getString(R.string.taxi_fare_details, perPersonOfTwo, perPersonOfThree, perPersonOfFour, distanceString));

        TaxiSearchResult.FareDefinition definition = mTaxiResult.getFareDefinition();
        // firstDistance is divided by 1000 and turned into text, so 1052 appears as "1.052"; the
        // other three values are passed unchanged.
        mDefinitionTextView.setText(getString(R.string.taxi_fare_calculation_details,
                String.valueOf((definition.firstDistance) / 1000f),
                definition.firstFare, definition.additionalDistance, definition.additionalFare));

        // Each adapter always takes the new list. When a list is empty, its title is hidden too.
        mAppsAdapter.updateData(mTaxiResult.getTaxiApps());
        mAppsAdapter.notifyDataSetChanged();
        mCompaniesAdapter.updateData(mTaxiResult.getTaxiCompanies());
        mCompaniesAdapter.notifyDataSetChanged();
        if (mTaxiResult.getTaxiApps().size() > 0) {
            mAppsTitleView.setVisibility(View.VISIBLE);
        } else {
            mAppsTitleView.setVisibility(View.GONE);
        }

        if (mTaxiResult.getTaxiCompanies().size() > 0) {
            mCompaniesTitleView.setVisibility(View.VISIBLE);
        } else {
            mCompaniesTitleView.setVisibility(View.GONE);
        }
    }

    // エラーダイアログ
    private void showErrorDialog(String message) {
        // Shown on top of the fare dialog with the suggest module's dialog theme; it has no
        // buttons and only informs the user.
        new AlertDialog.Builder(requireActivity(), jp.co.draralor.suggest.R.style.ThemeAppCompatDialog)
                .setTitle("エラー")
                .setMessage(message)
                .show();
    }

    // 免責事項ダイアログ
    private void showDisclaimerDialog() {
        TaxiSearchResult.FareDefinition definition = mTaxiResult.getFareDefinition();

        // Joins six disclaimer strings; the fourth one gets the same fare definition values as the
        // details view, with firstDistance divided by 1000 in the same way.
        String message = getString(R.string.taxi_disclaimer_details_1) +
                getString(R.string.taxi_disclaimer_details_2) +
                getString(R.string.taxi_disclaimer_details_3) +
                getString(R.string.taxi_disclaimer_details_4,
                        String.valueOf((definition.firstDistance / 1000f)),
                        definition.firstFare, definition.additionalDistance, definition.additionalFare) +
                getString(R.string.taxi_disclaimer_details_5) +
                getString(R.string.taxi_disclaimer_details_6);

        new AlertDialog.Builder(requireActivity(), jp.co.draralor.suggest.R.style.ThemeAppCompatDialog)
                .setTitle(R.string.taxi_disclaimer_title)
                .setMessage(message)
                .show();
    }

    // タクシーアプリ選択リスナ
    @Override
    public void onAppSelected(String appId) {
        // S.RIDEの場合
        if (appId.equals(APP_ID_S_RIDE)) {
            // Only the id equal to APP_ID_S_RIDE launches an app; any other id from the list does
            // nothing here.
            openSRideApp();
        }
    }

    // S.RIDEアプリ起動
    private static final String APP_ID_S_RIDE = "S.RIDE";
    /**
     * Parts of the https order URL that openSRideApp builds, plus the analytics event name it
     * sends after the launch.
     */
    private static final String S_RIDE_HOSTNAME = "userapp.sride.jp";
    private static final String HTTPS = "https";
    private static final String ORDER_SETTING_PATH = "ordersetting";
    private static final String PARAM_PICKUP = "pickup";
    private static final String PARAM_DROPOFF = "dropoff";
    private static final String PARAM_FARETYPE = "faretype";
    private static final String PARAM_REFERRER = "referrer";
    private static final String VALUE_FARETYPE = "meter";
    private static final String VALUE_REFERRER = "draralor";
    private static final String FA_EVENT_OPEN_TAXI_APP = "taxi_app";

    /**
     * Builds an https URL to the order-setting path, with pickup and dropoff taken from mDepart
     * and mArrive, a fixed fare type and a fixed referrer. Both coordinates go through
     * MapUtil.tokyo2itrf before being written as degree strings. It then opens the URL with
     * ACTION_VIEW and logs an analytics event.
     */
    private void openSRideApp() {
        // クエリ生成
        Uri.Builder uriBuilder = new Uri.Builder();
        Uri uri = uriBuilder.scheme(HTTPS)
                .authority(S_RIDE_HOSTNAME)
                .path(ORDER_SETTING_PATH)
                .appendQueryParameter(PARAM_PICKUP,
                        MapUtil.tokyo2itrf(mDepart.getLatLon()).toDegreeString())
                .appendQueryParameter(PARAM_DROPOFF,
                        MapUtil.tokyo2itrf(mArrive.getLatLon()).toDegreeString())
                .appendQueryParameter(PARAM_FARETYPE, VALUE_FARETYPE)
                .appendQueryParameter(PARAM_REFERRER,
                        VALUE_REFERRER)
                .build();
        // The full URL is written to the info log before the launch.
        Log.i(TAG, uri.toString());

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        startActivity(intent);

        // アプリ起動ログ送信
        FirebaseManager.logFAEvent(requireActivity(), FA_EVENT_OPEN_TAXI_APP, APP_ID_S_RIDE);
    }

    // プログレスバー制御
    private void showProgressBar(boolean enabled) {
        // While loading, each child of the radio group is disabled so the fare type cannot change
        // mid-search; INVISIBLE, unlike GONE, keeps the space of the hidden view in the layout.
        for (int i = 0; i < mTaxiFareGroup.getChildCount(); i++) {
            mTaxiFareGroup.getChildAt(i).setEnabled(!enabled);
        }

        mDetailsFrame.setVisibility(enabled ? View.INVISIBLE : View.VISIBLE);
        mProgressBar.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Runs TaxiManager.search off the main thread and returns its status code; the result object
     * is read afterwards from TaxiManager.getResult() rather than passed through the task.
     */
    private class GetTaxiFareTask extends AsyncTask<Void, Void, Integer> {
        private PointInfo mDepartNode;
        private PointInfo mArriveNode;

        private boolean mUseCharge;

        GetTaxiFareTask(PointInfo depart, PointInfo arrive, boolean useCharge) {
            mDepartNode = depart;
            mArriveNode = arrive;
            mUseCharge = useCharge;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            return TaxiManager.search(mDepartNode, mArriveNode, mUseCharge);
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Cleared before any check, so that each exit path, failures included, lets a new
            // search start.
            mGetTaxiFareTask = null;

            // A nonzero status from search shows an error and restores the controls; the details
            // frame stays hidden only when no earlier result exists, otherwise the previous fare
            // remains visible.
            if (result != 0) {
                showErrorDialog("タクシー料金検索ができませんでした。");
                showProgressBar(false);
                if (mTaxiResult == null) mDetailsFrame.setVisibility(View.INVISIBLE);
                return;
            }

            TaxiSearchResult taxiResult = TaxiManager.getResult();

            // The search can return 0 while the result still carries its own error code; its error
            // message is shown as is, with the same recovery as above.
            if (taxiResult.getStatusCode() != 0) {
                showErrorDialog(taxiResult.getErrorMessage());
                showProgressBar(false);
                if (mTaxiResult == null) mDetailsFrame.setVisibility(View.INVISIBLE);
                return;
            }

            // Only a result that passed both checks replaces mTaxiResult.
            mTaxiResult = taxiResult;
            updateTaxiDetails();

            showProgressBar(false);
        }
    }

    /**
     * Lists taxi companies and opens the phone dialer for a tapped row; it shows at most
     * MAX_TAXI_COMPANIES rows.
     */
    private class TaxiCompanyAdapter
            extends RecyclerView.Adapter<TaxiCompanyAdapter.TaxiCompanyViewHolder> {
        private ArrayList<TaxiSearchResult.TaxiCompanyInfo> mData;

        TaxiCompanyAdapter() {
            mData = new ArrayList<>();
        }

        /**
         * Replaces the list reference without notifying the view; updateTaxiDetails calls
         * notifyDataSetChanged right after.
         */
        void updateData(ArrayList<TaxiSearchResult.TaxiCompanyInfo> data) {
            mData = data;
        }

        @NonNull
        @Override
        public TaxiCompanyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            View view = inflater.inflate(R.layout.taxi_company_item, viewGroup, false);
            return new TaxiCompanyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull TaxiCompanyViewHolder taxiAppViewHolder, int i) {
            TaxiSearchResult.TaxiCompanyInfo company = mData.get(i);

            taxiAppViewHolder.companyNameTextView.setText(company.getName());
            taxiAppViewHolder.branchNameTextView.setText(company.getBranchName());

            // The number is stored as the row's tag, so the click handler reads the value bound
            // last, even after the view is recycled for another company.
            taxiAppViewHolder.itemView.setTag(company.getTelephone());
            taxiAppViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // ACTION_DIAL opens the dialer with the number filled in rather than
                        // placing the call; any exception from starting it is logged instead of
                        // being thrown on.
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setData(Uri.parse("tel:" + v.getTag()));
                        startActivity(intent);
                    } catch (Exception e) {
                        Log.i(TAG, "Failed to call: " + v.getTag());
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // With 14 companies only the first 10 are shown; with 3, all 3 are shown.
            return Math.min(mData.size(), MAX_TAXI_COMPANIES);
        }

        class TaxiCompanyViewHolder extends RecyclerView.ViewHolder {
            private TextView companyNameTextView;
            private TextView branchNameTextView;

            TaxiCompanyViewHolder(View view) {
                super(view);
                companyNameTextView = view.findViewById(R.id.taxi_company_name_text);
                branchNameTextView = view.findViewById(R.id.taxi_branch_name_text);
            }
        }
    }

    /**
     * Cap on the company rows used by TaxiCompanyAdapter.getItemCount.
     */
    private static final int MAX_TAXI_COMPANIES = 10;

    /**
     * Lists taxi apps with no cap on their count and forwards the tapped app's id to the listener.
     */
    private class TaxiAppsAdapter
            extends RecyclerView.Adapter<TaxiAppsAdapter.TaxiAppViewHolder> {
        private AppSelectedListener mListener;
        private ArrayList<TaxiSearchResult.TaxiApp> mData;

        TaxiAppsAdapter(AppSelectedListener listener) {
            mData = new ArrayList<>();
            mListener = listener;
        }

        /**
         * Like the company adapter, it replaces the reference and leaves notifying to the caller.
         */
        void updateData(ArrayList<TaxiSearchResult.TaxiApp> data) {
            mData = data;
        }

        @NonNull
        @Override
        public TaxiAppViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            View view = inflater.inflate(R.layout.taxi_app_item, viewGroup, false);
            return new TaxiAppViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull TaxiAppViewHolder taxiAppViewHolder, int i) {
            TaxiSearchResult.TaxiApp app = mData.get(i);

            String appText = getString(R.string.taxi_open_app, app.getName());
            taxiAppViewHolder.openAppTextView.setText(appText);

            // The app id travels in the tag and is read back as a String on click, so a recycled
            // row reports the app it was last bound to.
            taxiAppViewHolder.itemView.setTag(app.getAppId());
            taxiAppViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String appId = (String) v.getTag();
                    mListener.onAppSelected(appId);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }

        class TaxiAppViewHolder extends RecyclerView.ViewHolder {
            private TextView openAppTextView;

            TaxiAppViewHolder(View view) {
                super(view);
                openAppTextView = view.findViewById(R.id.taxi_app_open_text);
            }
        }
    }
}
