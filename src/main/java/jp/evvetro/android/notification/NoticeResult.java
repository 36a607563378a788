package jp.evvetro.android.notification;

import java.util.List;

/**
 * A parsed notice list and whether any of it came with conditions.
 */
public class NoticeResult {
    private boolean hasConditions;
    private List<PushNotification> notices;

    public void setHasConditions(boolean hasConditions) {
        this.hasConditions = hasConditions;
    }

    public boolean hasConditions() {
        return hasConditions;
    }

    public void setNotices(List<PushNotification> notices) {
        this.notices = notices;
    }

    public List<PushNotification> getNotices() {
        return notices;
    }
}
