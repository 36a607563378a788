package jp.evvetro.android.obfuscated.util;

import java.util.regex.Pattern;

public final class SafeSplit {
    /** Splits at each literal occurrence of the separator; null text gives null. */
    public static String[] split(String text, String separator) {
        if (text == null || separator == null) return null;
        return text.split(Pattern.quote(separator), -1);
    }
}
