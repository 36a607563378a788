/*
 * Declares the Java entry points of a native map engine loaded from the vmapjni library, together
 * with the integer and char codes exchanged with it. The native methods cover setup, loading
 * configuration and map data from ByteBuffers and Bitmaps, rendering, moving, zooming and
 * rotating, coordinate conversion, highlights, flags, pins, position history and paths. Every
 * method is static and native, so all calls share the single native state behind the library. The
 * constants group render bit flags, attribute codes, bitmap and flag type characters, return and
 * load states, and point kinds.
 */
package jp.co.draralor.libs.vmap;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * The class holds no instance state; the constructor is never needed because every member is
 * static.
 */
public class VMapJNILib {

	static {
		// Runs once, when the class is first initialised, so the native library is loaded before
		// any native method here is called; a missing library fails at that point.
		System.loadLibrary("vmapjni");
	}

	// Native 定義
	// -- Initialize --//
	public static native void initLib(Object activity, int renderwidth, int renderheight, float zoom_level);// 初期化

	public static native void setScreen(int renderwidth, int renderheight, int matrix);

	public static native void setViewport(int left, int top, int right, int bottom);

	public static native int getVersion();
	// -- Loader --//
	public static native int loadMapConfig(ByteBuffer buf, int buflen);// iniの設定を読込む

	/**
	 * Each loader receives a direct byte range plus its length in buflen, so the caller must keep
	 * buflen within the buffer's capacity.
	 */
	public static native int loadMapDef(int id, ByteBuffer buf, int buflen);// 子BMPの定義ファイルの読込

	/**
	 * The int arrays and Bitmap are supplied by the caller, so the caller owns and allocates them.
	 */
	public static native void setTexture(int size_code, int type_code, int newWidth, int newHeight, int[] subsize, int[] subicon, int[] filesize, Bitmap bmp);// マップチップデータ

	// -- Map Data --//
	public static native boolean loadMapData(int mapno, int totalMem, int sizeX, int sizeY, Bitmap bmp,
			ByteBuffer buf, int buflen);// マップデータ

	/**
	 * The caller supplies color_index, so its length must fit whatever the native side writes.
	 */
	public static native void getMapColorIndex(int[] color_index);// 色インデックスの取得

	// -- Draw Map --//
	public static native int createMapImage(int width, int height, int[] buffer);// マップ描画

	public static native void renderMap();// マップ描画

	public static native void renderMapEx(int flag1, int flag2);// マップ描画
	// -- Move Map --//

	public static native void setMapFontSize(float fsize);// マップの文字サイズ変更

	public static native int moveMap(float lat, float lng, float move_x, float move_y);// マップ移動

	public static native int moveMapByLL(int lat, int lng, float show_x);// マップ座標に移動

	public static native float getMapValue(int type);// 指定した種類の値を型を取得する

	public static native void setLibConfig(int type, int val, int zoomMenuLat);// 動作状態を設定する

	public static native float setZoom(int type, float zoom_level);// ズーム倍率変更

	public static native float rotateMap(int type, float rotate);// 地図回転

	public static native float rotateMapX(int type, float rotate);// 地図回転

	// -- Touch Map --//
	public static native void getLLPosition(float x, float y, int[] position);// 画面の緯度経度を求める

	public static native void getScreenPosition(int lat, int lng, float[] position);// 緯度経度の画面上の座標値を求める

	public static native void clearHighlightStrings();// 文字列ハイライトの消去

	/**
	 * text and subtext are raw bytes, so the caller must encode them in the character set the
	 * native side expects.
	 */
	public static native void setHighlightString(int string_id, int textalign, byte[] text, byte[] subtext);// 文字列ハイライトの設定

	public static native void setFlag(char type, int flag_id, int pos_x, int pos_y);// 位置指定フラグ描画

	public static native void clearFlag(char type);// 位置指定フラグ消去

	public static native void setIcons(char type, int size_code, Bitmap bitmap);// 追加マーカーイメージの設定

	public static native void setPointPin(char type, int pin_id, int lat, int lng, int zoom_level);// 位置指定を設定

	public static native void clearPointPins(char type);// 全位置指定を消去

	public static native int getIconId(float fx, float fy, float zoom_level);// 指定位置のアイコンIDを取得

	// -- Save Image --//
	public static native int saveMapFile(String filename);// マップを保存する

	public static native int getCharSet();

	// -- 位置履歴 --//
	public static native void setPosHistory(int[] pos); // 位置履歴を設定

	public static native void clearPosHistory(); // 位置履歴を消去

	// -- パス挿入 --//
	public static native void setPath(int[] path); // パスを設定する

	public static native void setPathAttr(int type, int attr1, int attr2, int attr3); // パスの属性を設定する

	public static native void clearPath(); // パスを消去する

	public static native void adjustMapToPath(int nBottom, int nTop, int nLeft, int nRight, boolean fFit); // パスから全体が収まるズームを計算し設定する

	// -- 角度 --//
	public static native float getAngleByLL(int ll1, int ll2, int gl1, int gl2); // 緯度経度から角度を求める

	// **********************************************************//
	// 描画フラグ定義
	public static final int VMAP_RENDER_FLAG_SHAPE_A = 0x00000001; // 長方形線種1
	/**
	 * Single-bit flags meant to be OR-ed together; they leave gaps between values, such as 0x8 and
	 * 0x800.
	 */
	public static final int VMAP_RENDER_FLAG_SHAPE_B = 0x00000002; // 長方形線種2
	public static final int VMAP_RENDER_FLAG_ICON = 0x00000010; // マップアイコン
	public static final int VMAP_RENDER_FLAG_STRING = 0x00000020; // 文字列
	public static final int VMAP_RENDER_FLAG_SUBWAY_LINE = 0x00000040; // 鉄道線
	public static final int VMAP_RENDER_FLAG_SUBWAY_STATION = 0x00000080; // 駅
	public static final int VMAP_RENDER_FLAG_START = 0x00000100; // 出発点
	public static final int VMAP_RENDER_FLAG_GOAL = 0x00000200; // 目的地点
	public static final int VMAP_RENDER_FLAG_LOCATION = 0x00000400; // 現在地
	public static final int VMAP_RENDER_FLAG_PINS = 0x00001000; // ピン
	public static final int VMAP_RENDER_FLAG_PATH = 0x00002000; // 経路
	public static final int VMAP_RENDER_FLAG_OUTSIDE = 0x00004000; // 背景
	public static final int VMAP_RENDER_FLAG_PATH_TRIM = 0x00200000; // 経路を外す
	public static final int VMAP_RENDER_FLAG_PATH_RMSTR = 0x00400000; // 経路まわりの文字描画を外す
	public static final int VMAP_RENDER_FLAG_PATH_RMROAD = 0x00800000; // 経路まわりの道路線種を外す
	public static final int VMAP_RENDER_FLAG_LOADDATA = 0x00100000; // データ読み込みエリアを外す
	/**
	 * Equals START | GOAL | LOCATION (0x100 | 0x200 | 0x400).
	 */
	public static final int VMAP_RENDER_FLAG_FLAGS = 0x00000700; // 出発点、目的点、現在地

	/**
	 * 0x80000000 is the sign bit, so this constant is negative as a Java int.
	 */
	public static final int VMAP_RENDER_FLAG_NODEBUGLINE_PL = 0x80000000;
	public static final int VMAP_RENDER_FLAG_NODEBUGLINE_TX = 0x40000000;

	/**
	 * -1 has every bit set, so it includes every flag above, the two debug-line bits among them.
	 */
	public static final int VMAP_RENDER_FLAG_ALL = (-1);

	// **********************************************************//
	// 地図属性定義
	public static final int VMAP_RAIL_LINEWIDTH = 1101; // 鉄道線の太さ
	/**
	 * Codes are grouped by thousands, and within the same thousand they differ in the last digits.
	 */
	public static final int VMAP_ROAD_LINEWIDTH = 1201; // 道路線の太さ
	public static final int VMAP_PATH_LINEWIDTH = 1301; // 経路線の太さ
	public static final int VMAP_PATHAREA_WIDTH = 1302; // 経路エリアの幅
	public static final int VMAP_PATHOUTSIDE_COLORALPHA = 1311; // 経路エリア外の透明パラメータ

	public static final int VMAP_MAPICON_SIZE = 8001; // アイコンサイズ
	public static final int VMAP_STATIONICON_M_SIZE = 8002; // 中サイズ
	public static final int VMAP_STATIONICON_S_SIZE = 8003; // 小サイズ

	public static final int VMAP_RENDER_CONFIG = 9001; // 描画設定
	public static final int VMAP_MIN_ZOOM = 9002; // 最小ズーム倍率
	public static final int VMAP_MAX_ZOOM = 9003; // 最大ズーム倍率
	/**
	 * MAX_NAVI_ZOOM is 9005 and MIN_NAVI_ZOOM is 9004, so the declaration order does not match the
	 * numeric order.
	 */
	public static final int VMAP_MAX_NAVI_ZOOM = 9005; // 最大ナビズーム
	public static final int VMAP_MIN_NAVI_ZOOM = 9004; // 最小ナビズーム
	public static final int VMAP_BORDER_ZOOM_TILE = 9006; // タイル化境界
	public static final int VMAP_BORDER_ZOOM_STATION_ICON = 9007; // 通路アイコンのズーム境界
	public static final int VMAP_NAVI_STR_MARGIN = 9008;

	public static final int VMAP_DEBUG_LOADDATA = 9901;

	// **********************************************************//
	public static final char BMPTYPE_I = 'I'; // 2バイトコード地図アイコン
	/**
	 * Declared as char, the same type as the type parameter of setIcons, setFlag and setPointPin.
	 */
	public static final char BMPTYPE_F = 'F'; // 2バイトコード地図完成アイコン
	public static final char BMPTYPE_H = 'H'; // メッシュ模様、カーソル、丸ゴン等
	public static final char BMPTYPE_M = 'M'; // 文字
	public static final char BMPTYPE_X = '-'; // タイルのみ
	/**
	 * These are bit-style values (1 and 2), and getCharSet returns an int of the same type for
	 * comparison.
	 */
	public static final int VMAP_CHARSET_SJIS = 0x01;
	public static final int VMAP_CHARSET_UTF8 = 0x02;

	// **********************************************************//
	// libVMapJNI
	// 関数getMapValueの値定義
	public static final int VALUETYPE_ZOOM = 0x01; // ズーム倍率
	public static final int VALUETYPE_ANGLE = 0x02; // 角度

	// 関数setZoomの値定義
	public static final int ZOOMTYPE_LEVEL = 0;
	/**
	 * LEVEL and RATIO are the two values defined here for setZoom's type argument.
	 */
	public static final int ZOOMTYPE_RATIO = 1;

	// 関数setFlagの値定義
	public static final char FLAGTYPE_S = 'S'; // 検索
	public static final char FLAGTYPE_G = 'G';
	public static final char FLAGTYPE_C = 'C'; // 現在地
	public static final int FLAGOPT_0 = 0x00; // n分目、サービス・エリア誘導なし
	public static final int FLAGOPT_1 = 0x01; // n分目、サービス・エリア誘導あり

	// 関数setLibConfig 引数
	public static final int BASETYPE_0 = 0; // サブCardを読み込む
	public static final int BASETYPE_1 = 1; // 標準基本地図を読み込まない

	// 戻り値
	// parser error code
	public static final int RESULT_SUCCESS = 0x0000;
	/**
	 * RESULT_ERR, STATE_ERROR_RETRY and NO_POINT all equal -1, so a value's meaning depends on
	 * which group the caller expects.
	 */
	public static final int RESULT_ERR = (-1);
	public static final int RESULT_CLEAR_CACHE = 0x0001;
	// 読込状態
	public static final int STATE_ERROR_RETRY = (-1); // 読み出しエラーだがトライされていないのでトライするべし
	/**
	 * Error states are negative and progress states positive, so a sign check separates failures
	 * from loading or completion.
	 */
	public static final int STATE_ERROR_NO_RETRY = (-2); // 読み出しエラー、トライのしすぎなので対応
	public static final int STATE_LOADING = (1);
	public static final int STATE_COMPLETION = (2);

	// 現在地関連定義
	public static final int NO_POINT = (-1);
	/**
	 * Point kinds run from -1 (none) up to 6, in the order declared here.
	 */
	public static final int START_POINT = 0;
	public static final int END_POINT = 1;
	public static final int CURRENT_POINT = 2; // 現在地
	public static final int CURRENT_ERR_POINT = 3; // 現在地(ディスパッチエラー点)
	public static final int CURRENT_AREA = 4;
	public static final int CURRENT_ARROW1 = 5; // 経路変更点
	public static final int CURRENT_ARROW2 = 6;

	// 動的色変更データ用
	public static final int LINETYPE_1 = 1;
	public static final int LINETYPE_2 = 2;
	public static final int LINETYPE_3 = 3;

	// 文字コード設定
	public static String charSetName = "Shift-JIS";

}
