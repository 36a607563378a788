package jp.evvetro.android;

import java.io.Serializable;

/**
 * A tag of a visit; on arrival it is linked to a copy of the visit it came with.
 */
public class PPiBeaconTag implements Serializable {
    private PPiBeaconTagVisit parent;

    public void setParentBeaconTagVisit(PPiBeaconTagVisit parent) {
        this.parent = parent;
    }
}
