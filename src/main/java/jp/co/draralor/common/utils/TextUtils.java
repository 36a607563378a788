package jp.co.draralor.common.utils;

/**
 * 文字列操作関連.
 */
public class TextUtils {
    public static final String UTF8 = "UTF-8";
    public static final String SJIS = "Shift-JIS";
    public static final String ASCII = "US-ASCII";

    /**
     * 文字列 → バイト列.
     * @param s 文字列
     * @param charsetName 文字コード
     * @return バイト列（失敗時は空）
     */
    public static byte[] stringToBytes(String s, String charsetName) {
        byte[] bytes;
        try {
            bytes = s.getBytes(charsetName);
        } catch(Exception e) {
            // On failure this returns an empty array, never null.
            bytes = "".getBytes();
        }
        return bytes;
    }

    /**
     * バイト列 → 文字列（デフォルト文字コード）.
     * @param bytes バイト列
     * @return 文字列
     */
    public static String bytesToString(byte[] bytes) {
        // Cの終端コードを検索
        int len = getCStrLength(bytes);

        // This uses the platform default charset and stops at the first 0 byte.
        return new String(bytes, 0, len);
    }

    /**
     * バイト列 → 文字列（文字コード指定）.
     * @param bytes バイト列（文字コード指定）
     * @param charsetName 文字コード
     * @return 文字列（失敗時は空）
     */
    public static String bytesToString(byte[] bytes, String charsetName) {
        String sResult;
        try {
            // Cの終端コードを検索
            int len = getCStrLength(bytes);
            // Example: {0x41, 0x00, 0x42} gives "A". A null array or an unknown charset gives "".
            sResult = new String(bytes, 0, len, charsetName);
        }
        catch (Exception e) {
            sResult = "";
        }
        return sResult;
    }

    /**
     * バイト列の終端を検索.
     * @param bytes バイト列
     * @return 終端位置
     */
    public static int getCStrLength(byte[] bytes) {
        // Cの終端コードを検索
        int i;
        // With no 0 byte, this returns the full array length.
        for (i = 0; i < bytes.length; i++) {
            if (bytes[i] == 0) {
                break;
            }
        }
        return i;
    }

    /**
     * リッチテキスト → テキストバイト列（UTF-8・BOM付き）.
     * @param s 文字列
     * @return バイト列
     */
    public static byte[] convertHighlightString(String s) {
        s = s.replace("<br>", "\n");
        // "BOM" is three ASCII bytes in UTF-8, so overwriting bytes 0 to 2 leaves EF BB BF
        // followed by the encoded text.
        s = "BOM" + s;
        byte[] bytes = stringToBytes(s, "UTF-8");
        // 先頭3バイトをUTF-8のBOMに置換.
        bytes[0] = (byte)0xEF;
        bytes[1] = (byte)0xBB;
        bytes[2] = (byte)0xBF;
        return bytes;
    }
}
