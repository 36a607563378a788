/*
 * Static helpers that build display strings from string resources: search time labels, departure
 * and arrival times, required durations, charges, toilet and locker counts, business hours and
 * masked text. Most take a Context only to fetch and format resources. createDepartArriveTime
 * calls createTime and compareDates. createRequiredTimeWithBrackets wraps createRequiredTime, and
 * the String overload of createSearchDatetime parses its input and delegates to the Calendar
 * overload.
 */
package jp.co.draralor.walknavi.ui;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import jp.co.draralor.map.R;

public class TextFactory {
    /**
     * A single shared parser for "yyyy-MM-dd HH:mm" in Locale.ROOT. The String overload of
     * createSearchDatetime uses it.
     */
    private static final SimpleDateFormat SEARCHED_DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);

    public static String createSearchDatetime(Context context, String datetime, String timeMode) {
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(SEARCHED_DATETIME_FORMAT.parse(datetime));
            return createSearchDatetime(context, calendar, Integer.parseInt(timeMode));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * timeMode 0 means departure and 1 means arrival. At exactly 4:00 or 3:59 they become the
     * first-departure or last-arrival label, and only the date is shown. Modes 2 and 3 always use
     * those labels with the date-only format. Any other mode falls back to a departure label with
     * the full date-time format.
     */
    public static String createSearchDatetime(Context context, Calendar data, int timeMode) {
        int hourOfDay = data.get(Calendar.HOUR_OF_DAY);
        int minute = data.get(Calendar.MINUTE);
        String label;
        int format = R.string.route_date;

        switch (timeMode) {
            case 0:
                if (hourOfDay == 4 && minute == 0) {
                    label = context.getString(R.string.route_datetime_label_first_departure);
                } else {
                    label = context.getString(R.string.route_datetime_label_depart);
                    format = R.string.route_datetime; // 出発が指定されていて、出発が４時ちょうどでない場合だけadd
                }
                break;

            case 1:
                if (hourOfDay == 3 && minute == 59) {
                    label = context.getString(R.string.route_datetime_label_last_arrival);
                } else {
                    label = context.getString(R.string.route_datetime_label_arrive);

                    format = R.string.route_datetime; // 到着が指定されていて、到着が３時５９分ちょうどでない場合だけadd
                }
                break;

            case 2:
                label = context.getString(R.string.route_datetime_label_first_departure);
                break;

            case 3:
                label = context.getString(R.string.route_datetime_label_last_arrival);
                break;

            default:
                label = context.getString(R.string.route_datetime_label_depart);
                format = R.string.route_datetime;
                break;
        }

        // The format resource receives the Calendar itself as the first argument and the label as
        // the second.
        return context.getString(format, data, label);
    }

    public static String createDepartArriveTime(Context context, Calendar departure, int departureType, Calendar arrival, int arrivalType, boolean alwaysYear) {
        // The departure always shows the long form. The arrival shows the long form only when it
        // falls on a different calendar day from the departure.
        boolean compare = compareDates(departure, arrival);

        return context.getString(
                jp.co.draralor.walknavi.vmap.R.string.time_summary,
                createTime(context, departure, departureType, true),
                createTime(context, arrival, arrivalType, !compare)
        );
    }

    /**
     * Type 2 ignores the calendar and returns the no-timetable text. Type 1 wraps the formatted
     * time in the estimated-time resource. Any other type returns the time as is.
     */
    public static String createTime(Context context, Calendar calendar, int type, boolean alwaysYear) {
        if (type == 2) {
            return context.getString(jp.co.draralor.walknavi.vmap.R.string.transit_route_no_timetable);
        } else {
            String timeText = alwaysYear ? context.getString(jp.co.draralor.walknavi.vmap.R.string.long_datetime, calendar) : context.getString(jp.co.draralor.walknavi.vmap.R.string.short_datetime, calendar);
            if (type == 1) {
                return context.getString(jp.co.draralor.walknavi.vmap.R.string.transit_route_estimated_time, timeText);
            } else {
                return timeText;
            }
        }
    }

    /**
     * requiredTime is in minutes. Example: 125 gives 2 hours followed by 5 minutes. For exactly 0
     * the minutes resource is returned with 0, and a null text is treated as empty.
     */
    public static String createRequiredTime(Context context, int requiredTime, String text) {
        if (text == null) {
            text = "";
        }

        if (requiredTime == 0) {
            return context.getString(jp.co.draralor.walknavi.vmap.R.string.required_minutes, requiredTime);
        } else {
            int hours = requiredTime / 60;
            int minutes = requiredTime % 60;
            String packBtnText = "";

            if (hours > 0) {
                packBtnText += context.getString(jp.co.draralor.walknavi.vmap.R.string.required_hours, hours, text);
            }

            if (minutes > 0) {
                packBtnText += context.getString(jp.co.draralor.walknavi.vmap.R.string.required_minutes, minutes);
            } else if (!text.equals("")) {
                packBtnText = packBtnText.substring(0, packBtnText.length() - 1);
            }

            return packBtnText;
        }
    }

    public static String createRequiredTimeWithBrackets(Context context, int requiredTime, String text) {
        return " (" + createRequiredTime(context, requiredTime, text) + ")";
    }

    public static String createCharge(Context context, int charge) {
        // Zero or negative charges produce an empty string.
        return charge > 0 ? context.getString(jp.co.draralor.walknavi.vmap.R.string.charge, charge) : "";
    }

    /**
     * @param count 配列サイズが８であること
     */
    public static String createToiletCount(Context context, int[] count) {
        // Indexes 0 to 3 form the first group, 4 to 6 the second and 7 the third. Each group is
        // written only if one of its counts is nonzero, and each group line ends in a newline.
        String text = "";

        if (count[0] != 0 || count[1] != 0 || count[2] != 0 || count[3] != 0) {
            text += context.getString(jp.co.draralor.walknavi.vmap.R.string.services_label_type_male);
            if (count[0] != 0) {
                text += context.getString(jp.co.draralor.walknavi.vmap.R.string.services_label_small, count[0], "  ");
            }
            if (count[1] != 0) {
                text += context.getString(jp.co.draralor.walknavi.vmap.R.string.services_label_japanese, count[1], "  ");
            }
            if (count[2] != 0) {
                text += context.getString(jp.co.draralor.walknavi.vmap.R.string.services_label_western, count[2], "  ");
            }
            if (count[3] != 0) {
                text += context.getString(jp.co.draralor.walknavi.vmap.R.string.services_label_multi, count[3]);
            }

            text += "\n";
        }

        if (count[4] != 0 || count[5] != 0 || count[6] != 0) {
            text += context.getString(jp.co.draralor.walknavi.vmap.R.string.services_label_type_female);

            if (count[4] != 0) {
                text += context.getString(jp.co.draralor.walknavi.vmap.R.string.services_label_japanese, count[4], "  ");
            }
            if (count[5] != 0) {
                text += context.getString(jp.co.draralor.walknavi.vmap.R.string.services_label_western, count[5], "  ");
            }
            if (count[6] != 0) {
                text += context.getString(jp.co.draralor.walknavi.vmap.R.string.services_label_multi, count[6]);
            }

            text += "\n";
        }

        if (count[7] != 0) {
            text += context.getString(jp.co.draralor.walknavi.vmap.R.string.services_label_type_multi);

            text += count[7];

            text += "\n";
        }

        // Drops the trailing newline of the last group, but leaves an empty result empty.
        return text.isEmpty() ? text : text.substring(0, text.length() - 1);
    }

    /**
     * @param count 配列サイズが８であること
     */
    public static String createLockerCount(Context context, int[] count) {
        // The array holds four pairs, one per locker size. Each pair is written only when its
        // first value is nonzero, and both values go to that size's resource.
        String text = "";

        if (count[0] != 0) {
            text += context.getString(jp.co.draralor.walknavi.vmap.R.string.services_label_type_extra_large, count[0], count[1]);
        }
        if (count[2] != 0) {
            text += context.getString(jp.co.draralor.walknavi.vmap.R.string.services_label_type_large, count[2], count[3]);
        }
        if (count[4] != 0) {
            text += context.getString(jp.co.draralor.walknavi.vmap.R.string.services_label_type_medium, count[4], count[5]);
        }
        if (count[6] != 0) {
            text += context.getString(jp.co.draralor.walknavi.vmap.R.string.services_label_type_small, count[6], count[7]);
        }

        // The last character of the joined text is dropped unless the text is empty.
        return text.isEmpty() ? text : text.substring(0, text.length() - 1);
    }

    /**
     * rawTime needs at least three entries. The first two are "HHMM" strings of at least four
     * characters, for example "0930" becomes "09:30". The third is a free-text note.
     */
    public static String createBusinessHours(Context context, String[] rawTime) {
        if (rawTime == null) {
            return "";
        }

        String text = "";

        if (rawTime[0] != null && rawTime[1] != null) {
            String start = rawTime[0].substring(0,2) + ":" + rawTime[0].substring(2,4);
            String end = rawTime[1].substring(0,2) + ":" + rawTime[1].substring(2,4);
            text += context.getString(jp.co.draralor.walknavi.vmap.R.string.route_summary, start, end);
        }

        if (rawTime[2] != null) {
            // Breaks the note into lines after times that end in ":00 " or ":30 ", and puts spaces
            // around each tilde.
            String note = rawTime[2].replaceAll(":00 ", ":00\n").replaceAll(":30 ", ":30\n");
            note = note.replaceAll("~", " 〜 ");
            if (text.equals("")) {
                text += note;
            } else {
                // When there is already an hours line, the note goes on a new line with a ※
                // prefix.
                text += "\n※" + note;
            }
        }

        return text;
    }

    /**
     * 文字列のマスク処理
     * @param first 見せる文字数（頭から）
     * @param last 見せる文字数（後ろから）
     */
    public static String mask(String text, int first, int last) {
        // text must be at least first and at least last characters long, or substring throws.
        // Example: "abcdefgh" with 2 and 3 gives "ab****fgh".
        String fv = text.substring(0, first);
        String ev = text.substring(text.length() - last, text.length());
        return fv + "****"+ ev;
    }

    /**
     * ２つのカレンダと、同じ年月日だったらtrue
     */
    private static boolean compareDates(Calendar c1, Calendar c2) {
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) &&
                c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH) &&
                c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH);
    }
}
