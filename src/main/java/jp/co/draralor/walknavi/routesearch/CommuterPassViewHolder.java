/*
 * Builds the commuter-pass search banner row: create inflates the layout, and the constructor
 * hides the paid-feature icon for pro users and wires the search button to the adapter's
 * CommuterPassListener, so the holder needs no bind step.
 */
package jp.co.draralor.walknavi.routesearch;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import jp.co.draralor.walknavi.vmap.R;

/**
 *
 * 定期券検索バナー（通学通勤検索）
 */
class CommuterPassViewHolder extends RecyclerView.ViewHolder {

    private RouteBlockAdapter.CommuterPassListener mListener;

    private CommuterPassViewHolder(View itemView, boolean isPro, RouteBlockAdapter.CommuterPassListener listener) {
        super(itemView);

        mListener = listener;

        // When isPro is false, the icon keeps whatever visibility the layout gives it.
        if (isPro) {
            itemView.findViewById(R.id.paid_feature_icon).setVisibility(View.GONE);
        }

        // The click handler is set once here, so a recycled holder keeps forwarding to the same
        // listener.
        itemView.findViewById(R.id.btn_search_commuter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onCommuterPassClicked();
            }
        });
    }

    public static CommuterPassViewHolder create(Context context, ViewGroup parent, boolean isPro, RouteBlockAdapter.CommuterPassListener listener) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View itemView = inflater.inflate(R.layout.route_block_commuter, parent, false);
        return new CommuterPassViewHolder(itemView, isPro, listener);
    }
}
