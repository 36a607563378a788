package jp.evvetro.android;

import android.content.Context;

import jp.evvetro.android.obfuscated.prefs.MemberStore;

/**
 * User-level settings of the SDK.
 */
public final class PPSettingsManager {
    /** The custom id is sent to the server as the member id. */
    public static void setCustomId(Context context, String customId) {
        MemberStore.setMemberId(context, customId);
    }
}
