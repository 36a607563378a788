/*
 * Schedules three periodic batch jobs and hands collected tasks to a store. Four parallel static
 * arrays, all indexed alike, give each job its date key, interval, persist flag and task class.
 * registerBatchJobs walks these arrays and reads each job's saved last-registration date to decide
 * whether to schedule a fresh instance on the TaskQueue. clearBatchDates cancels queued jobs and
 * zeroes their dates, so the next registration treats them as due. The singleton registers once on
 * creation, and the submit and flush methods clear dates first whenever the app is not ready.
 */
package jp.evvetro.android.tasks;

import android.content.Context;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.evvetro.android.obfuscated.data.AppState;
import jp.evvetro.android.obfuscated.data.BatchDates;
import jp.evvetro.android.obfuscated.exception.ExceptionFormatter;
import jp.evvetro.android.obfuscated.log.ErrorLogger;
import jp.evvetro.android.obfuscated.util.WakeLockHelper;

public final class BatchTaskManager {

    /**
     * Task keys used by clearBatchDates, which maps each one to its date key by matching the text,
     * not by array position.
     */
    private static final String[] taskKeys = new String[]{
            "prepare.send.feedback.task", //feedback
            "prepare.user.authentication.task",
            "prepare.three.hour.batch.task"
    };

    /**
     * Keys under which BatchDates keeps each job's last registration time; index i lines up with
     * batchIntervals, persistFlags and batchClasses.
     */
    private static final String[] batchKeys = new String[]{
            "batch.feedback",
            "batch.date",
            "batch.three.hour"
    };

    /**
     * Expected run interval per job in milliseconds; the due check adds a further 24 hours of
     * slack on top of this before a date counts as overdue.
     */
    private static final long[] batchIntervals = new long[]{
            86400000L, //24時間
            86400000L, //24時間
            10800000L //3時間
    };

    /**
     * When true, the new task is also registered with the queue before scheduling; as listed,
     * every entry is false, so tasks are only scheduled.
     */
    private static final boolean[] persistFlags = new boolean[]{
            false,
            false,
            false
    };

    /**
     * Classes instantiated reflectively on each registration, so each needs an accessible
     * no-argument constructor and must be a BatchTask.
     */
    private static final Class[] batchClasses = new Class[] {
            SendFeedbackTask.class,
            UserAuthenticationTask.class,
            ThreeHourBatchTask.class
    };

    /**
     * Held around the registration run in the constructor; registerBatchJobs also takes the class
     * monitor, being static synchronized.
     */
    private static Object batchLock = new Object();
    private static Object instanceLock = new Object();
    private Context context;
    private final TaskStore store;
    private static BatchTaskManager instance;

    /**
     * コンストラクタ
     * @param context
     */
    private BatchTaskManager(Context context) {
        this.context = context;
        this.store = new TaskStore();
        // Registration runs once when the singleton is built, using the current time as the
        // reference.
        synchronized (batchLock) {
            registerBatchJobs(this.context, new Date());
        }
    }

    /**
     * シングルトン
     * @param context
     * @return
     */
    public static BatchTaskManager getInstance(Context context) {
        synchronized(instanceLock) {
            if(null == instance) {
                instance = new BatchTaskManager(context);
            }
            else {
                // A later call keeps the existing instance but swaps in the newest context, so
                // submit and flush use whichever context was passed last.
                instance.context = context;
            }

            return instance;
        }
    }

    /**
     * リセット
     */
    public static void reset() {
        // Drops the instance so the next getInstance builds a new one and runs registration again.
        instance = null;
    }

    /**
     * タスクキューに登録
     * @param context
     * @param currentDate
     */
    public static synchronized void registerBatchJobs(Context context, Date currentDate) {
        // A null context or date returns silently with nothing scheduled.
        if (context == null) {
            return;
        }
        if (currentDate == null) {
            return;
        }

        HashMap<String, Long> dates = new HashMap<>();
        // On a load failure the error is logged and the empty map is kept, so every job then looks
        // never-run and is scheduled.
        try {
            dates = BatchDates.load(context);
        } catch(Exception e) {
            ErrorLogger.log(context, ExceptionFormatter.format(e));
        }

        // Sampled once before the loop; a busy queue makes every allowed job get scheduled below.
        boolean isQueueIdle = TaskQueue.getInstance(context).isIdle();
        boolean hasToRunLater;

        for (int i = 0; i < batchKeys.length; i++) {
            String batchKey = batchKeys[i];
            boolean isRunAllowed = true;
            // In the restricted state only the three-hour job is considered; the other two are
            // skipped and their dates are left untouched.
            if (AppState.isRestricted(context)) {
                isRunAllowed = batchKey.equals("batch.three.hour");
            }
            if(isRunAllowed) {
                Long batchDate = dates.get(batchKey);
                long batchInterval = batchIntervals[i];
                // Due when there is no date, a zero date (as written by clearBatchDates), a date
                // in the future, or a date older than interval plus 24 hours. Example for the
                // three-hour job stamped at T: at T+20h it is not due, since T+3h+24h = T+27h is
                // still ahead; at T+28h it is due.
                hasToRunLater = (batchDate == null || 0L == batchDate || currentDate.getTime() < batchDate || batchDate + batchInterval + 86400000L < currentDate.getTime());

                if (hasToRunLater) {
                    // The stamp is the moment of registration, not when the task later runs.
                    BatchDates.save(context, batchKey, new Date().getTime());
                }

                // While the queue is busy, a job that is not yet due is stamped and scheduled
                // anyway.
                if (!isQueueIdle && !hasToRunLater) {
                    BatchDates.save(context, batchKey, new Date().getTime());
                    hasToRunLater = true;
                }

                if (hasToRunLater) {
                    PowerManager.WakeLock wakeLock;
                    String jobKey = null;
                    wakeLock = null;

                    try {
                        // A class that can't be built throws here; each catch below only logs, and
                        // the loop goes on to the next job.
                        BatchTask batchTask = (BatchTask) batchClasses[i].newInstance();
                        if (persistFlags[i]) {
                            TaskQueue.getInstance(context).register(batchTask);
                        }

                        jobKey = batchTask.getKey();
                        // The wake lock is keyed by the task's own key and held across scheduling.
                        wakeLock = WakeLockHelper.acquire(context, jobKey);
                        new StringBuilder("#### [PPBatchTaskManager][registerBatchJob] jobKey: ").append(jobKey).append(", IntervalDelay: ").append(batchTask.getIntervalDelay()).append(", Interval: ").append(batchTask.getInterval());
                        // Scheduling uses the delay and interval the task reports; batchIntervals
                        // serves only the due check above.
                        TaskQueue.getInstance(context).schedule(batchTask, batchTask.getIntervalDelay(), batchTask.getInterval());
                    } catch (IllegalAccessException exc) {
                        ErrorLogger.log(context, ExceptionFormatter.format(exc));
                    } catch (InstantiationException exc) {
                        ErrorLogger.log(context, ExceptionFormatter.format(exc));
                    } catch (Exception exc) {
                        ErrorLogger.log(context, ExceptionFormatter.format(exc));
                    } finally {
                        // The lock is released even when instantiation failed before a key was
                        // read; jobKey is then still null.
                        WakeLockHelper.release(jobKey, wakeLock);
                    }
                }
            }
        }
    }

    /**
     * バッチタスクのリストのdate値をゼロクリアにする
     * @param context
     */
    public static synchronized void clearBatchDates(Context context) {
        if (context == null) {
            return;
        }
        int i = 0;
        for (int len = taskKeys.length; i < len; i++) {
            String taskKey = taskKeys[i];
            // When restricted, the three-hour job stays queued with its date intact; otherwise
            // every job is cancelled and its date zeroed.
            if (!AppState.isRestricted(context) || !taskKey.equals("prepare.three.hour.batch.task")) {
                TaskQueue.getInstance(context).cancel(taskKey);
                String batchKey = null;
                int d = -1;
                // The hash switch only narrows the choice; the equals check in each case confirms
                // the key and sets d to its index in batchKeys.
                switch(taskKey.hashCode()) {
                    case -1728207969:
                        if (taskKey.equals("prepare.user.authentication.task")) {
                            d = 1;
                            break;
                        }
                        break;
                    case -1056347473:
                        if (taskKey.equals("prepare.send.feedback.task")) {
                            d = 0;
                            break;
                        }
                        break;
                    case 1478355980:
                        if (taskKey.equals("prepare.three.hour.batch.task")) {
                            d = 2;
                            break;
                        }
                        break;
                    default: break;
                }

                // An index of -1 leaves batchKey null, so an unknown task key writes no date.
                switch(d) {
                    case 0:
                        batchKey = "batch.feedback";
                        break;
                    case 1:
                        batchKey = "batch.date";
                        break;
                    case 2:
                        batchKey = "batch.three.hour";
                        break;
                    default: break;
                }
                if (batchKey != null) {
                    // A zero date makes registerBatchJobs treat the job as due on its next run.
                    BatchDates.save(context, batchKey, 0L);
                }
            }
        }
    }

    /**
     * バッチタスクを処理する
     * @param taskKeys
     * @return
     */
    public final synchronized boolean submitBatchTasks(List<String> taskKeys) {
        // When the app is not ready, queued jobs are cancelled and their dates zeroed before
        // collecting.
        if (!AppState.isReady(context)) {
            clearBatchDates(context);
        }
        // Gathers queued tasks for the given keys as of now; a null result submits nothing and
        // returns false.
        List<BatchTask> tasks = TaskQueue.getInstance(context).collectBatchTasks(taskKeys, new Date());

        if(tasks == null) {
            return false;
        }

        store.submit(context, tasks);
        return true;
    }

    /**
     * Store型のsubmitを実行
     */
    public final synchronized void flushBatchTasks() {
        if(!AppState.isReady(context)) {
            clearBatchDates(context);
        }

        // Gathers every task due now, copies it into a new list and hands that list to the store.
        List<BatchTask> tasks = TaskQueue.getInstance(context).collectDueTasks(new Date());

        List<BatchTask> copy = new ArrayList<>();
        for(BatchTask elem : tasks) {
            copy.add(elem);
        }
        store.submit(context, copy);
    }
}
