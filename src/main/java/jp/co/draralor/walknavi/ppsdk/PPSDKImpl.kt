/*
 * Starts the PP SDK service with this object as its listener and sets a custom id; success is
 * logged, and failure is reported to Crashlytics with its error code.
 */
package jp.co.draralor.walknavi.ppsdk

import android.app.Activity
import android.util.Log

import com.crashlytics.android.Crashlytics

import jp.evvetro.android.PPSDKManager
import jp.evvetro.android.PPSDKManagerListener
import jp.evvetro.android.PPSettingsManager

object PPSDKImpl : PPSDKManagerListener {

    @JvmStatic
    fun init(activity: Activity, id: String) {
        PPSDKManager.serviceStartWithAppId(activity, "YOUR_PPSDK_APP_ID", this)
        // Runs right after the start request, without waiting for either callback.
        PPSettingsManager.setCustomId(activity, id)
    }

    override fun onSuccessServiceStart() {
        Log.i(TAG, "Initialized PPSDK")
    }

    override fun onFailureServiceStart(code: Int) {
        Crashlytics.logException(InstantiationException("Failed to initialize PPSDK. Error code: $code"))
    }

    private val TAG = PPSDKImpl::class.java.simpleName
}
