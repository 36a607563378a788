/*
 * Runs a background Android service that owns a GPS object and watches for stale location data. A
 * watchdog thread started in onCreate polls LocationDataMgr every 5 seconds and broadcasts
 * GPSLib.INTENT_LOCATION_TIMEOUT whenever the newest recorded location is more than 5 seconds old.
 * onStartCommand starts or stops the GPS from the "ServiceStatus" extra. onDestroy ends the thread
 * through abortFlag and stops the GPS. firstFlag makes the first poll that finds a location, after
 * creation or a "start" command, skip its age check.
 */
package jp.co.draralor.libs.gps;

import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import jp.co.draralor.common.utils.LogEx;

public class GPSService extends Service {

    /**
     * Shared by every instance and passed to each LogEx call here.
     */
    public static int logId;
    private GPS gps = null;
    /**
     * Volatile because onDestroy writes it on the main thread while the watchdog thread reads it.
     */
    private volatile boolean abortFlag = false;
    /**
     * While true, the next poll that finds a location only clears it and does not test the
     * location's age.
     */
    private boolean firstFlag = true;

    @Override
    public IBinder onBind(Intent intent) {

        // No binder is offered, so the service is driven only through start commands.
        return null;
    }

    @Override
    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
        return super.bindService(service, conn, flags);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogEx.putLogF(logId, "GPSService:onCreate");

        //	for GPS
        if(gps == null){
            gps = new GPS(this);
        }

        // A new watchdog thread starts on each onCreate and runs until abortFlag is set.
        new Thread(new Runnable(){
            public void run(){
                while( !abortFlag ){

                    if(gps != null){
                        LocationInfo info = LocationDataMgr.getLastLocationInfo();
                        if(info != null){
                            if(firstFlag){
                                //	最初のポジションは無視する
                                firstFlag = false;
                            }else{
                                long time = info.getRecordTime();
                                //	5秒以上新しい位置情報が無い場合に通知します
                                if((System.currentTimeMillis() - time) > 1000 * 5){
                                    Intent intent = new Intent();
                                    intent.setAction(GPSLib.INTENT_LOCATION_TIMEOUT);
                                    sendBroadcast(intent);
                                }
                            }
                        }
                    }

                    try {
                        // The sleep comes after the check, so the loop can notice abortFlag up to
                        // 5 seconds after onDestroy.
                        Thread.sleep(5000);			//	5000msec Sleep.
                    }
                    catch( InterruptedException e){
                        // An interrupt is only logged; the loop keeps running.
                        LogEx.putErrorLogF(logId, "err: %s", e.toString());
                    }
                }
            }
        }).start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogEx.putLogF(logId, "GPSService:onDestroy");

        abortFlag = true;

        //	for GPS
        if(gps != null){
            gps.stopGps();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogEx.putLogF(logId, "GPSService:onStartCommand");

        if(intent != null){
            String stat = intent.getStringExtra("ServiceStatus");
            // Any value other than "stop" or "start", or a missing extra, changes nothing; the
            // isRun checks avoid a second stop or start.
            if("stop".equals(stat)){
                if(gps != null && gps.isRun()){
                    gps.stopGps();
                }
            }else if("start".equals(stat)){
                if(gps != null && !gps.isRun()){
                    gps.startGps();
                    // Reset so the first poll after a restart does not judge a location recorded
                    // before the restart.
                    firstFlag = true;
                }
            }
        }

        // Returns the superclass's default restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

}
