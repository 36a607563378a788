package jp.evvetro.android.obfuscated.util;

import android.net.ParseException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date formatting and parsing for the SDK. Server times are read as UTC; a text that does not
 * parse throws android.net.ParseException, which the callers catch.
 */
public final class DateUtil {
    private static SimpleDateFormat formatter(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static long parseTime(String text, String pattern) {
        try {
            return formatter(pattern).parse(text).getTime();
        } catch (Exception e) {
            throw new ParseException(String.valueOf(text));
        }
    }

    public static long parseMillis(String text, String pattern) {
        return parseTime(text, pattern);
    }

    public static long parseDateMillis(String text, String pattern) {
        return parseTime(text, pattern);
    }

    public static Date parseDate(String text, String pattern) {
        return new Date(parseTime(text, pattern));
    }

    public static String formatDate(Date date, String pattern) {
        return formatter(pattern).format(date);
    }

    public static String formatNow(String pattern) {
        return formatDate(new Date(), pattern);
    }

    public static String formatCurrentDate(String pattern) {
        return formatNow(pattern);
    }

    /** The current time as an HTTP date, as the signed storage requests send it. */
    public static String getCurrentDate() {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date());
    }

    /** A time stamp as text, in milliseconds, which PreferenceUtil.getLong reads back. */
    public static String format(Date date) {
        return String.valueOf(toTimeMillis(date));
    }

    public static long toTimeMillis(Date date) {
        return date.getTime();
    }

    /** Milliseconds from start to end; 0 without a start. */
    public static long elapsedMillis(Date end, Date start) {
        if (end == null || start == null) return 0;
        return end.getTime() - start.getTime();
    }
}
