package jp.evvetro.android.obfuscated.push;

import android.content.Context;

import java.util.Map;

import jp.evvetro.android.tasks.RequestDispatcher;
import jp.evvetro.android.tasks.ThreeHourBatchTask;

/**
 * A push from the server asks for fresh lists: the list batch runs at once.
 */
public final class ServerPushHandler {
    public void handleServerPush(final Context context, Map data) {
        RequestDispatcher.getInstance(context).enqueue(new Runnable() {
            @Override
            public void run() {
                new ThreeHourBatchTask().run(context);
            }
        });
    }
}
