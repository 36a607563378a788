/*
 * Routes log output to android.util.Log through 256 numbered log IDs, each with its own tag and
 * separate on/off flags for error, debug and verbose output. The flag and tag arrays are static,
 * so a setting made by one caller applies to every caller that uses that ID. Every method checks
 * the ID range first: setters ignore an ID out of range, and getters and output methods treat it
 * as disabled. The three highest IDs come preset with fixed flag combinations, and the
 * application-wide helpers write through ID 255.
 */
package jp.co.draralor.common.utils;

import android.util.Log;

/**
 * ロギングのサポート.
 * 任意のログIDで変更可能.
 */
public class LogEx {
    /**
     * Valid IDs run from 0 to 255, the size of each table below.
     */
    private static final int logIdCount = 256;
    /**
     * Application-wide ID with all three levels enabled at load; putAppErrorLogF and
     * putAppDebugLogF write through it.
     */
    public static final int appErrId = 255;
    public static final int logId_EDV = appErrId;
    /**
     * 254 keeps error and debug output and drops verbose; 253 keeps error output only.
     */
    public static final int logId_ED = appErrId-1;
    public static final int logId_E = appErrId-2;

    /**
     * The tags start as null and are logged as "" until setLogEnv assigns one; the flags of IDs 0
     * to 252 start false, so those IDs stay silent until configured.
     */
    private static String[] logTags = new String[logIdCount];
    private static boolean[] bLogE = new boolean[logIdCount];
    private static boolean[] bLogD = new boolean[logIdCount];
    private static boolean[] bLogV = new boolean[logIdCount];

    // 組み込みのログID（E/D/Vの組み合わせ）の初期設定.
    static {
        bLogE[logId_EDV] = true;
        bLogD[logId_EDV] = true;
        bLogV[logId_EDV] = true;

        bLogE[logId_ED] = true;
        bLogD[logId_ED] = true;
        bLogV[logId_ED] = false;

        bLogE[logId_E] = true;
        bLogD[logId_E] = false;
        bLogV[logId_E] = false;
    }

    /**
     * ログ出力環境（一括設定）.
     * @param logId ログID
     * @param sLogTag ログ表示時のタグ．別途ログのレベル(V/D/W/I/E)と組み合わせて表示される．
     * @param bLogE_ エラーログの出力有無
     * @param bLogD_ デバッグログの出力有無
     * @param bLogV_ 冗長ログの出力有無
     */
    public static void setLogEnv(int logId, String sLogTag, boolean bLogE_, boolean bLogD_, boolean bLogV_) {
        if ((logId >= 0) && (logId < logIdCount)) {
            logTags[logId] = sLogTag;

            bLogE[logId] = bLogE_;
            bLogD[logId] = bLogD_;
            bLogV[logId] = bLogV_;
        }
    }

    /**
     * ログ出力設定（モジュール単位）.
     * @param logId ログID
     * @param sLogTag ログ表示時のタグ．別途ログのレベル(V/D/W/I/E)と組み合わせて表示される．
     * @param flags {bLogE, bLogD, bLogV}
     */
    public static void setLogEnv(int logId, String sLogTag, boolean[] flags) {
        if ((logId >= 0) && (logId < logIdCount)) {
            logTags[logId] = sLogTag;

            // flags must hold at least three entries, in the order E, D, V, or this throws
            // ArrayIndexOutOfBoundsException.
            bLogE[logId] = flags[0];
            bLogD[logId] = flags[1];
            bLogV[logId] = flags[2];
        }
    }

    /**
     * ログ出力設定のフラグ取得（モジュール単位・Eレベル）.
     * @param logId ログID
     * @return ログ出力有無
     */
    public static boolean getErrorFlag(int logId) {
        return ((logId >= 0) && (logId < logIdCount)) ? bLogE[logId] : false;
    }

    /**
     * ログ出力設定のフラグ取得（モジュール単位・Dレベル）.
     * @param logId ログID
     * @return ログ出力有無
     */
    public static boolean getDebugFlag(int logId) {
        return ((logId >= 0) && (logId < logIdCount)) ? bLogD[logId] : false;
    }

    /**
     * ログ出力設定のフラグ取得（モジュール単位・Vレベル）.
     * @param logId ログID
     * @return ログ出力有無
     */
    public static boolean getVerboseFlag(int logId) {
        return ((logId >= 0) && (logId < logIdCount)) ? bLogV[logId] : false;
    }

    public static void setErrorFlag(int logId, boolean flag_) {
        if ((logId >= 0) && (logId < logIdCount)) {
            bLogE[logId] = flag_;
        }
    }

    public static void setDebugFlag(int logId, boolean flag_) {
        if ((logId >= 0) && (logId < logIdCount)) {
            bLogD[logId] = flag_;
        }
    }

    public static void setVerboseFlag(int logId, boolean flag_) {
        if ((logId >= 0) && (logId < logIdCount)) {
            bLogV[logId] = flag_;
        }
    }

    /**
     * ログ出力（モジュール単位・Dレベル）.
     * @param logId ログID
     * @param s ログ文字列
     */
    public static void putLog(int logId, String s) {
        // Debug output is gated by the D flag of the ID.
        if ((logId >= 0) && (logId < logIdCount) && bLogD[logId]) {
            String sLogTag = logTags[logId];
            if (sLogTag == null) {
                sLogTag = "";
            }
            Log.d(sLogTag, s);
        }
    }

    /**
     * ログ出力[fmt]（モジュール単位・Dレベル）.
     * @param logId ログID
     * @param fmt ログ文字列（フォーマット）
     * @param args ログ文字列（引数）
     */
    public static void putLogF(int logId, String fmt, Object... args) {
        if ((logId >= 0) && (logId < logIdCount) && bLogD[logId]) {
            String sLogTag = logTags[logId];
            if (sLogTag == null) {
                sLogTag = "";
            }
            try {
                // A bad format or mismatched arguments does not throw to the caller; the raw
                // format string is logged at error level instead.
                Log.d(sLogTag, String.format(fmt, args));
            }
            catch (Exception e) {
                Log.e(sLogTag, "LOG_FORMAT_ERROR(d): " + fmt);
            }
        }
    }

    /**
     * エラーログ出力[fmt]（モジュール単位・Eレベル）.
     * @param logId ログID
     * @param fmt ログ文字列（フォーマット）
     * @param args ログ文字列（引数）
     */

    public static void putErrorLogF(int logId, String fmt, Object... args) {
        // Error output is gated by the E flag of the ID, not the D flag.
        if ((logId >= 0) && (logId < logIdCount) && bLogE[logId]) {
            String sLogTag = logTags[logId];
            if (sLogTag == null) {
                sLogTag = "";
            }
            try {
                Log.e(sLogTag, String.format(fmt, args));
            }
            catch (Exception e) {
                Log.e(sLogTag, "LOG_FORMAT_ERROR(e): " + fmt);
            }
        }
    }

    /**
     * エラーログ出力[fmt]（システム全体・Eレベル）.
     * @param fmt ログ文字列（フォーマット）
     * @param args ログ文字列（引数）
     */
    public static void putAppErrorLogF(String fmt, Object... args) {
        putErrorLogF(appErrId, fmt, args);
    }
    public static void putAppDebugLogF(String fmt, Object... args) {
        // Despite the "debug: " prefix, this goes out at error level and is gated by the E flag of
        // ID 255.
        putErrorLogF(appErrId, "debug: " + fmt, args);
    }

    /**
     * 冗長ログ出力[fmt]（モジュール単位・Vレベル）.
     * @param logId ログID
     * @param fmt ログ文字列（フォーマット）
     * @param args ログ文字列（引数）
     */
    public static void putVerboseLogF(int logId, String fmt, Object... args) {
        // Verbose output is gated by the V flag but written with Log.d, so it shows at debug level
        // in logcat.
        if ((logId >= 0) && (logId < logIdCount) && bLogV[logId]) {
            String sLogTag = logTags[logId];
            if (sLogTag == null) {
                sLogTag = "";
            }
            try {
                Log.d(sLogTag, String.format(fmt, args));
            }
            catch (Exception e) {
                Log.e(sLogTag, "LOG_FORMAT_ERROR(d): " + fmt);
            }
        }
    }

    /**
     * デバッグログ出力[fmt]（モジュール単位・Dレベル）.
     * @param logId ログID
     * @param fmt ログ文字列（フォーマット）
     * @param args ログ文字列（引数）
     */
    public static void putDebugF(int logId, String fmt, Object... args) {
        if ((logId >= 0) && (logId < logIdCount) && bLogD[logId]) {
            String sLogTag = logTags[logId];
            if (sLogTag == null) {
                sLogTag = "";
            }

            try {
                // Index 1 of a stack trace built here is the method that called putDebugF, so a
                // call from onCreate logs "onCreate " followed by the message.
                Log.d(sLogTag, new Throwable().getStackTrace()[1].getMethodName() + " " + String.format(fmt, args));
            }
            catch (Exception e) {
                Log.e(sLogTag, "LOG_FORMAT_ERROR(d): " + fmt);
            }
        }
    }
}
