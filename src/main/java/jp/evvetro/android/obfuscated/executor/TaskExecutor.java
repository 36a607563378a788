/*
 * Groups the SDK's start and stop steps. start creates the batch manager, subscribes geo-area
 * detection and schedules the daily limit alarm. stop ends both detectors and then clears the
 * stored batch dates.
 */
package jp.evvetro.android.obfuscated.executor;

import android.content.Context;

import jp.evvetro.android.obfuscated.detect.BeaconDetector;
import jp.evvetro.android.obfuscated.detect.GeoAreaDetector;
import jp.evvetro.android.tasks.BatchTaskManager;
import jp.evvetro.android.tasks.DetectLimitScheduler;

/**
 * Starts and stops the SDK's work: the scheduled batches, geo-area detection and the daily
 * detection limits.
 */
public final class TaskExecutor {
    public boolean start(Context context) {
        // The returned instance is discarded; the call is made only so that the manager gets
        // created.
        BatchTaskManager.getInstance(context);
        GeoAreaDetector.getInstance().start(context);
        DetectLimitScheduler.getInstance(context).scheduleDailyAlarm();
        // Returns true whenever the calls above return normally; an exception from them propagates
        // instead.
        return true;
    }

    public boolean stop(Context context) {
        stopTask(context);
        BatchTaskManager.clearBatchDates(context);
        return true;
    }

    public void startTask(Context context) {
        DetectLimitScheduler.getInstance(context).runTasks();
    }

    public void stopTask(Context context) {
        GeoAreaDetector.getInstance().stop(context);
        // Beacon scanning is stopped too, even though start does not begin it, because other code
        // such as BeaconDepartAlarm can.
        BeaconDetector.getInstance().stop(context);
    }
}
