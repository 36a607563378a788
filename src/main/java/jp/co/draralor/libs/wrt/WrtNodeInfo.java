package jp.co.draralor.libs.wrt;

import jp.co.draralor.common.LatLon;
import jp.co.draralor.map.MapUtil;

/**
 * WRTライブラリのノードデータクラス
 *
 */
public class WrtNodeInfo {
	public static final int TYPE_DEF           				= -1;
	public static final int TYPE_STATION_EXIT  				= 1;
	public static final int TYPE_NEXT_ROOF     				= 2;
	public static final int TYPE_NEXT_CROSS    				= 3;
	public static final int TYPE_OTHER                      = 4;

	private int nodeNo = -1;				                /**連続ノード番号*/
	private int nodeType = TYPE_DEF;							    /**駅接続ノード種別 TYPE_DEF*/
	private LatLon latlng = null;          				    /*座標クラス 座標*/

	public WrtNodeInfo(String data)
	{
		nodeNo = -1;					                    /**連続ノード番号*/
		nodeType = TYPE_DEF;							    /**駅接続ノード種別 TYPE_DEF*/
		latlng = null;          				    		/*座標クラス 座標*/

		// Parses "number,lat,lon,type" with at least four fields. lat and lon are integers in the
		// unit MapUtil.msec2deg converts to degrees. An unknown type letter leaves TYPE_DEF.
		String[] tks = data.split(",", -1);
		nodeNo = Integer.parseInt(tks[0]);
		double latdeg = MapUtil.msec2deg(Integer.parseInt(tks[1]));
		double lontdeg = MapUtil.msec2deg(Integer.parseInt(tks[2]));
		// The node number is also carried into the LatLon.
		latlng = new LatLon(latdeg, lontdeg, nodeNo);
		String nodetype = tks[3];
		switch (nodetype) {
		case "X":
			nodeType = TYPE_STATION_EXIT;
			break;
		case "R":
			nodeType = TYPE_NEXT_ROOF;
			break;
		case "C":
			nodeType = TYPE_NEXT_CROSS;
			break;
		case "-":
			nodeType = TYPE_OTHER;
			break;
		}
	}

	/**
	 * 初期化
	 */
	public void clear()
	{
		// Resets to 0, not to the -1 and TYPE_DEF used by the constructor.
		nodeNo = 0;				                    /**連続ノード番号*/
		nodeType = 0;							    /**駅接続ノード種別*/
		latlng = null;          				    	/*座標クラス 座標*/
	}

	/**
	 * 連続ノード番号
	 * @return -1
	 */
	public int getNo()
	{
		return nodeNo;
	}

	/**
	 * 連続ノード番号
	 * @param no 新しい値
	 */
	public void setNo(int no)
	{
		nodeNo = no;
	}

	/**
	 * 駅接続ノード種別
	 * @return TYPE_DEF = -1
	 */
	public int getNodeType()
	{
		return nodeType;
	}

	/**
	 * 駅接続ノード種別
	 * @param type 新しい値
	 */
	public void setNodeType(int type)
	{
		nodeType = type;
	}

	/**
	 * 座標
	 * @return  座標
	 */
	public LatLon getLatLng()
	{
		return latlng;
	}

	/**
	 * 座標
	 * @param latlng 座標
	 */
	public void setCoordinate(LatLon latlng)
	{
		this.latlng = latlng;
	}

	/**
	 * 緯度
	 * @return 緯度
	 */
	public double getLat()
	{
		// A node without coordinates reports 0, so getLatMsec and getLonMsec then give
		// deg2msec(0).
		if(latlng != null)
		{
			return latlng.lat();
		}

		return 0;
	}

	/**
	 * 経度
	 * @return 経度
	 */
	public double getLon()
	{
		if(latlng != null)
		{
			return latlng.lon();
		}

		return 0;
	}

	/**
	 * 緯度ミリsec
	 * @return 緯度ミリsec
	 */
	public int getLatMsec()
	{
		return MapUtil.deg2msec(getLat());
	}

	/**
	 * 経度ミリsec
	 * @return 経度ミリsec
	 */
	public int getLonMsec()
	{
		return MapUtil.deg2msec(getLon());
	}
}
