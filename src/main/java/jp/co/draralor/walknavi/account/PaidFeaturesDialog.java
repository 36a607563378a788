/*
 * Shows a full-screen list of six paid features and, when a row is tapped, a second dialog with
 * that feature's icon, title, description and a larger detail image. The feature data, icons and
 * detail images live in three parallel static arrays that are all read by the same position. The
 * inner adapter binds each row from the arrays and stores the row's PrItemData as its tag. A tap
 * reads the tag and the adapter position and passes them to showFeatureDetailDialog.
 */
package jp.co.draralor.walknavi.account;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import jp.co.draralor.walknavi.promotion.PrItemData;
import jp.co.draralor.walknavi.vmap.R;

public class PaidFeaturesDialog extends DialogFragment {

    private static final PrItemData BOARDING_POSITION = new PrItemData(1, "S_RIDE_POS",
            "乗車位置表示", "乗換に便利な乗車位置情報です", "");
    private static final PrItemData SCREENSHOT = new PrItemData(1, "S_CAPTURE",
            "経路結果キャプチャ", "何枚でも取り放題に", "");
    private static final PrItemData TIMETABLE = new PrItemData(1, "S_DIAGRAM",
            "時刻表", "乗換案内定番機能", "");
    private static final PrItemData PREVIOUS_NEXT = new PrItemData(1, "S_PREVIOUS_NEXT",
            "前後列車・前後行き方", "見られる数が5本ずつに増えます", "");
    private static final PrItemData BUS_LOCATION = new PrItemData(1, "S_BUS_LOCATION",
            "バスロケ", "次のバスがいつ来るかわかります", "");
    private static final PrItemData COMMUTER_PASS = new PrItemData(1, "S_COMMUTER_PASS",
            "定期代検索", "定期代登録するともっと便利に", "");

    /**
     * Sets the row order. Index i here must match index i in PAID_FEATURES_ICON and
     * PAID_FEATURES_DETAIL. getItemCount uses this array's length, so a shorter image array would
     * throw ArrayIndexOutOfBoundsException when binding or tapping.
     */
    private static final PrItemData[] PAID_FEATURES = {
            BOARDING_POSITION,
            SCREENSHOT,
            TIMETABLE,
            PREVIOUS_NEXT,
            BUS_LOCATION,
            COMMUTER_PASS
    };

    private static final int[] PAID_FEATURES_ICON = {
            R.drawable.s_ride_pos_icon,
            R.drawable.s_capture_icon,
            R.drawable.s_diagram_icon,
            R.drawable.s_previous_next_icon,
            R.drawable.s_bus_location_icon,
            R.drawable.s_teiki_icon
    };
    private static final int[] PAID_FEATURES_DETAIL = {
            R.drawable.s_ride_pos_detail,
            R.drawable.s_capture_detail,
            R.drawable.s_diagram_detail,
            R.drawable.s_previous_next_detail,
            R.drawable.s_bus_location_detail,
            R.drawable.s_teiki_detail
    };

    /**
     * Held so the back button can dismiss the dialog. It is assigned in onCreateDialog before the
     * view can receive any click.
     */
    private AlertDialog mDialog;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(requireActivity(), R.layout.paid_features_dialog, null);
        ((ImageButton) view.findViewById(R.id.paid_feature_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mDialog is set at this point, because the click can only happen after
                // onCreateDialog has returned the dialog.
                mDialog.dismiss();
            }
        });
        RecyclerView rv = (RecyclerView) view.findViewById(R.id.paid_feature_recycler_view);
        // The adapter needs no data passed in, because it reads the static arrays directly.
        rv.setAdapter(new PaidFeatureAdapter());
        rv.setLayoutManager(new LinearLayoutManager(requireActivity()));

        // Uses the fullscreen style so the list covers the whole screen rather than a floating
        // box.
        mDialog = new AlertDialog.Builder(requireActivity(), R.style.ThemeAppCompatFullscreen)
                .setView(view)
                .create();
        return mDialog;
    }

    /**
     * position picks both images and data supplies the text. For example, tapping the third row
     * gives position 2, which selects s_diagram_icon and s_diagram_detail together with
     * TIMETABLE's text.
     */
    private void showFeatureDetailDialog(int position, PrItemData data) {
        View view = View.inflate(requireActivity(), R.layout.paid_feature_details_dialog, null);
        ((ImageView) view.findViewById(R.id.paid_feature_icon)).setImageResource(PAID_FEATURES_ICON[position]);
        TextView title = (TextView) view.findViewById(R.id.paid_feature_title);
        TextView description = (TextView) view.findViewById(R.id.paid_feature_description);
        title.setText(data.getTitle());
        description.setText(data.getDescription());
        ((ImageView) view.findViewById(R.id.paid_feature_detail)).setImageResource(PAID_FEATURES_DETAIL[position]);

        // Shown as a separate dialog on top of the list. The close button has a null listener, so
        // tapping it only dismisses this dialog and the list stays open.
        new AlertDialog.Builder(requireActivity(), R.style.ThemeAppCompatActionDialog)
                .setView(view)
                .setNegativeButton(jp.co.draralor.map.R.string.cmn_close, null)
                .show();
    }

    private class PaidFeatureAdapter extends RecyclerView.Adapter<PaidFeatureAdapter.PaidFeatureViewHolder> {

        @Override
        public PaidFeatureViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.paid_feature_item, parent, false);
            return new PaidFeatureViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final PaidFeatureViewHolder holder, int position) {
            // The data, icon and text for one row all come from the same index into the parallel
            // arrays.
            PrItemData data = PAID_FEATURES[position];
            holder.iconImageView.setImageResource(PAID_FEATURES_ICON[position]);
            holder.titleTextView.setText(data.getTitle());
            holder.descriptionTextView.setText(data.getDescription());
            // The tag carries the row's data to the click handler, so the handler does not need to
            // look it up again.
            holder.itemView.setTag(data);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time rather than captured at bind time, so it
                    // reflects the holder's current place in the adapter.
                    showFeatureDetailDialog(holder.getAdapterPosition(), (PrItemData) view.getTag());
                }
            });
        }

        @Override
        public int getItemCount() {
            // Fixed at six, because the list never changes at runtime.
            return PAID_FEATURES.length;
        }

        class PaidFeatureViewHolder extends RecyclerView.ViewHolder {

            private ImageView iconImageView;
            private TextView titleTextView;
            private TextView descriptionTextView;

            /**
             * Looks up the child views once per holder, so rebinding a recycled row does not
             * search the layout again.
             */
            PaidFeatureViewHolder(View itemView) {
                super(itemView);
                iconImageView = (ImageView) itemView.findViewById(R.id.paid_feature_icon);
                titleTextView = (TextView) itemView.findViewById(R.id.paid_feature_title);
                descriptionTextView = (TextView) itemView.findViewById(R.id.paid_feature_description);
            }
        }
    }
}
