/*
 * Shows a list of station services as rows, each with an icon, a name and a count for the
 * currently chosen area. Each row opens a dialog about that service's items. The area value is
 * shared by every row: after setAreaSetting is called, the list must be rebound before the new
 * counts and items appear. Rows with a count of zero are dimmed and cannot be clicked.
 */
package jp.co.draralor.walknavi.stationservice;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import jp.co.draralor.libs.stationservices.ServiceItem;
import jp.co.draralor.libs.stationservices.StationService;
import jp.co.draralor.walknavi.AppCmm;
import jp.co.draralor.walknavi.vmap.R;

public class StationServiceAdapter extends RecyclerView.Adapter<StationServiceAdapter.ServiceViewHolder> {
    /**
     * Backing list, held by reference rather than copied; row count and row order both come
     * straight from it.
     */
    private ArrayList<StationService> mData;
    /**
     * Area code passed to the service's count and item lookups; the dialog sets 1 for the inside
     * button and 0 otherwise.
     */
    private int areaSetting = 1;


    StationServiceAdapter(ArrayList<StationService> data) {
        mData = data;
    }

    @NonNull
    @Override
    public ServiceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // create a new view
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The parent is used only for layout params; attachToRoot is false because the
        // RecyclerView attaches the row itself.
        View v = inflater.inflate(R.layout.station_services_item, parent, false);
        ServiceViewHolder vh = new ServiceViewHolder(v);

        return vh;
    }

    @Override
    public void onBindViewHolder(ServiceViewHolder holder, int position) {
        StationService service = mData.get(position);
        // The count decides whether the row is enabled; the items fetched below feed the click
        // handler.
        final int count = service.getCountByArea(areaSetting);
        final int icon = ResourceFactory.getServiceIconFromName(service.getServiceId());
        holder.facilityIconView.setImageResource(icon);
        holder.facilityNameText.setText(service.getServiceName());
        holder.facilityCountText.setText(String.valueOf(service.getCountByArea(areaSetting)));
        final ArrayList<ServiceItem> serviceItems = service.getItemsByArea(areaSetting);

        // Each property set in this branch is reset in the else branch, and the reverse, so a
        // recycled holder keeps no state from its previous row.
        if (count > 0) {
            holder.facilityIconView.setAlpha(1.0f);
            holder.facilityNameText.setEnabled(true);
            holder.facilityCountText.setEnabled(true);
            holder.itemView.setEnabled(true);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With exactly one item its details open directly; with any other size the
                    // list dialog opens instead.
                    if( serviceItems.size() == 1)
                    {
                        ServiceItemDetailsDialog d = new ServiceItemDetailsDialog();
                        d.setResult(serviceItems.get(0));
                        d.show(AppCmm.getActivity().getSupportFragmentManager(), "ServiceItemDetailsDialog");
                    }
                    else {
                        ServiceItemListDialog d = new ServiceItemListDialog();
                        d.setResult(serviceItems);
                        d.show(AppCmm.getActivity().getSupportFragmentManager(), "ServiceItemListDialog");
                    }
                }
            });

        } else {
            // Clearing the listener matters because a recycled holder would otherwise still open
            // the dialog of the row it last showed.
            holder.facilityIconView.setAlpha(0.5f);
            holder.facilityNameText.setEnabled(false);
            holder.facilityCountText.setEnabled(false);
            holder.itemView.setEnabled(false);
            holder.itemView.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Takes effect only when rows are next bound, so callers must notify the adapter afterwards.
     */
    public void setAreaSetting(int areaSetting) { this.areaSetting = areaSetting;}

    /**
     * Looks up the three row views once per holder so binding does no repeated findViewById calls.
     */
    public class ServiceViewHolder extends RecyclerView.ViewHolder {

        public ImageView facilityIconView;
        public TextView facilityNameText;
        public TextView facilityCountText;

        public ServiceViewHolder(View v) {
            super(v);
            facilityIconView = v.findViewById(R.id.facility_icon);
            facilityNameText = v.findViewById(R.id.facility_name);
            facilityCountText = v.findViewById(R.id.facility_count);
        }
    }
}
