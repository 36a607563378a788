/*
 * Wraps one banner row of a route block list: create inflates the row layout, and the constructor
 * caches the screen's scaled density and the banner button. bind then either shows the row with
 * dp-based padding and a click handler that forwards to the adapter's BusBannerListener, or
 * collapses the row.
 */
package jp.co.draralor.walknavi.routesearch;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import jp.co.draralor.walknavi.vmap.R;

/**
 * じょるだんバスバナー表示
 */
class BusBannerViewHolder extends RecyclerView.ViewHolder {

    private RouteBlockAdapter.BusBannerListener mListener;
    /**
     * Scale factor for turning dp into pixels in bind; at 2.0 the row gets 32 px left and right
     * and 16 px at the bottom.
     */
    private float scaledDensity;
    private View bannerButton;

    private BusBannerViewHolder(Context context, View itemView, RouteBlockAdapter.BusBannerListener listener) {
        super(itemView);
        scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        mListener = listener;
        bannerButton = itemView.findViewById(R.id.reserve_draralor_bus_prefecture);
    }

    public static BusBannerViewHolder create(Context context, ViewGroup parent, RouteBlockAdapter.BusBannerListener listener) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View itemView = inflater.inflate(R.layout.route_block_bus_banner, parent, false);
        return new BusBannerViewHolder(context, itemView, listener);
    }

    void bind(boolean isVisible) {
        if (isVisible) {
            int horizontalDp = (int)(16 * scaledDensity);
            int bottomDp = (int)(8 * scaledDensity);
            itemView.setPadding(horizontalDp, 0, horizontalDp, bottomDp);
            itemView.setVisibility(View.VISIBLE);
            bannerButton.setVisibility(View.VISIBLE);
            // A fresh click handler is set on each visible bind, and the listener is only read
            // when the banner is tapped.
            bannerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onBusBannerClicked();
                }
            });
        } else {
            // Zero padding together with GONE makes a hidden row take no space in the list.
            itemView.setPadding(0,0,0,0);
            itemView.setVisibility(View.GONE);
            bannerButton.setVisibility(View.GONE);
        }
    }
}
