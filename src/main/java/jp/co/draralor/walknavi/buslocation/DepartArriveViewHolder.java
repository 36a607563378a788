/*
 * Shows one boarding or alighting stop row in the bus-stop list. create inflates the row layout,
 * and the private constructor caches its child views. bind can then be called again each time
 * RecyclerView recycles the holder. bind colours the action label, the inner dot, the ring around
 * it, the upper and lower line segments and the stop name from its flags. The flags are tested in
 * a fixed order, isDepartPoint then isLastPoint then inBetween, so when more than one is true the
 * earlier one decides each colour.
 */
package jp.co.draralor.walknavi.buslocation;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.media.R;
import androidx.recyclerview.widget.RecyclerView;

import jp.co.draralor.libs.buslocation.StopData;

class DepartArriveViewHolder extends RecyclerView.ViewHolder {
    private Context mContext;
    private TextView actionText;
    private View arriveLine;
    private View departLine;
    private View pointMark;
    private View pointMarkWrapper;
    private ImageView pointDepartArriveIcon;
    private View pointButton;
    private TextView busStopTextView;

    /**
     * Private, so instances come only from create, which passes the inflated row. The context is
     * kept so that colours and strings can be resolved at bind time.
     */
    private DepartArriveViewHolder(Context context, View itemView) {
        super(itemView);
        mContext = context;
        actionText = itemView.findViewById(R.id.action_text);
        arriveLine = itemView.findViewById(jp.co.draralor.walknavi.vmap.R.id.arrive_line_primary);
        departLine = itemView.findViewById(jp.co.draralor.walknavi.vmap.R.id.depart_line_primary);
        pointMark = itemView.findViewById(jp.co.draralor.walknavi.vmap.R.id.point_mark);
        pointMarkWrapper = itemView.findViewById(jp.co.draralor.walknavi.vmap.R.id.point_mark_wrapper);
        pointDepartArriveIcon = itemView.findViewById(jp.co.draralor.walknavi.vmap.R.id.bus_depart_arrive_icon);
        pointButton = itemView.findViewById(jp.co.draralor.walknavi.vmap.R.id.point_button);
        busStopTextView = itemView.findViewById(jp.co.draralor.walknavi.vmap.R.id.bus_stop_text);
    }

    public static DepartArriveViewHolder create(Context context, ViewGroup parent) {
        // Passing parent with attachToRoot false lets the row's layout params be resolved while
        // leaving RecyclerView to attach the row itself.
        View view = LayoutInflater.from(context)
                .inflate(jp.co.draralor.walknavi.vmap.R.layout.bus_location_depart_arrive_item, parent, false);
        return new DepartArriveViewHolder(context, view);
    }

    /**
     * isFixed decides whether the upper line of a depart row or an unflagged row is hidden
     * (transparent) or gray. passed makes the same choice for the lower line of a last row or an
     * unflagged row. For example, isDepartPoint with isFixed gives a transparent upper line and a
     * cyan lower line.
     */
    void bind(StopData stopData, boolean isDepartPoint, boolean isLastPoint, boolean inBetween,
              boolean isFixed, boolean passed) {
        // When neither endpoint flag is set, the action text, the button frame and the name colour
        // are not touched, so a recycled holder keeps what its previous bind set there.
        if (isDepartPoint) {
            int depart = mContext.getResources().getColor(jp.co.draralor.suggest.R.color.depart);
            actionText.setText(jp.co.draralor.walknavi.vmap.R.string.bus_boarding);
            actionText.setTextColor(depart);
        } else if (isLastPoint) {
            int arrive = mContext.getResources().getColor(jp.co.draralor.suggest.R.color.arrive);
            actionText.setText(jp.co.draralor.walknavi.vmap.R.string.bus_alighting);
            actionText.setTextColor(arrive);
        }
        // The layout background of the dot must be a shape drawable, or this cast throws
        // ClassCastException. The drawable is recoloured in place instead of being replaced.
        GradientDrawable drawable = (GradientDrawable) pointMark.getBackground();
        if (isDepartPoint || isLastPoint) {
            drawable.setColor(Color.WHITE);
        } else {
            drawable.setColor(mContext.getResources()
                    .getColor(jp.co.draralor.suggest.R.color.route_semi_transparent_white));
        }

        GradientDrawable drawable2 = (GradientDrawable) pointMarkWrapper.getBackground();
        int blue = mContext.getResources().getColor(jp.co.draralor.suggest.R.color.cyan);
        // The ring is cyan for rows on the ridden stretch (either endpoint, or a stop between
        // them) and gray for the rest.
        if (isDepartPoint || isLastPoint || inBetween) {
            drawable2.setColor(blue);
        } else {
            drawable2.setColor(Color.GRAY);
        }

        // The upper line of the last row and both lines of an inBetween row are always cyan.
        // Example: isLastPoint with passed true gives a cyan upper line and a transparent lower
        // line.
        if (isDepartPoint) {
            if (isFixed) {
                arriveLine.setBackgroundColor(Color.TRANSPARENT);
            } else {
                arriveLine.setBackgroundColor(Color.GRAY);
            }
            departLine.setBackgroundColor(blue);
        } else if (isLastPoint) {
            arriveLine.setBackgroundColor(blue);
            if (passed) {
                departLine.setBackgroundColor(Color.TRANSPARENT);
            } else {
                departLine.setBackgroundColor(Color.GRAY);
            }
        } else if (inBetween) {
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

        if (isDepartPoint) {
            pointButton.setBackgroundResource(jp.co.draralor.walknavi.vmap.R.drawable.xml_depart_frame);
        } else if (isLastPoint) {
            pointButton.setBackgroundResource(jp.co.draralor.walknavi.vmap.R.drawable.xml_arrive_frame);
        }

        // Every row that is not the depart point gets the goal image and the alighting
        // description, including rows that are neither endpoint.
        if (isDepartPoint) {
            pointDepartArriveIcon.setImageResource(jp.co.draralor.walknavi.vmap.R.drawable.mappoint_style01_start_1);
            pointDepartArriveIcon.setContentDescription(mContext.getString(jp.co.draralor.walknavi.vmap.R.string.bus_boarding));
        } else {
            pointDepartArriveIcon.setImageResource(jp.co.draralor.walknavi.vmap.R.drawable.mappoint_style01_goal_1);
            pointDepartArriveIcon.setContentDescription(mContext.getString(jp.co.draralor.walknavi.vmap.R.string.bus_alighting));
        }

        // stopData must not be null. The name is set on every bind, but it is coloured only for
        // the two endpoints.
        busStopTextView.setText(stopData.getName());
        if (isDepartPoint) {
            int depart = mContext.getResources().getColor(jp.co.draralor.suggest.R.color.depart);
            busStopTextView.setTextColor(depart);
        } else if (isLastPoint) {
            int arrive = mContext.getResources().getColor(jp.co.draralor.suggest.R.color.arrive);
            busStopTextView.setTextColor(arrive);
        }
    }
}
