package jp.evvetro.android.obfuscated.prefs;

import android.content.Context;

/**
 * The app's own id for this user (the custom id), sent as member_id.
 */
public final class MemberStore {
    public static String getMemberId(Context context) {
        return PreferenceStore.getString(context, "pp_common_data", "member_id");
    }

    public static void setMemberId(Context context, String memberId) {
        PreferenceStore.putString(context, "pp_common_data", "member_id", memberId);
    }
}
