/*
 * Holds the state of a place-suggestion screen and publishes it as a `SuggestViewState` through
 * `viewState`. Home, work, favorites and history come from `SuggestManager.delegate`. Keyword
 * results come from `SearchSuggestionsTask` and `SearchAddressesTask`, whose callbacks store them
 * in `pointResults` or `addressResults` and publish again. Every public action first updates
 * `listType`, `dataType`, `pointType`, `mQuery` or `selectedAddress`, then replaces the whole
 * state with a list from the bundle helpers, which read those fields. So the fields must be set
 * before a list is built.
 */
package jp.co.draralor.suggest

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import jp.co.draralor.common.PointInfo
import jp.co.draralor.common.models.RouteDataFileInfo

/**
 * 検索候補スポットのViewModel
 */
internal class SuggestViewModel : ViewModel() {
    //インターフェース
    private val delegate = SuggestManager.delegate

    //スポット・バス停・空港駅のViewState
    private val _viewState = MutableLiveData<SuggestViewState>()
    /**
     * Observers get a read-only view; only this class posts new states, always as a fresh
     * `SuggestViewState` rather than by changing the current one.
     */
    val viewState: LiveData<SuggestViewState>
        get() = _viewState

    //各種データ
    private val historyPoints = delegate.historyPoints.asList()
    /**
     * The history lists are copied once at creation and never read again, unlike favorites, home
     * and work, which `refreshFavorites` reloads.
     */
    private val historyRoutes = delegate.historyRoutes.asList()
    /**
     * These are `var` because `refreshFavorites` replaces them with fresh copies from the
     * delegate.
     */
    private var favoritePoints = delegate.favoritePoints.asList()
    private var favoriteRoutes = delegate.favoriteRoutes.asList()
    private var home = delegate.registeredHome
    private var work = delegate.registeredWork

    //非同期タスクの検索結果
    private var pointResults: List<List<PointInfo>> = emptyList()
    private var addressResults: List<PointInfo> = emptyList()

    //一覧の種類定義
    private var listType = R.id.suggest_tab_history   // 履歴
    private var dataType = R.id.suggest_tabsw_spot    // スポット
    /**
     * -1 has no tab id; `transformResults` treats it as every category, and the `searchTypes`
     * switch gives it 10 in all three slots.
     */
    private var pointType = -1                        // 全て

    //選択された住所
    var selectedAddress: PointInfo? = null
        /**
         * Set only by `searchAddress` and reset only by `clear`; together with the address tab it
         * decides `isAddressSelectable`.
         */
        private set

    //入力されたテキスト
    private var mQuery: String = ""

    /**
     * Publishes the default list (history tab, spot mode) at once, so observers have items before
     * any user action.
     */
    init {
        _viewState.value = SuggestViewState(
                items = bundleDefaultItems()
        )

        // The logged count is the size of the whole default list, not of history alone: in spot
        // mode it is three fixed rows, plus one header, plus N history items, so N+4.
        Log.i(TAG, "viewState = ${viewState.value?.hashCode()}, historyPoints count = ${viewState.value?.items?.size}")
    }

    /**
     * 入力された種類に応じて登録済みの自宅・職場を返す
     *
     * @param type 自宅/職場の種類
     * @return 自宅/職場（未登録の場合はnull）
     */
    fun getFixedPoint(type: Int): PointInfo? {
        // Any value other than -2 returns `work`; -2 is also the `displayType` that
        // `transformPoint` gives the home row.
        return if (type == -2) home else work
    }

    /**
     * "履歴"/"お気に入り"タブの選択を切り替える
     *
     * @param type タブのId
     */
    fun showListType(type: Int) {
        listType = type
        // The default list is rebuilt whatever the query, so switching between history and
        // favorites always drops any shown search results.
        _viewState.value = SuggestViewState(
                items = bundleDefaultItems()
        )
    }

    /**
     * "スポット"/"ルート"タブの選択を切り替える
     *
     * @param type タブのId
     */
    fun showDataType(type: Int) {
        // Stored first because both `bundleDefaultItems` and `bundleItems` branch on `dataType`.
        dataType = type

        val isRouteMode = dataType == R.id.suggest_tabsw_route
        //検索クリア：ルートモードの場合は常にクリア、スポットモードの場合は入力文字列が空の場合のみクリア
        val willClearSearch = isRouteMode || mQuery.isEmpty()
        //ルートモードの場合は常に既定の一覧、スポットモードの場合は検索条件に応じた候補を再表示
        val updatedData = if (isRouteMode) bundleDefaultItems() else bundleItems()

        // `pointType` is not passed here, so the tab selection in the new state is whatever
        // `SuggestViewState` uses when it is omitted.
        _viewState.value = SuggestViewState(
                isShowingDataType = willClearSearch,
                items = updatedData
        )
    }

    /**
     * "すべて"/"駅・空港"/"バス停・港"/"スポット"/"住所"タブの選択を切り替える
     *
     * @param type タブのId
     */
    fun showPointType(type: Int) {
        Log.i(TAG, "Clicked $type")
        if (pointType != type) {
            pointType = type
        }

        // A single chosen tab puts 100 in its own slot and 0 in the other two; any other id,
        // including -1, gives 10, 10, 10. The slot order matches the result order that
        // `transformResults` reads.
        val searchTypes = when (type) {
            R.id.suggest_tab_station -> intArrayOf(100, 0, 0)
            R.id.suggest_tab_bus -> intArrayOf(0, 100, 0)
            R.id.suggest_tab_spot -> intArrayOf(0, 0, 100)
            else -> intArrayOf(10, 10, 10)
        }
        // The address tab first shows a header and a "searching" row, then the callback replaces
        // them when the task returns.
        if (pointType == R.id.suggest_tab_address) {
            _viewState.value = SuggestViewState(
                    isShowingDataType = false,
                    pointType = type,
                    items = bundleAddressItems("住所を検索中・・・")
            )
            // The empty second argument means no parent address, unlike `searchAddress`, which
            // passes the chosen address's `poiCode`.
            SearchAddressesTask(mQuery, "", delegate.currentLocation) { result ->
                addressResults = result
                _viewState.value = SuggestViewState(
                        isShowingDataType = false,
                        pointType = type,
                        items = transformAddress(addressResults)
                )
            }.execute()
        } else {
            // Unlike `search`, this callback renders `pointResults` directly rather than through
            // `bundleItems`, so results are shown even while `mQuery` is empty.
            SearchSuggestionsTask(mQuery, delegate.currentLocation, searchTypes) { results ->
                pointResults = results
                _viewState.value = SuggestViewState(
                        isShowingDataType = false,
                        pointType = type,
                        items = transformResults(pointResults)
                )
            }.execute()
        }
    }

    /**
     * 条件（スポット or ルート / すべて or 駅・空港 or バス停・港 or 住所）と、検索キーワードを全クリアする
     */
    fun clear() {
        // Resets every condition to the values the fields start with, so the next list equals the
        // one built in `init`.
        mQuery = ""
        selectedAddress = null
        listType = R.id.suggest_tab_history   // 履歴
        dataType = R.id.suggest_tabsw_spot    // スポット
        pointType = -1                        // 全て
        _viewState.value = SuggestViewState(
                items = bundleDefaultItems()
        )
    }

    /**
     * 登録済みの自宅/職場/お気に入りが変更されたことを通知し、画面を更新させる
     */
    fun refreshFavorites() {
        favoritePoints = delegate.favoritePoints.asList()
        favoriteRoutes = delegate.favoriteRoutes.asList()
        home = delegate.registeredHome
        work = delegate.registeredWork
        // `bundleItems` keeps search results when a query is present; each rebuilt row asks
        // `delegate.isFavorite` again, so changed favorite marks appear.
        _viewState.value = SuggestViewState(
                isShowingDataType = mQuery.isEmpty(),
                isAddressSelectable = pointType == R.id.suggest_tab_address && selectedAddress != null,
                pointType = pointType,
                items = bundleItems()
        )
    }

    /**
     * キーワードから駅名・スポット・住所を検索する
     *
     * @param query 検索キーワード
     */
    fun search(query: String, type: Int = -1) {
        // Stored before anything else, because `bundleItems` and the task callbacks read `mQuery`
        // when they run, not when the task starts.
        mQuery = query
        if (pointType != type) {
            // A call without `type` resets the tab to -1 (all), because the default argument
            // overwrites the current selection.
            pointType = type
        }
        //キーワードが空の状態で呼ばれた場合、タブをはじめの状態に戻してリターン
        if (query.isEmpty()) {
            _viewState.value = SuggestViewState(
                    items = bundleDefaultItems()
            )
            // No task starts for an empty query, but the new `pointType` has already been stored
            // and stays in effect.
            return
        }

        //住所が選択された状態では住所検索しか実行されない
        if (pointType == R.id.suggest_tab_address) {
            _viewState.value = SuggestViewState(
                    isShowingDataType = false,
                    pointType = type,
                    items = bundleAddressItems("住所を検索中・・・")
            )
            // The callback goes through `bundleItems`, so if the query was emptied before it
            // returns, the default list is shown instead of `addressResults`.
            SearchAddressesTask(mQuery, "", delegate.currentLocation) { result ->
                addressResults = result
                _viewState.value = SuggestViewState(
                        isShowingDataType = mQuery.isEmpty(),
                        isAddressSelectable = pointType == R.id.suggest_tab_address && selectedAddress != null,
                        pointType = type,
                        items = bundleItems()
                )
            }.execute()
            return
        }

        // Same mapping as in `showPointType`; for example, `suggest_tab_bus` gives 0, 100, 0.
        val searchTypes = when (type) {
            R.id.suggest_tab_station -> intArrayOf(100, 0, 0)
            R.id.suggest_tab_bus -> intArrayOf(0, 100, 0)
            R.id.suggest_tab_spot -> intArrayOf(0, 0, 100)
            else -> intArrayOf(10, 10, 10)
        }
        SearchSuggestionsTask(mQuery, delegate.currentLocation, searchTypes) { results ->
            pointResults = results
            // `pointType` is read when the callback runs, so a tab change made meanwhile decides
            // which sections `transformResults` keeps.
            _viewState.value = SuggestViewState(
                    isShowingDataType = mQuery.isEmpty(),
                    isAddressSelectable = pointType == R.id.suggest_tab_address && selectedAddress != null,
                    pointType = pointType,
                    items = bundleItems()
            )
        }.execute()
    }

    /**
     * 選択された住所の配下の住所
     *
     * @param address 選択された住所
     */
    fun searchAddress(address: PointInfo) {
        // Setting this makes `isAddressSelectable` true in the callback's state while the address
        // tab is active.
        selectedAddress = address

        // The address name becomes the query, so `bundleItems` takes the search branch instead of
        // returning the defaults (when the name is non-empty).
        mQuery = address.name
        _viewState.value = SuggestViewState(
                isShowingDataType = false,
                pointType = pointType,
                items = bundleAddressItems("住所を検索中・・・")
        )
        // Passing `poiCode` scopes the search to addresses under the chosen one.
        SearchAddressesTask(mQuery, address.poiCode, delegate.currentLocation) { result ->
            addressResults = result
            _viewState.value = SuggestViewState(
                    isShowingDataType = mQuery.isEmpty(),
                    isAddressSelectable = pointType == R.id.suggest_tab_address && selectedAddress != null,
                    pointType = pointType,
                    items = bundleItems()
            )
        }.execute()
    }

    /**
     * 検索条件に応じて候補リスト（スポット・バス停・住所）を生成する
     *
     * @return 候補リストの表示データ
     */
    private fun bundleItems(): List<SuggestItem> {
        // An empty query always means the default history or favorites list, whatever tab is
        // selected.
        return if (mQuery.isNotEmpty()) {
            // Only the address tab reads `addressResults`; -1 and every other tab render
            // `pointResults` through `transformResults`.
            when (pointType) {
                -1 -> transformResults(pointResults)
                R.id.suggest_tab_address -> transformAddress(addressResults)
                else -> transformResults(pointResults)
            }
        } else {
            bundleDefaultItems()
        }
    }

    /**
     * "履歴"/"お気に入り"に応じて候補リスト（スポット・ルート）を生成する
     *
     * @return 候補リストの表示データ
     */
    private fun bundleDefaultItems(): List<SuggestItem> {
        val items = ArrayList<SuggestItem>()
        // Current location, home and work head the list only in spot mode; route mode starts
        // straight with the section header.
        if (dataType == R.id.suggest_tabsw_spot) {
            items.add(SuggestItem(
                    displayType = -3,
                    iconRes = R.drawable.sgr_style01_sgr_current,
                    name = "現在地"
            ))
            // The home and work rows are always present; when they are unregistered they show as
            // "(未設定)" rows.
            items.add(transformPoint(-2, home))
            items.add(transformPoint(-1, work))
        }

        val hasHistory = listType == R.id.suggest_tab_history
        val isSpot = dataType == R.id.suggest_tabsw_spot

        // Typed as `List<*>` because the branches hold either points or routes; the
        // `filterIsInstance` calls below recover the element type and skip anything else.
        val dataList: List<*>
        val label: String
        when {
            hasHistory -> when {
                isSpot -> {
                    dataList = historyPoints
                    label = "スポット履歴"
                }
                else -> {
                    dataList = historyRoutes
                    label = "ルート履歴"
                }
            }
            else -> when {
                isSpot -> {
                    dataList = favoritePoints
                    label = "Myスポット"
                }
                else -> {
                    dataList = favoriteRoutes
                    label = "Myルート"
                }
            }
        }

        //スポット→PointInfo、ルート→RouteDataFileInfo
        items.add(SuggestItem(displayType = 0, name = label))
        if (isSpot) {
            val spotData = dataList.filterIsInstance<PointInfo>()
            spotData.forEach { items.add(transformPoint(it)) }
        } else {
            val routeData = dataList.filterIsInstance<RouteDataFileInfo>()
            // `!hasHistory` hides the searched date for favorite routes; for example, favorites
            // tab with route mode makes `hideSearchedDatetime` true, and the subtitle is "".
            routeData.forEach { items.add(transformRoute(it, !hasHistory)) }
        }

        // Returns a copy, so the published state does not share the builder list.
        return items.toList()
    }

    /**
     * 住所検索専用のリスト（"住所を検索中・・・"などのテキストを表示するだけの）を生成する
     *
     * @return 候補リストの表示データ
     */
    private fun bundleAddressItems(text: String): List<SuggestItem> {
        val items = ArrayList<SuggestItem>()
        items.add(SuggestItem(displayType = 0, name = "住所"))
        // Exactly two rows: a fixed "住所" header and one row carrying the given message.
        items.add(SuggestItem(displayType = 5, name = text))
        return items
    }

    /**
     * 機能提供エンジンから戻ってきた検索結果を候補リストデータに変換する
     *
     * @param results 駅・空港/バス停・港/スポット の3種類の検索結果リスト
     * @return 候補リストの表示データ
     */
    private fun transformResults(results: List<List<PointInfo>>): List<SuggestItem> {
        // Index 1 is held as `routes`, and its items go to the "バス停・港" section below.
        val stations = results[0]
        val routes = results[1]
        val spots = results[2]

        val items = ArrayList<SuggestItem>()

        // With -1, all four sections appear in this order: stations, spots, bus/ferry, then
        // address. A specific tab, such as `suggest_tab_bus`, yields only its own header and
        // items.
        if (pointType == R.id.suggest_tab_station || pointType == -1) {
            items += SuggestItem(displayType = 0, name = "駅・空港")
            items += stations.map { transformPoint(it) }
        }
        if (pointType == R.id.suggest_tab_spot || pointType == -1) {
            items += SuggestItem(displayType = 0, name = "スポット")
            items += spots.map { transformPoint(it) }
        }
        if (pointType == R.id.suggest_tab_bus || pointType == -1) {
            items += SuggestItem(displayType = 0, name = "バス停・港")
            // Entries with `groupFlag` 2 are dropped from this section.
            items += routes.filter { it.groupFlag != 2 }.map { transformBusFerry(it) }
        }
        // From the callers shown, this is reached only with -1, since the address tab is sent to
        // `transformAddress` instead; the row is a fixed entry, not a search result.
        if (pointType == R.id.suggest_tab_address || pointType == -1) {
            items += SuggestItem(displayType = 0, name = "住所")
            items += SuggestItem(iconRes = R.drawable.sgr_style01_sgr_address, displayType = 4,
                    name = "（住所を検索）")
        }

        return items.toList()
    }

    /**
     * 機能提供エンジンから戻ってきた住所の検索結果を候補リストデータに変換する
     *
     * @param results 住所の検索結果リスト
     * @return 候補リストの表示データ
     */
    private fun transformAddress(results: List<PointInfo>): List<SuggestItem> {
        val items = ArrayList<SuggestItem>()
        items += SuggestItem(displayType = 0, name = "住所")
        // Resolves to the single-address overload below, which maps each result to one row.
        items += results.map { transformAddress(it) }

        return items.toList()
    }

    /**
     * 地点のtypeEx情報、バス停のgroupFlag情報をもとにアイコンリソースIDを生成する
     *
     * @param type 地点のtypeEx情報
     * @param groupFlag バス停のgroupFlag情報
     * @return アイコンリソースID
     */
    private fun transformIconRes(type: Int, groupFlag: Int): Int {
        // The icon depends on `groupFlag` only when `typeEx` is 4; for example, 4 with flag 1
        // gives the bus-group icon. A `typeEx` of 6 and any unlisted value share the address icon.
        return when(type) {
            2 -> R.drawable.sgr_style01_sgr_station
            4 -> when(groupFlag) {
                1 -> R.drawable.sgr_style01_sgr_bus_group
                2 -> R.drawable.label_bus_stop_orange
                else -> R.drawable.sgr_style01_sgr_bus
            }
            102 -> R.drawable.sgr_style01_sgr_ferry
            101 -> R.drawable.sgr_style01_sgr_airport
            5 -> R.drawable.sgr_style01_sgr_spot
            6 -> R.drawable.sgr_style01_sgr_address
            else -> R.drawable.sgr_style01_sgr_address
        }
    }

    /**
     * 登録済みの自宅・職場を候補リストデータに変換する
     *
     * @param point 登録済みの自宅・職場（未登録はnull）
     * @param type 自宅・職場のtype情報
     * @return 候補リストの表示データ
     */
    private fun transformPoint(type: Int, point: PointInfo?): SuggestItem {
        // For a registered point, `data` wraps the `home` or `work` field rather than `point`; the
        // only callers pass those same fields. Unregistered rows carry no `data`.
        return when {
            point != null -> when (type) {
                -2 -> SuggestItem(
                        displayType = -2,
                        iconRes = R.drawable.sgr_style01_sgr_home,
                        name = "自宅",
                        subtitle = point.address,
                        data = RouteDataFileInfo(home, null)
                )
                else -> SuggestItem(
                        displayType = -1,
                        iconRes = R.drawable.sgr_style01_sgr_office,
                        name = "職場",
                        subtitle = point.address,
                        data = RouteDataFileInfo(work, null)
                )
            }
            else -> when (type) {
                -2 -> SuggestItem(
                        displayType = -2,
                        iconRes = R.drawable.sgr_style01_sgr_home,
                        name = "自宅",
                        subtitle = "(未設定)"
                )
                else -> SuggestItem(
                        displayType = -1,
                        iconRes = R.drawable.sgr_style01_sgr_office,
                        name = "職場",
                        subtitle = "(未設定)"
                )
            }
        }
    }

    /**
     * 地点を候補リストデータに変換する
     *
     * @param point 地点
     * @param isChild バス停グループの子要素の場合はtrue、その他はfalse
     * @return 候補リストの表示データ
     */
    private fun transformPoint(point: PointInfo, isChild: Boolean = false): SuggestItem {
        // Child rows of a bus group get `displayType` 11 instead of 1; the favorite mark is looked
        // up from the delegate each time a row is built.
        return SuggestItem(
                displayType = if (isChild) 11 else 1,
                iconRes = transformIconRes(point.typeEx, point.groupFlag),
                isFavorite = delegate.isFavorite(point),
                name = point.name,
                subtitle = point.address,
                data = RouteDataFileInfo(point, null)
        )
    }

    /**
     * バス停など、親要素と子要素を持ち得る要素を候補リストデータに変換する
     *
     * @param point バス停・港
     * @return 候補リストの表示データ
     */
    private fun transformBusFerry(point: PointInfo): SuggestItem {
        // No `displayType` is given, so it takes the `SuggestItem` default. Children are built
        // only when `groupFlag` is 1 and `nestedPoints` is non-empty, each as a child row with
        // `showing` set to true.
        return SuggestItem(
                iconRes = transformIconRes(point.typeEx, point.groupFlag),
                isFavorite = delegate.isFavorite(point),
                name = point.name,
                subtitle = point.address,
                data = RouteDataFileInfo(point, null),
                points = if (point.groupFlag != 1 || point.nestedPoints.size <= 0) null
                    else point.nestedPoints.map { nested ->
                        transformPoint(nested, isChild = true).apply { showing = true }
                    } as ArrayList<SuggestItem>
        )
    }

    /**
     * ルート履歴を候補リストデータに変換する
     *
     * @param route ルート履歴
     * @param hideSearchedDatetime ルートの検索日時を出力しない場合はtrue、その他はfalse
     * @return 候補リストの表示データ
     */
    private fun transformRoute(route: RouteDataFileInfo, hideSearchedDatetime: Boolean): SuggestItem {
        // The title joins the names of the start and end points with "〜"; the favorite mark comes
        // from the route itself, not from the delegate.
        return SuggestItem(
                displayType = 2,
                name = "${route.frPoi.name} 〜 ${route.toPoi.name}",
                subtitle = if (hideSearchedDatetime) "" else route.searchedDatetime,
                data = route,
                isFavorite = route.favFlag
        )
    }

    /**
     * 住所を候補リストデータに変換する
     *
     * @param address 住所
     * @return 候補リストの表示データ
     */
    private fun transformAddress(address: PointInfo): SuggestItem {
        // Address rows carry no icon and no subtitle, only the name, the favorite mark and the
        // wrapped point.
        return SuggestItem(
                displayType = 3,
                name = address.name,
                isFavorite = delegate.isFavorite(address),
                data = RouteDataFileInfo(address, null))
    }

    companion object {
        /**
         * The tag used by the `Log` calls in this class.
         */
        private val TAG = SuggestViewModel::class.java.simpleName

        private const val MAX_COUNT_SINGLE = 100
        private const val MAX_COUNT_MIXED = 10
    }
}
