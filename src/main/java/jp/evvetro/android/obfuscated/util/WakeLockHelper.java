/*
 * Acquires and releases partial wake locks tagged "PPSDK:" plus a caller name.
 */
package jp.evvetro.android.obfuscated.util;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the CPU awake while a batch or detection step runs (at most 10 minutes).
 */
public final class WakeLockHelper {
    public static PowerManager.WakeLock acquire(Context context, String tag) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // E.g. a class named X gives the tag "PPSDK:X".
        PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PPSDK:" + tag);
        // 10 × 60 × 1000 = 600000 ms; the lock then releases itself even without a release call.
        lock.acquire(10 * 60 * 1000L);
        return lock;
    }

    public static PowerManager.WakeLock acquire(Context context, Class<?> owner) {
        return acquire(context, owner.getSimpleName());
    }

    public static void release(String tag, PowerManager.WakeLock lock) {
        // Checking isHeld avoids the exception release throws on a lock already freed by its
        // timeout.
        if (lock != null && lock.isHeld()) lock.release();
    }

    public static void release(Class<?> owner, PowerManager.WakeLock lock) {
        release(owner.getSimpleName(), lock);
    }
}
