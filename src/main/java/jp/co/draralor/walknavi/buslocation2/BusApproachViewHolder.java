/*
 * Shows one approaching bus in the list. The row holds the minutes until the bus reaches the stop,
 * its final stop and the route label, with a bus icon that shrinks the farther off the bus is.
 * bind runs on each reuse of the holder. When isFirstDepart is set, the row is emphasised with a
 * visible first-departure text, a bold time and a thicker orange frame.
 */
package jp.co.draralor.walknavi.buslocation2;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import jp.co.draralor.libs.buslocation.Bus;
import jp.co.draralor.walknavi.vmap.R;

class BusApproachViewHolder extends RecyclerView.ViewHolder {

    private Context mContext;
    private LinearLayout busFrame;
    private ImageView busImage;
    private TextView firstDepartText;
    private TextView limitTimeText;
    private TextView directionText;
    private TextView busSystemText;

    private BusApproachViewHolder(Context context, View itemView) {
        super(itemView);
        mContext = context;
        busFrame = itemView.findViewById(R.id.bus_approach_frame);
        busImage = itemView.findViewById(R.id.bus_icon);
        firstDepartText = itemView.findViewById(R.id.bus_first_depart);
        limitTimeText = itemView.findViewById(R.id.bus_limit_time_text);
        directionText = itemView.findViewById(R.id.bus_direction_text);
        busSystemText = itemView.findViewById(R.id.bus_system_number_text);
    }

    public static BusApproachViewHolder create(Context context, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.bus_location_approach_bus_item, parent, false);
        return new BusApproachViewHolder(context, view);
    }

    /**
     * A null bus returns at once, so the views keep whatever the previous bind put in them.
     */
    void bind(String rosenKanri, Bus approach, boolean isFirstDepart) {
        if (approach == null) {
            return;
        }

        // Integer division drops the fraction, so a value of 359 gives 5 and 59 gives 0.
        int limit = approach.fromStop.getTimeToArrival() / 60;
        // The formatted resource text is parsed as HTML, so markup in the string resource is
        // rendered rather than shown as text.
        limitTimeText.setText(Html.fromHtml(mContext.getString(R.string.bus_arrival_limit_time, limit)));

        String stopName = approach.lastStop.getName();
        directionText.setText(Html.fromHtml(mContext.getString(R.string.bus_last_arrival_point, stopName)));
        busSystemText.setText(rosenKanri);

        // The bands are 5 or less gives full size, 6 to 10 gives three quarters and anything
        // larger gives half. A limit of 8 scales the icon to 0.75, and zero or negative values
        // stay at full size.
        float scale;
        if (limit <= 5) {
            scale = 1f;
        } else if (limit <= 10) {
            scale = .75f;
        } else {
            scale = .5f;
        }
        busImage.setScaleY(scale);
        busImage.setScaleX(scale);
        busImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // Both branches set visibility, typeface and stroke, so a recycled row never keeps the
        // emphasis of an earlier bus. INVISIBLE keeps the space of the first-departure text, so
        // rows line up either way.
        if (!isFirstDepart) {
            firstDepartText.setVisibility(View.INVISIBLE);
            limitTimeText.setTypeface(Typeface.DEFAULT);
            GradientDrawable drawable = (GradientDrawable)busFrame.getBackground();
            // The frame background must be a shape drawable. setStroke takes its width in pixels,
            // here 2 for an ordinary bus and 6 for the first one.
            drawable.setStroke(2, mContext.getResources().getColor(jp.co.draralor.suggest.R.color.bus_orange));
        } else {
            firstDepartText.setVisibility(View.VISIBLE);
            limitTimeText.setTypeface(Typeface.DEFAULT_BOLD);
            GradientDrawable drawable = (GradientDrawable)busFrame.getBackground();
            drawable.setStroke(6, mContext.getResources().getColor(jp.co.draralor.suggest.R.color.bus_orange));
        }
    }
}
