package jp.co.draralor.map;

import android.location.Location;

import jp.co.draralor.common.LatLon;
import jp.co.draralor.libs.maputil.MapUtilJNILib;

/**
 * Null-tolerant wrappers around MapUtilJNILib. Coordinates are passed as mslat/mslon ints.
 */
public class MapUtil extends MapUtilJNILib {
	/**
     * ITRF座標を日本測地系に変換する
     * @param ll ITRF座標
     * @return 日本測地系
     */
	public static LatLon itrf2tokyo(LatLon ll) {
		
		LatLon retval = null;
		if(ll != null) {
			// Filled with lat, lon, height.
			int[] ret = new int[3];
			MapUtilJNILib.itrf2tokyo(ll.mslat(), ll.mslon(), ll.getHeight(), ret);
			retval = new LatLon(ret[0], ret[1]);
			retval.setHeight(ret[2]);
		}
		return retval;
	}

	/**
     * ITRF座標を日本測地系に変換する
     * @param l ITRF座標
     * @return 日本測地系
     */
	public static LatLon itrf2tokyo(Location l) {
		LatLon retval = null;
		
		if(l != null) {
			// Only latitude and longitude are taken from the Location; its altitude is not passed.
			retval = itrf2tokyo(new LatLon(l.getLatitude(), l.getLongitude()));
		}
		return retval;
	}
	
	/**
	 * 日本測地系座標をITRF座標に変換する。
	 * @param ll 日本測地系座標
	 * @return ITRF座標
	 */
	public static LatLon tokyo2itrf(LatLon ll) {
		
		LatLon retval = null;
		if(ll != null) {
			int[] ret = new int[3];
			MapUtilJNILib.tokyo2itrf(ll.mslat(), ll.mslon(), ll.getHeight(), ret);
			retval = new LatLon(ret[0], ret[1]);
			retval.setHeight(ret[2]);
		}
		return retval;
	}
	
	/**
	 * 日本測地系座標をITRF座標に変換する。
	 * @param l 日本測地系座標
	 * @return ITRF座標
	 */
	public static LatLon tokyo2itrf(Location l) {
		LatLon retval = null;
		
		if(l != null) {
			retval = tokyo2itrf(new LatLon(l.getLatitude(), l.getLongitude()));
		}
		return retval;
	}

    /**
     * マップ上の2点間の距離を求める
     * @param p1
     * @param p2
     * @return 距離
     */
	public static double getDistance(LatLon p1, LatLon p2) {
	    // Returns 0 when either point is null, the same result as two equal points.
	    double ret = 0;
	    
	    if(p1 != null && p2 != null) {
	        ret = MapUtilJNILib.getDistance(p1.mslat(), p1.mslon(), p2.mslat(), p2.mslon());
	    }
	    return ret;
	}

	/**
	 * 射影点を求める
	 * @param p 点のマップ座標
         * @param sp ラインの開始点　マップ座標
         * @param ep ラインの終点　マップ座標
         * @return 射影点
	 */
	public static LatLon getProjectionPoint(LatLon p, LatLon sp, LatLon ep) {
	    LatLon ret = null;
	    
	    if(p != null && sp != null && ep != null) {
	        int msl[] = new int[2];
	        MapUtilJNILib.getProjectionPoint(p.mslat(), p.mslon(), sp.mslat(), sp.mslon(), ep.mslat(), ep.mslon(), msl);
	        // The projected point carries sp's index.
	        ret = new LatLon(msl[0], msl[1], sp.getIndex()); // spのインデックスをセットしておく
	    }
	    return ret;
	}
	
	/**
	 * 点とラインとの距離を求める
	 * @param p 点のマップ座標
	 * @param sp ラインの開始点　マップ座標
	 * @param ep ラインの終点　マップ座標
	 * @return 距離
	 */
	public static double getDistanceOfPtToSegline(LatLon p, LatLon sp, LatLon ep) {
	    double ret = 0.0;
	    
	    if(p != null && sp != null && ep != null) {
	        ret = MapUtilJNILib.getDistanceOfPtToSegline(p.mslat(), p.mslon(), sp.mslat(), sp.mslon(), ep.mslat(), ep.mslon());
	    }
	    return ret;
	}
	
	/**
	 * 角度を0-359に正規化する
	 * @param dir 角度
	 * @return 正規化した角度
	 */
	public static int normalizeAngle(int dir) {
		// Example: -30 becomes 330, 725 becomes 5.
		while(dir < 0) {
			dir += 360;
		}
		return dir % 360;
	}
	
	/**
	 * True when the signed difference, in (-180, 180], is strictly under delta. Example: dir 10,
	 * base 350 gives 20, so delta 30 returns true.
	 */
	public static boolean checkAngleRange(int dir, int base, int delta) {
		int dif = dir - base;
		dif = normalizeAngle(dif);
		if(dif > 180) {
			dif = dif - 360;
	    }
		int absDif = Math.abs(dif);
		return(absDif < delta);
	}
	
    /**
     * 太陽の軌道を求める
     * @param p
     * @param time 時刻
     * @return 太陽の位置　0 = 高度(度）; 1 = 方位角(度）
     */
	public static float[] getSunPosition(LatLon p, long time) {
	    // Returns null when p is null.
	    float[] ret = null;
	    
	    if(p != null) {
	        ret = new float[2];
	        MapUtilJNILib.getSunPosition(p.mslat(), p.mslon(), time, ret);
	    }
	    return ret;
	}
	
	/**
	 * 1 degree is 3,600,000 ms of arc; the cast truncates toward zero. Example: 35.5 gives
	 * 127800000.
	 */
	public static int deg2msec(double deg) {
	    double msec = deg * (3600.0 * 1000.0);
	    
	    return (int) msec;
	}
	
    public static double msec2deg(int msec) {
        double deg = 0.0;
        deg = msec / (3600.0 * 1000.0);
        return deg;
    }
}
