/*
 * Groups the parsed items of one service category and filters them by the area flag each item
 * carries, where 1 means inside and 0 outside the paid area as set by the parser. items is null
 * when the category had no entries, so both filters guard against it.
 */
package jp.co.draralor.libs.stationservices;

import java.util.ArrayList;

public class StationService {
    public static final int FACILITY_EQUIPMENT = 1;
    public static final int STORES_OTHERS = 2;
    private ArrayList<ServiceItem> items;
    private String serviceName;
    private String serviceId;
    public static final int INSIDE_PAID_AREA = 1;
    public static final int OUTSIDE_PAID_AREA = 0;

    public StationService(String serviceId, String serviceName, ArrayList<ServiceItem> items) {
        this.serviceId = serviceId;
        this.serviceName = serviceName;
        this.items = items;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getServiceId() {
        return serviceId;
    }

    public int getCountByArea(int areaType) {
        int count = 0;
        if (items != null)
            for (ServiceItem item : items) {
                if (item.area == areaType) {
                    count++;
                }
            }
        return count;
    }

    public ArrayList<ServiceItem> getItemsByArea(int area) {
        ArrayList<ServiceItem> filterByArea = new ArrayList<>();
        ServiceItem mItem;
        if (items != null)
            for (ServiceItem item : items) {
                if (item.area == area) {
                    mItem = item;
                    filterByArea.add(mItem);
                }
            }
        // Returns null instead of an empty list when no item matches, so callers must check before
        // iterating.
        if (filterByArea.size() > 0) {
            return filterByArea;
        }
        return null;
    }
}
