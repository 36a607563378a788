/*
 * The search backend that the tasks call: grouped suggestions, plus address lookups by text near a
 * location or by code, each with a count limit.
 */
package jp.co.draralor.suggest

import jp.co.draralor.common.LatLon
import jp.co.draralor.common.PointInfo

interface SearchHandler {

    fun getSuggestions(query: String, location: LatLon, categoryCount: IntArray): List<List<PointInfo>>

    fun getAddresses(query: String, location: LatLon, count: Int): List<PointInfo>

    fun getAddresses(code: String, count: Int): List<PointInfo>

}
