package jp.evvetro.android.obfuscated.model;

import java.util.List;

/**
 * A Wi-Fi access point of the Wi-Fi list.
 */
public class WifiEntry {
    public String id;
    public String wifiUuid;
    public String bssid;
    public String name;
    public String latitude;
    public String longitude;
    public String visibility;
    public List<WifiTagEntry> tags;
}
