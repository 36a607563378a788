/*
 * A serializable visit that holds the tag it was made for.
 */
package jp.evvetro.android;

import java.io.Serializable;

/**
 * Tag visit delivered to {@link jp.evvetro.android.tasks.PPSdkApiReceiver}.
 */
public class PPWifiTagVisit implements Serializable {
    /**
     * Set once by the constructor and returned as is.
     */
    private PPWifiTag tag;

    public PPWifiTagVisit(PPWifiTag tag) {
        this.tag = tag;
    }

    public PPWifiTag getPPWifiTag() {
        return tag;
    }
}
