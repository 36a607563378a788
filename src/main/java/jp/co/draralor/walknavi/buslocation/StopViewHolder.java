/*
 * Shows an intermediate bus stop in the same list as the boarding and alighting rows, using the
 * same dot, ring and line-segment scheme but with no label or icon. create inflates the row and
 * the private constructor caches its views. bind recolours those views on each reuse.
 */
package jp.co.draralor.walknavi.buslocation;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import jp.co.draralor.libs.buslocation.StopData;
import jp.co.draralor.walknavi.vmap.R;

class StopViewHolder extends RecyclerView.ViewHolder {
    private Context mContext;
    private View arriveLine;
    private View departLine;
    private View pointMark;
    private View pointMarkWrapper;
    private TextView busStopTextView;

    private StopViewHolder(Context context, View itemView) {
        super(itemView);
        mContext = context;
        arriveLine = itemView.findViewById(R.id.arrive_line_primary);
        departLine = itemView.findViewById(R.id.depart_line_primary);
        pointMark = itemView.findViewById(R.id.point_mark);
        pointMarkWrapper = itemView.findViewById(R.id.point_mark_wrapper);
        busStopTextView = itemView.findViewById(R.id.bus_stop_text);
    }

    public static StopViewHolder create(Context context, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.bus_location_stop_item, parent, false);
        return new StopViewHolder(context, view);
    }

    /**
     * The dot is always semi-transparent white here. Only the ring and the two lines depend on the
     * flags, and inBetween takes priority over isFixed and passed.
     */
    void bind(StopData stopData, boolean isFixed, boolean passed, boolean inBetween) {
        int white = mContext.getResources().getColor(jp.co.draralor.suggest.R.color.route_semi_transparent_white);
        GradientDrawable drawable = (GradientDrawable) pointMark.getBackground();
        drawable.setColor(white);

        int blue = mContext.getResources().getColor(jp.co.draralor.suggest.R.color.cyan);
        GradientDrawable drawable2 = (GradientDrawable) pointMarkWrapper.getBackground();
        // The ring is cyan when the stop lies between boarding and alighting, and gray otherwise.
        if (inBetween) {
            drawable2.setColor(blue);
        } else {
            drawable2.setColor(Color.GRAY);
        }

        if (inBetween) {
            arriveLine.setBackgroundColor(blue);
            departLine.setBackgroundColor(blue);
        } else {
            if (isFixed) {
                arriveLine.setBackgroundColor(Color.TRANSPARENT);
            } else {
                arriveLine.setBackgroundColor(Color.GRAY);
            }

            if (passed) {
                departLine.setBackgroundColor(Color.TRANSPARENT);
            } else {
                departLine.setBackgroundColor(Color.GRAY);
            }
        }

        // stopData must not be null. The name is the only text this row shows.
        busStopTextView.setText(stopData.getName());
    }
}
