package jp.evvetro.android.tasks;

import android.content.Context;

import java.util.HashMap;

import jp.evvetro.android.obfuscated.api.BeaconAuthFetcher;

/**
 * Handles beacon-auth responses that arrived through FCM: an authenticated beacon counts as a
 * detection.
 */
public final class BeaconAuthHandler {
    public static void handleBeaconAuth(Context context, String body, HashMap<String, Object> requestMap) {
        if (BeaconAuthFetcher.parseBeaconAuth(body) != null) {
            DetectLimitScheduler.getInstance(context).incrementBeaconCount();
        }
    }
}
