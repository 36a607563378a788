/*
 * Holds the process-wide delegate and search handler for the suggest code, together with count
 * limits. setupDelegate and setupSearchHandler must run before delegate or handler is read,
 * because reading an unset lateinit property throws UninitializedPropertyAccessException.
 */
package jp.co.draralor.suggest

import jp.co.draralor.common.LatLon
import jp.co.draralor.common.PointInfo
import jp.co.draralor.common.models.RouteDataFileInfo

object SuggestManager {
    const val MAX_COUNT = 10000
    const val MAX_COUNT_MIXED = 10
    const val MAX_COUNT_SINGLE = 100
    /**
     * Calling the matching setup method again replaces the stored instance.
     */
    internal lateinit var delegate: Delegate
    internal lateinit var handler: SearchHandler

    @JvmStatic
    fun setupDelegate(delegate: Delegate) {
        this.delegate = delegate
    }

    @JvmStatic
    fun setupSearchHandler(handler: SearchHandler) {
        this.handler = handler
    }

    /**
     * Gives the suggest code read-only access to favorites, history, registered home and work
     * points, and the current location.
     */
    interface Delegate {
        fun isFavorite(point: PointInfo): Boolean
        val currentLocation: LatLon
        val registeredHome: PointInfo?
        val registeredWork: PointInfo?
        val historyPoints: Array<PointInfo>
        val historyRoutes: Array<RouteDataFileInfo>
        val favoritePoints: Array<PointInfo>
        val favoriteRoutes: Array<RouteDataFileInfo>
    }
}
