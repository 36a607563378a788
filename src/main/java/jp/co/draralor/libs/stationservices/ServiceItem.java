/*
 * Holds one parsed facility entry for a station service. The parser in the same package fills the
 * package-private fields directly after construction, so only serviceId, name, location and area
 * are always set and the other fields may stay null or zero.
 */
package jp.co.draralor.libs.stationservices;

import java.util.ArrayList;

public class ServiceItem {
    String name;
    String location;
    String floor;
    String access;
    String lastUpdated;
    int charge;
    int[] toiletCount;
    String toiletDetails;
    int[] lockerCount;
    String openHours;
    String closeHours;
    String timeNotes;
    int area;

    private String serviceId;
    ArrayList<String> detailsList;

    public ServiceItem(String serviceId, String name, String location, int area) {
        this.serviceId = serviceId;
        this.name = name;
        this.location = location;
        this.area = area;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getName() {
        return name;
    }

    public String getLocation() {
        return location;
    }

    public String getFloor() {
        return floor;
    }

    public String getAccess() {
        return access;
    }

    public String getLastUpdated() {
        return lastUpdated;
    }

    public int getCharge() {
        return charge;
    }

    public int[] getToiletCount() {
        return toiletCount;
    }

    public String getToiletDetails() {
        String toiletDetails;
        // toiletDetails is assigned only for toilet items, so on any other item this throws
        // NullPointerException. Each comma becomes a line break, e.g. "a,b" returns "a" and "b" on
        // two lines.
        toiletDetails = this.toiletDetails.replaceAll(",", "\n");
        return toiletDetails;
    }

    public int[] getLockerCount() {
        return lockerCount;
    }

    public String[] getBusinessHours() {
        // Entries are null when the source gave no usable hours or note.
        return new String[]{openHours, closeHours, timeNotes};
    }

    public ArrayList<String> getDetailsList() {
        return detailsList;
    }
}
