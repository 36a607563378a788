/*
 * Shows POI search results as a list in a bottom sheet above the map, and keeps the map viewport,
 * the list selection and the POI popup in step. The search key, zoom and position arrive in the
 * arguments bundle built by newInstance. onCreateView attaches a MapSheetBehavior to the sheet,
 * and its drag and state events arrive in onDragging, onFirstExpanded, onExpanded, onCollapsed and
 * onHidden. List taps come through the adapter listener and map pin taps through AppCmm's pin
 * listener, and this fragment is set as the PoiTip listener before each popup or detail view
 * opens. Choosing a point hides the sheet, and onHidden then removes the fragment and picks the
 * next view.
 */
package jp.co.draralor.walknavi.poi

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior

import jp.co.draralor.common.LatLon
import jp.co.draralor.common.PointInfo
import jp.co.draralor.libs.comm.StatusMsg
import jp.co.draralor.map.MapView
import jp.co.draralor.walknavi.AppCmm
import jp.co.draralor.walknavi.AppStat
import jp.co.draralor.walknavi.BaseLayout
import jp.co.draralor.walknavi.Invoke
import jp.co.draralor.walknavi.settings.AppPrefFile
import jp.co.draralor.walknavi.theme.ThemeManager
import jp.co.draralor.walknavi.ui.MapSheetBehavior
import jp.co.draralor.walknavi.ui.MenuAnimator
import jp.co.draralor.walknavi.vmap.R

class PoiSearchResultFragment : Fragment(), MapSheetBehavior.Callback,
        PoiSearchResultAdapter.ItemClickListener, AppCmm.PinSelectedListener, PoiTip.Listener {

    /**
     * Height of the sheet's container when the view is created, used as the viewport value while
     * the sheet is expanded; it stays -1 if there is no container.
     */
    private var sheetHeight = -1
    /**
     * Natural height of the title frame, used as the peek height and as the viewport value while
     * the sheet is collapsed.
     */
    private var titleHeight = -1
    private var initialZoom = -1f
    private lateinit var initialPosition: LatLon
    /**
     * Set only by onPointSelected just before the sheet is hidden, so onHidden can tell a chosen
     * point from a plain dismissal.
     */
    private var pointSelected = false
    private lateinit var searchedKey: String
    private lateinit var sheetBehavior: BottomSheetBehavior<View>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        searchedKey = arguments?.getString(SEARCHED_KEY) ?: ""
        initialZoom = arguments?.getFloat(INITIAL_ZOOM) ?: -1f
        // Coordinates are stored as ints from mslat and mslon; with no arguments the position
        // falls back to 0,0 and the zoom to -1.
        initialPosition = LatLon(arguments?.getInt(INITIAL_LAT) ?: 0, arguments?.getInt(INITIAL_LON) ?: 0)
        AppCmm.setPinSelectedListener(this)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_poi_search_result, container, false)
        sheetHeight = container?.height ?: -1
        rootView.findViewById<TextView>(R.id.poi_search_title_text).text = searchedKey

        rootView.findViewById<View>(R.id.poi_search_title_frame).apply {
            // The frame is not laid out yet, so it is measured with UNSPECIFIED to get its natural
            // height before MapSheetBehavior and the peek height use it.
            measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            titleHeight = measuredHeight
        }

        val mapMainLayer = requireActivity().findViewById<View>(R.id.baseMapMainLayer)

        val sheetCallback = MapSheetBehavior(mapMainLayer, titleHeight, callback = this)
        // The behavior belongs to the container, not rootView, so the container must be a
        // CoordinatorLayout child with a bottom sheet behavior, or from() throws.
        sheetBehavior = BottomSheetBehavior.from(container!!)
        sheetBehavior.setBottomSheetCallback(sheetCallback)

        rootView.findViewById<View>(R.id.poi_search_result_close).setOnClickListener {
            BaseLayout.doBackButtonAction(R.id.searchResultBackButton)
        }

        ThemeManager.getTheme(AppPrefFile.getAppTheme()).let {
            // Only themes with a positive id replace the title background; otherwise the layout's
            // own background stays.
            if (it.id > 0) {
                rootView.findViewById<View>(R.id.poi_search_title_frame)?.setBackgroundResource(it["BACKGROUND_POI_RESULT"])
            }
        }

        val recyclerView = rootView.findViewById<RecyclerView>(R.id.poi_search_result_recycler_view)
        val adapter = PoiSearchResultAdapter(this)
        val layoutManager = LinearLayoutManager(requireActivity())
        val dividerItemDecoration =
                DividerItemDecoration(requireActivity(), layoutManager.orientation)

        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        recyclerView.addItemDecoration(dividerItemDecoration)
        return rootView
    }

    override fun onDragging() {
        AppCmm.dismissPoiPopup(false)
    }

    override fun onFirstExpanded() {
        // On the first expansion the sheet becomes collapsible down to its title and can no longer
        // be hidden by the user, and the map moves once to the position and zoom it was opened
        // with.
        sheetBehavior.peekHeight = titleHeight
        sheetBehavior.isHideable = false
        sheetBehavior.skipCollapsed = false

        // Expanded and collapsed states differ only in this second argument (sheetHeight or
        // titleHeight), followed each time by recentering the home position.
        MapView.setViewport(0, sheetHeight)
        MapView.setHomePositionToCenter()

        AppCmm.getMapView().setPosZoom(initialPosition, initialZoom)
    }

    override fun onExpanded() {
        MapView.setViewport(0, sheetHeight)
        MapView.setHomePositionToCenter()
    }

    override fun onCollapsed() {
        MapView.setViewport(0, titleHeight)
        MapView.setHomePositionToCenter()
    }

    override fun onHidden() {
        val fm = requireActivity().supportFragmentManager
        // The removal is committed first, then the next screen is chosen.
        fm.beginTransaction().remove(this).commit()
        // A chosen point in route search mode clears the map's point info and shows the searching
        // message, and outside that mode it shows view 1. Without a chosen point the menu slides
        // back in unless route search mode or Invoke is active, and view 4 is shown.
        if (pointSelected) {
            if (AppStat.isRouteSearchMode()) {
                AppCmm.getMapView().clearPointInfo()
                BaseLayout.alignMapItems(true, 0, 0)
                StatusMsg.putFlushMessage(R.string.msg_searching)
            } else {
                BaseLayout.showView(1)
            }
        } else {
            if (!(AppStat.isRouteSearchMode() || Invoke.isInvoked())) {
                val mainLayout: View = AppCmm.findViewById(R.id.baseMapMainLayer)
                val menuLayout: View = AppCmm.findViewById(R.id.base_menu)
                // The menu slides over the full screen height.
                val slideStrength = AppCmm.getScreenHeight().toFloat()
                MenuAnimator.show(
                        mainLayout,
                        menuLayout,
                        slideStrength
                )
            }
            BaseLayout.showView(4)
        }
    }

    override fun onItemClicked(point: PointInfo) {
        // A negative select type is passed on unchanged as the popup style, and a non-negative one
        // is converted by PoiTip.
        var poiPopupStyle = AppStat.getSpotSelectType()
        if (poiPopupStyle >= 0) {
            poiPopupStyle = PoiTip.getStyleFromSelectType(poiPopupStyle)
        }

        // Any open popup is closed before this fragment is set as listener and the new popup
        // opens.
        AppCmm.dismissPoiPopup(false)
        AppCmm.setPoiTipListener(this)
        AppCmm.showPoiPopup(point, false, poiPopupStyle)
    }

    override fun onItemDetailClicked(point: PointInfo) {
        AppCmm.dismissPoiPopup(false)
        AppCmm.setPoiTipListener(this)
        AppCmm.showPointDetailInfo(point, 1)
    }

    override fun onPinSelected(position: Int, point: PointInfo) {
        var poiPopupStyle = AppStat.getSpotSelectType()
        if (poiPopupStyle >= 0) {
            poiPopupStyle = PoiTip.getStyleFromSelectType(poiPopupStyle)
        }

        // A pin tapped on the map is mirrored in the list by highlighting and scrolling to the
        // same position.
        selectItem(position)
        AppCmm.setPoiTipListener(this)
        AppCmm.showPoiPopup(point, false, poiPopupStyle)
    }

    override fun onPointSelected(point: PointInfo) {
        pointSelected = true
        // onFirstExpanded turned hiding off, so it must be turned back on or the sheet would not
        // move to STATE_HIDDEN, which leads to onHidden.
        sheetBehavior.isHideable = true
        sheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
    }

    override fun onShowDetails(point: PointInfo) {
        AppCmm.dismissPoiPopup(false)
        AppCmm.setPoiTipListener(this)
        AppCmm.showPointDetailInfo(point, 1)
    }

    private fun selectItem(pos: Int) {
        // After the view is destroyed, view is null and nothing is selected.
        val recyclerView = view?.findViewById<RecyclerView>(R.id.poi_search_result_recycler_view)
        recyclerView?.also {
            // The cast relies on the adapter set in onCreateView.
            with(it.adapter as PoiSearchResultAdapter) { selectedItem = pos }
            it.scrollToPosition(pos)
        }
    }

    companion object {
        const val SEARCHED_KEY = "SEARCHED_KEY"
        const val INITIAL_ZOOM = "INITIAL_ZOOM"
        const val INITIAL_LAT = "INITIAL_LAT"
        const val INITIAL_LON = "INITIAL_LON"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment PoiSearchResultFragment.
         */
        @JvmStatic
        fun newInstance(searchedKey: String, initialZoom: Float, initialPosition: LatLon) =
                PoiSearchResultFragment().apply {
                    // The position is split into the int values from mslat and mslon, which
                    // onCreate reads back with getInt.
                    arguments = Bundle().apply {
                        putString(SEARCHED_KEY, searchedKey)
                        putFloat(INITIAL_ZOOM, initialZoom)
                        putInt(INITIAL_LAT, initialPosition.mslat())
                        putInt(INITIAL_LON, initialPosition.mslon())
                    }
                }
    }
}
