/*
 * Keeps one process-wide scheduler that runs batch tasks at a fixed rate on a single background
 * thread, with one schedule per task key. Tasks are stored in a key map and their futures in a
 * second map, so callers can cancel a task by key, check whether anything is scheduled, and ask
 * which tasks are due. All public methods synchronize on the instance, so the maps are never
 * changed while another method reads them.
 */
package jp.evvetro.android.tasks;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import jp.evvetro.android.obfuscated.exception.ExceptionFormatter;
import jp.evvetro.android.obfuscated.log.ErrorLogger;

/**
 * Runs the batch tasks periodically on one background thread, one schedule per task key.
 */
public final class TaskQueue {
    /**
     * Made once by getInstance; the application context of the first caller is kept for every
     * later call.
     */
    private static TaskQueue instance;
    private final Context context;
    /**
     * A single thread runs every task, so two runs never overlap and a slow task delays the
     * others.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private final HashMap<String, BatchTask> tasks = new HashMap<>();
    private final HashMap<String, ScheduledFuture<?>> schedules = new HashMap<>();

    private TaskQueue(Context context) {
        this.context = context;
    }

    public static synchronized TaskQueue getInstance(Context context) {
        // The application context is kept because the singleton outlives any activity that calls
        // it.
        if (instance == null) instance = new TaskQueue(context.getApplicationContext());
        return instance;
    }

    public synchronized boolean isIdle() {
        // Only schedule adds entries and cancel removes them, so tasks added through register
        // alone still count as idle.
        return schedules.isEmpty();
    }

    public synchronized void register(BatchTask task) {
        tasks.put(task.getKey(), task);
    }

    public synchronized void schedule(final BatchTask task, long delay, long interval) {
        // Cancelling first keeps at most one schedule per key, so rescheduling a key replaces its
        // timing.
        cancel(task.getKey());
        tasks.put(task.getKey(), task);
        schedules.put(task.getKey(), scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // scheduleAtFixedRate stops all later runs once a run throws, so each exception is
                // caught and logged to keep the schedule going.
                try {
                    task.run(context);
                } catch (Exception e) {
                    ErrorLogger.log(context, ExceptionFormatter.format(e));
                }
            }
        }, delay, interval, TimeUnit.MILLISECONDS));
    }

    public synchronized void cancel(String key) {
        ScheduledFuture<?> future = schedules.remove(key);
        // With false, a run that is already in progress finishes and only the later runs are
        // dropped.
        if (future != null) future.cancel(false);
    }

    /** The known tasks with the given keys. */
    public synchronized List<BatchTask> collectBatchTasks(List<String> keys, Date now) {
        List<BatchTask> found = new ArrayList<>();
        for (String key : keys) {
            // Keys with no known task are skipped, and a key listed twice adds its task twice.
            if (tasks.containsKey(key)) found.add(tasks.get(key));
        }
        return found;
    }

    /** The scheduled tasks whose next run time has come by now. */
    public synchronized List<BatchTask> collectDueTasks(Date now) {
        List<BatchTask> due = new ArrayList<>();
        for (String key : schedules.keySet()) {
            // getDelay is the time left before the next run and is negative once that run is
            // overdue, so adding it to the clock gives the run's absolute time; for example, 500
            // ms overdue gives next equal to now minus 500, which counts as due.
            long next = System.currentTimeMillis() + schedules.get(key).getDelay(TimeUnit.MILLISECONDS);
            if (next <= now.getTime()) due.add(tasks.get(key));
        }
        return due;
    }
}
