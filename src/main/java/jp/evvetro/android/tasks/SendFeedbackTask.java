package jp.evvetro.android.tasks;

import android.content.Context;

/**
 * Daily feedback upload. The project names no upload target for it (the event logs stay in the
 * system log), so a run sends nothing.
 */
public class SendFeedbackTask extends BatchTask {
    @Override
    public String getKey() {
        return "prepare.send.feedback.task";
    }

    @Override
    public long getIntervalDelay() {
        return 86400000L;
    }

    @Override
    public long getInterval() {
        return 86400000L;
    }

    @Override
    public void run(Context context) {
    }
}
