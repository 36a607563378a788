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
     * The point history is initialised when the delegate is built, before any getHistoryPoints
     * call can reach it.
     */
    init { PoiHistoryMgr.init() }

    override fun getCurrentLocation(): LatLon {
        return AppCmm.getLatLngAtHomePosition()
    }

    override fun getHistoryPoints(): Array<PointInfo> {
        return PoiHistoryMgr.getHistory()
    }

    override fun getHistoryRoutes(): Array<RouteDataFileInfo> {
        return RouteDataMgr.getHistoryRoutes()
    }

    override fun getFavoritePoints(): Array<PointInfo> {
        return FavoritesMgr.getPointInfoArray()
    }

    override fun getFavoriteRoutes(): Array<RouteDataFileInfo> {
        return RouteDataMgr.getFavoriteRoutes()
    }

    override fun getRegisteredHome(): PointInfo? {
        // Registered slot 0 is read as home and slot 1 as work; both calls pass false and may
        // return null.
        return FavoritesMgr.getRegPointPointInfo(0, false)
    }

    override fun getRegisteredWork(): PointInfo? {
        return FavoritesMgr.getRegPointPointInfo(1, false)
    }

    override fun isFavorite(point: PointInfo): Boolean {
        // A point counts as a favorite by poiCode alone, so two points sharing a poiCode give the
        // same answer.
        return FavoritesMgr.findFavoriteInfo(point.poiCode) != null
    }
}
