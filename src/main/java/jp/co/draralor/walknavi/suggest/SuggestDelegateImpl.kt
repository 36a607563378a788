/*
 * Supplies SuggestManager.Delegate with data read from the app's shared managers: the current
 * location, history points and routes, favorite points and routes, and the registered home and
 * work points. Each getter queries its manager on every access and caches nothing, so values
 * reflect the managers' state at read time. Creating an instance first runs PoiHistoryMgr.init().
 */
package jp.co.draralor.walknavi.suggest

import jp.co.draralor.common.LatLon
import jp.co.draralor.common.PointInfo
import jp.co.draralor.common.models.RouteDataFileInfo
import jp.co.draralor.suggest.SuggestManager
import jp.co.draralor.walknavi.AppCmm
import jp.co.draralor.walknavi.favoriteHistoryMgr.FavoritesMgr
import jp.co.draralor.walknavi.favoriteHistoryMgr.PoiHistoryMgr
import jp.co.draralor.walknavi.favoriteHistoryMgr.RouteDataMgr

class SuggestDelegateImpl : SuggestManager.Delegate {

    /**
     * This runs at construction, before any getter can be called, so historyPoints reads
     * PoiHistoryMgr only after it has been initialised.
     */
    init { PoiHistoryMgr.init() }

    override val currentLocation: LatLon get() {
        return AppCmm.getLatLngAtHomePosition()
    }

    override val historyPoints: Array<PointInfo> get() {
        return PoiHistoryMgr.getHistory()
    }

    override val historyRoutes: Array<RouteDataFileInfo> get() {
        return RouteDataMgr.getHistoryRoutes()
    }

    override val favoritePoints: Array<PointInfo> get() {
        return FavoritesMgr.getPointInfoArray()
    }

    override val favoriteRoutes: Array<RouteDataFileInfo> get() {
        return RouteDataMgr.getFavoriteRoutes()
    }

    override val registeredHome: PointInfo? get() {
        // Reads registered slot 0 with false; registeredWork below reads slot 1 the same way.
        return FavoritesMgr.getRegPointPointInfo(0, false)
    }

    override val registeredWork: PointInfo? get() {
        return FavoritesMgr.getRegPointPointInfo(1, false)
    }

    override fun isFavorite(point: PointInfo): Boolean {
        // Membership is decided only by poiCode, so two points with the same code both count as
        // favorites.
        return FavoritesMgr.findFavoriteInfo(point.poiCode) != null
    }
}
