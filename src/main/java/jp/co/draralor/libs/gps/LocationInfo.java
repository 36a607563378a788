/*
 * Holds one location sample: a position, type flags, a packed level int whose top byte is the
 * provider code, the time the sample was created, and satellite status text. isFake and
 * isFloorMapAvailable decode the provider from that top byte, and the floor-map check also
 * requires the sample to be under a minute old.
 */
package jp.co.draralor.libs.gps;

import jp.co.draralor.common.LatLon;

public class LocationInfo {

	public static final int INFO_LOCATION = 	0x01;
	public static final int INFO_PROJECTION = 	0x02;
	
	//	Provider
	public static final int PROVIDER_UNKNOWN = 	0;
	public static final int PROVIDER_GPS = 		1;
	public static final int PROVIDER_NW = 		2;		//	NW : Networkの略
	public static final int PROVIDER_GOOGLE = 	3;
	public static final int PROVIDER_FAKE = 	4;
	public static final int PROVIDER_FMAP =     5;
	/**
	 * Already shifted into the top byte, so it can be used directly as a level value.
	 */
	public static final int LEVEL_FAKE = 		PROVIDER_FAKE << 24;
	public static final int LEVEL_FMAP =        PROVIDER_FMAP << 24;
	public static final int LEVEL_GOOGLE = 		PROVIDER_GOOGLE << 24;
	
	private int locType = 0;
	/**
	 * May be null; GpsSaveHelper writes "- -" in that case.
	 */
	private LatLon latlon;
	private long recordTime = 0;
	private int gpsLevel = 0;	//	24-31bit:受信機種別
	private String sateStats;
	
	public LocationInfo(LatLon pos, int LocType, int level){
		latlon = pos;
        this.locType = LocType;
        gpsLevel = level;
        // Stamped at creation; setRecordTime can overwrite it.
        recordTime = System.currentTimeMillis();
	}
	
	public LatLon getLatLng(){
		return latlon;
	}

	public long getRecordTime(){
		return recordTime;
	}
	
	public int getGpsLevel(){
		return gpsLevel;
	}
	
	public boolean isFake(){		return ((gpsLevel >> 24) == PROVIDER_FAKE);	}

	public int getInfo(){		return locType;	}
	
    public String getSatelliteStats(){      return sateStats;   }
	
	public boolean isFloorMapAvailable(){
		if((gpsLevel >> 24) != PROVIDER_FMAP){
			return false;
		}else{
			long t = System.currentTimeMillis();
			// Example: a sample 59,999 ms old returns true, and one 60,000 ms old returns false.
			if((t - recordTime) < (1000 * 60)){
				return true;
			}else{
				return false;
			}
		}
	}

	public void setRecordTime(long millisec){
		recordTime = millisec;
	}
	
	public void setSatelliteStats(String stat){
	    sateStats = stat;
	}
}
