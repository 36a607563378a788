/*
 * A serializable visit that holds the tag it was made for.
 */
package jp.evvetro.android;

import java.io.Serializable;

/**
 * Tag visit delivered to {@link jp.evvetro.android.tasks.PPSdkApiReceiver}.
 */
public class PPiBeaconTagVisit implements Serializable {
    /**
     * Set once by the constructor and returned as is.
     */
    private PPiBeaconTag tag;

    public PPiBeaconTagVisit(PPiBeaconTag tag) {
        this.tag = tag;
    }

    public PPiBeaconTag getPPiBeaconTag() {
        return tag;
    }
}
