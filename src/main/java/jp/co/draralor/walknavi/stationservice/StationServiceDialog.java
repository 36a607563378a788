/*
 * Builds a full-screen dialog that lists a station's services under a header naming the line and
 * the station. The names come from the fragment arguments, and the service list comes from the
 * services library. A radio group switches the adapter between area 1 (inside) and area 0, then
 * rebinds every row so counts and click targets follow the choice. When the saved theme has a
 * positive id, themed colours, icons and radio backgrounds replace the layout's own styling.
 */
package jp.co.draralor.walknavi.stationservice;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import jp.co.draralor.libs.stationservices.StationService;
import jp.co.draralor.libs.stationservices.StationServicesAPILib;
import jp.co.draralor.walknavi.settings.AppPrefFile;
import jp.co.draralor.walknavi.theme.Theme;
import jp.co.draralor.walknavi.theme.ThemeManager;
import jp.co.draralor.walknavi.vmap.R;

public class StationServiceDialog extends DialogFragment {
    private String stationName;
    private String lineName;

    /**
     * Handed to the adapter by reference, so the adapter reads this same list.
     */
    private ArrayList<StationService> result;

    /**
     * Kept in a field so the back button's click handler can dismiss the dialog that this method
     * returns.
     */
    private AppCompatDialog mDialog;

    private RecyclerView mRecyclerView;

    private StationServiceAdapter mAdapter;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The arguments must include a Bundle; if they are null, the calls below throw. A missing
        // key leaves the matching header text null.
        Bundle bundle = getArguments();
        stationName = bundle.getString("station");
        lineName = bundle.getString("line");

        result = StationServicesAPILib.getServices();

        // The view is inflated with no parent because AlertDialog.Builder.setView attaches it
        // later.
        View view = requireActivity().getLayoutInflater().inflate(R.layout.station_services_dialog, null);

        ImageButton backButton = view.findViewById(R.id.station_facilities_back);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDialog.dismiss();
            }
        });

        TextView lineNameText = view.findViewById(R.id.station_facilities_line_text);
        TextView stationNameText = view.findViewById(R.id.station_facilities_station_text);

        lineNameText.setText(lineName);
        stationNameText.setText(stationName);

        RadioGroup RG = view.findViewById(R.id.location_radio_group);
        // The listener uses mAdapter, which is only assigned further down. This works because the
        // callback runs on a check change, and none happens between here and that assignment.
        RG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.location_inside_button) {
                    mAdapter.setAreaSetting(1);
                } else {
                    mAdapter.setAreaSetting(0);
                }
                // A full refresh is needed because the area changes every row's count, enabled
                // state and click handler at once.
                mAdapter.notifyDataSetChanged();
            }
        });

        // Set Theme Colors
        Theme theme = ThemeManager.getTheme(AppPrefFile.getAppTheme());
        // A theme id of zero or below skips this block, so the layout's default colours and icons
        // stay in place.
        if(theme.getId() > 0){
            View header = view.findViewById(R.id.station_facilities_header);
            TextView headerTitle = view.findViewById(R.id.station_facilities_header_title);
            View headerSeparator = view.findViewById(R.id.station_facilities_header_separator);

            header.setBackgroundResource(theme.get("COLOR_PRIMARY"));
            // Background calls take the theme value as a resource id directly, but text colours
            // must first be resolved to a colour through ContextCompat.
            headerTitle.setTextColor(ContextCompat.getColor(requireActivity(), theme.get("COLOR_ACCENT")));
            headerSeparator.setBackgroundResource(theme.get("COLOR_SECONDARY_ACCENT"));

            backButton.setImageResource(theme.get("ICON_BACK"));

            View name = view.findViewById(R.id.station_facilities_name);

            name.setBackgroundResource(theme.get("COLOR_PRIMARY"));
            lineNameText.setTextColor(ContextCompat.getColor(requireActivity(), theme.get("COLOR_ACCENT")));
            stationNameText.setTextColor(ContextCompat.getColor(requireActivity(), theme.get("COLOR_ACCENT")));

            RadioButton inside = view.findViewById(R.id.location_inside_button);
            RadioButton outside = view.findViewById(R.id.location_outside_button);
            int padding = requireActivity().getResources().getDimensionPixelSize(R.dimen.small_padding);
            inside.setBackgroundResource(theme.get("BACKGROUND_LEFT_RADIO"));
            // A colour state list is used so the text can follow the button's checked state.
            inside.setTextColor(ContextCompat.getColorStateList(requireActivity(), theme.get("COLOR_RADIO_BUTTON_TEXT")));
            // Setting a new background resource can replace the button's padding, so the padding
            // is set again from the small_padding dimension.
            inside.setPadding(padding,padding,padding,padding);
            outside.setBackgroundResource(theme.get("BACKGROUND_RIGHT_RADIO"));
            outside.setTextColor(ContextCompat.getColorStateList(requireActivity(), theme.get("COLOR_RADIO_BUTTON_TEXT")));
            outside.setPadding(padding, padding, padding, padding);
        }

        mRecyclerView = view.findViewById(R.id.station_facilities_recycler_view);
        mAdapter = new StationServiceAdapter(result);

        mRecyclerView.setAdapter(mAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(requireActivity());
        mRecyclerView.setLayoutManager(layoutManager);
        // The divider orientation comes from the layout manager, so the two stay in line if the
        // orientation changes.
        mRecyclerView.addItemDecoration(new DividerItemDecoration(requireActivity(), layoutManager.getOrientation()));

        // mDialog is assigned before the method returns, which is before any back click can reach
        // the handler above.
        mDialog = new AlertDialog.Builder(requireActivity(), R.style.ThemeAppCompatFullscreen)
                .setView(view)
                .create();

        return mDialog;
    }
}
