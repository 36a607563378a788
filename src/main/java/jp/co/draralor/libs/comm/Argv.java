/*
 * Splits one delimited line into fields and reads them by index as text, int or double, falling
 * back to defaults instead of throwing.
 */
package jp.co.draralor.libs.comm;

import java.util.Locale;

public class Argv {
    private String vals[];
    private String empty_val = null;

    public Argv(String line, String delim) {
        // The delimiter is a regular expression, and limit -1 keeps trailing empty fields, so
        // "a,,b," split on "," gives four fields.
        vals = line.split(delim, -1);
    }
    public Argv(String line, String delim, String defaultVal) {
        vals = line.split(delim, -1);
        empty_val = defaultVal;
    }
    public void set(int index, String text) {
        if (index >= 0 && index < vals.length) vals[index] = text;
    }
    public String get(int index) {
        if (index >= 0 && index < vals.length) return vals[index];
        return empty_val;
    }
    /**
     * A bad number and an out-of-range index both yield 0.
     */
    public int getInt(int index) {
        try {
            return Integer.parseInt(vals[index]);
        }
        catch (Exception e)
        {
            return 0;
        }
    }
    public int getInt(int index, int default_val) {
        try {
            return Integer.parseInt(vals[index]);
        }
        catch (Exception e)
        {
            return default_val;
        }
    }
    public double getDouble(int index) {
        try {
            return Double.parseDouble(vals[index]);
        }
        catch (Exception e)
        {
            return 0.0;
        }
    }
    public int getCount() { return vals.length; }
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (String s : vals) sb.append(String.format(Locale.US, "{%s} ", s));
        return sb.toString();
    }
}
