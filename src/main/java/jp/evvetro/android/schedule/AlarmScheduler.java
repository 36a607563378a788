package jp.evvetro.android.schedule;

import android.content.Context;

import java.util.Timer;
import java.util.TimerTask;

import jp.evvetro.android.tasks.DetectLimitScheduler;

/**
 * Runs the detect-limit tasks again when the daily reset time comes.
 */
public final class AlarmScheduler {
    private static AlarmScheduler instance;
    private final Context context;
    private final Timer timer = new Timer("AlarmScheduler", true);
    private TimerTask pending;

    private AlarmScheduler(Context context) {
        this.context = context;
    }

    public static synchronized AlarmScheduler getInstance(Context context) {
        if (instance == null) {
            instance = new AlarmScheduler(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * True when the time has come; otherwise the tasks are set to run at that time and false is
     * returned.
     */
    public synchronized boolean scheduleUnlessDue(long when) {
        long delay = when - System.currentTimeMillis();
        if (delay <= 0) {
            return true;
        }
        if (pending != null) {
            pending.cancel();
        }
        pending = new TimerTask() {
            @Override
            public void run() {
                DetectLimitScheduler.getInstance(context).runTasks();
            }
        };
        timer.schedule(pending, delay);
        return false;
    }
}
