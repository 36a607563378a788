/*
 * Runs platform GPS updates for GPSService. startGps registers this listener once fine location is
 * granted and sets run, and stopGps removes it and clears run. Each fix goes straight to
 * GPSLib.onLocationChanged, which converts, stores and forwards it; changes to whether the
 * provider is enabled are only logged.
 */
package jp.co.draralor.libs.gps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import jp.co.draralor.common.utils.LogEx;

/**
 * The platform GPS receiver run by GPSService. Every fix from GPS_PROVIDER goes to
 * GPSLib.onLocationChanged.
 */
public class GPS implements LocationListener {

    private final GPSService service;
    private final LocationManager locationManager;
    /**
     * Set only after updates were requested, so it stays false when the permission check stops
     * startGps.
     */
    private boolean run = false;

    public GPS(GPSService service){
        this.service = service;
        locationManager = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
    }

    public boolean isRun(){
        return run;
    }

    /**
     * Updates are asked for every 1000 ms with no minimum distance. Without the location
     * permission nothing is started.
     */
    public void startGps(){
        // requestLocationUpdates throws SecurityException without this permission, so the check
        // has to come first.
        if (ActivityCompat.checkSelfPermission(service, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            LogEx.putErrorLogF(GPSService.logId, "GPS: no location permission.");
            return;
        }
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
        run = true;
        LogEx.putLogF(GPSService.logId, "GPS: started.");
    }

    public void stopGps(){
        // Clears run even when updates were never started; removeUpdates is then harmless.
        locationManager.removeUpdates(this);
        run = false;
        LogEx.putLogF(GPSService.logId, "GPS: stopped.");
    }

    @Override
    public void onLocationChanged(Location location) {
        GPSLib.onLocationChanged(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
        LogEx.putLogF(GPSService.logId, "GPS: %s enabled.", provider);
    }

    @Override
    public void onProviderDisabled(String provider) {
        LogEx.putLogF(GPSService.logId, "GPS: %s disabled.", provider);
    }
}
