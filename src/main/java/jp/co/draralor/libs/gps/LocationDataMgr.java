/*
 * Keeps process-wide static location state: a list of every LocationInfo added, a thinned history
 * of positions, and a slot for the last GPS location. addLocationHistory appends each entry to the
 * full list. For entries that are not fake, it also records the position when at least 10 seconds
 * have passed since the last recorded point and the new point is at least 10 metres from it,
 * keeping at most 120 points. getPosHist returns the history as a new array, or null if nothing
 * was added since the previous call that asked for this. None of the members is synchronized.
 */
package jp.co.draralor.libs.gps;

import java.util.ArrayList;

import jp.co.draralor.common.LatLon;
import jp.co.draralor.map.MapUtil;

public class LocationDataMgr {

	/**
	 * Holds every added entry, in order, until init clears it; GPSService reads its last element
	 * as the newest location.
	 */
	private static final ArrayList<LocationInfo> locationList = new ArrayList<LocationInfo>();
	private static LocationInfo lastGpsLocation = null;
    private static final ArrayList<LatLon> posHist = new ArrayList<LatLon> ();
    private static long posHistLastTime = 0;
    private static int posHistInterval = 10000;	//	10秒。10秒以内の2点間は、同じとみなす。
    private static int posHistMax = 120;		//	内部に保持する履歴の最大件数。
    /**
     * Minimum distance, in metres, between consecutive history points.
     */
    private static int getPosHistMinDist = 10;
    private static long posHistLastGetTime = 0; 

	protected static void init(){
		locationList.clear();
		posHist.clear();
		lastGpsLocation = null;
	}

	protected static void addLocationHistory(LocationInfo loc){
		locationList.add(loc);
		if(!loc.isFake()){
			long msTime = System.currentTimeMillis();
			// Example: if the last point was recorded at time T, a fix at T+9 s is skipped and a
			// fix at T+10 s is considered.
			if(msTime >= posHistLastTime + posHistInterval){
			    LatLon latlng = loc.getLatLng();
			    if(posHist.size() > 0){
			        // The cast truncates, so 9.9 m becomes 9 and the point is skipped;
			        // posHistLastTime is not updated, so the next fix is tested again.
			        int meter = (int)MapUtil.getDistance(posHist.get(posHist.size()-1), latlng);
			        if(meter < getPosHistMinDist){
			            latlng = null;  //	前回とほとんど変わらない場合は、記録しない
			        }
			    }
			    if(latlng != null){
			        posHistLastTime = msTime;
			        posHist.add(latlng);
			        // When the 121st point is added, the oldest one is removed.
			        if(posHist.size() > posHistMax){
			            posHist.remove(0);
			        }
			    }
			}
		}
	}
	
	protected static LatLon[] getPosHist(boolean nullIfPrevSame){
	    // posHistLastTime changes only when a point is added, so equal times mean the history has
	    // not changed since the last read.
	    if(nullIfPrevSame && (posHistLastGetTime == posHistLastTime)) return null;
	    posHistLastGetTime = posHistLastTime;
	    return posHist.toArray(new LatLon[posHist.size()]);
	}

	protected static LocationInfo getLastLocationInfo(){
		if(locationList.size() > 0){
			return locationList.get(locationList.size()-1);
		}else{
			return null;
		}
	}
	
	protected static void setLastGpsLocationInfo(LocationInfo loc){
		lastGpsLocation = loc;
	}

	protected static LocationInfo getLastGpsLocationInfo(){
		return lastGpsLocation;
	}
	
	protected static LatLon getLastLatLng(){
		LocationInfo locinf = getLastLocationInfo();
		if(locinf != null){
			return locinf.getLatLng();
		}else{
			return null;
		}
	}
	
	protected static LocationInfo getSecondLastLocationInfo(){
		if(locationList.size() >= 2){
			return locationList.get(locationList.size()-2);
		}else{
			return null;
		}
	}

	protected static long getLastRecordTime(){
		LocationInfo info = getLastLocationInfo();
		if(info != null){
			return info.getRecordTime();
		}
		// -1 means that no location has been recorded.
		return -1;
	}
}
