/*
 * Draws one gap row between two stops in the bus location list. The row shows the route line
 * segments, a bus marker, the route name and the destination, plus either an arrival-time frame or
 * a departed frame. BusStopsAdapter calls bind again whenever it reuses the holder, so each branch
 * sets every view it touches to a definite state instead of relying on the inflated defaults.
 * Whether the bus is approaching the departure stop decides the icon, the text colours, the
 * enabled state and which frame appears.
 */
package jp.co.draralor.walknavi.buslocation;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import jp.co.draralor.libs.buslocation.Bus;
import jp.co.draralor.walknavi.ui.TextFactory;
import jp.co.draralor.walknavi.vmap.R;

class BusViewHolder extends RecyclerView.ViewHolder {
    private Context mContext;
    private LinearLayout busArrivingFrame, busDepartedFrame, busRouteFrame;
    private ImageView busLocationMark;
    private View arriveLine, departLine;
    private TextView busDetailsTextView, busRouteTextView, busTextView;

    private BusViewHolder(Context context, View itemView) {
        super(itemView);
        mContext = context;
        busArrivingFrame = itemView.findViewById(R.id.bus_arriving_frame);
        busDepartedFrame = itemView.findViewById(R.id.bus_departed_frame);

        busDetailsTextView = itemView.findViewById(R.id.bus_details_text);
        arriveLine = itemView.findViewById(R.id.arrive_line_primary);
        departLine = itemView.findViewById(R.id.depart_line_primary);
        busLocationMark = itemView.findViewById(R.id.bus_mark);
        busRouteFrame = itemView.findViewById(R.id.bus_route_frame);
        busRouteTextView = itemView.findViewById(R.id.bus_route_text);
        busTextView = itemView.findViewById(R.id.bus_text);
    }
    /**
     * Inflates with attachToRoot false, because RecyclerView attaches rows itself.
     */
    static public BusViewHolder create(Context context, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.bus_location_bus_item, parent, false);
        return new BusViewHolder(context, view);
    }

    void bind(String route, Bus bus, boolean onRoute) {
        // With no bus in this gap, the row and all its parts are set GONE, so it collapses to no
        // height. The else branch turns them back on, because a hidden holder may be recycled for
        // a row that does have a bus.
        if (bus == null) {
            itemView.setVisibility(View.GONE);
            busArrivingFrame.setVisibility(View.GONE);
            busDepartedFrame.setVisibility(View.GONE);
            itemView.findViewById(R.id.path_frame).setVisibility(View.GONE);
            busLocationMark.setVisibility(View.GONE);
            busRouteFrame.setVisibility(View.GONE);
            busRouteTextView.setVisibility(View.GONE);
            busTextView.setVisibility(View.GONE);
            return;
        } else {
            itemView.setVisibility(View.VISIBLE);
            itemView.findViewById(R.id.path_frame).setVisibility(View.VISIBLE);
            busLocationMark.setVisibility(View.VISIBLE);
            busRouteFrame.setVisibility(View.VISIBLE);
            busRouteTextView.setVisibility(View.VISIBLE);
            busTextView.setVisibility(View.VISIBLE);
        }
        Resources resources = mContext.getResources();
        // 経路表示される場合
        if (onRoute) {
            int activeColor = resources.getColor(jp.co.draralor.suggest.R.color.cyan);
            arriveLine.setBackgroundColor(activeColor);
            departLine.setBackgroundColor(activeColor);
        } else {
            int disableColor = Color.GRAY;
            arriveLine.setBackgroundColor(disableColor);
            departLine.setBackgroundColor(disableColor);
        }
        // 到着前の場合
        if (bus.isApproachingFromStop()) {
            // The arrival time is in seconds and integer division truncates it, so 150 seconds is
            // shown as 2 minutes.
            int minute = bus.fromStop.getTimeToArrival()/60;
            String text = TextFactory.createRequiredTime(mContext, minute, null);
            text = resources.getString(R.string.bus_arrival_time, text);
            busDetailsTextView.setText(text);
            busArrivingFrame.setVisibility(View.VISIBLE);
            busDepartedFrame.setVisibility(View.GONE);
        } else {
            busArrivingFrame.setVisibility(View.GONE);
            busDepartedFrame.setVisibility(View.VISIBLE);
        }

        if (bus.isApproachingFromStop()) {
            busLocationMark.setImageResource(R.drawable.sgr_style01_sgr_bus);
        } else {
            busLocationMark.setImageResource(R.drawable.sgr_style01_sgr_bus_disabled);
        }

        busRouteTextView.setText(route);

        // The destination label is the bus's last stop name followed by the Japanese suffix for
        // "bound for".
        String busText = bus.lastStop.getName() + "行";
        busTextView.setText(busText);
        // 到着前の場合
        if (bus.isApproachingFromStop()) {
            int tintColor = resources.getColor(jp.co.draralor.suggest.R.color.orange);
            busRouteTextView.setTextColor(tintColor);
            busTextView.setTextColor(Color.WHITE);
            busRouteFrame.setEnabled(true);
        } else {
            int grayColor = resources.getColor(jp.co.draralor.suggest.R.color.gray);
            busRouteTextView.setTextColor(grayColor);
            busTextView.setTextColor(grayColor);
            busRouteFrame.setEnabled(false);
        }
    }
}
