/*
 * Limits actions to one per key per minute, using a static map, shared by all callers, of the last
 * accepted time for each key. tryAcquire is synchronized. It evicts entries outside the window
 * before checking, and records the time only when it accepts.
 */
package jp.evvetro.android.obfuscated.throttle;

import java.util.ArrayList;
import java.util.HashMap;

public final class RequestThrottle {
    private static HashMap<String, Long> lastSeenTimes = new HashMap<>();

    /**
     * キー毎に前回時刻から1分以内かを確認し、1分以内であれば false を返す
     *
     * @param key       識別キー
     * @param ms        時刻(ミリ秒)
     * @param certainly 未使用
     * @return true: 受付 false: 巻き取り
     */
    public static synchronized boolean tryAcquire(String key, Long ms, boolean certainly) {
        // A null key is always refused.
        if (key == null) return false;

        for (String one : new ArrayList<>(lastSeenTimes.keySet())) {
            if (one != null) {
                Long seen = lastSeenTimes.get(one);
                if (!isWithinWindow(seen, ms)) {
                    lastSeenTimes.remove(one);
                }
            }
        }
        // For example, with a last accepted time of 10000 ms, a call at 50000 is refused and the
        // stored time stays 10000. A call at 80000 is accepted and stored.
        if (isWithinWindow(lastSeenTimes.get(key), ms)) {
            // 巻き取り
            return false;
        }
        lastSeenTimes.put(key, ms);
        return true;
    }

    private static boolean isWithinWindow(Long lastSeenTime, Long currentMillis) {
        // A current time earlier than the stored one falls outside the window, so that call is
        // accepted and overwrites the entry. A null time is never inside the window either.
        if (lastSeenTime != null && currentMillis != null && lastSeenTime <= currentMillis &&
                currentMillis <= lastSeenTime + 1000L * 60L) {
            return true;
        }
        return false;
    }

}
