/*
 * Binds the navigation row of a route search result, whose three buttons step to the previous or
 * next route or open PreviousNextDialog. Each click shows RouteSearchResultLayout's progress
 * indicator and starts a background task that queries Search with the route index captured from
 * bind; onPostExecute always hides the indicator again. A successful step rebuilds the result
 * layout at position 1, and a successful overview request opens the dialog titled with the
 * search's start and end point names, while a failure shows a message.
 */
package jp.co.draralor.walknavi.routesearch;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import jp.co.draralor.walknavi.AppCmm;
import jp.co.draralor.walknavi.vmap.R;

class OverviewViewHolder extends RecyclerView.ViewHolder {
    private ImageButton previousButton;
    private ImageButton nextButton;
    private ImageButton routeListButton;

    private int mRouteIndex;

    public OverviewViewHolder(@NonNull View itemView) {
        super(itemView);
        previousButton = itemView.findViewById(R.id.btn_previous_route);
        nextButton = itemView.findViewById(R.id.btn_next_route);
        routeListButton = itemView.findViewById(R.id.btn_route_list);
    }

    /**
     * The view is inflated against the parent for its layout parameters but is not attached,
     * because RecyclerView attaches it itself.
     */
    public static OverviewViewHolder create(Context context, ViewGroup parent) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.route_block_previous_next, parent, false);
        return new OverviewViewHolder(view);
    }

    /**
     * The index is kept in a field. Each task copies it when created, so a later rebind does not
     * change which route a task uses.
     */
    void bind(final int routeIndex) {
        this.mRouteIndex = routeIndex;

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Progress is shown before the task starts and is hidden in onPostExecute whatever
                // the result.
                RouteSearchResultLayout.showProgress();

                (new GetPreviousNextRouteTask())
                        .execute(true);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RouteSearchResultLayout.showProgress();

                (new GetPreviousNextRouteTask()).execute(false);
            }
        });

        routeListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RouteSearchResultLayout.showProgress();

                (new GetRouteOverviewTask()).execute();
            }
        });
    }

    private class GetPreviousNextRouteTask extends AsyncTask<Boolean, Void, Integer> {
        /**
         * The initializer runs when the task is constructed, copying the outer index at click
         * time.
         */
        private final int mTaskRouteIndex = mRouteIndex;

        @Override
        protected Integer doInBackground(Boolean... args) {
            int result = Search.getPreviousNextRoute(mTaskRouteIndex, args[0]);

            // Any non-zero status shows the error dialog from doInBackground before the status is
            // returned.
            if (result != 0) {
                AppCmm.showDialog(
                        AppCmm.getString(R.string.msg_too_many_next_prev_route),
                        AppCmm.getString(jp.co.draralor.map.R.string.cmn_error));
            }

            return result;
        }

        protected void onPostExecute(Integer result) {

            RouteSearchResultLayout.hideProgress();

            // Only status 0 rebuilds the list: views are reset, the overview row is hidden, and
            // the layout is initialized again at position 1.
            if (result == 0) {
                RouteSearchResultLayout.resetViews();
                RouteSearchResultLayout.setShowOverview(false);
                RouteSearchResultLayout.setPosition(1);
                RouteSearchResultLayout.initViews();
            }
        }
    }

    private class GetRouteOverviewTask extends AsyncTask<Void, Void, Integer> {
        private final int mTaskRouteIndex = mRouteIndex;

        @Override
        protected Integer doInBackground(Void... args) {
            int result = Search.getPreviousNextOverview(mTaskRouteIndex);

            return result;
        }

        protected void onPostExecute(Integer result) {
            RouteSearchResultLayout.hideProgress();

            // Status 0 opens the dialog with the area text set from the current search's start and
            // end names.
            if (result == 0) {
                PreviousNextDialog dialog = new PreviousNextDialog();
                dialog.setSearchPath(false);
                dialog.setAreaString(AppCmm.getString(R.string.route_summary,
                        Search.getRouteSearch().getFromPoint().getName(),
                        Search.getRouteSearch().getToPoint().getName()));
                dialog.show(AppCmm.getActivity().getSupportFragmentManager(), "PreviousNextDialog");
            }
            else {
                // Any non-zero status shows a confirmation message instead of the dialog.
                AppCmm.showConfirmDialog(AppCmm.getString(R.string.route_search_msg_overview_route_not_available));
            }
        }
    }
}
