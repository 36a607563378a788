package jp.evvetro.android.obfuscated.model;

import java.util.List;

/**
 * A beacon of the beacon list, keyed by UUID, major and minor.
 */
public class BeaconEntry {
    public String uuid;
    public String name;
    public int major;
    public int minor;
    public double latitude;
    public double longitude;
    public String property;
    public List<BeaconTagEntry> tags;
}
