package jp.evvetro.android.obfuscated.model;

import java.util.List;

/**
 * A beacon of the PP beacon list, keyed by product number, with its auth keys and dates.
 */
public class BeaconInfo {
    public String productNo;
    public String name;
    public double latitude;
    public double longitude;
    public String property;
    public String beaconKey;
    public String hashKey;
    public String beaconDate;
    public String serverDate;
    public List<BeaconTagEntry> tags;
}
