package jp.evvetro.android.tasks;

import android.content.Context;

/**
 * A periodic SDK job run by TaskQueue: its key, first delay and interval in milliseconds.
 */
public abstract class BatchTask {
    public abstract String getKey();

    public abstract long getIntervalDelay();

    public abstract long getInterval();

    public abstract void run(Context context);
}
