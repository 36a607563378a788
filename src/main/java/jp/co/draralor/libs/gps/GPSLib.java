package jp.co.draralor.libs.gps;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import jp.co.draralor.common.LatLon;
import jp.co.draralor.common.utils.LogEx;
import jp.co.draralor.map.MapUtil;

/**
 * Entry point for the app's position. Fixes come from the fused provider (GoogleLocationService)
 * or, when Google Play services can't connect, from the platform GPS run by GPSService. Each fix
 * is converted to the Tokyo datum, kept in LocationDataMgr and passed to the Receiver.
 */
public class GPSLib {

    /** Broadcast by GPSService when the newest fix is more than 5 s old. */
    public static final String INTENT_LOCATION_TIMEOUT = "jp.co.draralor.libs.gps.LOCATION_TIMEOUT";

    /** onGpsReceive status: a new position. */
    private static final int STATUS_LOCATION = 1;
    /** onGpsReceive status: no new position for more than 5 s. */
    private static final int STATUS_TIMEOUT = 2;

    public static String LOG_DIR = null;
    public static int LOG_AVAIL_DAYS = 7;

    public interface Receiver {
        void onGpsReceive(int status, LatLon loc);
    }

    private static int logId;
    private static boolean saveLog = false;
    private static GpsSaveHelper saveHelper = null;
    private static Receiver receiver = null;
    private static BroadcastReceiver timeoutReceiver = null;
    private static GoogleLocationService googleService = null;
    /** Set once the fused provider has failed; from then on the platform GPS is used. */
    private static boolean googleFailed = false;
    /** True while simulated positions are fed by setFakeLoc. */
    private static boolean fakeMode = false;

    public static void setLogId(int id){
        logId = id;
        GPSService.logId = id;
        GoogleLocationService.logId = id;
    }

    public static void setGPSLogEnv(boolean save, String logDir, int availDays){
        saveLog = save;
        LOG_DIR = logDir;
        LOG_AVAIL_DAYS = availDays;
    }

    public static void startSaveLog(Context c){
        saveHelper = GpsSaveHelper.getInstance(c);
        saveHelper.start();
    }

    public static void stopSaveLog(Context c){
        GpsSaveHelper.getInstance(c).stop();
    }

    /**
     * Null while no GPS log is written or nothing has been logged yet.
     */
    public static String getSaveLogFileName(Activity act){
        if(!saveLog || saveHelper == null) return null;
        return saveHelper.getFiltName();
    }

    public static boolean isGPSEnable(Context c){
        LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Sets the receiver for positions and timeouts. The activity is what the fused provider
     * connects with. The timeout broadcast is registered on the application context, which
     * closeReceiver is given.
     */
    public static void openReceiver(Activity act, Receiver r){
        receiver = r;
        if(googleService == null){
            googleService = new GoogleLocationService(act);
        }
        if(timeoutReceiver == null){
            timeoutReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    LogEx.putLogF(logId, "GPSLib: location timeout.");
                    if(receiver != null){
                        receiver.onGpsReceive(STATUS_TIMEOUT, getLastLoc());
                    }
                }
            };
            IntentFilter filter = new IntentFilter(INTENT_LOCATION_TIMEOUT);
            Context app = act.getApplicationContext();
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                app.registerReceiver(timeoutReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            }else{
                app.registerReceiver(timeoutReceiver, filter);
            }
        }
    }

    public static void closeReceiver(Context c){
        if(timeoutReceiver != null){
            c.unregisterReceiver(timeoutReceiver);
            timeoutReceiver = null;
        }
        receiver = null;
        googleService = null;
    }

    /**
     * Starts GPSService, whose watchdog raises the timeouts. The fused provider is connected when
     * openReceiver has set it up; the platform GPS is started in the service only without it or
     * after it failed to connect.
     */
    public static void startService(Context c){
        final Context app = c.getApplicationContext();
        Intent intent = new Intent(app, GPSService.class);
        if(googleService == null || googleFailed){
            intent.putExtra("ServiceStatus", "start");
        }
        app.startService(intent);

        if(googleService != null && !googleFailed){
            googleService.connect(new Runnable() {
                @Override
                public void run() {
                    LogEx.putLogF(logId, "GPSLib: fused location unavailable, using GPS.");
                    googleFailed = true;
                    startService(app);
                }
            });
        }
    }

    public static void stopService(Context c){
        if(googleService != null){
            googleService.disconnect();
        }
        c.stopService(new Intent(c, GPSService.class));
    }

    /**
     * Called for every fix from either source. While simulated positions are fed, real fixes are
     * only kept as the last outdoor fix and logged.
     */
    public static void onLocationChanged(Location location){
        if(location == null) return;
        LatLon pos = MapUtil.itrf2tokyo(location);
        LocationInfo info = new LocationInfo(pos, LocationInfo.INFO_LOCATION, getProvider(location) << 24);
        LogEx.putLogF(logId, "onLocationChanged: %s %d %d acc=%.1f", location.getProvider(), pos.mslat(), pos.mslon(), location.getAccuracy());

        LocationDataMgr.setLastGpsLocationInfo(info);
        if(saveLog && saveHelper != null){
            saveHelper.add(info);
        }
        if(fakeMode) return;

        LocationDataMgr.addLocationHistory(info);
        if(receiver != null){
            receiver.onGpsReceive(STATUS_LOCATION, pos);
        }
    }

    private static int getProvider(Location location){
        String provider = location.getProvider();
        if(LocationManager.GPS_PROVIDER.equals(provider)){
            return LocationInfo.PROVIDER_GPS;
        }else if(LocationManager.NETWORK_PROVIDER.equals(provider)){
            return LocationInfo.PROVIDER_NW;
        }else if("fused".equals(provider)){
            return LocationInfo.PROVIDER_GOOGLE;
        }
        return LocationInfo.PROVIDER_UNKNOWN;
    }

    /**
     * A simulated position (navigation demo). null ends the simulation and makes the last real
     * fix the current position again.
     */
    public static void setFakeLoc(LatLon pos){
        if(pos == null){
            fakeMode = false;
            LocationInfo gps = LocationDataMgr.getLastGpsLocationInfo();
            if(gps != null){
                LocationDataMgr.addLocationHistory(gps);
            }
            return;
        }
        fakeMode = true;
        LocationInfo info = new LocationInfo(pos, LocationInfo.INFO_LOCATION, LocationInfo.LEVEL_FAKE);
        LocationDataMgr.addLocationHistory(info);
        if(saveLog && saveHelper != null){
            saveHelper.add(info);
        }
    }

    /**
     * Forgets all fixes and seeds the last location with pos. The seed counts as fake, so it is
     * not part of the walk trail or the outdoor fix.
     */
    public static void clearLastLoc(LatLon pos){
        LocationDataMgr.init();
        if(pos != null){
            LocationDataMgr.addLocationHistory(new LocationInfo(pos, LocationInfo.INFO_LOCATION, LocationInfo.LEVEL_FAKE));
        }
    }

    public static LatLon getLastLoc(){
        return LocationDataMgr.getLastLatLng();
    }

    public static LocationInfo getLastLocationInfo(){
        return LocationDataMgr.getLastLocationInfo();
    }

    /**
     * The last fix from a receiver (GPS, network or fused), never a simulated one.
     */
    public static LocationInfo getLastOutdoorLocationInfo(){
        return LocationDataMgr.getLastGpsLocationInfo();
    }

    public static LatLon[] getPosHist(boolean nullIfPrevSame){
        return LocationDataMgr.getPosHist(nullIfPrevSame);
    }

    /**
     * Speed in m/s between the last two positions; 0 with fewer than two or no time between them.
     */
    public static float getSpeedLastTwo(){
        LocationInfo last = LocationDataMgr.getLastLocationInfo();
        LocationInfo prev = LocationDataMgr.getSecondLastLocationInfo();
        if(last == null || prev == null) return 0;
        long ms = last.getRecordTime() - prev.getRecordTime();
        if(ms <= 0) return 0;
        return (float)(MapUtil.getDistance(prev.getLatLng(), last.getLatLng()) * 1000 / ms);
    }
}
