/*
 * Shows a bottom-sheet panel for searching nearby spots, either by a typed keyword or by tapping
 * category buttons, and passes each query to PoiSearch with this fragment as the listener.
 * onCreateView inflates the layout, attaches a MapSheetBehavior to the container's
 * BottomSheetBehavior, and wires the search button, the keyboard action, the clear-zone touch
 * handler and the category grid. When PoiSearch reports success, onComplete hides the search sheet
 * and puts a result fragment tagged "PoiSearchResultFragment" into the result sheet, reusing it if
 * one exists. Two exact keyword strings switch debug mode in AppCmm instead of searching. The
 * category grid is rebuilt whenever PoiCategoryList reports a change.
 */
package jp.co.draralor.walknavi.poi

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.gridlayout.widget.GridLayout

import com.google.android.material.bottomsheet.BottomSheetBehavior

import jp.co.draralor.common.LatLon
import jp.co.draralor.common.utils.ContextUtils
import jp.co.draralor.libs.comm.AppUtils
import jp.co.draralor.libs.comm.StatusMsg
import jp.co.draralor.libs.poi.PoiLib
import jp.co.draralor.map.MapView
import jp.co.draralor.walknavi.AppCmm
import jp.co.draralor.walknavi.AppStat
import jp.co.draralor.walknavi.BaseLayout
import jp.co.draralor.walknavi.Invoke
import jp.co.draralor.walknavi.ui.MapSheetBehavior
import jp.co.draralor.walknavi.vmap.R

/**
 * Acts as the sheet callback, the search listener and the category listener, so all three kinds of
 * notification come back to this one fragment.
 */
class PoiSearchFragment : Fragment(), MapSheetBehavior.Callback, PoiSearch.PoiSearchListener,
    PoiCategoryList.PoiCategoryListener {
    private lateinit var searchEditText: EditText
    private lateinit var categoryGrid: GridLayout
    private lateinit var sheetBehavior: BottomSheetBehavior<View>
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_poi_search, container, false)
        searchEditText = view.findViewById(R.id.poi_search_text)
        categoryGrid = view.findViewById(R.id.grid_poi_categories)
        // Peek height is 0 when Invoke.isInvoked() is true; otherwise it is 56dp converted to
        // pixels.
        val peekHeight = if (Invoke.isInvoked()) 0 else ContextUtils.getPixelsFromDp(requireActivity(), 56)
        val mapView = requireActivity().findViewById<View>(R.id.baseMapMainLayer)
        val mapSheetBehavior = MapSheetBehavior(mapView, 0, peekHeight, this)
        // The container must not be null, or the !! throws; BottomSheetBehavior.from also throws
        // if the container has no BottomSheetBehavior in its CoordinatorLayout params.
        sheetBehavior = BottomSheetBehavior.from(container!!)
        // Sheet state changes go to the MapSheetBehavior, which was built with this fragment as
        // its Callback.
        sheetBehavior.setBottomSheetCallback(mapSheetBehavior)
        val button = view.findViewById<Button>(R.id.poi_name_search_button)
        button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val poiName = searchEditText.text.toString()
                // Debug keywords are checked first, so typing one switches the mode and runs no
                // search.
                if (!checkDebugKey(poiName)) {
                    PoiSearch.searchNearSpot(0, poiName, this@PoiSearchFragment)
                }
            }
        })
        // The right-hand drawable is the clear icon whose tap zone is measured by the touch
        // listener below.
        searchEditText.setCompoundDrawables(
            ContextUtils.getDrawable(
                requireActivity(),
                R.drawable.label_top_search, 24
            ),
            null,
            ContextUtils.getDrawable(
                requireActivity(),
                R.drawable.mapitem_style01_balloon_trush, 24
            ),
            null
        )
        searchEditText.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                val maskButtonXPosition = ContextUtils.getPixelsFromDp(requireActivity(), 24)
                // Any touch event in the rightmost 24dp clears the text. For example, with a 600px
                // field and 24dp equal to 48px, touches with x above 552 clear it. Returning false
                // lets the EditText still handle focus and the cursor.
                if (event.getX() > (searchEditText.getWidth() - maskButtonXPosition).toFloat()) {
                    searchEditText.setText("")
                }
                return false
            }
        })
        searchEditText.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
                // Only IME_ACTION_DONE is consumed; other actions return false so default editor
                // handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    val keyword = searchEditText.text.toString()
                    if (!checkDebugKey(keyword)) {
                        PoiSearch.searchNearSpot(0, keyword, this@PoiSearchFragment)
                        // 処理中はソフトキーボードを隠す
                        val eventImm =
                            requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        // The keyboard is hidden only when a search was started; a debug keyword
                        // leaves it showing.
                        eventImm.hideSoftInputFromWindow(view.windowToken, 0)
                    }
                    return true
                }
                return false
            }
        })
        // The grid is filled before the view is returned and refilled later by
        // onCategoriesChanged.
        fillCategoryGrid()
        val editCategoryButton = view.findViewById<View>(R.id.edit_poi_categories_button)
        editCategoryButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                PoiSearch.showCategoryList(this@PoiSearchFragment)
            }
        })
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val activity: FragmentActivity = requireActivity()
        // ALWAYS_HIDDEN keeps the soft keyboard from opening on its own when the window gets
        // focus.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
    }

    /**
     * 通知 : [MapSheetBehavior.Callback.onHidden]
     * 非表示時の処理
     */
    override fun onHidden() {
        // Three exclusive branches: route-search mode, invoked mode, and the default mode. The
        // first and last do nothing when the view mode is 5.
        if (AppStat.isRouteSearchMode()) {
            if (AppStat.getViewMode() != 5) {
                BaseLayout.showView(8)
            }
        } else if (Invoke.isInvoked()) {
            // AppCmm.findViewById may return null here; the toggle is reset only when the button
            // is found.
            val myLocButton = AppCmm.findViewById<View>(R.id.asearch_toggle)
            if (myLocButton != null) {
                val imageButton = myLocButton as ImageButton
                // Clearing the tag to 0 and restoring the up icon returns the toggle to its first
                // state before the map viewport is reset.
                imageButton.setTag(0)
                imageButton.setImageResource(R.drawable.btn_top_up)
                MapView.setViewport(ContextUtils.getPixelsFromDp(requireActivity(), 48), 0)
            }
        } else if (AppStat.getViewMode() != 5) {
            BaseLayout.doBackButtonAction(R.id.searchBackButton)
            val activity: FragmentActivity = requireActivity()
            val focusedView = activity.getCurrentFocus()
            // The keyboard is hidden only if the search field still holds focus, so focus held by
            // other views is left alone.
            if (focusedView != null && focusedView.id == R.id.poi_search_text) {
                AppUtils.hideSoftInput(requireActivity(), focusedView)
            }
        }
    }

    /**
     * 通知 : [MapSheetBehavior.Callback.onFirstExpanded]
     * 通知 : [MapSheetBehavior.Callback.onExpanded]
     * シートの展開が完了あるいは半展開完了時の処理
     */
    override fun onFirstExpanded() {}
    override fun onExpanded() {}

    /**
     * 通知 : [MapSheetBehavior.Callback.onCollapsed]
     * シートが畳まれた時の処理
     */
    override fun onCollapsed() {}

    /**
     * 通知 : [MapSheetBehavior.Callback.onDragging]
     * シートがドラッグ中の処理
     */
    override fun onDragging() {}

    /**
     * 通知 : [PoiSearch.PoiSearchListener.onComplete]
     */
    override fun onComplete() {
        // 検索スポット一覧を表示
        val poiSearchSheet = AppCmm.findViewById<View>(R.id.poi_search_sheet)
        // The search sheet is hidden before the result sheet is shown, so the two sheets are not
        // expanded together.
        hideParent(poiSearchSheet)
        val resultSheet = AppCmm.findViewById<View>(R.id.poi_search_result_sheet)
        showResult(resultSheet)
    }

    /**
     * 通知 : [PoiSearch.PoiSearchListener.onError]
     * スポット検索失敗時 失敗メッセージを表示する
     *
     * @param messageId
     */
    override fun onError(messageId: Int) {
        // The id from PoiSearch is passed on as-is; this fragment does nothing else on failure.
        StatusMsg.putFlushMessage(messageId)
    }

    /**
     * 通知 : [PoiCategoryList.PoiCategoryListener.onCategoriesChanged]
     */
    override fun onCategoriesChanged() {
        fillCategoryGrid()
    }

    /**
     * Rebuilds the grid from scratch on each call. It always adds the station and bus-stop buttons
     * first, then one button for each visible category in CategoryMgr order; hidden categories get
     * no button. Views are inflated without attaching, so addView alone sets their order.
     */
    private fun fillCategoryGrid() {
        // 施設カテゴリボタン配置
        categoryGrid.removeAllViews()
        val inflater = requireActivity().getLayoutInflater()
        val stationButton = inflater.inflate(R.layout.poi_search_button, categoryGrid, false)
        val busButton = inflater.inflate(R.layout.poi_search_button, categoryGrid, false)
        setupSearchButton(stationButton, R.drawable.sgr_style01_sgr_station_1, "駅")
        setupSearchButton(busButton, R.drawable.sgr_style01_sgr_bus_1, "バス停")
        stationButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                PoiSearch.searchNearStation(this@PoiSearchFragment)
            }
        })
        busButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                PoiSearch.searchNearBusStop(this@PoiSearchFragment)
            }
        })
        categoryGrid.addView(stationButton)
        categoryGrid.addView(busButton)
        for (poiCategory in CategoryMgr.getCategoryList()) {
            if (poiCategory.visible) {
                // Each button's listener captures its own poiCategory, so a tap searches by that
                // category code with an empty keyword.
                val inflate = inflater.inflate(R.layout.poi_search_button, categoryGrid, false)
                setupSearchButton(
                    inflate,
                    poiCategory.categoryResId,
                    poiCategory.categoryName
                )
                inflate.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        PoiSearch.searchNearSpot(
                            poiCategory.categoryCode,
                            "",
                            this@PoiSearchFragment
                        )
                    }
                })
                categoryGrid.addView(inflate)
            }
        }
    }

    /**
     * The label can be null; it is used both as the visible text and as the icon's content
     * description.
     */
    private fun setupSearchButton(button: View, drawableId: Int, label: String?) {
        val buttonIcon = button.findViewById<ImageView>(R.id.button_icon)
        val buttonText = button.findViewById<TextView>(R.id.button_text)
        buttonIcon.setImageResource(drawableId)
        buttonIcon.setContentDescription(label)
        buttonText.text = label
    }

    /**
     * Only exact, case-sensitive matches count. "debug optmenu on" sets 1 and turns debug mode on,
     * "debug optmenu off" sets 2 and turns it off, and anything else leaves 0 and returns false so
     * the caller searches.
     */
    private fun checkDebugKey(poiName: String): Boolean {
        var debugModeSet = 0
        when (poiName) {
            "debug optmenu on" -> debugModeSet += 1
            "debug optmenu off" -> debugModeSet += 2
        }
        if (debugModeSet > 0) {
            AppCmm.setDebugMode(debugModeSet == 1)
        }
        return debugModeSet != 0
    }

    private fun hideParent(poiSearchSheet: View) {
        // Hiding the menu is posted through AppCmm.postTaskAction and runs later, while the sheet
        // below is hidden at once.
        AppCmm.postTaskAction(Runnable {
            val menuView = AppCmm.findViewById<View>(R.id.base_menu)
            menuView.setVisibility(View.GONE)
        })
        val parentLayout = BottomSheetBehavior.from(poiSearchSheet)
        parentLayout.state = BottomSheetBehavior.STATE_HIDDEN
    }

    private fun showResult(resultSheet: View) {
        val activity: FragmentActivity = requireActivity()
        val fragmentManager = activity.getSupportFragmentManager()

        var resultFragment: Fragment?
        resultFragment = fragmentManager.findFragmentByTag("PoiSearchResultFragment")
        if (resultFragment == null) {
            val distance = PoiLib.getDistanceOfFarthestPoi(3)
            // The width covers twice the distance plus 20% margin. For example, a distance of 500
            // gives a width of 1200. The zoom is then capped at 17 so the map never zooms in
            // further than that.
            var zoom = AppCmm.getMapView().getZoomOfWidthDistance(distance * 2.0f * 1.2f)
            if (zoom > 17.0f) {
                zoom = 17.0f
            }
            // The cast throws if PoiLib returns null or anything other than a LatLon.
            val locDistFrom = PoiLib.getLocDistFrom() as LatLon
            resultFragment = PoiSearchResultFragment.newInstance(
                PoiLib.getSearchedKey(),
                zoom,
                locDistFrom
            )
        }
        // The fragment is added only once. commit() schedules the transaction and does not run it
        // at once, so the fragment may attach after the sheet starts expanding.
        if (!resultFragment.isAdded()) {
            val transaction = requireActivity().getSupportFragmentManager().beginTransaction()
            transaction.add(
                R.id.poi_search_result_sheet,
                resultFragment,
                "PoiSearchResultFragment"
            )
            transaction.commit()
        }
        val behavior = BottomSheetBehavior.from(resultSheet)
        // The result sheet is expanded whether the fragment was just created or reused.
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    companion object {
        @JvmField
        val TAG = PoiSearchFragment::class.java.simpleName
        const val ICON_SIZE = 24

        @JvmStatic
        fun newInstance(): PoiSearchFragment {
            // An empty Bundle is set, so the fragment reads no arguments and takes its state from
            // the views and shared objects at runtime.
            val args = Bundle()
            val fragment = PoiSearchFragment()
            fragment.setArguments(args)
            return fragment
        }
    }
}
