package jp.evvetro.android.obfuscated.model;

/**
 * A tag of a beacon: productNo (PP list, type p) or beaconKey (beacon list, type i).
 */
public class BeaconTagEntry {
    public String productNo;
    public String beaconKey;
    public String tagId;
    public String tagName;
    public String tagType;
    public String type;
}
