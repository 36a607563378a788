/*
 * Connects to Google Play services' fused location provider for an Activity and feeds every
 * location it receives into GPSLib.onLocationChanged. connect builds the GoogleApiClient on first
 * use and connects it. onConnected then passes on the last known location and requests updates
 * every 5 seconds at high accuracy. On a connection failure that has a resolution, it starts the
 * resolution activity and sets mResolvingError, and later connect calls then skip connecting. On a
 * failure with no resolution, it runs the caller's error callback once.
 */
package jp.co.draralor.libs.gps;

import android.app.Activity;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import jp.co.draralor.common.utils.LogEx;

/**
 * Acts as both connection listener and location listener for the same client.
 */
@SuppressWarnings("CanBeFinal")
    public class GoogleLocationService implements
            GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Shared by every instance and passed to each LogEx call here.
     */
    protected static int logId;
    private GoogleApiClient mGoogleApiClient =  null;
    private Activity mActivity = null;
    private boolean mResolvingError = false;
    /**
     * Stored by connect and cleared after it runs once on a failure that has no resolution.
     */
    private Runnable onConnectError = null;

    protected GoogleLocationService(Activity act){
        mActivity = act;
        mResolvingError = false;
    }

    /**
     * Each call replaces any callback stored by an earlier call.
     */
    protected void connect(final Runnable onConnectError){
        this.onConnectError = onConnectError;

        if(mGoogleApiClient == null){
            synchronized(this){
                mGoogleApiClient = new GoogleApiClient.Builder(mActivity)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(LocationServices.API).build();
            }
        }
        // Once a failure has set mResolvingError, nothing in this class clears it, so connecting
        // is skipped for this instance.
        if( !mResolvingError ){
            mGoogleApiClient.connect();
        }
    }

    protected void disconnect(){
        if(mGoogleApiClient != null){
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        LogEx.putLogF(logId, "GoogleAPI connected.");

        // Returns without requesting updates only when both fine and coarse location are denied;
        // either grant is enough to continue.
        if ( ActivityCompat.checkSelfPermission(mActivity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(mActivity, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(
                mGoogleApiClient);
        // The last known location can be null when the provider has no cached fix, so nothing is
        // forwarded in that case.
        if (mLastLocation != null) {
            GPSLib.onLocationChanged(mLastLocation);
        }

        // The 5000 ms interval equals the 5 second staleness limit in GPSService, and fixes may
        // arrive as often as every 1000 ms.
        LocationRequest request = new LocationRequest().setInterval(5000)
                .setFastestInterval(1000)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Passing this makes each update arrive at onLocationChanged below.
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, request, this);
    }

    @Override
    public void onLocationChanged(Location location) {
        GPSLib.onLocationChanged(location);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        LogEx.putErrorLogF(logId, "GoogleAPI connection suspended.");
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Further failures are ignored while a resolution is pending or after a failure has been
        // recorded.
        if ( mResolvingError ) {
            return;
        } else if (result.hasResolution()) {
            try {
                mResolvingError = true;
                // The outcome of the resolution is delivered to mActivity with request code 1001.
                result.startResolutionForResult(mActivity, 1001);
            } catch (IntentSender.SendIntentException e) {
                // There was an error with the resolution intent. Try again.
                mGoogleApiClient.connect();
            }
        } else {
            LogEx.putLogF(logId, "GoogleAPI connect failure: err=%d (%s)", result.getErrorCode(), result.toString());
            // Set here so later connect calls do not retry a failure that cannot be resolved.
            mResolvingError = true;
            if(this.onConnectError != null){
                this.onConnectError.run();
                // Cleared so the callback runs at most once per callback passed to connect.
                this.onConnectError = null;
            }
        }
    }
}
