/*
 * Shows a full-screen dialog listing the stops of one bus route between a departure and an arrival
 * stop, with live bus positions. The caller sets route, company and both stops, and optionally the
 * test API, before the dialog is built, because onCreateDialog reads them to fill the header and
 * start the first request. GetBusLocationTask calls the bus location API off the UI thread. Back
 * on the UI thread it either shows an error dialog or hands stops and buses to BusStopsAdapter and
 * scrolls toward the next bus. mGetBusLocationTask doubles as a busy flag shared by the refresh
 * button, onCreateDialog and the task itself.
 */
package jp.co.draralor.walknavi.buslocation;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import jp.co.draralor.libs.buslocation.BusLocationAPILib;
import jp.co.draralor.libs.buslocation.ListTrafficsResult;
import jp.co.draralor.walknavi.ui.ScrollingLayoutManager;
import jp.co.draralor.walknavi.vmap.R;

public class BusLocationDialog extends DialogFragment {
    private String mRoute;
    private String mCompany;
    private String departBusStop;
    private String arriveBusStop;

    private AlertDialog mDialog;
    private ListTrafficsResult mListTrafficsResult;
    private BusLocationAPILib mBusLocationAPILib = new BusLocationAPILib();
    private TextView mRouteTextView;
    private TextView mLineTextView;
    private RecyclerView mRecyclerView;
    private BusStopsAdapter mAdapter;
    private GetBusLocationTask mGetBusLocationTask;
    private TextView mTimestampTextView;
    private View mProgressBar;
    private boolean useTestAPI = false;

    public void setRoute(String route) {
        mRoute = route;
    }

    public void setCompany(String company) {
        mCompany = company;
    }

    public void setDepartArriveStops(String departBusStop, String arriveBusStop) {
        this.departBusStop = departBusStop;
        this.arriveBusStop = arriveBusStop;
    }

    /**
     * Switches both this dialog and the API library to test mode; the dialog only uses the flag to
     * mark the timestamp, so call this before the first request.
     */
    public void useTestAPI() {
        useTestAPI = true;
        mBusLocationAPILib.useTestAPI();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mDialog = new AlertDialog.Builder(requireActivity(), R.style.ThemeAppCompatFullscreen).create();
        ViewGroup contentPanel = mDialog.findViewById(jp.co.draralor.jid.R.id.contentPanel);

        View contentView = View.inflate(requireActivity(), R.layout.bus_location_dialog, contentPanel);
        mProgressBar = contentView.findViewById(R.id.bus_location_progress);

        mLineTextView = contentView.findViewById(R.id.bus_location_line);
        mRouteTextView = contentView.findViewById(R.id.bus_location_route);
        mRecyclerView = contentView.findViewById(R.id.bus_location_recycler_view);
        mTimestampTextView = contentView.findViewById(R.id.bus_location_timestamp);

        contentView.findViewById(R.id.bus_location_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });

        String line = mRoute + "〔" + mCompany + "〕";
        mLineTextView.setText(line);
        String route = getString(R.string.route_summary, departBusStop, arriveBusStop);
        mRouteTextView.setText(route);

        contentView.findViewById(R.id.bus_location_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only one request runs at a time: taps while loading are ignored until
                // onPostExecute clears the field.
                if (mGetBusLocationTask == null) {
                    mGetBusLocationTask = new GetBusLocationTask();
                    mGetBusLocationTask.execute();
                    showProgressBar(true);
                }
            }
        });

        mAdapter = new BusStopsAdapter();
        mAdapter.setRoute(mRoute);
        mRecyclerView.setAdapter(mAdapter);
        ScrollingLayoutManager linearLayoutManager = new ScrollingLayoutManager(requireActivity(), 700, 2);
        mRecyclerView.setLayoutManager(linearLayoutManager);

        mDialog.setView(contentView);

        // Starts the first load when the dialog is built; the guard stops a second request while
        // an earlier task is still pending.
        if (mGetBusLocationTask == null) {
            mGetBusLocationTask = new GetBusLocationTask();
            mGetBusLocationTask.execute();
            showProgressBar(true);
        }
        return mDialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mGetBusLocationTask != null) {
            // A cancelled AsyncTask does not run onPostExecute, so a late result cannot touch the
            // views of a dismissed dialog.
            mGetBusLocationTask.cancel(true);
        }
    }

    private void showErrorDialog(String message) {
        new AlertDialog.Builder(requireActivity(), jp.co.draralor.suggest.R.style.ThemeAppCompatDialog)
                .setTitle("エラー")
                .setMessage(message)
                .show();
    }

    /**
     * Progress bar and list swap places; INVISIBLE keeps their layout space, so the dialog does
     * not resize while loading.
     */
    private void showProgressBar(boolean show) {
        mProgressBar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        mRecyclerView.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
    }

    private class GetBusLocationTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... voids) {
            // Returns the library's result code; onPostExecute treats any value other than 0 as
            // failure.
            return mBusLocationAPILib.requestListTraffics(mCompany, mRoute, departBusStop, arriveBusStop);
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Clearing the field first re-enables refresh even when an error follows.
            mGetBusLocationTask = null;
            showProgressBar(false);
            // There are three failure paths: a nonzero request code, no parsed result, or a
            // nonzero status inside the result, in which case the result's own error message is
            // shown.
            if (result != 0) {
                showErrorDialog("バスロケ検索ができませんでした。");
                return;
            }
            mListTrafficsResult = mBusLocationAPILib.getListTrafficsResult();
            if (mListTrafficsResult == null) {
                showErrorDialog("バスロケ検索ができませんでした。");
                return;
            }
            else if (mListTrafficsResult.getStatus() != 0) {
                showErrorDialog(mListTrafficsResult.getErrorMessage());
                return;
            }
            mAdapter.updateData(mListTrafficsResult.getStops(), mListTrafficsResult.getBuses());
            mAdapter.notifyDataSetChanged();
            String timestamp = "";
            if (mListTrafficsResult.getTimestamp() != null) {
                timestamp = getString(R.string.bus_timestamp, mListTrafficsResult.getTimestamp());
            }
            if (useTestAPI) timestamp += "（テスト）";
            mTimestampTextView.setText(timestamp);
            // Jumps to the top first, so the smooth scroll below always starts from the same
            // place.
            mRecyclerView.scrollToPosition(0);
            // Posted so the scroll runs after the RecyclerView has laid out the new data.
            mRecyclerView.post(new Runnable() {
                @Override
                public void run() {
                    int position;
                    if (mAdapter.getNextBusPosition() != -1) {
                        position = mAdapter.getNextBusPosition();
                    } else {
                       position = mAdapter.getDepartPosition();
                    }
                    // Targets the next bus's gap row, or the departure stop row when no bus was
                    // found, plus 7 rows. If both are -1 the target is row 6.
                    mRecyclerView.smoothScrollToPosition(position+7);
                }
            });
        }
    }
}
