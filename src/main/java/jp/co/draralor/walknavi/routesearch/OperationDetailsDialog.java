/*
 * Shows operation details for a transit line in a dialog, either fetched at once or chosen from a
 * list. onCreateDialog builds the title and content views, then either starts a background fetch
 * for a single line name or fills the adapter with the names as route rows.
 * GetOperationDetailsTask calls Search off the main thread, and its onPostExecute shows the
 * details text, an error, or a list of choices. Tapping a row starts another task only while
 * mGetOperationDetailsTask is null; that field is cleared when a task posts its result, and its
 * task is cancelled when the dialog is dismissed.
 */
package jp.co.draralor.walknavi.routesearch;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import jp.co.draralor.libs.norikae.OperationDetails;
import jp.co.draralor.walknavi.vmap.R;

public class OperationDetailsDialog extends DialogFragment {

    private AppCompatDialog mDialog;
    /**
     * Non-null while a fetch is running, so row clicks can tell whether another fetch may start.
     */
    private GetOperationDetailsTask mGetOperationDetailsTask;
    private OperationDetailsAdapter mAdapter;

    private TextView titleRouteTextView;

    private ProgressBar progressBar;
    private LinearLayout textFrame;
    private TextView timestampTextView;
    private TextView typeTextView;
    private TextView detailsTextView;
    private TextView copyrightTextView;

    private LinearLayout itemsFrame;
    private RecyclerView itemsRecyclerView;

    private TextView errorTextView;

    /**
     * Line names from setOperationDetails or from saved state under the key "operation_details".
     */
    private ArrayList<String> mOperationDetails;

    /**
     * Must be called before the dialog is first created, because onCreateDialog only restores the
     * list from saved state. Its size selects the mode: exactly 1 fetches directly, and any other size
     * (including 0) shows the route list.
     */
    public void setOperationDetails(@NonNull ArrayList<String> operationDetails) {
        mOperationDetails = operationDetails;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that a recreated fragment, whose field starts out null, can rebuild the same
        // list in onCreateDialog.
        outState.putStringArrayList("operation_details", mOperationDetails);
    }

    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = requireActivity().getLayoutInflater();

        View customTitle = inflater.inflate(R.layout.operation_details_dialog_title, null);
        titleRouteTextView = customTitle.findViewById(R.id.operation_details_route_text);
        // Saved state is used only when setOperationDetails was not called on this instance; the
        // list is used below without a null check, so one of the two sources must supply it.
        if (mOperationDetails == null && savedInstanceState != null) {
            mOperationDetails = savedInstanceState.getStringArrayList("operation_details");
        }
        // With one name the title shows that name; with ["A", "B"] it shows the generic route
        // label, and the name is only set later when a fetch succeeds.
        if (mOperationDetails.size() == 1) {
            titleRouteTextView.setText(mOperationDetails.get(0));
        }
        else {
            titleRouteTextView.setText(R.string.operation_details_selector_label_route);
        }

        View contentView = inflater.inflate(R.layout.operation_details_dialog_content, null);
        progressBar = contentView.findViewById(R.id.operation_details_progress_bar);
        textFrame = contentView.findViewById(R.id.operation_details_text_frame);
        itemsFrame = contentView.findViewById(R.id.operation_details_items_frame);
        timestampTextView = contentView.findViewById(R.id.operation_details_timestamp);
        typeTextView = contentView.findViewById(R.id.operation_details_type);
        detailsTextView = contentView.findViewById(R.id.operation_details_text);
        copyrightTextView = contentView.findViewById(R.id.operation_details_copyright);
        itemsRecyclerView = contentView.findViewById(R.id.operation_details_recycler_view);
        errorTextView = contentView.findViewById(R.id.operation_details_error);

        LinearLayoutManager layoutManager = new LinearLayoutManager(requireActivity());
        itemsRecyclerView.setLayoutManager(layoutManager);
        // The divider follows the layout manager's orientation, which is vertical by default.
        itemsRecyclerView.addItemDecoration(new DividerItemDecoration(requireActivity(), layoutManager.getOrientation()));

        mAdapter = new OperationDetailsAdapter();
        itemsRecyclerView.setAdapter(mAdapter);

        mDialog = new AlertDialog.Builder(requireActivity(), jp.co.draralor.suggest.R.style.ThemeAppCompatDialog)
                .setCustomTitle(customTitle)
                .setView(contentView)
                .create();

        // The fetch starts only after every view above is looked up, because onPostExecute writes
        // into those views.
        if (mOperationDetails.size() == 1) {
            mGetOperationDetailsTask = new GetOperationDetailsTask(this, mOperationDetails.get(0));
            mGetOperationDetailsTask.execute();
        }
        else {
            progressBar.setVisibility(View.GONE);
            itemsFrame.setVisibility(View.VISIBLE);
            // Type 1 is the adapter's ROUTES mode, where each row is a plain line name and a click
            // fetches by that name.
            mAdapter.updateData(mOperationDetails, 1);
            mAdapter.notifyDataSetChanged();
        }

        return mDialog;
    }

    /**
     * A cancelled AsyncTask gets onCancelled instead of onPostExecute, so a fetch still running at
     * dismissal never updates the views.
     */
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mGetOperationDetailsTask != null) {
            mGetOperationDetailsTask.cancel(true);
        }
    }

    /**
     * Static, holding the fragment only weakly, so a running fetch does not keep a dismissed
     * fragment reachable.
     */
    private static class GetOperationDetailsTask extends AsyncTask<Void, Void, Integer> {
        private final WeakReference<OperationDetailsDialog> mDialogReference;
        private String mLineName;
        /**
         * Set only by the three-argument constructor; when present, the fetch goes by id instead
         * of by name.
         */
        private String mId;

        private GetOperationDetailsTask(OperationDetailsDialog dialog, String lineName) {
            mDialogReference = new WeakReference<>(dialog);
            mLineName = lineName;
        }

        private GetOperationDetailsTask(OperationDetailsDialog dialog, String lineName, String id) {
            mDialogReference = new WeakReference<>(dialog);
            mLineName = lineName;
            mId = id;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            if (mId != null) {
                // Both Search calls return a status code, where 0 means success as checked in
                // onPostExecute.
                return Search.getOperationDetailsById(mId);
            }
            return Search.getOperationDetails(mLineName);
        }

        @Override
        protected void onPostExecute(Integer result) {
            // If the fragment has been garbage collected, the result is dropped and nothing is
            // shown.
            OperationDetailsDialog dialog = mDialogReference.get();
            if (mDialogReference.get() == null) return;

            // Clearing the field lets a later row click start a new fetch.
            dialog.mGetOperationDetailsTask = null;
            dialog.progressBar.setVisibility(View.GONE);
            // The details come from a separate Search call; the task's return value carries only
            // the status.
            OperationDetails operationDetails = Search.getOperationDetailsResult();
            // A non-zero status or missing details hides both frames and shows the error text
            // instead.
            if (result != 0 || operationDetails == null) {
                dialog.textFrame.setVisibility(View.GONE);
                dialog.itemsFrame.setVisibility(View.GONE);
                dialog.errorTextView.setVisibility(View.VISIBLE);
            }
            else {
                // The title changes to the fetched name, replacing the generic label after a row
                // is picked.
                dialog.titleRouteTextView.setText(mLineName);
                // Result code 0 means one matching line with text to show; any other code is
                // treated as a list of choices.
                if (operationDetails.getResultCode() == 0) {
                    String timestamp = dialog.getString(R.string.timestamp, operationDetails.getDatetime());
                    String type = operationDetails.getType();
                    String text = operationDetails.getDetails();
                    dialog.timestampTextView.setText(timestamp);
                    dialog.typeTextView.setText(type);
                    dialog.detailsTextView.setText(text);
                    if (operationDetails.getCopyright() != null && !operationDetails.getCopyright().equals("")) {
                        String copyright = operationDetails.getCopyright();
                        dialog.copyrightTextView.setText(copyright);
                    }

                    dialog.textFrame.setVisibility(View.VISIBLE);
                    dialog.itemsFrame.setVisibility(View.GONE);
                }
                else {
                    // Several matching lines: let the user pick one
                    dialog.mAdapter.updateData(operationDetails.getChoices(), 2);
                    dialog.mAdapter.notifyDataSetChanged();

                    dialog.textFrame.setVisibility(View.GONE);
                    dialog.itemsFrame.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * An inner, non-static class, so its click listeners can read and set the dialog's task field
     * and views.
     */
    private class OperationDetailsAdapter extends RecyclerView.Adapter<OperationDetailsAdapter.ItemViewHolder> {
        private static final int ROUTES = 1;
        private static final int ITEMS = 2;

        /**
         * Starts in ROUTES mode with an empty list until updateData is called.
         */
        private int mType = ROUTES;
        private ArrayList<String> mData = new ArrayList<>();

        void updateData(ArrayList<String> data, int type) {
            mType = type;
            // Keeps the given list as is; callers call notifyDataSetChanged afterwards so the rows
            // are rebound.
            mData = data;
        }

        @Override
        public @NonNull ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.operation_details_item, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
            if (mType == ROUTES) {
                String item = mData.get(position);
                holder.lineTextView.setText(item);
                holder.statusTextView.setVisibility(View.GONE);

                // The name is stored as the view's tag so the listener reads the item bound to the
                // clicked row.
                holder.itemView.setTag(item);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A click while a fetch is running does nothing.
                        if (mGetOperationDetailsTask == null) {
                            mGetOperationDetailsTask = new GetOperationDetailsTask(OperationDetailsDialog.this, (String)view.getTag());
                            mGetOperationDetailsTask.execute();

                            itemsFrame.setVisibility(View.GONE);
                            progressBar.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
            else
            if (mType == ITEMS) {
                // Choice format: "<line> <status>::<id>"
                String[] item = mData.get(position).split("::");
                // For example "X Late::42" splits into item ["X Late", "42"] and line ["X",
                // "Late"], giving the name "X" and the status "Late".
                String[] line = item[0].split(" ");

                holder.lineTextView.setText(line[0]);
                holder.statusTextView.setText(line[1]);
                holder.statusTextView.setVisibility(View.VISIBLE);

                // The tag keeps only the name and the id, here "X::42", so a click can split them
                // apart again.
                holder.itemView.setTag(line[0] + "::" + item[1]);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String[] tags = ((String)view.getTag()).split("::");

                        if (mGetOperationDetailsTask == null) {
                            // The id makes doInBackground fetch by id, while the name is kept for
                            // the title.
                            mGetOperationDetailsTask = new GetOperationDetailsTask(OperationDetailsDialog.this, tags[0], tags[1]);
                            mGetOperationDetailsTask.execute();

                            itemsFrame.setVisibility(View.GONE);
                            progressBar.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            private TextView lineTextView;
            private TextView statusTextView;

            public ItemViewHolder(@NonNull View itemView) {
                super(itemView);
                lineTextView = itemView.findViewById(R.id.operation_details_line);
                statusTextView = itemView.findViewById(R.id.operation_details_status);
            }
        }
    }

}
