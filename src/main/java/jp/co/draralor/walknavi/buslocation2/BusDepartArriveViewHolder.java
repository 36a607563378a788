/*
 * Shows the boarding or alighting point row in the newer list. The label colour comes from a fresh
 * rounded drawable made on each bind. create inflates the row, the private constructor caches its
 * five views, and bind chooses text, colours, icon and the road strip below the point from the two
 * flags. isDepartPoint is tested first, so it wins when both flags are true.
 */
package jp.co.draralor.walknavi.buslocation2;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import jp.co.draralor.libs.buslocation.StopData;
import jp.co.draralor.walknavi.vmap.R;

/**
 * 地点リスト（乗車・降車）のViewHolder
 */
public class BusDepartArriveViewHolder extends RecyclerView.ViewHolder {

    private Context mContext;
    private TextView departArriveText;
    private ImageView pointDepartArriveIcon;
    private TextView busStopText;
    private View busRoadView;
    private FrameLayout busFrameRoad;

    private BusDepartArriveViewHolder(Context context, View itemView) {
        super(itemView);
        mContext = context;
        departArriveText = itemView.findViewById(R.id.bus_depart_arrive_text);
        pointDepartArriveIcon = itemView.findViewById(R.id.bus_depart_arrive_icon);
        busStopText = itemView.findViewById(R.id.bus_depart_arrive_stop_text);
        busRoadView = itemView.findViewById(R.id.bus_road_view);
        busFrameRoad = itemView.findViewById(R.id.bus_road_frame_view);
    }

    public static BusDepartArriveViewHolder create(Context context, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.bus_location_depart_arrive_point, parent, false);
        return new BusDepartArriveViewHolder(context, view);
    }

    /**
     * Both drawables are created anew on every call, so rows never share or mutate a background.
     */
    void bind(StopData data, boolean isDepartPoint, boolean isLastPoint) {
        int depart = mContext.getResources().getColor(jp.co.draralor.suggest.R.color.depart);
        int arrive = mContext.getResources().getColor(jp.co.draralor.suggest.R.color.arrive);

        GradientDrawable localDrawable = new GradientDrawable();
        GradientDrawable routeDrawable = new GradientDrawable();

        // setCornerRadius takes pixels, so the rounding does not scale with screen density.
        localDrawable.setCornerRadius(10);
        routeDrawable.setColor(mContext.getResources().getColor(jp.co.draralor.suggest.R.color.gray));

        // A boarding row gets a gray frame behind the road and a plain gray road drawable.
        if (isDepartPoint) {
            departArriveText.setText("乗車");
            localDrawable.setColor(depart);
            pointDepartArriveIcon.setImageResource(R.drawable.mappoint_style01_start);
            busStopText.setText(data.getName());
            busStopText.setTextColor(depart);
            busFrameRoad.setBackgroundColor(mContext.getResources().getColor(jp.co.draralor.suggest.R.color.gray));
            busRoadView.setBackgroundDrawable(routeDrawable);
        } else if (isLastPoint) {
            departArriveText.setText("降車");
            localDrawable.setColor(arrive);
            pointDepartArriveIcon.setImageResource(R.drawable.mappoint_style01_goal);
            busStopText.setText(data.getName());
            busStopText.setTextColor(arrive);
            busRoadView.setBackgroundResource(R.drawable.xml_bus_location_last_road);

            busFrameRoad.setBackgroundColor(mContext.getResources().getColor(jp.co.draralor.suggest.R.color.transparent));
        }
        // This runs even when neither flag is set. In that case the label gets a rounded drawable
        // with no fill colour, and every other view keeps its earlier state.
        departArriveText.setBackgroundDrawable(localDrawable);
    }
}
