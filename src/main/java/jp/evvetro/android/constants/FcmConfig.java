package jp.evvetro.android.constants;

/**
 * FCM settings of the SDK. The sender id is not in the project's sources, so it is empty here and
 * FCM upstream requests have no sender to go to.
 */
public final class FcmConfig {
    private static final String SENDER_ID = "";

    public static String getSenderId() {
        return SENDER_ID;
    }
}
