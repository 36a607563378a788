/*
 * Shows a dialog that lists earlier and later alternatives to the current route search result
 * under previous, current and next title rows, then reruns the search with the time difference of
 * the chosen item. onCreateDialog builds a custom title and a RecyclerView whose adapter turns
 * Search.getPreviousNextResults() into result rows plus three title rows. The inner adapter, view
 * holder and task all read the fragment's searchPath flag to choose train or route wording.
 * Tapping a result other than the current one starts GetAdjustedRouteSearchTask, which drives
 * RouteSearchResultLayout. setSearchPath and setAreaString must be called before the dialog is
 * created.
 */
package jp.co.draralor.walknavi.routesearch;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import jp.co.draralor.libs.norikae.PreviousNextItem;
import jp.co.draralor.suggest.R;
import jp.co.draralor.walknavi.AppCmm;
import jp.co.draralor.walknavi.account.AccountPreferences;

public class PreviousNextDialog  extends DialogFragment {
    /**
     * When true the dialog uses train wording and the train scroll offset; when false it uses
     * route wording. The value is also passed to the adjusted search.
     */
    private boolean searchPath;
    /**
     * Kept so that the paid button and the row clicks can dismiss the dialog that onCreateDialog
     * returned.
     */
    private AlertDialog mDialog;
    private String area;

    /**
     * View types returned by getItemViewType: title rows use TITLE_ITEM and result rows use
     * PREVIOUS_NEXT_ITEM.
     */
    private static final int TITLE_ITEM = 0;
    private static final int PREVIOUS_NEXT_ITEM = 1;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // When the fragment is recreated the setters are not called again, so the values stored by
        // onSaveInstanceState are restored here before the title is built.
        if (savedInstanceState != null) {
            searchPath = savedInstanceState.getBoolean("searchPath");
            area = savedInstanceState.getString("area");
        }

        LayoutInflater inflater = requireActivity().getLayoutInflater();

        mDialog = new AlertDialog.Builder(requireActivity(), R.style.ThemeAppCompatDialog).create();
        View dialogTitle = inflater.inflate(jp.co.draralor.walknavi.vmap.R.layout.previous_next_dialog_title,
                (ViewGroup) mDialog.findViewById(jp.co.draralor.jid.R.id.topPanel));
        TextView previousNextTitle = dialogTitle.findViewById(jp.co.draralor.walknavi.vmap.R.id.previous_next_title);
        TextView previousNextAreaText = dialogTitle.findViewById(jp.co.draralor.walknavi.vmap.R.id.previous_next_area_text);
        String title = getString(searchPath
                ? jp.co.draralor.walknavi.vmap.R.string.route_search_previous_next_train_title
                : jp.co.draralor.walknavi.vmap.R.string.route_search_previous_next_route_title);
        String areaText = getString(jp.co.draralor.walknavi.vmap.R.string.route_search_previous_next_area, area);
        previousNextTitle.setText(title);
        previousNextAreaText.setText(areaText);

        mDialog.setCustomTitle(dialogTitle);

        View dialogContent = inflater.inflate(jp.co.draralor.walknavi.vmap.R.layout.previous_next_dialog,
                (ViewGroup) mDialog.findViewById(jp.co.draralor.jid.R.id.contentPanel));
        RecyclerView recyclerView = dialogContent.findViewById(jp.co.draralor.walknavi.vmap.R.id.previous_next_recycler_view);
        // The adapter keeps the list that Search.getPreviousNextResults() returns, and the size of
        // that list decides where the title rows fall.
        PreviousNextAdapter adapter = new PreviousNextAdapter(Search.getPreviousNextResults());
        recyclerView.setAdapter(adapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(requireActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(requireActivity(), layoutManager.getOrientation()));

        View paidButton = dialogContent.findViewById(jp.co.draralor.walknavi.vmap.R.id.btn_previous_next_paid);
        paidButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                AppCmm.handlePaidFeature();
            }
        });

        TextView text = dialogContent.findViewById(jp.co.draralor.walknavi.vmap.R.id.previous_next_paid_text);
        text.setText(searchPath
            ? jp.co.draralor.walknavi.vmap.R.string.previous_next_train_paid_text
            : jp.co.draralor.walknavi.vmap.R.string.previous_next_route_paid_text);

        // Users who have paid, or who have activated this feature, see neither the paid button nor
        // the bottom shadow under the list.
        if (AccountPreferences.isValidPaidUser() || AccountPreferences.isFeaturePreviousNextActive()) {
            paidButton.setVisibility(View.GONE);
            dialogContent.findViewById(jp.co.draralor.walknavi.vmap.R.id.previous_next_bottom_shadow).setVisibility(View.GONE);
        }

        mDialog.setView(dialogContent);

        // With more than five rows the list opens scrolled toward the current part: position 4 for
        // train search, 3 otherwise. For example, five results give eight rows, so the list
        // scrolls.
        if (adapter.getItemCount() > 5)
            recyclerView.scrollToPosition(searchPath ? 4 : 3);

        return mDialog;
    }

    /**
     * Caches each text view's default colours at construction so a recycled row that was drawn
     * orange can be restored. Title layouts may lack one of the views, which is why each lookup is
     * null-checked.
     */
    private class PreviousNextViewHolder extends RecyclerView.ViewHolder {
        public TextView subText;
        public TextView mainText;
        public ColorStateList subColors;
        public ColorStateList mainColors;
        public PreviousNextViewHolder(View view) {
            super(view);
            subText = view.findViewById(jp.co.draralor.walknavi.vmap.R.id.previous_next_sub_text);
            mainText = view.findViewById(jp.co.draralor.walknavi.vmap.R.id.previous_next_main_text);
            subColors = subText != null ? subText.getTextColors() : null;
            mainColors = mainText != null ? mainText.getTextColors() : null;
        }
    }

    private class PreviousNextAdapter extends RecyclerView.Adapter<PreviousNextViewHolder> {
        ArrayList<PreviousNextItem> mData;
        public PreviousNextAdapter(ArrayList<PreviousNextItem> data) {
            mData = data;
        }

        @Override
        public PreviousNextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            switch (viewType) {
                case PREVIOUS_NEXT_ITEM:
                    view = LayoutInflater.from(parent.getContext()).inflate(jp.co.draralor.walknavi.vmap.R.layout.previous_next_item, parent, false);
                    break;
                case TITLE_ITEM:
                default:
                    view = LayoutInflater.from(parent.getContext()).inflate(jp.co.draralor.walknavi.vmap.R.layout.previous_next_title_item, parent, false);
                    break;
            }
            return new PreviousNextViewHolder(view);
        }

        @Override
        public void onBindViewHolder(PreviousNextViewHolder holder, int position) {
            final int previousIndex = 0;
            // Row layout for n results: a title at 0, then the earlier results, a title at n/2+1,
            // the current result, a title at n/2+3, then the later results. With n=5 the titles
            // sit at rows 0, 3 and 5, results 0 and 1 at rows 1 and 2, result 2 at row 4, and
            // results 3 and 4 at rows 6 and 7.
            final int currentIndex = (mData.size() / 2) + 1;
            final int nextIndex = currentIndex + 2;
            String labelText = "";
            // Title rows only pick a label here; it is written to mainText after the branches.
            if (position == previousIndex) {
                labelText = searchPath ? getString(jp.co.draralor.walknavi.vmap.R.string.route_search_label_previous_train) : getString(jp.co.draralor.walknavi.vmap.R.string.route_search_label_previous_route);
            } else if (position == currentIndex) {
                labelText = searchPath ? getString(jp.co.draralor.walknavi.vmap.R.string.route_search_label_current_train) : getString(jp.co.draralor.walknavi.vmap.R.string.route_search_label_current_route);
            } else if (position == nextIndex) {
                labelText = searchPath ? getString(jp.co.draralor.walknavi.vmap.R.string.route_search_label_next_train) : getString(jp.co.draralor.walknavi.vmap.R.string.route_search_label_next_route);
            } else {
                // The current result is the row right below the "current" title
                final int currentItemPosition = currentIndex + 1;
                int selectedIndex;

                // Subtracts the number of title rows above the position: one before the current
                // title, two between the current and next titles, three after the next title.
                if (position > previousIndex && position < currentIndex)
                    selectedIndex = position - 1;
                else if (currentIndex < position && position < nextIndex)
                    selectedIndex = position - 2;
                else
                    selectedIndex = position - 3;

                PreviousNextItem item = mData.get(selectedIndex);
                String subText = item.isSameDepartArriveDate() ?
                        getString(jp.co.draralor.walknavi.vmap.R.string.datetime_full_summary_same_day,
                                item.getDepartDate(),
                                item.getArriveDate())
                        : getString(jp.co.draralor.walknavi.vmap.R.string.datetime_full_summary_different_day,
                        item.getDepartDate(),
                        item.getArriveDate());

                holder.subText.setText(subText);
                // Rows without a train name hide the main text, so only the time summary shows.
                if (item.getTrainName() != null) {
                    holder.mainText.setText(item.getTrainName());
                    holder.mainText.setVisibility(View.VISIBLE);
                } else {
                    holder.mainText.setText("");
                    holder.mainText.setVisibility(View.GONE);
                }

                // The current result is drawn orange. Every other result row gets its cached
                // default colours back, because its holder may have been recycled from the current
                // row.
                if (position == currentItemPosition) {
                    int orange = getResources().getColor(R.color.cmn_orange);
                    holder.subText.setTextColor(orange);
                    holder.mainText.setTextColor(orange);
                } else {
                    holder.subText.setTextColor(holder.subColors);
                    holder.mainText.setTextColor(holder.mainColors);
                }

                // The position is captured at bind time and compared with the current row on
                // click, while the item itself travels in the view tag.
                final int aPosition = holder.getAdapterPosition();
                holder.itemView.setTag(item);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Choosing the current result only closes the dialog. Any other result
                        // shows progress and starts an adjusted search for that item.
                        if (aPosition != currentItemPosition) {
                            RouteSearchResultLayout.showProgress();
                            new GetAdjustedRouteSearchTask().execute((PreviousNextItem)v.getTag());
                        }
                        mDialog.dismiss();
                    }
                });
            }
            if (!labelText.equals(""))
                holder.mainText.setText(labelText);
        }

        @Override
        public int getItemCount() {
            // Three extra rows for the previous, current and next titles.
            return mData.size() + 3;
        }

        @Override
        public int getItemViewType(int position) {
            // Must compute the same title positions as onBindViewHolder, so that the holder layout
            // matches the content bound into it.
            int currentIndex = (mData.size() / 2) + 1;
            return (position == 0 || position == currentIndex || position == (currentIndex + 2))
                    ? TITLE_ITEM
                    : PREVIOUS_NEXT_ITEM;
        }
    }

    private class GetAdjustedRouteSearchTask extends AsyncTask<PreviousNextItem, Void, Integer> {

        @Override
        protected Integer doInBackground(PreviousNextItem... params) {
            // Runs on a background thread and passes the item's difference and the search mode to
            // Search.runWithAdjustment.
            return Search.runWithAdjustment(params[0].getDifference(), searchPath);
        }

        @Override
        protected void onPostExecute(Integer result) {
            RouteSearchResultLayout.hideProgress();
            // A nonzero result shows an error dialog and leaves the shown results unchanged. Zero
            // resets the result views and rebuilds them with the overview turned off.
            if (result != 0) {
                AppCmm.showDialog(AppCmm.getString(jp.co.draralor.walknavi.vmap.R.string.msg_too_many_next_prev_route),
                        AppCmm.getString(jp.co.draralor.map.R.string.cmn_error));
            } else {
                RouteSearchResultLayout.resetViews();
                RouteSearchResultLayout.setShowOverview(false);
                RouteSearchResultLayout.initViews();
            }
        }
    }

    /**
     * The value is read in onCreateDialog, by the adapter and by the task, so it must be set
     * before the dialog is created.
     */
    public void setSearchPath(boolean searchPath) {
        this.searchPath = searchPath;
    }

    public void setAreaString(String area) {
        this.area = area;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreateDialog.
        outState.putBoolean("searchPath", searchPath);
        outState.putString("area", area);
    }
}
