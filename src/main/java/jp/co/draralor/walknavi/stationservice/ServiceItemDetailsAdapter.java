/*
 * Shows the details of one ServiceItem as rows. Row 0 is a title with icon, name and location.
 * Each later row is a label/value pair chosen by a key from the item's details list, so the row
 * count is the number of keys plus one. getItemViewType picks the title layout for row 0, the
 * last-updated layout for the final row, and the detail layout for the rest. All three layouts
 * bind through one holder class with the same three view ids.
 */
package jp.co.draralor.walknavi.stationservice;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import jp.co.draralor.libs.stationservices.ServiceItem;
import jp.co.draralor.walknavi.ui.TextFactory;
import jp.co.draralor.walknavi.vmap.R;

public class ServiceItemDetailsAdapter extends RecyclerView.Adapter<ServiceItemDetailsAdapter.ServiceItemDetailsViewHolder> {
    /**
     * The order of this item's getDetailsList keys decides the order of rows 1 and onward.
     */
    private ServiceItem mData;
    private Context mContext;

    ServiceItemDetailsAdapter(Context context, ServiceItem data) {
        mContext = context;
        mData = data;
    }

    /**
     * These are the view-type codes that getItemViewType returns and onCreateViewHolder reads.
     */
    private final int TITLE_ROW_VIEW = 0;
    private final int DETAIL_ROW_VIEW = 1;
    private final int LAST_UPDATED_ROW_VIEW = 2;

    @NonNull
    @Override
    public ServiceItemDetailsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView;

        // Set the correct layout for the View according the type and return
        if(viewType == TITLE_ROW_VIEW) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.station_services_item_detail_title_row, parent, false);
        } else if (viewType == DETAIL_ROW_VIEW){
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.station_services_item_detail_detail_row, parent, false);
        } else {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.station_services_item_detail_last_updated_row, parent, false);
        }

        return new ServiceItemDetailsViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ServiceItemDetailsViewHolder holder, int position) {
        String text1 = "";
        String text2 = "";
        if (position == 0) {
            // Get station service details from data

            // Get icon for service type
            int resourceId = ResourceFactory.getServiceIconFromName(mData.getServiceId());
            holder.serviceItemIconView.setImageResource(resourceId);

            // Get service name
            String serviceName = mData.getName();
            text1 = serviceName;

            // Get service location
            String serviceLocation = mData.getLocation();
            text2 = serviceLocation;
        } else {
            // Set labels and data based on index, minus 1 as the first item in the dialog details
            // list is none of these details and shown in the title row above
            int type = -1;
            ArrayList<String> mDetails = mData.getDetailsList();
            // Rows are offset by the title row, so position 3 reads key index 2.
            int detailsIndex = position - 1;
            // Each known key maps to a type from 0 to 7. An unknown key leaves type at -1, and a
            // null key throws, since this is a switch on a String.
            switch (mDetails.get(detailsIndex)) {
                case "floor":
                    type = 0;
                    break;
                case "toilet":
                    type = 1;
                    break;
                case "service":
                    type = 2;
                    break;
                case "locker":
                    type = 3;
                    break;
                case "charge":
                    type = 4;
                    break;
                case "tmnote":
                    type = 5;
                    break;
                case "access":
                    type = 6;
                    break;
                case "editdt":
                    type = 7;
                    break;
            }

            // With type -1 no case matches, so both texts stay empty and the row shows blank label
            // and value.
            switch(type) {
                case 0:
                    text1 = mContext.getString(R.string.station_services_floor);
                    String floor = mData.getFloor();
                    text2 = floor;
                    break;
                case 1:
                    text1 = mContext.getString(R.string.station_services_toilet_count);
                    String toilet_count = TextFactory.createToiletCount(mContext, mData.getToiletCount());
                    text2 = toilet_count;
                    break;
                case 2:
                    text1 = mContext.getString(R.string.station_services_detail);
                    String toilet_detail = mData.getToiletDetails();
                    text2 = toilet_detail;
                    break;
                case 3:
                    text1 = mContext.getString(R.string.station_services_locker_count);
                    String locker_count = TextFactory.createLockerCount(mContext, mData.getLockerCount());
                    text2 = locker_count;
                    break;
                case 4:
                    text1 = mContext.getString(R.string.station_services_charge);
                    String charge = TextFactory.createCharge(mContext, mData.getCharge());
                    text2 = charge;
                    break;
                case 5:
                    text1 = mContext.getString(R.string.station_services_business_hours);
                    String business_hours = TextFactory.createBusinessHours(mContext, mData.getBusinessHours());
                    text2 = business_hours;
                    break;
                case 6:
                    text1 = mContext.getString(R.string.station_services_access);
                    String access = mData.getAccess();
                    text2 = access;
                    break;
                case 7:
                    text1 = mContext.getString(R.string.station_services_last_updated);
                    String last_updated = mData.getLastUpdated();
                    text2 = last_updated;
                    break;
            }
        }

        // The first text view gets the name or label, and the second gets the location or value.
        holder.serviceItemNameText.setText(text1);
        holder.serviceItemLocationText.setText(text2);
    }

    @Override
    public int getItemCount() {
        // For example, 4 detail keys give 5 rows. An empty list gives 1 row, the title alone.
        return mData.getDetailsList().size() + 1; // += 1 as the first row in the dialog details list will never contain required details
    }

    @Override
    public int getItemViewType(int position) {
        // Determine the correct View type for the current position, i.e. title row, last updated row or default
        if (position == 0) {
            return TITLE_ROW_VIEW;
        } else {
            // The final row always uses the last-updated layout, whatever key sits at that index.
            // With an empty list, position 0 is caught first and stays a title.
            if (position == getItemCount() - 1) {
                return LAST_UPDATED_ROW_VIEW;
            } else {
                return DETAIL_ROW_VIEW;
            }

        }
    }

    /**
     * One holder serves all three layouts, so each layout is looked up through the same ids.
     */
    public class ServiceItemDetailsViewHolder extends RecyclerView.ViewHolder {
        public ImageView serviceItemIconView;
        public TextView serviceItemNameText;
        public TextView serviceItemLocationText;

        public ServiceItemDetailsViewHolder(@NonNull View itemView) {
            super(itemView);

            // Initialise views referenced in the layout
            serviceItemIconView = itemView.findViewById(R.id.facility_icon);
            serviceItemNameText = itemView.findViewById(R.id.facility_name);
            serviceItemLocationText = itemView.findViewById(R.id.facility_count);
        }
    }
}
