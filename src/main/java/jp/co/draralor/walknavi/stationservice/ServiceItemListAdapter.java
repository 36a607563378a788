/*
 * Binds a list of ServiceItems into rows with icon, name and location. Tapping a row opens a
 * ServiceItemDetailsDialog for that item and then calls the DialogListener, which
 * ServiceItemListDialog uses to dismiss itself. The tapped item is carried on the row view's tag
 * rather than taken from a captured position.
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
import jp.co.draralor.walknavi.AppCmm;
import jp.co.draralor.walknavi.vmap.R;

public class ServiceItemListAdapter extends RecyclerView.Adapter<ServiceItemListAdapter.ServiceItemViewHolder> {

        /**
         * The list is held by reference, and getItemCount reads its current size.
         */
        private ArrayList<ServiceItem> mData;
        private DialogListener mListener;

        ServiceItemListAdapter(ArrayList<ServiceItem> data,
                               DialogListener listener) {
        mData = data;
        mListener = listener;
    }

        @NonNull
        @Override
        public ServiceItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.station_services_item_item, parent, false);

            return new ServiceItemViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull ServiceItemViewHolder holder, int position) {
        // Get current item
        ServiceItem item = mData.get(position);

        // Get icon for service type
        int resourceId = ResourceFactory.getServiceIconFromName(item.getServiceId());
        holder.serviceItemIconView.setImageResource(resourceId);

        // Get service name
        String serviceName = item.getName();
        holder.serviceItemNameText.setText(serviceName);
        // Get service location
        String serviceLocation = item.getLocation();
        holder.serviceItemLocationText.setText(serviceLocation);

        // The tag is replaced on every bind, so a recycled row always opens the item it currently
        // shows.
        holder.itemView.setTag(item);

                View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                // Show the details dialog for the tapped item
                ServiceItemDetailsDialog serviceItemDialog = new ServiceItemDetailsDialog();
                ServiceItem result = (ServiceItem) v.getTag();

                serviceItemDialog.setResult(result);
                // The details dialog is added to the activity's fragment manager, not as a child
                // of the list dialog that is dismissed right after.
                serviceItemDialog.show(AppCmm.getActivity().getSupportFragmentManager(), "ServiceItemDetailsDialog");
                // Close item list view immediately to prevent details dialog colliding with map UI
                mListener.onItemClicked();
                }
        };

                holder.itemView.setOnClickListener(onClickListener);
        }

        @Override
        public int getItemCount() {
        return mData.size();
        }

        public class ServiceItemViewHolder extends RecyclerView.ViewHolder {
            public ImageView serviceItemIconView;
            public TextView serviceItemNameText;
            public TextView serviceItemLocationText;

            public ServiceItemViewHolder(@NonNull View itemView) {
            super(itemView);

            // Initialise views referenced in the layout
            serviceItemIconView = itemView.findViewById(R.id.facility_icon);
            serviceItemNameText = itemView.findViewById(R.id.facility_name);
            serviceItemLocationText = itemView.findViewById(R.id.facility_count);
            }
        }

        /**
         * The listener is called after the details dialog has been shown, once per tap.
         */
        interface DialogListener {
            void onItemClicked();
        }

}
