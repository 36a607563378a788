/*
 * Sends Firebase Analytics custom events through one static entry point, attaching an optional
 * string under the standard value parameter.
 */
package jp.co.draralor.walknavi

import android.content.Context
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

object FirebaseManager {
    /**
     * 指定した名前でFirebaseのCustomEventを送ります。
     *
     * @param context　Context
     * @param event 送るイベントの名前
     * @param value イベントの値 今のところStringのみ対応
     */
    @JvmStatic
    @JvmOverloads
    fun logFAEvent(context: Context, event: String, value: String? = null) {
        // A null value gives a null bundle, so the event is logged with no parameters.
        val bundle = value?.let {
            Bundle().apply {
                putString(FirebaseAnalytics.Param.VALUE, it)
            }
        }
        FirebaseAnalytics.getInstance(context.applicationContext).logEvent(event, bundle)
    }
}
