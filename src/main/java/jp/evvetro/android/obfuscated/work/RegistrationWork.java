package jp.evvetro.android.obfuscated.work;

import android.content.Context;

import jp.evvetro.android.obfuscated.api.UserInputRequest;

/**
 * Registers this device (push token, member id, presets) with the server in the background.
 */
public final class RegistrationWork {
    private final Context context;

    public RegistrationWork(Context context) {
        this.context = context;
    }

    public void execute() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                new UserInputRequest(context).sendUserInput();
            }
        }, "RegistrationWork").start();
    }
}
