/*
 * Declares static native entry points into the poisearchjni library, which is loaded when the
 * class is first initialized, so any use of the class fails if that load fails. PoiDataUtils calls
 * getUpdatedFileNames and loadUpdatedFiles to apply data updates and uses the POI_* sizes to read
 * the definition header.
 */
package jp.co.draralor.libs.poisearch;

/**
 * JNIラッパー
 */
public class PoiSearchJNILib {
    public static final int DKIND_STATION = 1, DKIND_BUSSTOP = 2, DKIND_SPOT = 3;

    /**
     * Definition header layout: a 2-byte key, then a 4-byte time starting at byte offset 3.
     */
    public static final int POI_KEY_SIZE = 2, POI_DATE_OFS = 3, POI_DATE_SIZE = 4;  // POI

    public static String charSetName = "Shift-JIS";

    static {
        // loadLibrary throws UnsatisfiedLinkError if the library is not found, which fails class
        // initialization.
        System.loadLibrary("poisearchjni");
    }

    public static native int doError();

    public static native int getVersion();

    public static native int initLib(Object contxt, byte[] name_dir);

    // 解放
    public static native int releaseLib();

    // 駅コードから駅出口検索
    public static native int findStaExitByStaCode(int stcode, int apv, byte[][] mcd, int[][] sarea);

    // 緯度経度から駅出口検索
    public static native int findStaExitByLL(int ms_lat, int ms_lon, int apv, byte[][] mcd, int[][] sarea);

    // 定義ファイルから更新データ一覧を取得
    public static native int getUpdatedFileNames(byte[] uf_poi, int iz_key, byte[] namearray);

    // 更新データを一斉反映
    public static native int loadUpdatedFiles();

    // 検索処理
    public static native int searchByLL(int kind, int tp, int[] area, int apv, int code, int ms_lat, int ms_lon, byte[][] d_mcd, int[][] d_sts);

    public static native int searchByName(int kind, int tp, int[] area, int apv, byte[] key, int code, byte[][] d_mcd, int[][] d_sts);

    public static native byte[] prefCodeToName(int code);

    public static native int prefNameToCode(byte[] nm);

    public static native int prefCodeToAreaCode(int prefCode);
}
