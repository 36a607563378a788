/*
 * Builds the rows for a page of saved places and routes and publishes them through LiveData. The
 * delegate's favorites, home and work are copied into fields at construction and copied again by
 * refreshFavorites. bundleItems turns those fields and the current dataType into a new list, and
 * each public mutator replaces viewState with a new SuggestViewState built from it. Because init
 * calls bundleItems, the fields and dataType must stay declared above the init block, or
 * bundleItems would read them before they are set.
 */
package jp.co.draralor.suggest

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import jp.co.draralor.common.PointInfo
import jp.co.draralor.common.models.RouteDataFileInfo

internal class MyPageViewModel : ViewModel() {

    companion object {
        private val TAG = MyPageViewModel::class.java.simpleName
    }

    /**
     * The delegate is read once here; every later read goes through this reference.
     */
    private val delegate = SuggestManager.delegate

    private val _viewState = MutableLiveData<SuggestViewState>()

    val viewState: LiveData<SuggestViewState> get() = _viewState

    /**
     * These lists stay as they are until refreshFavorites reads the delegate again.
     */
    private var favoritePoints: List<PointInfo> = delegate.favoritePoints.asList()
    private var favoriteRoutes: List<RouteDataFileInfo> = delegate.favoriteRoutes.asList()

    private var home: PointInfo? = delegate.registeredHome
    private var work: PointInfo? = delegate.registeredWork

    /**
     * Selected tab id. It starts on the spot tab, so the first list holds home, work and favorite
     * points. bundleItems treats any other id as the route tab.
     */
    private var dataType: Int = R.id.suggest_tabsw_spot

    init {
        _viewState.value = SuggestViewState(items = bundleItems())
        Log.i(TAG, "viewState = ${_viewState.value?.hashCode()}, historyPoints count = ${_viewState.value?.items?.size}")
    }

    /**
     * -2 returns home; every other value, including -1, returns work.
     */
    fun getFixedPoint(type: Int): PointInfo? = if (type == -2) {
        home
    } else {
        work
    }

    /**
     * The id is not checked, so an unknown id produces the route list.
     */
    fun showDataType(type: Int) {
        this.dataType = type
        _viewState.value = SuggestViewState(items = bundleItems())
    }

    fun refreshFavorites() {
        favoritePoints = delegate.favoritePoints.asList()
        favoriteRoutes = delegate.favoriteRoutes.asList()
        home = delegate.registeredHome
        work = delegate.registeredWork
        // All four values are read again before the rebuild, so the new list shows the delegate's
        // current state.
        _viewState.value = SuggestViewState(false, false, 0, bundleItems())
    }

    /**
     * Example: on the spot tab with two favorite points the list is home, work, the header, then
     * two point rows, five items in all. On the route tab with three routes it is the header plus
     * three route rows; home and work are left out.
     */
    private fun bundleItems(): List<SuggestItem> {
        val items = mutableListOf<SuggestItem>()
        // 自宅・職場
        if (dataType == R.id.suggest_tabsw_spot) {
            items.add(transformPoint(-2, home))
            items.add(transformPoint(-1, work))
        }
        val allFavorites = if (dataType == R.id.suggest_tabsw_spot) {
            favoritePoints
        } else {
            favoriteRoutes
        }
        // お気に入りグループ
        items.add(SuggestItem(displayType = 0, name = "お気に入り"))
        if (dataType == R.id.suggest_tabsw_spot) {
            // filterIsInstance is needed because allFavorites has the common supertype of both
            // lists; elements of the other type are skipped.
            allFavorites.filterIsInstance<PointInfo>().forEach { item -> items.add(transformPoint(item)) }
        } else {
            allFavorites.filterIsInstance<RouteDataFileInfo>().forEach { item -> items.add(transformRoute(item)) }
        }

        return items.toList()
    }

    /**
     * Codes not listed here, such as 3, fall back to the address icon, the same as 6.
     */
    private fun transformIconRes(type: Int): Int = when (type) {
        2 -> R.drawable.sgr_style01_sgr_station
        4 -> R.drawable.sgr_style01_sgr_bus
        5 -> R.drawable.sgr_style01_sgr_spot
        6 -> R.drawable.sgr_style01_sgr_address
        101 -> R.drawable.sgr_style01_sgr_airport
        102 -> R.drawable.sgr_style01_sgr_ferry
        else -> R.drawable.sgr_style01_sgr_address
    }

    /**
     * Row for home (-2) or work (any other type). A null point still yields a row, with the
     * placeholder subtitle and no data, so both slots always appear on the spot tab.
     */
    private fun transformPoint(type: Int, point: PointInfo?): SuggestItem = if (point == null) {
        if (type == -2) {
            SuggestItem(
                    displayType = -2,
                    iconRes = R.drawable.sgr_style01_sgr_home,
                    name = "自宅",
                    subtitle = "(未設定)"
            )
        } else {
            SuggestItem(
                    displayType = -1,
                    iconRes = R.drawable.sgr_style01_sgr_office,
                    name = "職場",
                    subtitle = "(未設定)"
            )
        }
    } else {
        if (type == -2)
            SuggestItem(
                    displayType = -2,
                    iconRes = R.drawable.sgr_style01_sgr_home,
                    name = "自宅",
                    subtitle = point.address,
                    data = RouteDataFileInfo(home, null)
            )
        else
            SuggestItem(
                    displayType = -1,
                    iconRes = R.drawable.sgr_style01_sgr_office,
                    name = "職場",
                    subtitle = point.address,
                    data = RouteDataFileInfo(work, null)
            )
    }

    /**
     * The favorite state is asked from the delegate for each point rather than assumed true. The
     * point is wrapped in a RouteDataFileInfo whose second argument is null.
     */
    private fun transformPoint(point: PointInfo): SuggestItem {
        val iconRes = transformIconRes(point.typeEx)
        val isFavorite: Boolean = delegate.isFavorite(point)
        return SuggestItem(
                name = point.name,
                subtitle = point.address,
                iconRes = iconRes,
                isFavorite = isFavorite,
                data = RouteDataFileInfo(point, null)
        )
    }

    /**
     * The title joins both end names, for example "A 〜 B". The route itself goes into data for
     * click handling.
     */
    private fun transformRoute(route: RouteDataFileInfo): SuggestItem = SuggestItem(
            displayType = 2,
            name = "${route.frPoi.name} 〜 ${route.toPoi.name}",
            subtitle = route.searchedDatetime,
            isFavorite = route.favFlag,
            data = route
    )
}
