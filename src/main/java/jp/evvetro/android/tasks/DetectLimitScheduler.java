/*
 * Counts geo-area and beacon detections against configured daily limits and resets the counts once
 * per day. scheduleDailyAlarm checks whether the stored alarm time has passed. If it has, it
 * zeroes the counts and the alarm time, refetches app config and stores a new alarm shortly after
 * the next local midnight. The increment and limit methods share one lock, so counting and
 * checking don't interleave. runTasks combines them under a wake lock and restarts a detector
 * whose limit had been reached before the reset.
 */
package jp.evvetro.android.tasks;

import android.content.Context;
import android.os.PowerManager;

import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

import jp.evvetro.android.obfuscated.api.AppConfigRequest;
import jp.evvetro.android.obfuscated.data.DetectCounter;
import jp.evvetro.android.obfuscated.prefs.PreferenceStore;
import jp.evvetro.android.obfuscated.detect.BeaconDetector;
import jp.evvetro.android.obfuscated.detect.GeoAreaDetector;
import jp.evvetro.android.obfuscated.exception.ExceptionFormatter;
import jp.evvetro.android.obfuscated.log.ErrorLogger;
import jp.evvetro.android.obfuscated.scan.ScanStateController;
import jp.evvetro.android.obfuscated.util.WakeLockHelper;
import jp.evvetro.android.schedule.AlarmScheduler;

public class DetectLimitScheduler {

    private static final Object lock = new Object();
    /**
     * Built by the first getInstance call; later calls return it with its original context and
     * ignore the argument.
     */
    private static DetectLimitScheduler instance;
    private Context context = null;

    /**
     * コンストラクタ
     * @param context
     */
    private DetectLimitScheduler(Context context) {
        this.context = context;
    }

    public static synchronized DetectLimitScheduler getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                instance = new DetectLimitScheduler(context);
            }
            return instance;
        }
    }
    public final void scheduleDailyAlarm() {
        if (context == null) {
            return;
        }
        boolean isReserve = false;
        if (context != null) {
            long alarmDateTime = DetectCounter.getAlarmTime(context);
            long currentTimeMillis = System.currentTimeMillis();
            // A stored time of zero, as written by the reset below, is in the past, so the reset
            // runs on the next call.
            if (currentTimeMillis > alarmDateTime) {
                isReserve = true;
            }
        }
        if (isReserve) {
            // Counts and alarm time are cleared before the new config is fetched.
            PreferenceStore.put(context, "pp_app_config", "pp_config_alarm_date_time", 0L);
            PreferenceStore.put(context, "pp_app_config", "pp_geoarea_detect_count", 0);
            PreferenceStore.put(context, "pp_app_config", "pp_beacon_detect_count", 0);

            //------- アラームの再設定 -------
            //app_configの再取得
            AppConfigRequest appConfigRequest = new AppConfigRequest(context);
            appConfigRequest.fetchAppConfig();
            //0 ～ 7200までの乱数を取得（秒）
            int random = new Random().nextInt(7200 + 1);
            Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
            calendar.set(Calendar.HOUR_OF_DAY, 0);	//0時間丁度
            calendar.set(Calendar.MINUTE, 0);		//0分ちょうど
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.add(Calendar.DAY_OF_MONTH,1);	//① 0時00分00秒 の時点で1日進める
            // Example: called at 15:30 with random 3600, the calendar moves to 00:00 next day and
            // then to 01:00; the latest possible alarm is 02:00.
            calendar.add(Calendar.SECOND, random);	//② ①に乱数分の数字を足す
            PreferenceStore.put(context, "pp_app_config", "pp_config_alarm_date_time", calendar.getTimeInMillis());
            // The value stored and the value scheduled are the same, and later calls compare this
            // stored value with the clock.
            scheduleUnlessDue(calendar.getTimeInMillis());
        }
    }
    private boolean scheduleUnlessDue(long when) {
        if (context == null) {
            return false;
        }
        return AlarmScheduler.getInstance(context).scheduleUnlessDue(when);
    }
    public final void incrementGeoAreaCount() {
        if (context == null) {
            return;
        }
        synchronized (lock) {
            boolean isDetectFlag = DetectCounter.isGeoAreaDetectEnabled(context);
            // Counts only while detection is flagged on; otherwise the stored count stays as it
            // is.
            if (isDetectFlag) {
                //スキャン回数を+1カウント
                PreferenceStore.put(context, "pp_app_config", "pp_geoarea_detect_count", DetectCounter.getGeoAreaCount(context) + 1);
            }
        }

    }
    public final boolean isGeoAreaLimitReached() {
        if (context == null) {
            return false;
        }
        synchronized (lock) {
            // スキャン/補足対象にするかのフラグを取得
            boolean isDetectFlag = DetectCounter.isGeoAreaDetectEnabled(context);
            if (!isDetectFlag) {
                return false;
            }
            // 今までスキャン回数が上限に達したかの判定を行う
            long limit = PreferenceStore.get(context, "pp_app_config", "pp_geoarea_detect_limit", 0);
            long count  = DetectCounter.getGeoAreaCount(context);
            // With no stored limit, the default 0 makes any count, even 0, reach it. Example: with
            // limit 5 this is true at count 5 and false at 4.
            return limit <= count;
        }
    }

    public final void incrementBeaconCount() {
        if (context == null) {
            return;
        }
        synchronized (lock) {
            boolean isDetectFlag = DetectCounter.isBeaconDetectEnabled(context);
            if (isDetectFlag) {
                PreferenceStore.put(context, "pp_app_config", "pp_beacon_detect_count", DetectCounter.getBeaconCount(context) + 1);
            }
        }
    }
    public final boolean isBeaconLimitReached() {
        if (context == null) {
            return false;
        }
        synchronized (lock) {
            boolean isDetectFlag = DetectCounter.isBeaconDetectEnabled(context);
            if (!isDetectFlag) {
                return false;
            }
            // Same rule as the geo-area check, read from the beacon keys.
            long limit = PreferenceStore.get(context, "pp_app_config", "pp_beacon_detect_limit", 0);
            long count = DetectCounter.getBeaconCount(context);
            return limit <= count;
        }
    }

    public final void runTasks() {
        PowerManager.WakeLock wakeLock = null;
        try {
            wakeLock = WakeLockHelper.acquire(context, DetectLimitScheduler.class);
            // Scan state is sampled before and after the daily check, because that check may reset
            // counters and refetch config.
            boolean scanEnabledBefore = DetectCounter.isScanEnabled(context);
            // Limits are read before the possible reset, so a limit hit before the reset still
            // triggers a detector restart below.
            boolean limitGeo = getInstance(context).isGeoAreaLimitReached();
            boolean limitBeacon = getInstance(context).isBeaconLimitReached();
            getInstance(context).scheduleDailyAlarm();
            boolean scanEnabledAfter = DetectCounter.isScanEnabled(context);
            if(limitGeo) {
                GeoAreaDetector.getInstance().start(context);
            } else if(scanEnabledBefore != scanEnabledAfter) {
                ScanStateController.getInstance(context).setActive(scanEnabledAfter);
            }
            if(limitBeacon) {
                BeaconDetector.getInstance().start(context);
            }
        } catch (Exception e) {
            e.getMessage();
            // Any failure is only logged; the wake lock is released in finally either way.
            ErrorLogger.log(context, ExceptionFormatter.format(e));
        } finally {
            WakeLockHelper.release(DetectLimitScheduler.class, wakeLock);
        }
    }

    public final boolean isAlarmDue() {
        if (context == null) {
            return false;
        }
        synchronized (lock) {
            try {
                long when = DetectCounter.getAlarmTime(context);
                // With no stored alarm time the current time is used; the result is whatever the
                // alarm scheduler returns, and an exception gives false.
                if (0L == when)
                    when = System.currentTimeMillis();
                return scheduleUnlessDue(when);
            } catch (Exception e) {
                return false;
            }
        }
    }
}
