package jp.evvetro.android;

import java.io.Serializable;

/**
 * A tag of a visit; on arrival it is linked to a copy of the visit it came with.
 */
public class PPWifiTag implements Serializable {
    private PPWifiTagVisit parent;

    public void setParentWifiTagVisit(PPWifiTagVisit parent) {
        this.parent = parent;
    }
}
