package jp.evvetro.android.obfuscated.geoarea;

/**
 * A stay in one geo area: the area, the session id, when it began
 * ("yyyy/MM/dd HH:mm:ss.SSS") and when it was last confirmed.
 */
public class GeoAreaSession {
    String areaId;
    String sessionId;
    String startTimeText;
    long updated;

    public String getAreaId() {
        return areaId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getStartTimeText() {
        return startTimeText;
    }
}
