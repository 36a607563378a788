/*
 * Backs a suggestion picker screen. It keeps the current query and tab, runs address or point
 * searches through SearchAddressesTask and SearchSuggestionsTask, and turns their results into
 * flat SuggestItem lists published through viewState. A search that involves addresses first posts
 * a placeholder state, and the task callback then replaces it and stores the raw results. The
 * transform helpers map PointInfo values to rows, pick icons from typeEx and groupFlag, and take
 * favorite flags from the shared SuggestManager delegate.
 */
package jp.co.draralor.suggest

import android.util.Log
import androidx.annotation.IdRes
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import jp.co.draralor.common.PointInfo
import jp.co.draralor.common.models.RouteDataFileInfo

internal class SuggestPickerViewModel : ViewModel() {
    companion object {
        private const val MAX_COUNT_SINGLE = 100
        private const val MAX_COUNT_MIXED = 10
        private val TAG = SuggestPickerViewModel::class.java.simpleName
    }

    /**
     * Supplies the current location for every search and the favorite check for every row built
     * here.
     */
    private val delegate: SuggestManager.Delegate = SuggestManager.delegate
    private val mutableViewState = MutableLiveData<SuggestPickerViewState>()
    /**
     * Holds the station, bus/ferry and spot lists in that index order, which is the order
     * transformResults reads them in.
     */
    private var pointResults: List<List<PointInfo>> = emptyList()
    private var addressResults: List<PointInfo> = emptyList()
    /**
     * Set only by searchAddress, and never cleared in this class.
     */
    var selectedAddress: PointInfo? = null
        private set

    val viewState: LiveData<SuggestPickerViewState>
        get() = mutableViewState

    /**
     * Starts on the address tab. search can set it to -1, and transformResults treats -1 as
     * showing every section.
     */
    private var pointType = R.id.suggest_tab_address
    /**
     * Last query text, reused by showPointType so that switching tabs re-runs the same query.
     */
    private var mQuery = ""

    /**
     * Publishes a first state at once, so observers see the lone address header before any search
     * runs.
     */
    init {
        mutableViewState.value = SuggestPickerViewState(
            items = bundleDefaultItems(),
            pointType = pointType
        )
    }

    fun showPointType(@IdRes type: Int) {
        Log.i(TAG, "Clicked $type")
        if (pointType != type) pointType = type
        // result counts per category: station, bus/ferry, spot
        val categoryLevel = when (type) {
            R.id.suggest_tab_station -> intArrayOf(100, 0, 0)
            R.id.suggest_tab_bus -> intArrayOf(0, 100, 0)
            R.id.suggest_tab_spot -> intArrayOf(0, 0, 100)
            else -> intArrayOf(10, 10, 10)
        }
        // The address tab ignores categoryLevel and first posts a header plus a searching
        // placeholder row, which the callback later replaces.
        if (pointType == R.id.suggest_tab_address) {
            mutableViewState.value = SuggestPickerViewState(
                items = bundleAddressItems("住所を検索中・・・"),
                pointType = type
            )
            // The empty second argument passes no POI code, whereas searchAddress passes the
            // chosen address's code.
            SearchAddressesTask(mQuery, "", delegate.currentLocation) {
                addressResults = it
                val items = transformAddress(addressResults)
                mutableViewState.value = SuggestPickerViewState(items = items, pointType = type)
            }.execute()
        } else {
            SearchSuggestionsTask(mQuery, delegate.currentLocation, categoryLevel) {
                pointResults = it
                val items = transformResults(pointResults)
                mutableViewState.value = SuggestPickerViewState(items = items, pointType = type)
            }.execute()
        }
    }

    /**
     * With the default type -1, pointType becomes -1. categoryLevel then falls to 10 per category,
     * and transformResults emits every section, for example up to 10 stations, 10 spots, the bus
     * stops, then the address prompt.
     */
    fun search(query: String, @IdRes type: Int = -1) {
        mQuery = query
        if (pointType != type) pointType = type
        // An empty query posts the default items and starts no task.
        if (query.isEmpty()) {
            mutableViewState.value =
                SuggestPickerViewState(pointType = pointType, items = bundleDefaultItems())
        } else {
            if (pointType == R.id.suggest_tab_address) {
                mutableViewState.value = SuggestPickerViewState(
                    items = bundleAddressItems("住所を検索中・・・"),
                    pointType = type
                )
                SearchAddressesTask(mQuery, "", delegate.currentLocation) {
                    addressResults = it
                    val items = transformAddress(addressResults)
                    mutableViewState.value = SuggestPickerViewState(items = items, pointType = type)
                }.execute()
            } else {
                val categoryLevel = when (type) {
                    R.id.suggest_tab_station -> intArrayOf(100, 0, 0)
                    R.id.suggest_tab_bus -> intArrayOf(0, 100, 0)
                    R.id.suggest_tab_spot -> intArrayOf(0, 0, 100)
                    else -> intArrayOf(10, 10, 10)
                }
                SearchSuggestionsTask(mQuery, delegate.currentLocation, categoryLevel) {
                    pointResults = it
                    val items = transformResults(pointResults)
                    mutableViewState.value = SuggestPickerViewState(items = items, pointType = type)
                }.execute()
            }
        }
    }

    /**
     * Narrows an address search to a chosen address: its name becomes the query and its poiCode
     * goes to the task. The resulting state is the only one built with isAddressSelectable set.
     */
    fun searchAddress(address: PointInfo) {
        selectedAddress = address
        mQuery = address.name
        mutableViewState.value =
            SuggestPickerViewState(
                pointType = pointType,
                items = bundleAddressItems("住所を検索中・・・")
            )
        SearchAddressesTask(mQuery, address.poiCode, delegate.currentLocation) {
            addressResults = it
            val items = transformAddress(addressResults)
            mutableViewState.value =
                SuggestPickerViewState(
                    pointType = pointType,
                    items = items,
                    isAddressSelectable = true
                )
        }.execute()
    }

    private fun bundleDefaultItems(): List<SuggestItem> {
        return mutableListOf<SuggestItem>().apply {
            add(SuggestItem(displayType = 0, name = "住所"))
        }.toList()
    }

    private fun bundleAddressItems(tag: String): List<SuggestItem> {
        return mutableListOf<SuggestItem>().apply {
            add(SuggestItem(displayType = 0, name = "住所"))
            add(SuggestItem(displayType = 5, name = tag))
        }
    }

    /**
     * Expects at least three lists, at index 0 stations, 1 bus/ferry and 2 spots, or the indexing
     * throws. Sections follow the pointType field at call time, not the type given to the search,
     * and appear in the order station, spot, bus/ferry, address.
     */
    private fun transformResults(results: List<List<PointInfo>>): List<SuggestItem> {
        val stations = results[0]
        val buses = results[1]
        val spots = results[2]
        val items = mutableListOf<SuggestItem>()
        if (pointType == R.id.suggest_tab_station || pointType == -1) {
            items.add(SuggestItem(displayType = 0, name = "駅・空港"))
            for (pointInfo in stations) items.add(transformPoint(pointInfo))
        }
        if (pointType == R.id.suggest_tab_spot || pointType == -1) {
            items.add(SuggestItem(displayType = 0, name = "スポット"))
            for (pointInfo in spots) items.add(transformPoint(pointInfo))
        }
        if (pointType == R.id.suggest_tab_bus || pointType == -1) {
            items.add(SuggestItem(displayType = 0, name = "バス停・港"))
            // Entries with groupFlag 2 are dropped, so these top-level rows never reach the
            // groupFlag 2 branch of transformIconRes.
            for (pointInfo in buses) if (pointInfo.groupFlag != 2) items.add(
                transformBusFerry(
                    pointInfo
                )
            )
        }
        // The address section holds no results, only a prompt row with displayType 4.
        if (pointType == R.id.suggest_tab_address || pointType == -1) {
            items.add(SuggestItem(displayType = 0, name = "住所"))
            items.add(
                SuggestItem(
                    displayType = 4,
                    iconRes = R.drawable.sgr_style01_sgr_address,
                    name = "（住所を検索）"
                )
            )
        }
        return items.toList()
    }

    /**
     * Prepends the header row, so an empty result list yields just that header.
     */
    private fun transformAddress(results: List<PointInfo>): List<SuggestItem> {
        val result = mutableListOf<SuggestItem>()
        result.add(SuggestItem(displayType = 0, name = "住所"))
        for (pointInfo in results) result.add(transformAddress(pointInfo))
        return result.toList()
    }

    /**
     * mark is the point's typeEx. For example, mark 4 with groupFlag 1 gives the bus group icon,
     * and any unlisted mark falls back to the address icon.
     */
    private fun transformIconRes(mark: Int, groupFlag: Int): Int {
        return when {
            mark == 2 -> R.drawable.sgr_style01_sgr_station
            mark == 4 -> when (groupFlag) {
                1 -> R.drawable.sgr_style01_sgr_bus_group
                2 -> R.drawable.label_bus_stop_orange
                else -> R.drawable.sgr_style01_sgr_bus
            }
            mark == 5 -> R.drawable.sgr_style01_sgr_spot
            mark == 6 -> R.drawable.sgr_style01_sgr_address
            mark == 101 -> R.drawable.sgr_style01_sgr_airport
            mark == 102 -> R.drawable.sgr_style01_sgr_ferry
            else -> R.drawable.sgr_style01_sgr_address
        }
    }

    /**
     * Child rows built from nested points get displayType 11 instead of 1. The subtitle comes from
     * the point's address.
     */
    private fun transformPoint(point: PointInfo, isChild: Boolean = false): SuggestItem {
        val viewType = if (isChild) 11 else 1
        val iconResId = transformIconRes(point.typeEx, point.groupFlag)
        val isFavorite = delegate.isFavorite(point)
        val data = RouteDataFileInfo(point, null)
        return SuggestItem(
            displayType = viewType,
            isFavorite = isFavorite,
            iconRes = iconResId,
            name = point.name,
            subtitle = point.address,
            data = data
        )
    }

    /**
     * Builds a row without an explicit displayType, so SuggestItem's default applies. Only a group
     * (groupFlag 1) that has nested points gets children, each a child row marked showing.
     * Otherwise points stays null.
     */
    private fun transformBusFerry(point: PointInfo): SuggestItem {
        val iconResId = transformIconRes(point.typeEx, point.groupFlag)
        val isFavorite = delegate.isFavorite(point)
        var items: MutableList<SuggestItem>? = null
        val data = RouteDataFileInfo(point, null)
        if (point.groupFlag == 1 && point.nestedPoints.size > 0) {
            items = mutableListOf()
            for (nestedPoint in point.nestedPoints) items.add(
                transformPoint(
                    nestedPoint,
                    true
                ).apply { showing = true })
        }
        return SuggestItem(
            isFavorite = isFavorite,
            iconRes = iconResId,
            name = point.name,
            subtitle = point.address,
            data = data,
            points = items as ArrayList<SuggestItem>?
        )
    }

    /**
     * Address rows use displayType 3 and carry no icon or subtitle.
     */
    private fun transformAddress(address: PointInfo): SuggestItem {
        val isFavorite = delegate.isFavorite(address)
        val data = RouteDataFileInfo(address, null)
        return SuggestItem(displayType = 3, isFavorite = isFavorite, name = address.name, data = data)
    }
}
