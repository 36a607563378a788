/*
 * Shows live bus positions for one route between a boarding and an alighting stop in a full-screen
 * dialog. The caller sets the route, company and stops before showing it. onCreateDialog builds
 * and themes the views, attaches a BusStopsAdapter and starts a GetBusLocationTask. The task
 * queries the API in the background, then on the main thread checks the result, hands it to the
 * adapter and scrolls toward the next bus or the departure stop. mGetBusLocationTask also marks a
 * request in progress: it is non-null while one runs and is cleared when it finishes, so refresh
 * taps are ignored until then.
 */
package jp.co.draralor.walknavi.buslocation2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import jp.co.draralor.libs.buslocation.BusLocationAPILib;
import jp.co.draralor.libs.buslocation.ListTrafficsResult;
import jp.co.draralor.walknavi.settings.AppPrefFile;
import jp.co.draralor.walknavi.theme.Theme;
import jp.co.draralor.walknavi.theme.ThemeManager;
import jp.co.draralor.walknavi.ui.ScrollingLayoutManager;
import jp.co.draralor.walknavi.vmap.R;

public class BusLocationDialog extends DialogFragment implements BusStopsAdapter.PathListener {

    private BusLocationAPILib mBusLocationAPILib;
    private GetBusLocationTask mGetBusLocationTask;
    private BusStopsAdapter mAdapter;
    private TextView mLineTextView;
    private TextView mRouteTextView;
    private TextView mTimestampTextView;
    private AlertDialog mDialog;
    private RecyclerView mRecyclerView;
    private View mProgressBar;
    private String mCompany; // バスの運行会社
    private String mRoute;   // バスの路線名（本津川線など）
    private String departBusStop;
    private String arriveBusStop;
    private ListTrafficsResult mListTrafficsResult;
    /**
     * Besides switching the API library, this flag only adds a test marker to the timestamp text.
     */
    private boolean useTestAPI = false;

    public void setRoute(String route) {
        mRoute = route;
    }

    public void setCompany(String company) {
        mCompany = company;
    }

    public void setDepartArriveStops(String depart, String arrive) {
        departBusStop = depart;
        arriveBusStop = arrive;
    }

    /**
     * The library is created in the constructor, so this can be called before the dialog is shown.
     */
    public void useTestAPI() {
        useTestAPI = true;
        mBusLocationAPILib.useTestAPI();
    }

    /**
     * DialogFragment is recreated through this public no-argument constructor. The library is
     * built here so that setters and useTestAPI work before show.
     */
    public BusLocationDialog() {
        mBusLocationAPILib = new BusLocationAPILib();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // After recreation the setters are not called again, so the four strings come back from
        // the bundle written in onSaveInstanceState.
        if (savedInstanceState != null) {
            mRoute = savedInstanceState.getString("route");
            mCompany = savedInstanceState.getString("company");
            departBusStop = savedInstanceState.getString("depart_stop");
            arriveBusStop = savedInstanceState.getString("arrive_stop");
        }
        mDialog = new AlertDialog.Builder(requireActivity(), R.style.ThemeAppCompatFullscreen).create();

        ViewGroup customPanel = mDialog.findViewById(jp.co.draralor.jid.R.id.contentPanel);
        View content = View.inflate(requireActivity(), R.layout.bus_location_dialog, customPanel);

        mProgressBar = content.findViewById(R.id.bus_location_progress);
        mLineTextView = content.findViewById(R.id.bus_location_line);
        mRouteTextView = content.findViewById(R.id.bus_location_route);
        mRecyclerView = content.findViewById(R.id.bus_location_recycler_view);
        mTimestampTextView = content.findViewById(R.id.bus_location_timestamp);

        ImageButton backButton = content.findViewById(R.id.bus_location_back);
        // Dismissing also runs onDismiss, which cancels any request still in flight.
        backButton.setOnClickListener(v -> {
            mDialog.dismiss();
        });

        // Route first, then company in brackets. If either setter was never called, string
        // concatenation writes the text null.
        String lineName = mRoute + "〔" + mCompany + "〕";
        mLineTextView.setText(lineName);

        String routeText = getString(R.string.route_summary, departBusStop, arriveBusStop);
        mRouteTextView.setText(routeText);

        ImageButton refreshButton = content.findViewById(R.id.bus_location_refresh);
        refreshButton.setOnClickListener(v -> {
            // A new task starts only when none is in flight, so rapid taps do not launch parallel
            // requests.
            if (mGetBusLocationTask == null) {
                mGetBusLocationTask = new GetBusLocationTask();
                mGetBusLocationTask.execute();
                showProgressBar(true);
            }
        });

        // Each creation of the dialog, including recreation, starts a fresh fetch unless one is
        // already running.
        if (mGetBusLocationTask == null) {
            mGetBusLocationTask = new GetBusLocationTask();
            mGetBusLocationTask.execute();
            showProgressBar(true);
        }

        Theme theme = ThemeManager.getTheme(AppPrefFile.getAppTheme());
        // Only themes with an id above 0 restyle the bars, icons and text. Otherwise the layout's
        // own colours stay.
        if (theme.getId() > 0) {
            View titleBarView = content.findViewById(R.id.custom_bus_location_title);
            TextView titleText = content.findViewById(R.id.bus_location_title_text);
            titleBarView.setBackgroundResource(theme.get("COLOR_PRIMARY"));
            titleText.setTextColor(ContextCompat.getColor(requireActivity(), theme.get("COLOR_ACCENT")));
            backButton.setImageResource(theme.get("ICON_BACK"));

            View subTitleBarView = content.findViewById(R.id.bus_location_sub_title);
            subTitleBarView.setBackgroundResource(theme.get("COLOR_PRIMARY"));

            mLineTextView.setTextColor(ContextCompat.getColor(requireActivity(), theme.get("COLOR_ACCENT")));
            mRouteTextView.setTextColor(ContextCompat.getColor(requireActivity(), theme.get("COLOR_ACCENT")));

            refreshButton.setImageResource(theme.get("ICON_REFRESH"));
        }

        // The adapter is assigned after the task starts, but onPostExecute is posted to the main
        // thread and cannot run until this method returns, so mAdapter is set by then.
        mAdapter = new BusStopsAdapter();
        mAdapter.setRoute(mRoute);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setPathListener(this);

        ScrollingLayoutManager scrollingLayoutManager = new ScrollingLayoutManager(requireActivity(), 700, 2);
        mRecyclerView.setLayoutManager(scrollingLayoutManager);

        mDialog.setView(content);
        return mDialog;
    }

    @Override
    public void onBetweenClicked(int position) {
        // The toggle is stored on the current result object, so it lasts until the next fetch
        // replaces the object. It depends on the task having already assigned mListTrafficsResult.
        ListTrafficsResult data = mListTrafficsResult;
        data.setShowingStopsBetween(!data.isShowingStopsBetween());
        mAdapter.updateData(data);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // cancel(true) may interrupt the background request, and AsyncTask then calls onCancelled
        // instead of onPostExecute, so no UI is touched after dismissal.
        if (mGetBusLocationTask != null) {
            mGetBusLocationTask.cancel(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("route", mRoute);
        outState.putString("company", mCompany);
        outState.putString("depart_stop", departBusStop);
        outState.putString("arrive_stop", arriveBusStop);
    }

    /**
     * Opens a separate dialog on top. The bus location dialog itself stays open.
     */
    private void showErrorDialog(String msg) {
        String title = "エラー";
        new AlertDialog.Builder(requireActivity(), jp.co.draralor.suggest.R.style.ThemeAppCompatDialog)
                .setTitle(title)
                .setMessage(msg)
                .show();
    }

    /**
     * バスの運行情報を取得するタスククラス
     */
    private class GetBusLocationTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            // Runs off the main thread and returns only a status code, where 0 means success. The
            // parsed result is read from the library afterwards.
            return mBusLocationAPILib.requestListTraffics(mCompany, mRoute, departBusStop, arriveBusStop);
        }

        @Override
        protected void onPostExecute(Integer status) {
            // Cleared first so that refresh works again after any outcome, including the error
            // returns below.
            mGetBusLocationTask = null;
            showProgressBar(false);

            // Three checks in order: request status, missing result, then the result's own status.
            // Only the last one shows the server's message.
            if (status != 0) {
                showErrorDialog("バスロケ検索ができませんでした。");
                return;
            }

            mListTrafficsResult = mBusLocationAPILib.getListTrafficsResult();
            if (mListTrafficsResult == null) {
                showErrorDialog("バスロケ検索ができませんでした。");
                return;
            }

            if (mListTrafficsResult.getStatus() != 0) {
                showErrorDialog(mListTrafficsResult.getErrorMessage());
                return;
            }

            mAdapter.updateData(mListTrafficsResult);
            mAdapter.notifyDataSetChanged();

            // Stays empty when the result carries no timestamp, apart from the test suffix.
            String timestampText = "";
            if (mListTrafficsResult.getTimestamp() != null) {
                timestampText = getString(R.string.bus_timestamp, mListTrafficsResult.getTimestamp());
            }
            if (useTestAPI) {
                timestampText += "（テスト）";
            }
            mTimestampTextView.setText(timestampText);

            // Jumps to the top at once, then posts the smooth scroll so it runs after the new data
            // is laid out. Example: with the next bus at position 3 it scrolls to 10, and a value
            // of -1 falls back to the departure stop.
            mRecyclerView.scrollToPosition(0);
            mRecyclerView.post(new Runnable() {
                @Override
                public void run() {
                    int position;
                    if (mAdapter.getNextBusPosition() != -1) {
                        position = mAdapter.getNextBusPosition();
                    } else {
                        position = mAdapter.getDepartPosition();
                    }
                    mRecyclerView.smoothScrollToPosition(position + 7); // 余分にPositionをずらして
                }
            });
        }
    }

    /**
     * Progress and list swap visibility. INVISIBLE keeps the list's layout space, so the dialog
     * does not resize while loading.
     */
    private void showProgressBar(boolean visible) {
        mProgressBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        mRecyclerView.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
    }
}
