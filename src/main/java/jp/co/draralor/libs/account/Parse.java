/*
 * Static helpers that split a value at its last space, turn a "yyyy-MM-dd HH:mm:ss" string into a
 * Calendar, and pull out the text between a tag pair in one XML line. On unusable input they
 * return null or "" instead of throwing, except getXMLValue when the end tag comes before the
 * start tag.
 */
package jp.co.draralor.libs.account;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Parse {

    static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);

    // region ExpiryDate
    static String[] expiryDate(String expiry_date) {
        // The greedy first group splits at the last space: "A B C" gives {"A B", "C"}, input
        // starting with a space gives a null first group, and input with no space returns null.
        Pattern pattern = Pattern.compile("(.+)? (.+)\n?");
        Matcher matcher = pattern.matcher(expiry_date);

        if (matcher.matches()) {
            return new String[]{matcher.group(1), matcher.group(2)};
        }
        return null;
    }
    // endregion

    // region 日付→Calendar
    static Calendar date(String google_date) {
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(DATE_FORMAT.parse(google_date));
            return cal;
        } catch (Exception e) {
            return null;
        }
    }
    // endregion

    // region ---XML対応用メソッド---
    /**
     * ＸＭＬからデータを読み
     * @param xml_line ＸＭＬの話（行ごと)
     * @param tag     そのタグ値を読む
     *                見つからない場合は""を返却する。
     * @return データをStringで返却する
     */
    static String getXMLValue(String xml_line, String tag) {
        // Only the first exact "<tag>" and "</tag>" are found, so "<a>5</a>" with tag "a" gives
        // "5", while a tag carrying attributes is not matched.
        String result = "";
        String TAG_START = "<" + tag + ">";
        String TAG_END = "</" + tag + ">";
        int val_s = xml_line.indexOf(TAG_START);
        int val_e = xml_line.indexOf(TAG_END);

        if (val_s != -1 && val_e != -1)
            result = xml_line.substring(val_s + TAG_START.length(), val_e);
        return result;
    }
    // endregion
}
