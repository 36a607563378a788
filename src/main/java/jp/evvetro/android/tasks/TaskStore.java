/*
 * Runs each given batch task once, soon, by handing it to the shared RequestDispatcher, with no
 * repeat.
 */
package jp.evvetro.android.tasks;

import android.content.Context;

import java.util.List;

/**
 * Runs submitted batch tasks once, now, in the background.
 */
public final class TaskStore {
    public void submit(final Context context, List<BatchTask> tasks) {
        for (final BatchTask task : tasks) {
            // Each task is queued as its own Runnable, so the queue handles the tasks one by one
            // in list order.
            RequestDispatcher.getInstance(context).enqueue(new Runnable() {
                @Override
                public void run() {
                    task.run(context);
                }
            });
        }
    }
}
