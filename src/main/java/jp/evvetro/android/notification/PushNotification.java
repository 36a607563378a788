/*
 * Holds one notice as a mutable bean. Each field stays null until its setter is called, and the
 * class has no getters or checks. Besides the texts and the publish window, it carries the
 * notice's frequency limits, segment list and POI config. Each of these is stored as the reference
 * the caller passed in.
 */
package jp.evvetro.android.notification;

import java.util.List;

import jp.evvetro.android.obfuscated.frequency.FrequencyConfig;
import jp.evvetro.android.obfuscated.poi.PoiConfig;
import jp.evvetro.android.obfuscated.segment.SegmentConfig;

/**
 * One notice from a notice list.
 */
public class PushNotification {

    /** Shown in the notification bar, or handed to the app only. */
    public enum DisplayType {
        NOTIFICATION_BAR,
        APPDATA_ONLY
    }

    /**
     * Null until setDisplayType is called; the enum offers only the bar mode and the app-data-only
     * mode.
     */
    private DisplayType displayType;
    private String noticeId;
    private String title;
    private String message;
    private String url;
    /**
     * The publish window is kept as two raw strings; nothing here checks their format or that the
     * start comes before the end.
     */
    private String publishStart;
    private String publishEnd;
    private String distributionData;
    private FrequencyConfig frequencyConfig;
    /**
     * The caller's list is kept, not copied, so later changes to it show through here.
     */
    private List<SegmentConfig> segments;
    private PoiConfig poi;
    private String groupId;

    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    public void setNoticeId(String noticeId) {
        this.noticeId = noticeId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setPublishStart(String publishStart) {
        this.publishStart = publishStart;
    }

    public void setPublishEnd(String publishEnd) {
        this.publishEnd = publishEnd;
    }

    public void setDistributionData(String distributionData) {
        this.distributionData = distributionData;
    }

    public void setFrequencyConfig(FrequencyConfig frequencyConfig) {
        this.frequencyConfig = frequencyConfig;
    }

    public void setSegments(List<SegmentConfig> segments) {
        this.segments = segments;
    }

    public void setPoi(PoiConfig poi) {
        this.poi = poi;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }
}
