/*
 * Runs point-of-interest and address lookups through PoiSearchLib for the suggest feature and
 * converts each nullable array result into a list. getSuggestions estimates an area code from the
 * location once, then makes up to two name searches depending on which category counts are
 * positive, and returns three lists. The two getAddresses overloads pass the URL strings given at
 * construction to name-based or code-based address lookups.
 */
package jp.co.draralor.walknavi.suggest

import jp.co.draralor.common.LatLon
import jp.co.draralor.common.PointInfo
import jp.co.draralor.libs.poisearch.PoiSearchLib
import jp.co.draralor.suggest.SearchHandler

class SearchHandlerImpl(private val poiSearchLib: PoiSearchLib,
                        private val urlAddressName: String,
                        private val urlAddressCode: String) : SearchHandler {

    /**
     * categoryCount needs at least three entries, and the result keeps that category order. For
     * example, {5, 0, 3} sends {5, 0, 0} with false, then {0, 0, 3} with true, so the middle list
     * is empty.
     */
    override fun getSuggestions(query: String, location: LatLon, categoryCount: IntArray): List<List<PointInfo>> {
        var addressPoints: List<PointInfo> = emptyList()
        var stationPoints: List<PointInfo> = emptyList()
        var poiPoints: List<PointInfo> = emptyList()
        // The area code is computed once here and then shared by both searches below.
        val areaCode = poiSearchLib.estimateAreaCode(location)
        // Category 0 is searched on its own; categories 1 and 2 share a second search
        if (categoryCount[0] > 0) {
            // Only slot 0 is read because the other two counts are zero; if that slot is null,
            // poiPoints stays empty.
            val points = poiSearchLib.searchByNames(false, query, areaCode, location,
                intArrayOf(categoryCount[0], 0, 0))[0]
            if (points != null) poiPoints = points.toList()
        }
        if(categoryCount[1] > 0 || categoryCount[2] > 0) {
            val points = poiSearchLib.searchByNames(true, query, areaCode, location,
                intArrayOf(0, categoryCount[1], categoryCount[2]))
            stationPoints = points[1]?.toList() ?: emptyList()
            addressPoints = points[2]?.toList() ?: emptyList()
        }
        return listOf(poiPoints, stationPoints, addressPoints)
    }

    override fun getAddresses(query: String, location: LatLon, count: Int): List<PointInfo> {
        // A null result from the library becomes an empty list, so callers never receive null.
        return poiSearchLib.searchAddrByName(urlAddressName, query, count, location)?.toList()?: emptyList()
    }

    override fun getAddresses(code: String, count: Int): List<PointInfo> {
        return poiSearchLib.searchAddrByCode(urlAddressCode, code, count)?.toList()?: emptyList()
    }
}
