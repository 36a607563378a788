/*
 * Fetches grouped suggestions through SuggestManager.handler off the main thread, passing
 * maxCounts as the count array, and returns them to callback on the main thread.
 */
package jp.co.draralor.suggest

import android.os.AsyncTask

import jp.co.draralor.common.LatLon
import jp.co.draralor.common.PointInfo

class SearchSuggestionsTask(
        private val query: String,
        private val baseLocation: LatLon,
        private val maxCounts: IntArray,
        private val callback: (List<List<PointInfo>>) -> Unit
) : AsyncTask<Void, Void, List<List<PointInfo>>>() {
    override fun doInBackground(vararg params: Void): List<List<PointInfo>> {
        return SuggestManager.handler.getSuggestions(query, baseLocation, maxCounts)
    }

    override fun onPostExecute(result: List<List<PointInfo>>) {
        callback(result)
    }
}
