/*
 * Callback set through which the suggest list rows report taps. Every method has an empty default
 * body, so an implementer overrides only the events it handles and the rest are silently ignored.
 */
package jp.co.draralor.suggest

import jp.co.draralor.common.PointInfo
import jp.co.draralor.common.models.RouteDataFileInfo

interface ItemHandler {

    /** 編集ボタン押下 */
    fun onEditItemClicked(type: Int) {}

    /** 地点をタップ */
    fun onItemClicked(point: PointInfo) {}

    /** 住所タグを押下 */
    fun onAddressTagClicked(type: Int) {}

    /** 現在地ボタンタップ */
    fun onCurrentLocationClicked() {}

    /** 住所リストをタップ */
    fun onAddressItemClicked(address: PointInfo) {}

    /** POIお気に入りを押下 */
    fun onFavoritePointToggled(point: PointInfo) {}

    /** 経路お気に入り or 履歴を押下 */
    fun onRouteClicked(route: RouteDataFileInfo) {}

    /** 経路お気に入り or 履歴のお気に入りを押下 */
    fun onFavoriteRouteToggled(route: RouteDataFileInfo) {}

    /** Drag＆Drop */
    fun onRecyclerViewDragged() {}
}
