package jp.evvetro.android.obfuscated.util;

/**
 * Reads a latitude or longitude in decimal degrees.
 */
public final class CoordinateParser {
    public static double parse(String text) {
        return Double.parseDouble(text.trim());
    }

    public static double parseCoordinate(String text) {
        return parse(text);
    }
}
