package jp.co.draralor.libs.norikae;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Name helpers for the transit server's replies.
 */
public class TextUtils {

    /**
     * Node strings carry a one-letter kind and "-" before the name (R-name, B-name〔company〕,
     * x-name@POS...; see PointInfo.toNodeString, which turns any "-" inside a name into "ー" so
     * the first "-" is always the prefix's) and own points end in "@POS" and the position.
     */
    private static final Pattern NODE_PREFIX = Pattern.compile("^[A-Za-z]-");
    private static final String POS_MARK = "@POS";

    /**
     * A train number at the end of a train name, e.g. "のぞみ12号".
     */
    private static final Pattern TRAIN_NUMBER = Pattern.compile("(.+?)([0-9０-９]+号)");

    /**
     * Removes the extras a name can carry in the reply: the node kind prefix and the "@POS"
     * part. For example "R-新宿" gives "新宿" and "x-自宅@POS012345678123456789" gives "自宅".
     * Names without them are returned as they are. The station plain-name case of
     * PointUtils.fromNodeString relies on this: toNodeString adds "R-" to nameOrg again.
     */
    public static String removeExtras(String name) {
        if (name == null) return null;
        String ret = NODE_PREFIX.matcher(name).replaceFirst("");
        int pos = ret.indexOf(POS_MARK);
        if (pos >= 0) {
            ret = ret.substring(0, pos);
        }
        return ret;
    }

    /*
     * Train names from the reply keep their parts apart with tabs (PreviousNextItem shows each
     * tab as "〜"). The split methods return null when the name doesn't have the expected parts,
     * and RouteBlock then shows the name as it is.
     */

    /**
     * Two parts at the first tab: {train, rest}.
     */
    public static String[] splitRoute(String name) {
        if (name == null) return null;
        String[] parts = name.split("\t", 2);
        if (parts.length != 2) return null;
        return parts;
    }

    /**
     * Like splitRoute, with the train number split off the first part:
     * "のぞみ12号\t博多" gives {"のぞみ", "12号", "博多"}.
     */
    public static String[] splitShinkansenRoute(String name) {
        String[] parts = splitRoute(name);
        if (parts == null) return null;
        Matcher m = TRAIN_NUMBER.matcher(parts[0]);
        if (!m.matches()) return null;
        return new String[]{m.group(1), m.group(2), parts[1]};
    }

    /**
     * Three tab-separated parts {company, line, rest}; RouteBlock shows them as
     * "line〔company〕" and the rest on the next line, the way bus stop names carry the company
     * in 〔〕.
     */
    public static String[] splitBusRoute(String name) {
        if (name == null) return null;
        String[] parts = name.split("\t", 3);
        if (parts.length != 3) return null;
        return parts;
    }
}
