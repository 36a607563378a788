package jp.co.draralor.walknavi.stationservice;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import jp.co.draralor.libs.stationservices.ServiceItem;
import jp.co.draralor.walknavi.vmap.R;

/**
 * Dialog listing the details of a single station service item.
 */
public class ServiceItemDetailsDialog extends DialogFragment {
    private RecyclerView mRecyclerView;
    private AppCompatDialog mDialog;
    private ServiceItemDetailsAdapter mAdapter;

    /**
     * Must be set through setResult before the dialog is shown; it is held only in this field and
     * passed to the adapter as is.
     */
    private ServiceItem result;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Get View from layout
        View view = requireActivity().getLayoutInflater().inflate(R.layout.station_services_item_dialog, null);
        mRecyclerView = view.findViewById(R.id.station_facilities_recycler_view);

        // Initialise RecyclerView with adapter
        // A dialog recreated by the system has no result; its list is then left empty.
        if (result != null) {
            mAdapter = new ServiceItemDetailsAdapter(requireActivity(), result);
            mRecyclerView.setAdapter(mAdapter);
        }

        // Initialise LayoutManager with context from the activity and set this to the RecyclerView
        LinearLayoutManager layoutManager = new LinearLayoutManager(requireActivity());
        mRecyclerView.setLayoutManager(layoutManager);

        // Add a divider to the RecyclerView
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(requireActivity(), layoutManager.getOrientation());
        mRecyclerView.addItemDecoration(dividerItemDecoration);

        // Create a new AlertDialog with the View from layout and return this as a new AppCompatDialog
        mDialog = (new AlertDialog.Builder(requireActivity(), jp.co.draralor.suggest.R.style.ThemeAppCompatDialog))
                .setView(view)
                .create();
        return mDialog;
    }

    public void setResult(ServiceItem result) {
        this.result = result;
    }
}
