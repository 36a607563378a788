package jp.evvetro.android.obfuscated.model;

/**
 * A tag of a Wi-Fi access point.
 */
public class WifiTagEntry {
    public String wifiId;
    public String tagId;
    public String tagName;
}
