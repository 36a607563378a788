/*
 * Static entry points that start or stop the scan task and set up the beacon-depart alarm. Each
 * call builds a new TaskExecutor, forwards to it and logs any exception instead of throwing. After
 * a logged failure the two boolean methods return false.
 */
package jp.evvetro.android.tasks;

import android.content.Context;

import jp.evvetro.android.obfuscated.alarm.BeaconDepartAlarm;
import jp.evvetro.android.obfuscated.prefs.PreferenceStore;
import jp.evvetro.android.obfuscated.exception.ExceptionFormatter;
import jp.evvetro.android.obfuscated.executor.TaskExecutor;
import jp.evvetro.android.obfuscated.log.ErrorLogger;

public final class TaskHelper {
    private static final Object lock = new Object();

    /**
     * スキャンタスク実行の為のトリガーメソッド
     * @param context
     * @return アラーム状態true,false
     */
    public static boolean tryStart(Context context) {
        // A fresh executor per call, so no executor state carries over between calls.
        TaskExecutor scanTask = new TaskExecutor();
        boolean isActive = false;
        try {
            isActive = scanTask.start(context);
        } catch (Exception e) {
            ErrorLogger.log(context, ExceptionFormatter.format(e));
        }
        // False either when the executor reports false or when it threw.
        return isActive;
    }

    /**
     * スキャンタスクを停止するための実行トリガー
     * @param context
     * @return
     */
    public static boolean tryStop(Context context) {
        TaskExecutor scanTask = new TaskExecutor();
        boolean isReserved = false;
        try {
            isReserved = scanTask.stop(context);
        } catch (Exception e) {
            ErrorLogger.log(context, ExceptionFormatter.format(e));
        }
        return isReserved;
    }

    /**
     * スキャンタスク実行トリガーメソッド
     * @param context
     */
    protected static void startTask(Context context) {
        TaskExecutor scanTask = new TaskExecutor();
        try {
            scanTask.startTask(context);
        } catch (Exception exc) {
            ErrorLogger.log(context, ExceptionFormatter.format(exc));
        }

    }

    /**
     * スキャンタスク解除メソッド
     * @param context
     */
    protected static void stopTask(Context context) {
        TaskExecutor scanTask = new TaskExecutor();
        try {
            scanTask.stopTask(context);
        } catch (Exception exc) {
            ErrorLogger.log(context, ExceptionFormatter.format(exc));
        }

    }

    /**
     * 拠点Beacon離脱アラームの設定メソッド
     * @param context
     */
    protected static void checkBeaconDepartAlarm(Context context) {
        try {
            // The lock serializes callers, so one call's flag check and scheduling finish before
            // the next call starts.
            synchronized(lock) {
                // A set flag means nothing is scheduled here.
                boolean isAlarm = PreferenceStore.get(context, "pp_alarm", "pp_beacon_depart_alarm_flag");
                if(isAlarm) {
                    return;
                }

                TaskExecutor scanTask = new TaskExecutor();
                // Schedules the depart alarm only when AlarmState reports no active alarm.
                if(!AlarmState.isActive(context)) {
                    BeaconDepartAlarm alarm = BeaconDepartAlarm.getInstance();
                    alarm.schedule(context);
                }
            }
        } catch(Exception exc) {
            // Failures, including one from the preference read, are only logged.
            ErrorLogger.log(context, ExceptionFormatter.format(exc));
        }
    }
}
