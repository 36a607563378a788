/*
 * Shows the direction choices of a timetable as a full-screen list, and fetches the timetable for
 * the tapped choice on a background task. The fetched timetable opens either another selector of
 * this kind or a TimetableDialog, depending on its result code. Callers must call setRouteBlock
 * and then setTimetable before showing: setRouteBlock fixes the endpoints, lines and loop
 * direction the search uses, and without a timetable the dialog closes itself. mGetTimetableTask
 * is both the running task and a busy flag, so only one search runs at a time.
 */
package jp.co.draralor.walknavi.timetable;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import jp.co.draralor.common.PointInfo;
import jp.co.draralor.libs.norikae.RouteBlock;
import jp.co.draralor.libs.norikae.Timetable;
import jp.co.draralor.walknavi.routesearch.Search;
import jp.co.draralor.walknavi.vmap.R;

public class TimetableSelectorDialog extends DialogFragment {
    private AlertDialog mDialog;
    private PointInfo mFromPoint;
    private PointInfo mToPoint;
    private String mDepartLine;
    private String mArriveLine;
    private Timetable mTimetable;
    private GetTimetableTask mGetTimetableTask;
    /**
     * Starts as the route block's loop direction. A tap replaces it with the chosen row's index
     * before the search reads it.
     */
    private int mLoopDirection;
    private RouteBlock mRouteBlock;

    /**
     * Reads this dialog's fields when it runs, so mLoopDirection must be set before execute().
     */
    private class GetTimetableTask extends AsyncTask<String, Void, Integer> {
        @Override
        protected Integer doInBackground(String... strings) {
            return Search.getTimetable(mFromPoint, mToPoint, mDepartLine, mArriveLine, mLoopDirection);
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Clearing the field first lets a later tap start a new search, even when this one
            // failed.
            mGetTimetableTask = null;
            if (result == 0) {
                // The search returns only a status code, so the timetable itself is read back from
                // Search through a separate call.
                final Timetable timetable = Search.getTimetableResult();

                // Any code other than 2222 opens another selector with the new timetable's
                // choices. Its setRouteBlock runs before setTimetable, so it starts again from the
                // route block's own loop direction.
                if (timetable.getResultCode() != 2222) {
                    TimetableSelectorDialog dialog = new TimetableSelectorDialog();
                    dialog.setRouteBlock(mRouteBlock);
                    dialog.setTimetable(timetable);
                    dialog.show(requireActivity().getSupportFragmentManager(), "TimetableSelectorDialog");
                } else {
                    TimetableDialog dialog = new TimetableDialog();
                    dialog.setRouteBlock(mRouteBlock);
                    dialog.setTimetable(timetable);
                    dialog.show(requireActivity().getSupportFragmentManager(), "TimetableDialog");
                }
            } else {
                // Any non-zero status from getTimetable ends here, with only a message and no new
                // dialog.
                new AlertDialog.Builder(requireActivity(), jp.co.draralor.suggest.R.style.suggest_ThemeAppCompatAlertDialog)
                        .setMessage("時刻表を取得できませんでした。")
                        .show();
            }
        }
    }

    private static class TimetableSelectorAdapter extends RecyclerView.Adapter<TimetableSelectorAdapter.ItemViewHolder> {
        private ArrayList<String> mData;
        private OnItemClickedListener mListener;

        TimetableSelectorAdapter(ArrayList<String> data) {
            mData = data;
        }

        interface OnItemClickedListener {
            void onItemClicked(int position);
        }

        void setOnItemClickedListener(OnItemClickedListener listener) {
            mListener = listener;
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            private TextView timetableTimeTextView;

            ItemViewHolder(View itemView) {
                super(itemView);
                timetableTimeTextView = itemView.findViewById(R.id.timetable_time);
            }
        }

        @NonNull
        @Override
        public TimetableSelectorAdapter.ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.timetable_item, parent, false);
            return new TimetableSelectorAdapter.ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
            holder.timetableTimeTextView.setText(mData.get(position));
            holder.timetableTimeTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

            // The position is stored as a tag so the shared click listener can read which row was
            // tapped.
            holder.itemView.setTag(holder.getAdapterPosition());
            // The listener is looked up at bind time, so rows bound before
            // setOnItemClickedListener keep no click handler.
            if (mListener != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = (int) v.getTag();
                        mListener.onItemClicked(position);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }
    }

    /**
     * Walks the block chain two blocks at a time from this block until it reaches a block that is
     * not non-stop direct. That block gives the destination point and arrival line, preferring its
     * "previous" values when they are non-null. The chain must hold such a block, since every step
     * dereferences getNextBlock twice.
     */
    public void setRouteBlock(RouteBlock routeBlock) {
        mRouteBlock = routeBlock;
        mFromPoint = mRouteBlock.getPointInfo();
        mDepartLine = mRouteBlock.getLineName();
        RouteBlock nextBlock = mRouteBlock.getNextBlock().getNextBlock();
        while (nextBlock.isNonStopDirect()) {
            nextBlock = nextBlock.getNextBlock().getNextBlock();
        }
        mToPoint = (nextBlock.getPreviousPointInfo() != null) ? nextBlock.getPreviousPointInfo() : nextBlock.getPointInfo();
        // When the block has no previous line name, the arrival line comes from the block just
        // before it.
        mArriveLine = (nextBlock.getPreviousLineName() != null) ? nextBlock.getPreviousLineName() : nextBlock.getPreviousBlock().getLineName();
        mLoopDirection = mRouteBlock.getLoopDirection();
    }

    public void setTimetable(Timetable timetable) {
        mTimetable = timetable;
    }

    @NonNull
    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The dialog is created before the timetable check, so even the closing path returns a
        // dialog object.
        mDialog = (new AlertDialog.Builder(requireActivity(), R.style.ThemeAppCompatFullscreen)).create();
        // A dialog re-created by the system has no timetable, so it closes.
        if (mTimetable == null) {
            dismissAllowingStateLoss();
            return mDialog;
        }

        // The title and content layouts are inflated straight into the alert dialog's own panels,
        // then set again as custom title and view below.
        ViewGroup topPanel = mDialog.findViewById(jp.co.draralor.jid.R.id.topPanel);
        View titleView = LayoutInflater.from(requireActivity()).inflate(R.layout.timetable_selector_dialog_title, topPanel);

        ImageButton timetableSelectorBackButton;
        timetableSelectorBackButton = titleView.findViewById(R.id.timetable_selector_back);
        timetableSelectorBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling a pending search stops its result from opening another dialog after
                // this one is gone.
                mDialog.dismiss();
                if (mGetTimetableTask != null) {
                    mGetTimetableTask.cancel(true);
                }
            }
        });

        TextView timetableSelectorSubTitleTextView = titleView.findViewById(R.id.timetable_selector_subtitle);
        timetableSelectorSubTitleTextView.setText(mDepartLine);

        TextView timetableSelectorTitleTextView = titleView.findViewById(R.id.timetable_selector_title);
        timetableSelectorTitleTextView.setText(getString(R.string.route_summary, mFromPoint.getName(), mToPoint.getName()));

        ViewGroup contentPanel = mDialog.findViewById(jp.co.draralor.jid.R.id.contentPanel);
        View dialogContentView = requireActivity().getLayoutInflater().inflate(R.layout.timetable_dialog_content, contentPanel);

        RecyclerView timeTableRecyclerView = dialogContentView.findViewById(R.id.timetable_recycler_view);
        TimetableSelectorAdapter adapter = new TimetableSelectorAdapter(mTimetable.getDirectionChoices());
        adapter.setOnItemClickedListener(new TimetableSelectorAdapter.OnItemClickedListener() {
            @Override
            public void onItemClicked(int position) {
                // For result code 2221 the row index is shifted up by one before it is used as the
                // loop direction. For example, tapping the first row (position 0) requests
                // direction 1.
                if (mTimetable.getResultCode() == 2221) {
                    position++;
                }
                // Taps made while a search is still running are ignored.
                if (mGetTimetableTask == null) {
                    mLoopDirection = position;
                    mGetTimetableTask = new GetTimetableTask();
                    mGetTimetableTask.execute();
                }
            }
        });
        timeTableRecyclerView.setAdapter(adapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(requireActivity());
        timeTableRecyclerView.setLayoutManager(layoutManager);
        timeTableRecyclerView.addItemDecoration(new DividerItemDecoration(requireActivity(), layoutManager.getOrientation()));

        mDialog.setCustomTitle(titleView);
        mDialog.setView(dialogContentView);
        return mDialog;
    }

    @Override
    public void onDestroyView() {
        // Cancelling with AsyncTask makes it call onCancelled instead of onPostExecute, so
        // requireActivity is not reached once the view is gone.
        if (mGetTimetableTask != null) {
            mGetTimetableTask.cancel(true);
            mGetTimetableTask = null;
        }
        super.onDestroyView();
    }
}
