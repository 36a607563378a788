/*
 * Runs a batch task once a day that renews the token and then sends the user's input.
 */
package jp.evvetro.android.tasks;

import android.content.Context;

import jp.evvetro.android.obfuscated.api.TokenRequest;
import jp.evvetro.android.obfuscated.api.UserInputRequest;

/**
 * Daily: renews the access token when needed and registers this device and user.
 */
public class UserAuthenticationTask extends BatchTask {
    @Override
    public String getKey() {
        return "prepare.user.authentication.task";
    }

    @Override
    public long getIntervalDelay() {
        // A zero delay makes authentication the first thing done once the task is scheduled.
        return 0L;
    }

    @Override
    public long getInterval() {
        // 24 h × 3,600,000 ms = 86,400,000 ms.
        return 86400000L;
    }

    @Override
    public void run(Context context) {
        // The user input is sent only when fetchToken returns true, so a failed token fetch sends
        // nothing until the next day's run.
        if (new TokenRequest(context).fetchToken()) {
            new UserInputRequest(context).sendUserInput();
        }
    }
}
