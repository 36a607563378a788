/*
 * Holds or releases one process-wide screen-bright wake lock. It acts only when the requested
 * state differs from the last one, so acquire and release calls stay paired.
 */
package jp.co.draralor.libs.comm;

import android.content.Context;
import android.os.PowerManager;

public class PowerUtils {

    static private PowerManager.WakeLock wakeloc = null;
    static private boolean curLockFlag = false;

    static public void setWakeLock(Context context, boolean lockflag) {

        // The flag starts false, so a first call with false does nothing.
        if (curLockFlag != lockflag) {
            curLockFlag = lockflag;
        } else {
            return;
        }

        // Created lazily once and tagged with the package name.
        if (wakeloc == null) {
            String tag = context.getPackageName();
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeloc = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, tag);
        }
        if (lockflag) {
            wakeloc.acquire();
        } else {
            wakeloc.release();
        }
    }
}
