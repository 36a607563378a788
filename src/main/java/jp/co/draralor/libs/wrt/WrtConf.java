package jp.co.draralor.libs.wrt;

/**
 * Fixed thresholds for walking guidance, in metres. WALK_SPEED of 4000 m/h is about 66.7 m per
 * minute.
 */
public class WrtConf {

	public static final int START_OF_ROUTE_DIST		= 30;		// 距離(m) ルート始端から何m以内なら始端スポットとみなすか(面スポット対応用)
	public static final int END_OF_ROUTE_DIST		= 30;		// 距離(m) ルート終端から何m以内なら終端スポットとみなすか(面スポット対応用)
	public static final int GUIDE_NEAR_DIST			= 30;		// 距離(m) ガイド中にマッチングをとる距離 分岐の前後何mまで及ぶか
	public static final int NEAR_ROUTE_DIST			= 20;		// 距離(m) 現在地からこの距離以内にルートが引いてあったら出発地とみなし、リルート対象外となる
	public static final int CURRENT_LOCATION_DEPARTURE_DIST	= 30;	// 距離(m) 現在地を出発地に前提としたときのルート距離に誤差をみる距離。 ゴールからこの距離以下の場合ルートと一致とみなす

	public static final int WALK_SPEED				= 4000;		// 速さ(m/h) 徒歩の速さ

	public static final int RUN_TOO_FAST			= 20;		// 距離(m) この距離以上ルートをオーバーしたら「走り過ぎ」とみなす

	public static final int OUT_OF_ROUTE_DIST		= 50;		// 距離(m) ルートからこの距離以上離れたなら「ルート外」とみなす
	public static final int OUT_OF_ROUTE_TIME		= 0;		// ルート外とみなすのに前提となる条件
	/**
	 * Both values are 0, so this rule holds; keep it when changing either one.
	 */
	public static final int OUT_OF_ROUTE_NAVISTOP_TIME = 0;		// ナビストップとみなすのに前提となる時間。OUT_OF_ROUTE_TIME以上でなければならない。

	public static final int GUIDE_NEXT_LINK_DIST	= 0;		// マッチング距離 標準値 このロケ情報のスポットが次のリンク上にあれば、次のリンクとみなす(一番近い点になくても)
}
