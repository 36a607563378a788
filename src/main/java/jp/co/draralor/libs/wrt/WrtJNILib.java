/*
 * Loads the native library wrtjni when the class is first initialized and declares native entry
 * points that pass raw byte arrays in and out. It also holds shared constants: bracketed guide
 * keys, language codes 1 to 5, and configuration key and value strings. Calling any native method
 * runs the static initializer first, so a missing library shows up there as an
 * UnsatisfiedLinkError.
 */
package jp.co.draralor.libs.wrt;

public class WrtJNILib {

    static {
        System.loadLibrary("wrtjni");  // ネイティブライブラリ名
    }

    public static final String G_KEY_COURSE_F = "[COURSE_F]";  //前方へ
    public static final String G_KEY_COURSE_RF = "[COURSE_RF]"; //右前方
    public static final String G_KEY_COURSE_R = "[COURSE_R]";  //右側へ
    public static final String G_KEY_COURSE_RB = "[COURSE_RB]"; //右後方
    public static final String G_KEY_COURSE_B = "[COURSE_B]";  //後方へUターン
    public static final String G_KEY_COURSE_X = "[COURSE_X]";  //折り返す
    public static final String G_KEY_COURSE_LB = "[COURSE_LB]";  //左後方
    public static final String G_KEY_COURSE_L = "[COURSE_L]";  //左側へ
    public static final String G_KEY_COURSE_LF = "[COURSE_LF]";  //左前方

    public static final String G_KEY_COURSE_END = "[COURSE_END]";  //目的地

    public static final String G_KEY_CROSS_S = "[CROSS_S]";  //分かれ道や交差点
    public static final String G_KEY_CROSS_E = "[CROSS_E]";  //交差点

    public static final String G_KEY_EXIT_NAME_S = "[EXIT_S]";//出口情報
    public static final String G_KEY_EXIT_NAME_E = "[EXIT_E]";//出口情報

    public static final String G_KEY_LANDMARK_S = "[LANDMARK_S]";//ランドマーク
    public static final String G_KEY_LANDMARK_E = "[LANDMARK_E]";//ランドマーク

    public static final String G_KEY_TOTAL_DISTANCE = "[TOTAL_DISTANCE]";//総距離
    public static final String G_KEY_TOTAL_TIME_BY_WALK = "[TOTAL_TIME_BY_WALK]";//徒歩の所要時間
    public static final String G_KEY_DISTANCE = "[DISTANCE]";//距離

    public static final int LANG_EN=1;
    public static final int LANG_JA=2;
    public static final int LANG_ZH_CN=3;
    public static final int LANG_ZH_TW=4;
    public static final int LANG_KO=5;

    /**
     * Public and not final, so any caller can reassign it.
     */
    public static String charSetName ="UTF-8";

    public static final String CONFIG_GUIDE_SYMBOL = "guide_symbol";
    public static final String CONFIG_VAL_YES = "yes";
    public static final String CONFIG_VAL_NO = "no";

    public static native byte[] getTestString(int isEnglish, byte[][] command);

    public static native void initLib(Object context);

    /**
     * Takes a command number and an input byte buffer, and returns an int alongside whatever the
     * native side writes into outbuf.
     */
    public static native int getRouteInfo(int jni_command, byte[] inbuf, byte[][] outbuf);
    /**
     * Sets a configuration entry, such as CONFIG_GUIDE_SYMBOL with CONFIG_VAL_YES or
     * CONFIG_VAL_NO, passed as bytes.
     */
    public static native int setLibConfig(byte[] key,byte[] value);

    public static native int getVersion();

}
