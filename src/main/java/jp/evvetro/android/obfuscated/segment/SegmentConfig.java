package jp.evvetro.android.obfuscated.segment;

import java.util.HashMap;
import java.util.List;

/**
 * One segment condition of a notice: value lists by key, combined by "and" or "or".
 */
public class SegmentConfig {
    private final HashMap<String, List> values = new HashMap<>();
    private String groupAndOr;

    public void put(String key, List list) {
        values.put(key, list);
    }

    public void setGroupAndOr(String groupAndOr) {
        this.groupAndOr = groupAndOr;
    }
}
