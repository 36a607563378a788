/*
 * Shows line details for one or more route lines in a dialog. When exactly one LineInfoItem is
 * set, onCreateDialog starts GetLineDetailsTask at once. Otherwise it shows a tappable list, and
 * tapping a row starts the same task for that row. The task calls Search.getLineDetails off the UI
 * thread, then passes Search.getLineDetailsResult to consumeLineDetail, which fills the text and
 * reference views and replaces the progress bar with the text frame. setLineInfoItems and
 * setExtras must be called before the dialog is created, and mGetLineDetailsTask is shared by the
 * dialog, the row click handler and the task.
 */
package jp.co.draralor.walknavi.routesearch;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import jp.co.draralor.libs.norikae.LineDetailsItem;
import jp.co.draralor.libs.norikae.LineInfoItem;
import jp.co.draralor.walknavi.vmap.R;

public class LineDetailsDialog extends DialogFragment {
    private ArrayList<LineInfoItem> mLineInfoItems;
    /**
     * mType and mArriveDate default to empty strings, so the task gets non-null values even when
     * setExtras was never called.
     */
    private String mType = "";
    private String mArriveDate = "";

    private TextView titleRouteTextView;
    private ProgressBar progressBar;
    private LinearLayout textFrame;
    private TextView detailsText;
    private View referenceBorder;
    private View referenceFrame;
    private TextView referenceTitle;
    private TextView referenceText;
    private TextView referenceUrl;
    private LinearLayout itemsFrame;

    /**
     * Set while a details request is pending and cleared by the task when its result arrives; row
     * clicks check it to avoid a second request, and onDismiss cancels it.
     */
    private GetLineDetailsTask mGetLineDetailsTask;

    public void setLineInfoItems(ArrayList<LineInfoItem> items) {
        mLineInfoItems = items;
    }

    /**
     * Both values are passed unchanged to every details request, whether started at creation or
     * from a list row.
     */
    public void setExtras(String type, String arrive_date) {
        mType = type;
        mArriveDate = arrive_date;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated without a parent because the AlertDialog attaches it as its custom title.
        final View titleView = requireActivity().getLayoutInflater().inflate(R.layout.line_details_dialog_title, null);
        titleRouteTextView = (TextView) titleView.findViewById(R.id.line_details_name_text);
        // A single item shows its own title right away, and consumeLineDetail may later replace it
        // with the title from the fetched details; several items or none get the generic route
        // label.
        if ((mLineInfoItems != null) && (mLineInfoItems.size() == 1)) {
            final LineInfoItem lineInfoItem = mLineInfoItems.get(0);
            titleRouteTextView.setText(lineInfoItem.getTitle());
        } else {
            titleRouteTextView.setText(R.string.operation_details_selector_label_route);
        }
        final View view = requireActivity().getLayoutInflater().inflate(R.layout.line_details_dialog_content, null);
        progressBar = (ProgressBar) view.findViewById(R.id.line_details_progress_bar);
        textFrame = (LinearLayout) view.findViewById(R.id.line_details_text_frame);
        detailsText = (TextView) view.findViewById(R.id.line_details_text);
        referenceBorder = view.findViewById(R.id.line_details_reference_border);
        referenceFrame = view.findViewById(R.id.line_details_reference_frame);
        referenceTitle = (TextView) view.findViewById(R.id.line_details_reference_title);
        referenceText = (TextView) view.findViewById(R.id.line_details_reference_text);
        referenceUrl = (TextView) view.findViewById(R.id.line_details_reference_url);
        itemsFrame = (LinearLayout) view.findViewById(R.id.line_details_items_frame);

        RecyclerView recyclerView = view.findViewById(R.id.line_details_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(requireActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(requireActivity(), layoutManager.getOrientation()));
        LineInfoItemAdapter adapter = new LineInfoItemAdapter();
        recyclerView.setAdapter(adapter);

        // Single item: the list is skipped and the request starts at once, and the progress bar
        // stays as laid out until consumeLineDetail hides it.
        if ((mLineInfoItems != null) && (mLineInfoItems.size() == 1)) {
            final LineInfoItem lineInfoItem = mLineInfoItems.get(0);
            mGetLineDetailsTask = new GetLineDetailsTask(LineDetailsDialog.this);
            mGetLineDetailsTask.setParams(mType, lineInfoItem.getId(), lineInfoItem.getLine(), mArriveDate);
            mGetLineDetailsTask.execute();
        } else {
            // List mode: the progress bar is hidden and the list shown; with a null list the
            // adapter keeps its empty list, so no rows appear.
            progressBar.setVisibility(View.GONE);
            itemsFrame.setVisibility(View.VISIBLE);
            if (mLineInfoItems != null) {
                // The adapter swaps its list without notifying, which works here because the
                // RecyclerView has not laid out yet.
                adapter.updateData(mLineInfoItems);
            }
        }
        return new AlertDialog.Builder(requireActivity(), jp.co.draralor.suggest.R.style.ThemeAppCompatDialog)
                .setCustomTitle(titleView)
                .setView(view)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        if (mGetLineDetailsTask != null) {
            mGetLineDetailsTask.cancel(true);
        }
    }

    /**
     * Static and holding only a weak reference, so a pending request does not keep the fragment
     * alive.
     */
    private static class GetLineDetailsTask extends AsyncTask<Void, Void, Integer> {
        private final WeakReference<LineDetailsDialog> mDialogReference;
        private String mType;
        private String mId;
        private String mLine;
        private String mArriveDate;

        GetLineDetailsTask(LineDetailsDialog alertDialog) {
            mDialogReference = new WeakReference<>(alertDialog);
        }

        public void setParams(String type, String id, String line, String arrive_date) {
            mType = type;
            mId = id;
            mLine = line;
            mArriveDate = arrive_date;
        }

        @Override
        protected Integer doInBackground(Void... arg0) {
            // Only a status code comes back here; the details themselves are read afterwards from
            // Search.getLineDetailsResult, so the two calls share state held in Search.
            return Search.getLineDetails(mType, mId, mLine, mArriveDate);
        }

        @Override
        protected void onPostExecute(final Integer result) {
            final LineDetailsDialog alertDialog = mDialogReference.get();
            // If the dialog has already been collected, the result is dropped.
            if (mDialogReference.get() == null) return;
            // Clearing the field lets a list row start a new request.
            alertDialog.mGetLineDetailsTask = null;
            LineDetailsItem details = null;
            // A negative status leaves details null, so consumeLineDetail only swaps the progress
            // bar for the text frame.
            if (result >= 0) {
                details = Search.getLineDetailsResult();
            }
            alertDialog.consumeLineDetail(details);
        }
    }

    /**
     * With a null result the text views keep their current content, but the progress bar is still
     * replaced by the text frame.
     */
    private void consumeLineDetail(LineDetailsItem result) {
        if (result != null) {
            detailsText.setText(result.getMessage());
            titleRouteTextView.setText(result.getTitle());
            String referenceMessage = result.getReferenceMessage();
            // The reference section is shown only when the reference message is non-empty, and
            // getReferenceMessage must not return null here because isEmpty is called on it.
            if (!referenceMessage.isEmpty()) {
                referenceTitle.setText(result.getReferenceTitle());
                referenceText.setText(result.getReferenceMessage());
                // An HTML anchor is built from the reference URL and anchor text; Html.fromHtml
                // turns it into a span, and LinkMovementMethod makes that span tappable.
                String link = "<a href=\"" + result.getReferenceUrl() + "\">" + result.getReferenceAnchor() + "</a>";
                referenceUrl.setText(Html.fromHtml(link));
                referenceUrl.setMovementMethod(LinkMovementMethod.getInstance());
                referenceBorder.setVisibility(View.VISIBLE);
                referenceFrame.setVisibility(View.VISIBLE);
            } else {
                referenceBorder.setVisibility(View.GONE);
                referenceFrame.setVisibility(View.GONE);
            }
        }
        progressBar.setVisibility(View.GONE);
        textFrame.setVisibility(View.VISIBLE);
    }

    /**
     * An inner class, so the row click handler can reach the dialog's task field, extras and
     * views.
     */
    private class LineInfoItemAdapter extends RecyclerView.Adapter<LineInfoItemAdapter.ItemViewHolder> {
        private ArrayList<LineInfoItem> mData = new ArrayList<>();

        LineInfoItemAdapter() {
        }

        /**
         * Replaces the list reference without notifying the RecyclerView.
         */
        void updateData(ArrayList<LineInfoItem> data) {
            mData = data;
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.line_info_item, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            final LineInfoItem item = mData.get(position);

            holder.lineTextView.setText(item.getLine());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps are ignored while a request is pending; otherwise the tapped row's id
                    // and line start a request, and the list is hidden behind the progress bar.
                    if (mGetLineDetailsTask == null) {
                        mGetLineDetailsTask = new GetLineDetailsTask(LineDetailsDialog.this);
                        mGetLineDetailsTask.setParams(mType, item.getId(), item.getLine(), mArriveDate);
                        mGetLineDetailsTask.execute();
                        itemsFrame.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            private TextView lineTextView;

            ItemViewHolder(View itemView) {
                super(itemView);
                lineTextView = itemView.findViewById(R.id.line_info_name);
            }
        }
    }
}
