/*
 * A mutable holder of push frequency limits, filled only through setters. The fields are
 * package-private, so code in this package reads them directly. FrequencyConfigStore serializes
 * the fields by name with Gson.
 */
package jp.evvetro.android.obfuscated.frequency;

import java.util.HashMap;

/**
 * Push frequency limits of the app or of one notice.
 */
public class FrequencyConfig {
    int pushLimit;
    int pushIntervalTime;
    int userPushIntervalTime;
    int maxNoticeCount;
    /**
     * The start and end of the window are kept as raw strings; nothing here checks their format.
     */
    String ngStartTime;
    String ngEndTime;
    /**
     * The caller's map is stored, not copied.
     */
    HashMap<String, String> resetFrequencyDate;
    /**
     * Kept as an int, not a boolean.
     */
    int repushUntilOpened;

    public void setPushLimit(int pushLimit) {
        this.pushLimit = pushLimit;
    }

    public void setPushIntervalTime(int pushIntervalTime) {
        this.pushIntervalTime = pushIntervalTime;
    }

    public void setUserPushIntervalTime(int userPushIntervalTime) {
        this.userPushIntervalTime = userPushIntervalTime;
    }

    public void setMaxNoticeCount(int maxNoticeCount) {
        this.maxNoticeCount = maxNoticeCount;
    }

    public void setNgStartTime(String ngStartTime) {
        this.ngStartTime = ngStartTime;
    }

    public void setNgEndTime(String ngEndTime) {
        this.ngEndTime = ngEndTime;
    }

    public void setResetFrequencyDate(HashMap<String, String> resetFrequencyDate) {
        this.resetFrequencyDate = resetFrequencyDate;
    }

    public void setRepushUntilOpened(int repushUntilOpened) {
        this.repushUntilOpened = repushUntilOpened;
    }
}
