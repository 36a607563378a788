/*
 * Runs one address lookup through SuggestManager.handler on a background thread and passes the
 * list to callback on the main thread.
 */
package jp.co.draralor.suggest

import android.os.AsyncTask

import jp.co.draralor.common.LatLon
import jp.co.draralor.common.PointInfo

class SearchAddressesTask(
        private val addressQuery: String,
        private val addressCode: String = "",
        private val baseLocation: LatLon,
        private val callback: (List<PointInfo>) -> Unit
) : AsyncTask<Void, Void, List<PointInfo>>() {
    override fun doInBackground(vararg params: Void): List<PointInfo> {
        // With no code, searches the text near baseLocation with a cap of 100; with a code, it
        // looks up by code with a cap of 10000.
        return if (addressCode.isEmpty()) {
            SuggestManager.handler.getAddresses(addressQuery, baseLocation, 100)
        } else {
            SuggestManager.handler.getAddresses(addressCode, 10000)
        }
    }

    override fun onPostExecute(result: List<PointInfo>) {
        callback(result)
    }
}
