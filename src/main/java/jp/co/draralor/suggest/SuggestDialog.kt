/*
 * Shows a full-screen search dialog where the user picks a point, route, address or current
 * location, and reports the choice to the host activity through Listener before dismissing. Typed
 * text is debounced and handed to SuggestViewModel, whose observed view state is rendered back
 * into the tab groups and the two-page pager adapter. The pager, the spot and route icons and the
 * data toggle are kept in step, and the flags isUserSwipe and isButtonClicked decide which origin
 * a page change is logged under in Firebase Analytics. Text written by the code goes through
 * internalEdit so it does not start a search.
 */
package jp.co.draralor.suggest

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import com.google.firebase.analytics.FirebaseAnalytics
import jp.co.draralor.common.PointInfo
import jp.co.draralor.common.models.RouteDataFileInfo
import jp.co.draralor.common.utils.ContextUtils
import jp.co.draralor.common.utils.ViewUtils

/**
 * Also acts as the callback of the picker dialog that editItem opens, so a fixed point chosen
 * there comes back through onFixedPointSelected.
 */
class SuggestDialog : DialogFragment(), SuggestPickerDialog.Callback {
    /**
     * Implemented by the host activity. Every selectType argument is the value this dialog was
     * shown with, passed back unchanged.
     */
    interface Listener {
        fun onPointSelected(point: PointInfo, selectType: Int)
        fun onRouteSelected(route: RouteDataFileInfo, isHistory: Boolean)
        fun onCurrentLocationSelected(selectType: Int)
        fun onPointCleared(selectType: Int)
        fun onPointToggled(point: PointInfo): Int
        fun onRouteToggled(route: RouteDataFileInfo): Boolean
        fun onFixedPointToggled(point: PointInfo?, type: Int): Int
    }

    /**
     * Scoped to this fragment, so the search state lives as long as this dialog instance.
     */
    private val suggestViewModel: SuggestViewModel by lazy {
        ViewModelProviders.of(this).get(SuggestViewModel::class.java)
    }

    /**
     * The host activity must implement Listener; otherwise the cast throws on first use.
     */
    private val listener: Listener by lazy {
        activity as Listener
    }

    private var address: String = ""
    private var selectType = DEFAULT
    /**
     * Set from the arguments and cleared before every selection, so onDismiss can tell a selection
     * apart from a plain close.
     */
    private var selectedPoint: PointInfo? = null
    /**
     * Resource ids read by index in onCreateView, so a non-null array needs at least six entries.
     */
    private var themeItems: IntArray? = null
    /**
     * True only when the address overload of show built the arguments.
     */
    private var startAddress = false

    private lateinit var searchEditText: EditText
    private lateinit var listTypes: RadioGroup
    private lateinit var dataTypes: RadioGroup
    private lateinit var pointTypes: RadioGroup
    private lateinit var viewPager: ViewPager
    private lateinit var dataToggle: SwitchCompat
    private lateinit var spotType: ImageView
    private lateinit var routeType: ImageView
    private lateinit var selectAddress: View

    /**
     * Raised only while internalEdit writes the field, so the TextWatcher ignores that change.
     */
    private var isInternalEdit = false
    /**
     * Set when the pager starts a drag and cleared by the data toggle listener, so the swipe is
     * logged once and not again as a toggle change.
     */
    private var isUserSwipe = false
    /**
     * Set before a page change made by code or the icons, for the same purpose as isUserSwipe.
     */
    private var isButtonClicked = false

    override fun getTheme(): Int {
        return R.style.ThemeAppCompatFullscreen
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        themeItems = arguments?.getIntArray(KEY_THEME_ITEMS)
        startAddress = arguments?.getBoolean(KEY_START_ADDRESS, false) ?: false
        address = arguments?.getString(KEY_ADDRESS, "") ?: ""
        selectType = arguments?.getInt(KEY_SELECT_TYPE, DEFAULT) ?: DEFAULT

        arguments?.getString(KEY_POINT)?.let {
            selectedPoint = PointInfo.createFromPreferenceString(it)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.suggest_dialog_v2, container, false)

        // Observed with this fragment as lifecycle owner; every non-null state is re-rendered in
        // full.
        suggestViewModel.viewState.observe(this, Observer { state ->
            state?.let {
                Log.i(TAG, "viewState = ${it.hashCode()}, items count = ${it.items.size}")
                render(root, it)
            }
        })

        root.findViewById<View>(R.id.cmn_back_btn).setOnClickListener { dismiss() }

        searchEditText = root.findViewById(R.id.suggest_edit)
        searchEditText.addTextChangedListener(object: TextWatcher {
            private val handler = Handler()
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // Debounces typing: each change cancels the pending search and posts a new one. Typing
            // "abc" with pauses under 500 ms runs one search, for "abc". An empty field clears at
            // once without waiting.
            override fun afterTextChanged(s: Editable?) {
                if (isInternalEdit) return

                val query = searchEditText.text.toString()
                Log.i(TAG, "--INPUT-- $query")
                handler.removeCallbacks(updateQueryTask)
                if (query.isEmpty()) {
                    suggestViewModel.clear()
                } else {
                    handler.postDelayed(updateQueryTask, DELAY)
                }
            }

            private val updateQueryTask = Runnable {
                // Reads the text when the task runs, not when it was posted, so it always searches
                // the latest input together with the currently checked point tab.
                val query = searchEditText.text.toString()
                Log.i(TAG, "++START++ $query")
                suggestViewModel.search(query, pointTypes.checkedRadioButtonId)
            }
        })

        selectAddress = root.findViewById(R.id.suggest_search_addr_done)
        selectAddress.setOnClickListener {
            // Relies on the view model holding an address here; render shows this button only when
            // the state marks an address selectable.
            val point = suggestViewModel.selectedAddress!!
            // Cleared first so onDismiss does not report the point as cleared.
            selectedPoint = null
            listener.onPointSelected(point, selectType)
            dismiss()
        }

        listTypes = root.findViewById(R.id.suggest_list_types)
        listTypes.setOnCheckedChangeListener { _, checkedId ->
            suggestViewModel.showListType(checkedId)
        }

        dataTypes = root.findViewById(R.id.suggest_data_types)
        dataTypes.setOnCheckedChangeListener { _, checkedId ->
            suggestViewModel.showDataType(checkedId)
        }

        pointTypes = root.findViewById(R.id.suggest_point_types)
        pointTypes.setOnCheckedChangeListener { group, checkedId ->
            if (group.isChecked(checkedId) && checkedId != View.NO_ID) {
                suggestViewModel.showPointType(checkedId)
            }
        }

        viewPager = root.findViewById(R.id.suggest_view_pager)
        viewPager.adapter = viewPagerAdapter
        viewPager.addOnPageChangeListener(object: ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) { }
            override fun onPageScrollStateChanged(state: Int) {
                // Only a drag marks the change as a swipe; setCurrentItem from code does not.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    isUserSwipe = true
                }
            }
            override fun onPageSelected(position: Int) {
                if (position == 0) {
                    if (isUserSwipe) {
                        logFAPageChangedEvent(FA_ORIGIN_SWIPE, FA_PAGE_SPOT)
                    }
                    // Changing the toggle runs its listener, which switches the data type and the
                    // icons and resets both flags.
                    dataToggle.isChecked = false
                } else if (position == 1) {
                    if (isUserSwipe) {
                        logFAPageChangedEvent(FA_ORIGIN_SWIPE, FA_PAGE_ROUTE)
                    }
                    dataToggle.isChecked = true
                }
            }
        })

        spotType = root.findViewById(R.id.suggest_spot_type)
        spotType.isSelected = true
        spotType.setOnClickListener {
            if (viewPager.currentItem == 0) return@setOnClickListener
            // Logs here, and isButtonClicked stops the toggle listener from logging the same
            // change again as a switch.
            logFAPageChangedEvent(FA_ORIGIN_BUTTON, FA_PAGE_SPOT)
            isButtonClicked = true
            viewPager.currentItem = 0
        }

        routeType = root.findViewById(R.id.suggest_route_type)
        routeType.setOnClickListener {
            if (viewPager.currentItem == 1) return@setOnClickListener
            logFAPageChangedEvent(FA_ORIGIN_BUTTON, FA_PAGE_ROUTE)
            isButtonClicked = true
            viewPager.currentItem = 1
        }

        dataToggle = root.findViewById(R.id.suggest_data_toggle)
        dataToggle.setOnCheckedChangeListener { _, isChecked ->
            val displayId = if (isChecked) R.id.suggest_tabsw_route else R.id.suggest_tabsw_spot
            suggestViewModel.showDataType(displayId)
            spotType.isSelected = !isChecked
            routeType.isSelected = isChecked

            // Logs as a switch only when neither a swipe nor a button or render call caused the
            // change. Both flags are cleared afterwards, whatever the origin.
            if (!isUserSwipe && !isButtonClicked) {
                val page = if (isChecked) FA_PAGE_ROUTE else FA_PAGE_SPOT
                logFAPageChangedEvent(FA_ORIGIN_SWITCH, page)
            }

            isUserSwipe = false
            isButtonClicked = false
        }

        if (startAddress) {
            // Checking the address tab runs the pointTypes listener first. The following setText
            // bypasses internalEdit, so a non-empty address starts a search after the delay.
            pointTypes.check(R.id.suggest_tab_address)
            searchEditText.setText(address)
        } else {
            // Uses internalEdit, so showing the passed-in name does not start a search.
            selectedPoint?.let { setPointName(it) }
        }

        themeItems?.let {
            // Indices 0 to 2 are color resources, 3 is the back button image, 4 the clear-button
            // drawable and 5 the edit field background.
            val titleBackgroundColor = ContextCompat.getColor(requireContext(), it[0])
            val textColor = ContextCompat.getColor(requireContext(), it[1])
            val separatorColor = ContextCompat.getColor(requireContext(), it[2])
            root.findViewById<View>(R.id.suggest_title_background)?.setBackgroundColor(titleBackgroundColor)
            root.findViewById<View>(R.id.suggest_title_separator)?.setBackgroundColor(separatorColor)
            root.findViewById<ImageButton>(R.id.cmn_back_btn)?.setImageResource(it[3])

            searchEditText.setTextColor(textColor)
            searchEditText.setBackgroundResource(it[5])
            val clearDrawable = ContextUtils.getDrawable(requireContext(), it[4], 24)
            ViewUtils.setupClearTextButton(searchEditText, clearDrawable)
        }

        return root
    }

    /**
     * This also runs after a selection has dismissed the dialog; a selection forgets the passed-in
     * point first, so nothing is reported then. Otherwise, when a point was passed in, the caller
     * is told it was cleared if it was the user's location or the field was left empty. Without a
     * passed-in point, nothing is reported.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        selectedPoint?.let {
            if (!it.isUserLoc && searchEditText.text.isNotEmpty()) return

            listener.onPointCleared(selectType)
        }
    }

    // ---------------------------- SuggestPickerDialog.Callback ----------------------------

    override fun onFixedPointSelected(type: Int, point: PointInfo?): Int {
        // The returned value goes back to the picker unchanged; only a result of 1 reloads the
        // favorites.
        val result = listener.onFixedPointToggled(point, type)
        Log.i(TAG, "Received $result")
        if (result == 1) {
            suggestViewModel.refreshFavorites()
        }
        return result
    }

    // ---------------------------- Private ----------------------------

    private fun select(point: PointInfo) {
        selectedPoint = null
        listener.onPointSelected(point, selectType)
        dismiss()
    }

    private fun select(item: RouteDataFileInfo) {
        // The route counts as history when the history data tab is checked at the moment of the
        // click.
        val isHistory = dataTypes.checkedRadioButtonId == R.id.suggest_tab_history
        selectedPoint = null
        listener.onRouteSelected(item, isHistory)
        dismiss()
    }

    private fun selectAddress(item: PointInfo) {
        Log.i(TAG, "Received address: ${item.name}, code: ${item.poiCode}")
        val name = item.name
        // Writes the name without a search, then asks the view model to resolve this address.
        internalEdit(name)
        suggestViewModel.searchAddress(item)
    }

    private fun selectAddressTag(type: Int) {
        // Only type 4 switches to the address tab; any other type is ignored.
        if (type == 4) {
            pointTypes.check(R.id.suggest_tab_address)
        }
    }

    private fun selectCurrentLocation() {
        selectedPoint = null
        listener.onCurrentLocationSelected(selectType)
        dismiss()
    }

    private fun editItem(type: Int) {
        val fixedPoint = suggestViewModel.getFixedPoint(type)
        // Shown in the child fragment manager, so the picker is tied to this dialog rather than to
        // the activity.
        SuggestPickerDialog.show(childFragmentManager, type, fixedPoint, themeItems)
    }

    private fun toggleFavoritePoint(point: PointInfo) {
        val result = listener.onPointToggled(point)
        Log.i(TAG, "Received $result")
        // Zero or a negative result leaves the adapter untouched and only shows the limit message.
        if (result <= 0) {
            showOverLimitDialog()
            return
        }

        viewPagerAdapter.toggleFavorite(point)
    }

    private fun toggleFavoriteRoute(route: RouteDataFileInfo) {
        // The adapter flips the favorite mark only when the listener returns true.
        if (listener.onRouteToggled(route)) {
          viewPagerAdapter.toggleFavorite(route)
        }
    }

    /**
     * Routes clicks from the pager adapter to the private methods above; a list drag hides the
     * keyboard.
     */
    private val itemHandler = object : ItemHandler {
        override fun onRecyclerViewDragged() {
            hideSoftKeyboard()
        }
        override fun onItemClicked(point: PointInfo) {
            select(point)
        }
        override fun onRouteClicked(item: RouteDataFileInfo) {
            select(item)
        }
        override fun onAddressTagClicked(type: Int) {
            selectAddressTag(type)
        }
        override fun onAddressItemClicked(item: PointInfo) {
            selectAddress(item)
        }
        override fun onCurrentLocationClicked() {
            selectCurrentLocation()
        }
        override fun onEditItemClicked(type: Int) {
            editItem(type)
        }
        override fun onFavoritePointToggled(point: PointInfo) {
            toggleFavoritePoint(point)
        }
        override fun onFavoriteRouteToggled(route: RouteDataFileInfo) {
            toggleFavoriteRoute(route)
        }
    }

    /**
     * Built on first use in onCreateView, so the activity must already be attached.
     */
    private val viewPagerAdapter: SuggestDataTypePagerAdapter by lazy {
        val context = requireActivity()
        SuggestDataTypePagerAdapter(context, itemHandler)
    }

    private fun render(root: View, viewState: SuggestViewState) {
        val listType: View = root.findViewById(R.id.suggest_default_types)
        val pointTypes: View = root.findViewById(R.id.suggest_point_types)
        // Showing a data type clears the point tabs, so no point tab stays checked while that
        // group is hidden.
        if (viewState.isShowingDataType) {
            this.pointTypes.clearCheck()
            listType.visibility = View.VISIBLE
            pointTypes.visibility = View.GONE
        } else {
            listType.visibility = View.GONE
            pointTypes.visibility = View.VISIBLE
        }

        selectAddress.visibility = if (viewState.isAddressSelectable) View.VISIBLE else View.GONE

        // Opens the second page when any item has displayType 0 and a name containing the literal
        // below. For example, one such item gives index 1, and none gives 0.
        val index = if (viewState.items.any {
            it.displayType == 0
                    && it.name.contains("ルート")
            }) {
            1 // ルートがあれば、ルートタブを選択
        } else {
            0
        }
        viewPagerAdapter.update(ArrayList(viewState.items), index)
        // Marks this change as made by code, so the toggle listener does not log it as a switch.
        // The flag is cleared again right after, whether or not the page actually changed.
        isButtonClicked = true
        viewPager.setCurrentItem(index, true)
        isButtonClicked = false
    }

    private fun setPointName(point: PointInfo) {
        // A type 7 point leaves the field as it is; type 2 shows nameOrg instead of name.
        if (point.type == 7) return

        val name = if (point.type == 2) point.nameOrg else point.name
        internalEdit(name)
        // Selecting all lets the first keystroke replace the shown name.
        searchEditText.selectAll()
    }

    private fun internalEdit(query: String) {
        // TextWatcher callbacks run during setText, so the flag must be up before it and down
        // after it.
        isInternalEdit = true
        searchEditText.setText(query)
        isInternalEdit = false
    }

    private fun hideSoftKeyboard() {
        // Does nothing if the input method service is not available.
        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(searchEditText.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    private fun showOverLimitDialog() {
        AlertDialog.Builder(requireActivity(), R.style.ThemeAppCompatActionDialog)
            .setMessage("お気に入り登録可能数を超えています。")
            .setPositiveButton(R.string.cmn_ok) { _, _ -> }
            .show()
    }

    /**
     * The event name is the origin and the bundle holds the page with value 1. A swipe to the
     * route page logs "suggest_page_swipe" with {"route": 1}.
     */
    private fun logFAPageChangedEvent(origin: String, page: String) {
        val bundle = bundleOf(page to 1)
        val app = requireActivity()
        FirebaseAnalytics.getInstance(app.applicationContext)
                .logEvent(origin, bundle)
    }

    private fun RadioGroup.isChecked(viewId: Int): Boolean {
        // NO_ID counts as checked; the pointTypes listener excludes it separately.
        return if (viewId == View.NO_ID) {
            true
        } else {
            val button = findViewById<RadioButton>(viewId)
            button.isChecked
        }
    }

    companion object {
        @JvmField
        val TAG = SuggestDialog::class.java.simpleName
        /**
         * DEFAULT, DEPART and ARRIVE are values for selectType, which is passed back to the
         * Listener unchanged.
         */
        @JvmField
        val DEFAULT = 1
        @JvmField
        val DEPART = 2
        @JvmField
        val ARRIVE = 3
        private val FA_ORIGIN_BUTTON = "suggest_page_button"
        private val FA_ORIGIN_SWIPE = "suggest_page_swipe"
        private val FA_ORIGIN_SWITCH = "suggest_page_switch"
        private val FA_PAGE_SPOT = "spot"
        private val FA_PAGE_ROUTE = "route"
        private val DELAY = 500L
        private const val KEY_ADDRESS = "KEY_ADDRESS"
        private const val KEY_SELECT_TYPE = "KEY_SELECT_TYPE"
        private const val KEY_POINT = "KEY_POINT"
        private const val KEY_THEME_ITEMS = "KEY_THEME_ITEMS"
        private const val KEY_START_ADDRESS = "KEY_START_ADDRESS"

        @JvmStatic
        fun show(fm: FragmentManager, point: PointInfo? = null, selectType: Int = DEFAULT, themeItems: IntArray? = null) {
            // Does nothing while a dialog with this tag is already attached, so repeated taps do
            // not stack dialogs.
            if (fm.findFragmentByTag(TAG) != null) return

            val args = Bundle()
            args.putInt(KEY_SELECT_TYPE, selectType)
            // The point travels as its preference string, and onCreate rebuilds it with
            // createFromPreferenceString.
            point?.let { args.putString(KEY_POINT, it.toPreferenceString()) }
            themeItems?.let { args.putIntArray(KEY_THEME_ITEMS, it) }
            val dialog = SuggestDialog()
            dialog.arguments = args
            dialog.show(fm, TAG)
        }

        @JvmStatic
        fun show(fm: FragmentManager, address: String = "", selectType: Int = DEFAULT, themeItems: IntArray? = null) {
            if (fm.findFragmentByTag(TAG) != null) return

            val args = Bundle()
            args.putInt(KEY_SELECT_TYPE, selectType)
            // This flag makes onCreateView open the address tab and put the address into the
            // field, instead of showing a passed-in point.
            args.putBoolean(KEY_START_ADDRESS, true)
            args.putString(KEY_ADDRESS, address)
            themeItems?.let { args.putIntArray(KEY_THEME_ITEMS, it) }
            val dialog = SuggestDialog()
            dialog.arguments = args
            dialog.show(fm, TAG)
        }
    }
}
