/*
 * Shows the stops passed between two points of one route block as a list row holding an inner list
 * of stops. The outer holder draws the block's line in its primary and secondary colors, solid or
 * dashed, and wires a close button that reports the holder's position to the PathListener. Its
 * inner StopAdapter makes one row per Stop, showing the arrival time, a mark tinted from the
 * block's line colors, and a name. Tapping the name reports the block position and the stop index
 * to the SpotListener. Holders are made through create, and bind builds a new inner adapter each
 * time.
 */
package jp.co.draralor.walknavi.routesearch;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import jp.co.draralor.common.utils.ContextUtils;
import jp.co.draralor.libs.norikae.RouteBlock;
import jp.co.draralor.libs.norikae.Stop;
import jp.co.draralor.walknavi.ui.DashedLineView;
import jp.co.draralor.walknavi.vmap.R;

/**
 * RouteBlock 'stops between' item ViewHolder.
 */
class StopsBetweenViewHolder extends RecyclerView.ViewHolder {
    /**
     * Context used to inflate stop rows and to read strings and colors.
     */
    private Context mContext;
    private View linePrimaryView;
    private View lineSecondaryView;
    private DashedLineView lineSecondaryDashedView;
    private FrameLayout stopsBetweenCloseButton;
    private RecyclerView stopsRecyclerView;

    /**
     * Private, so create, which inflates the layout, is the only way to build a holder.
     */
    private StopsBetweenViewHolder(Context context, View itemView, RouteBlockAdapter.SpotListener spotListener,
                                   RouteBlockAdapter.PathListener pathListener) {
        super(itemView);
        mContext = context;
        mSpotListener = spotListener;
        mPathListener = pathListener;

        linePrimaryView = itemView.findViewById(R.id.path_line_primary);
        lineSecondaryView = itemView.findViewById(R.id.path_line_secondary);
        lineSecondaryDashedView = itemView.findViewById(R.id.path_line_secondary_dashed);
        stopsBetweenCloseButton = itemView.findViewById(R.id.btn_stations_between_close);
        stopsRecyclerView = itemView.findViewById(R.id.stops_between_recycler_view);
    }

    public static StopsBetweenViewHolder create(Context context, ViewGroup parent,
                                                RouteBlockAdapter.SpotListener spotListener,
                                                RouteBlockAdapter.PathListener pathListener) {
        View root = LayoutInflater.from(context).inflate(R.layout.route_block_stops_between, parent, false);
        return new StopsBetweenViewHolder(context, root, spotListener, pathListener);
    }

    /**
     * colorList needs at least two entries here: index 0 colors the primary line and index 1 the
     * secondary line.
     */
    void bind(RouteBlock data) {
        ArrayList<Integer> colorList = data.getLineColors();

        linePrimaryView.setBackgroundColor(colorList.get(0));

        if (data.isLineDashed()) {
            // Dashed mode shows the dashed view with a dash length of 30 and hides the solid view.
            // The two views are always toggled together, so only one is visible.
            lineSecondaryDashedView.setDashLength(30);
            lineSecondaryDashedView.setLineColor(colorList.get(1));
            lineSecondaryView.setVisibility(View.GONE);
            lineSecondaryDashedView.setVisibility(View.VISIBLE);
        } else {
            lineSecondaryView.setBackgroundColor(colorList.get(1));
            lineSecondaryView.setVisibility(View.VISIBLE);
            lineSecondaryDashedView.setVisibility(View.GONE);
        }

        // getAdapterPosition is read at click time, so the reported position stays correct if rows
        // above were added or removed after binding.
        stopsBetweenCloseButton.setOnClickListener(view -> mPathListener.onStopsBetweenClicked(getAdapterPosition()));

        // A new layout manager and adapter are set on every bind, so a recycled holder never shows
        // the stops of the block it held before.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(mContext);
        stopsRecyclerView.setLayoutManager(layoutManager);
        stopsAdapter = new StopAdapter(data);
        stopsRecyclerView.setAdapter(stopsAdapter);
    }

    private RouteBlockAdapter.SpotListener mSpotListener;
    private RouteBlockAdapter.PathListener mPathListener;
    private StopAdapter stopsAdapter;
    /**
     * Inner, non-static class, so it uses the holder's context and listeners, and its
     * getAdapterPosition calls resolve to the outer holder.
     */
    class StopAdapter extends RecyclerView.Adapter<StopAdapter.StopViewHolder> {
        RouteBlock mData;
        /**
         * Taken once from the block, so getItemCount and binding read the same list.
         */
        ArrayList<Stop> mStops;

        StopAdapter(RouteBlock data) {
            mData = data;
            mStops = data.getStops();
        }

        class StopViewHolder extends RecyclerView.ViewHolder {
            TextView stopTimeText;
            View stopLinePrimary;
            View stopLineSecondary;
            ImageView stopMarkWrapper;
            ImageView stopMark;
            TextView stopNameText;

            private StopViewHolder(View itemView) {
                super(itemView);
                stopTimeText = itemView.findViewById(R.id.stop_time_text);
                stopLinePrimary = itemView.findViewById(R.id.stop_line_primary);
                stopLineSecondary = itemView.findViewById(R.id.stop_line_secondary);
                stopMarkWrapper = itemView.findViewById(R.id.stop_mark_wrapper);
                stopMark = itemView.findViewById(R.id.stop_mark);
                stopNameText = itemView.findViewById(R.id.station_text);
            }
        }

        @NonNull
        @Override
        public StopViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View root = LayoutInflater.from(mContext).inflate(R.layout.route_block_bypass_station, parent, false);
            return new StopViewHolder(root);
        }

        @Override
        public void onBindViewHolder(@NonNull StopViewHolder holder, int position) {
            Stop stop = mStops.get(position);

            String arriveTime = stop.getArriveTime();
            // arrive flag 1: the time is an estimate
            if (stop.getArriveFlag() == 1) {
                // The raw time is the format argument, so an estimated time is shown inside the
                // estimated-time text.
                String estimatedTime = mContext.getString(R.string.transit_route_estimated_time, arriveTime);
                arriveTime = estimatedTime;
            }
            holder.stopTimeText.setText(arriveTime);

            ArrayList<Integer> colorList = mData.getLineColors();
            // When the secondary color is white, the outer ring uses the primary color and the
            // center uses white. Otherwise the ring uses the fourth color and the center a
            // semi-transparent white, so colorList then needs at least four entries.
            if (colorList.get(1) == Color.WHITE) {
                // mutate gives this row's drawable its own state, so changing its color does not
                // recolor other rows loaded from the same resource.
                GradientDrawable gradientDrawable = (GradientDrawable) holder.stopMarkWrapper.getDrawable().mutate();
                gradientDrawable.setColor(colorList.get(0));
                holder.stopMarkWrapper.setImageDrawable(gradientDrawable);
                gradientDrawable = (GradientDrawable) holder.stopMark.getDrawable().mutate();
                gradientDrawable.setColor(colorList.get(1));
                holder.stopMark.setImageDrawable(gradientDrawable);
            } else {
                GradientDrawable gradientDrawable = (GradientDrawable) holder.stopMarkWrapper.getDrawable().mutate();
                gradientDrawable.setColor(colorList.get(3));
                holder.stopMarkWrapper.setImageDrawable(gradientDrawable);
                gradientDrawable = (GradientDrawable) holder.stopMark.getDrawable().mutate();
                gradientDrawable.setColor(mContext.getResources()
                        .getColor(jp.co.draralor.suggest.R.color.route_semi_transparent_white));
                holder.stopMark.setImageDrawable(gradientDrawable);
            }

            // The tag stores this row's stop index, and the click handler reads it back from the
            // view when the name is clicked.
            holder.stopNameText.setTag(position);
            holder.stopNameText.setText(stop.getName());
            Drawable arrowDrawable = ContextUtils.getDrawable(mContext, R.drawable.btn_spot_arrow_gray, 8);
            holder.stopNameText.setCompoundDrawables(null, null, arrowDrawable, null);
            // The first argument is the outer block's position at click time, and the second is
            // the stop index from the tag.
            holder.stopNameText.setOnClickListener(v -> mSpotListener.onSpotMenuClicked(getAdapterPosition(), (Integer) v.getTag(), false));
        }

        @Override
        public int getItemCount() {
            return mStops.size();
        }
    }
}
