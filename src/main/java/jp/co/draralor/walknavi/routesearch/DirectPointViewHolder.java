/*
 * Draws one passed-through point of a route on the timeline: create inflates the row, and the
 * constructor caches its views. bind picks either a non-stop marker or a point marker with a
 * departure time, and paints two vertical gradient lines from the previous and current line
 * colors. It makes the point name tappable only for stops, reporting the row's adapter position to
 * the SpotListener.
 */
package jp.co.draralor.walknavi.routesearch;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import jp.co.draralor.common.utils.ContextUtils;
import jp.co.draralor.libs.norikae.RouteBlock;
import jp.co.draralor.walknavi.vmap.R;

class DirectPointViewHolder extends RecyclerView.ViewHolder {

    private Context mContext;
    private RouteBlockAdapter.SpotListener mListener;

    private TextView arriveTimeText;
    private TextView departTimeText;
    private View     timeSpace;
    private View     directMark;
    private View     directLinePrimary;
    private View     directLineSecondary;
    private View     pointMark;
    private TextView directPointNameText;

    private DirectPointViewHolder(Context context, View itemView, RouteBlockAdapter.SpotListener listener) {
        super(itemView);

        mContext  = context;
        mListener = listener;

        arriveTimeText       = itemView.findViewById(R.id.arrive_time_text);
        departTimeText       = itemView.findViewById(R.id.depart_time_text);
        timeSpace            = itemView.findViewById(R.id.time_space);
        directMark           = itemView.findViewById(R.id.direct_mark);
        directLinePrimary    = itemView.findViewById(R.id.direct_line_primary);
        directLineSecondary  = itemView.findViewById(R.id.direct_line_secondary);
        pointMark            = itemView.findViewById(R.id.point_mark);
        directPointNameText = itemView.findViewById(R.id.direct_point_name_text);
    }

    public static DirectPointViewHolder create(Context context, ViewGroup parent, RouteBlockAdapter.SpotListener listener) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View itemView = inflater.inflate(R.layout.route_block_direct_point, parent, false);
        return new DirectPointViewHolder(context, itemView, listener);
    }

    void bind(RouteBlock block) {

        // 直通・経過地マーカー
        if (block.isNonStopDirect()) {
            // Cleared because holders are reused; otherwise an earlier row's time would show
            // beside the direct marker.
            departTimeText.setText("");
            directMark.setVisibility(View.VISIBLE);
            pointMark.setVisibility(View.GONE);
        } else {
            // A null departure time shows the no-timetable text. Otherwise the time is shown,
            // wrapped in the estimated-time format when the block flags its time as estimated.
            if (block.getDepartTime() != null) {
                if (block.isArriveTimeEstimated()) {
                    departTimeText.setText(mContext.getString(R.string.transit_route_estimated_time, block.getDepartTime()));
                } else {
                    departTimeText.setText(block.getDepartTime());
                }
            } else {
                departTimeText.setText(mContext.getString(R.string.transit_route_no_timetable_split_lines));
            }
            directMark.setVisibility(View.GONE);
            pointMark.setVisibility(View.VISIBLE);
        }

        // 使用路線の色塗り
        ArrayList<Integer> previousColors = block.getPreviousLineColors();
        ArrayList<Integer> currentColors  = block.getLineColors();

        int[] lightLineColor = new int[]{
                previousColors.get(0),
                currentColors.get(0)
        };
        int[] darkLineColor = new int[]{
                previousColors.get(1),
                currentColors.get(1)
        };

        // TOP_BOTTOM blends from the previous line's color at the top to the current line's color
        // at the bottom, so the line changes color across this point.
        GradientDrawable lightDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, lightLineColor);
        GradientDrawable darkDrawable  = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, darkLineColor);

        directLinePrimary.setBackgroundDrawable(lightDrawable);
        directLineSecondary.setBackgroundDrawable(darkDrawable);

        String pointName = block.getPointInfo().getName();

        // 経過地
        directPointNameText.setText(pointName);
        if (block.isNonStopDirect()) {
            // Padding, drawable and click handler are all reset so that a recycled row that was a
            // stop loses its arrow and tap action.
            directPointNameText.setCompoundDrawablePadding(0);
            directPointNameText.setCompoundDrawables(null, null, null, null);
            directPointNameText.setOnClickListener(null);
        } else {
            directPointNameText.setCompoundDrawablePadding(4);
            directPointNameText.setCompoundDrawables(null, null, ContextUtils.getDrawable(mContext, R.drawable.btn_spot_arrow_gray, 8), null);
            directPointNameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, so it stays correct if rows moved after
                    // bind; -1 and false are passed unchanged for every tap on this row.
                    mListener
                            .onSpotMenuClicked(getAdapterPosition(), -1, false);
                }
            });
        }
    }
}
