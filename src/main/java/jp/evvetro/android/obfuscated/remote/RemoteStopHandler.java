package jp.evvetro.android.obfuscated.remote;

import android.content.Context;

import jp.evvetro.android.obfuscated.prefs.PreferenceStore;

/**
 * Records a remote stop sent by the server: 0 lifts it, any other type stops the SDK's work.
 */
public final class RemoteStopHandler {
    public void handle(Context context, int type) {
        PreferenceStore.put(context, "pp_common_data", "remote_stop", type);
    }
}
