/*
 * Captures the OS release string and the app's package name; toString joins them with one space.
 */
package jp.co.draralor.jid

import android.app.Application
import android.os.Build

class AppInfo(app: Application) {
    val platformVersion: String = Build.VERSION.RELEASE
    val clientId: String = app.packageName

    override fun toString(): String {
        return "$platformVersion $clientId"
    }
}
