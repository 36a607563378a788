package jp.co.draralor.libs.maputil;

/**
 * JNI bindings: every method is static native and runs in the "maputiljni" library, so nothing
 * here can be stepped through in Java.
 */
public class MapUtilJNILib {

	static {
		// Runs once when the class is first used. If the library cannot be loaded, class
		// initialization fails and every later call into this class throws.
		System.loadLibrary("maputiljni");
	}

	/**
	 * 指定座標と線分の交点を求める
	 * 
	 * @param 指定座標　緯度
	 * @param 指定座標　経度
	 * @param 始点　緯度
	 * @param 始点　経度
	 * @param 終点　緯度
	 * @param 終点　経度
	 * @param OUT 交点座標
	 * @return ≠-11，交点あり、　＝-11，交点なし
	 */
	public static native int getProjectionPoint(int lat, int lon, int startPointLat, int startPointLon,
			int endPointLat, int endPointLon, int[] middle);

	/**
	 * 指定座標と線分までの距離を求める
	 * 
	 * @param 指定座標　緯度
	 * @param 指定座標　経度
	 * @param 始点　緯度
	 * @param 始点　経度
	 * @param 終点　緯度
	 * @param 終点　経度
	 * @return 線分から指定座標までの距離
	 */
	public static native float getDistanceOfPtToSegline(int pt_lat, int pt_lon, int s_lat, int s_lng, int e_lat,
			int e_lng);

	/**
	 * 緯度経度座標からの距離を求める
	 *
	 * @param before_lat  開始緯度
	 * @param before_lon  開始経度
	 * @param after_lat   終了緯度
	 * @param after_lon   終了経度
	 * @return before_lat/before_lon.から after_lat/after_lon までの距離
	 */
	public static native float getDistance(int before_lat, int before_lon, int after_lat, int after_lon);

	/**
	 * 緯度経度座標の太陽の位置を求める
	 *
	 * @param lat           緯度(ミリ秒)
	 * @param lon           経度(ミリ秒)
	 * @param time          epochミリ秒
	 * @param result_list   (IN)セット済みなら上書きする場合 (OUT)結果:太陽の赤緯(*1000)/時角(*1000)
	 */
	public static native void getSunPosition(int lat, int lon, long time, float[] result_list);

	/**
	 * 座標変換（日本測地系　⇒　世界測地系）
	 * 
	 * @param in_lat　入力座標　緯度
	 * @param in_lon　入力座標　経度
	 * @param in_height	　入力座標　楕円体高
	 * @param 出力座標
	 */
	public static native int tokyo2itrf(int in_lat, int in_lon, int in_height, int out_pos[]);

	/**
	 * 座標変換（世界測地系　⇒　日本測地系）
	 * 
	 * @param in_lat　入力座標　緯度
	 * @param in_lon　入力座標　経度
	 * @param in_height	　入力座標　楕円体高
	 * @param 出力座標
	 */
	public static native int itrf2tokyo(int in_lat, int in_lon, int in_height, int out_pos[]);
	
	/**
	 * jni version を返す
	 * @return jni version
	 */
	public static native int getVersion();

}
