/*
 * Turns bytes into lowercase hex, two digits each. Masking with 0xff keeps negative bytes
 * positive, so {0x0A, (byte) 0xFF} gives "0aff".
 */
package jp.evvetro.android.obfuscated.codec;

public final class ByteFormatter {
    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }
}
