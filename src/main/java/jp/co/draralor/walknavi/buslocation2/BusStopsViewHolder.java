/*
 * Shows the stops between departure and arrival as a nested vertical list inside one row of the
 * outer bus list. bind builds a fresh LinearLayoutManager and inner adapter from the given result
 * on every call. The inner adapter shows either one summary row with the count of intermediate
 * stops or one row per intermediate stop, depending on isShowingStopsBetween. Taps on a row's fold
 * button go to the PathListener given at create time, together with that row's adapter position.
 */
package jp.co.draralor.walknavi.buslocation2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import jp.co.draralor.libs.buslocation.ListTrafficsResult;
import jp.co.draralor.libs.buslocation.StopData;
import jp.co.draralor.walknavi.vmap.R;

class BusStopsViewHolder extends RecyclerView.ViewHolder {

    private Context mContext;
    private busStopAdapter mStopAdapter;
    private RecyclerView mStopRecyclerView;
    private BusStopsAdapter.PathListener mListener;
    private LinearLayout button;

    /**
     * Views are looked up once here from the inflated bus_location_all_stops layout.
     */
    private BusStopsViewHolder(Context context, View view, BusStopsAdapter.PathListener listener) {
        super(view);
        mContext = context;
        mListener = listener;
        mStopRecyclerView = (RecyclerView) view.findViewById(R.id.bus_location_all_stops);
        button = (LinearLayout)view.findViewById(R.id.stops_close_button);
    }

    /**
     * Inflates without attaching to the parent, because the RecyclerView attaches the view itself.
     */
    public static BusStopsViewHolder create(Context context, ViewGroup parent, BusStopsAdapter.PathListener listener) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.bus_location_all_stops, parent, false);
        return new BusStopsViewHolder(context, view, listener);
    }

    /**
     * A new layout manager and adapter are set on each bind, so inner rows from the previous bind
     * are not reused.
     */
    void bind(ListTrafficsResult listTrafficsResult) {
        LinearLayoutManager manager = new LinearLayoutManager(mContext);
        mStopRecyclerView.setLayoutManager(manager);
        mStopAdapter = new busStopAdapter(listTrafficsResult, mListener);
        mStopRecyclerView.setAdapter(mStopAdapter);
    }

    /**
     * Each StopsViewHolder finds its own stopTextView, arrowImage and foldButton in its
     * constructor; a bind works on the views of the holder it is given.
     */
    class busStopAdapter extends RecyclerView.Adapter<busStopAdapter.StopsViewHolder> {
        /**
         * mData is the whole stop list, including the first and last stops, which the inner rows
         * skip.
         */
        ListTrafficsResult mListTrafficsResult;
        ArrayList<StopData> mData;
        TextView stopTextView;
        ImageView arrowImage;
        LinearLayout foldButton;

        private BusStopsAdapter.PathListener mListener;

        busStopAdapter(ListTrafficsResult listTrafficsResult, BusStopsAdapter.PathListener listener) {
            mListTrafficsResult = listTrafficsResult;
            mData = listTrafficsResult.getStops();
            mListener = listener;
        }

        @NonNull
        @Override
        public StopsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflates through the outer holder's context, which this inner class can reach.
            View view = LayoutInflater.from(mContext)
                    .inflate(R.layout.bus_location_other_stop, parent, false);
            return new StopsViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull StopsViewHolder holder, int position) {
            stopTextView = holder.stopTextView;
            arrowImage = holder.arrowImage;
            // Holders are recycled, so the arrow is made visible again before a branch below may
            // hide it.
            arrowImage.setVisibility(View.VISIBLE);

            // Summary mode shows a single row with the number of stops excluding the first and
            // last; with 6 stops it shows 4.
            if (mListTrafficsResult.isShowingStopsBetween()) {
                int count = mData.size() - 2;
                stopTextView.setText(mContext.getResources().getString(R.string.bus_stops_count, count));
                arrowImage.setImageResource(R.drawable.btn_spot_arrow);

            } else {
                // List mode: row p shows stop p+1. With 6 stops, rows 0–3 show stops 1–4, row 0
                // gets the bottom-open arrow, row 3 the top-open arrow, and rows 1–2 hide the
                // arrow. With a single row, the bottom arrow wins.
                if (position == 0) {
                    arrowImage.setImageResource(R.drawable.btn_stops_open_bottom);
                } else if (position == mData.size()-3) {
                    arrowImage.setImageResource(R.drawable.btn_stops_open_top);
                } else {
                    arrowImage.setVisibility(View.INVISIBLE);
                }
                String show = mData.get(position + 1).getName();

                stopTextView.setText(show);
            }
        }

        @Override
        public int getItemCount() {
            // Must match the two modes in onBindViewHolder: one summary row, or one row per
            // intermediate stop.
            if (mListTrafficsResult.isShowingStopsBetween()) {
                return 1;
            }
            return mData.size() - 2;
        }

        /**
         * Holds the views of one row; the adapter's fields of the same names only copy the views
         * of the last bound holder.
         */
        class StopsViewHolder extends RecyclerView.ViewHolder {
            TextView stopTextView;
            ImageView arrowImage;
            LinearLayout foldButton;

            private StopsViewHolder(View itemView) {
                super(itemView);
                stopTextView = itemView.findViewById(R.id.bus_other_stops_text);
                arrowImage = itemView.findViewById(R.id.bus_location_arrow_image);
                foldButton = itemView.findViewById(R.id.stops_fold_button);

                // getAdapterPosition is read at click time, so the listener gets the row's current
                // position, not the one it had when created.
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onBetweenClicked(getAdapterPosition());
                    }
                };
                foldButton.setOnClickListener(listener);
            }
        }
    }
}
