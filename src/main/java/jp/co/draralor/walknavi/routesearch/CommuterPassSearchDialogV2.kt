/*
 * Shows a full-screen dialog that compares commuter-pass fares for one route of a finished
 * RouteSearch, and lets the user register one result as their commuter pass. Opening the dialog
 * starts a background SearchCommuterPassTask. Its callback reads Search.getCommuterPassResult(),
 * shows only the month options that have a cost, fills CommuterPassResultAdapter and expands the
 * entry that matches the chosen route. Changing the pass type runs the same task again through
 * handleSearchResult, and registration runs RegisterCommuterPassTask. The searchCommuterPassTask
 * field is non-null only while a search runs, and clicks that would start another task or a
 * registration are ignored while it is set.
 */
package jp.co.draralor.walknavi.routesearch

import android.app.Dialog
import android.content.DialogInterface
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.get
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import jp.co.draralor.libs.norikae.CommuterPassResult
import jp.co.draralor.libs.norikae.CommuterPassRoute
import jp.co.draralor.libs.norikae.RouteSearch
import jp.co.draralor.walknavi.settings.AppPrefFile
import jp.co.draralor.walknavi.settings.AppSetting
import jp.co.draralor.walknavi.theme.ThemeManager
import jp.co.draralor.walknavi.vmap.R

/**
 * State is kept in plain fields rather than in fragment arguments, so it holds only while this
 * instance lives.
 */
class CommuterPassSearchDialogV2 : DialogFragment() {
    companion object {
        private val TAG = CommuterPassSearchDialogV2::class.java.simpleName

        /**
         * Sets the fields before show(), so onCreateDialog finds routeSearch initialized when the
         * dialog is first built.
         */
        @JvmStatic
        fun show(fm: FragmentManager, routeSearch: RouteSearch, routeIndex: Int) {
            val v = CommuterPassSearchDialogV2()
            v.routeIndex = routeIndex
            v.routeSearch = routeSearch
            v.show(fm, TAG)
        }
    }

    /**
     * Index of the RouteSearch route this dialog was opened for; -1 until show() sets it.
     */
    private var routeIndex: Int = -1
    private lateinit var header: TextView
    private lateinit var type: TextView
    private lateinit var typeButton: View
    internal lateinit var typeProgress: View
    private lateinit var selectedMonth: RadioGroup
    private lateinit var resultProgress: View
    private lateinit var resultFrame: View
    private lateinit var resultAdapter: CommuterPassResultAdapter
    private lateinit var resultRecyclerView: RecyclerView

    /**
     * Month count parsed from the checked radio button's tag; 0 until the user checks one.
     */
    private var selectedMonths: Int = 0
    private lateinit var commuterPassResult: CommuterPassResult
    internal lateinit var routeSearch: RouteSearch
    /**
     * Pass type code; 0x31 to 0x34 match positions 0 to 3 of R.array.commuter_type, so 0x31 is the
     * first entry.
     */
    internal var selectedType: Int = 0x31
    /**
     * Non-null only while a search is running; the search callbacks reset it to null before
     * handling the result.
     */
    internal var searchCommuterPassTask: SearchCommuterPassTask? = null

    /**
     * Adapter position of the registered pass, or -1 when none is known; it chooses the wording of
     * the registration prompt.
     */
    private var userCommuterPass: Int = -1


    private lateinit var threeMonthRadio: RadioButton
    private lateinit var sixMonthRadio: RadioButton
    private lateinit var twelveMonthRadio: RadioButton

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A dialog re-created by the system has no route search, so it closes.
        if (!::routeSearch.isInitialized) {
            dismissAllowingStateLoss()
            return super.onCreateDialog(savedInstanceState)
        }
        val view = View.inflate(requireActivity(), R.layout.commuter_pass_search_dialog_v2, null)

        view.findViewById<View>(R.id.commuter_pass_back).setOnClickListener { dismiss() }

        val theme = ThemeManager.getTheme(AppPrefFile.getAppTheme())
        // Theme colours and the back icon replace the layout defaults only when the saved theme
        // has an id above 0.
        if (theme.id > 0) {
            view.findViewById<View>(R.id.commuter_pass_header).setBackgroundResource(theme.get("COLOR_PRIMARY"))
            view.findViewById<TextView>(R.id.commuter_pass_header_title).setTextColor(ContextCompat.getColor(requireActivity(), theme.get("COLOR_ACCENT")))
            view.findViewById<View>(R.id.commuter_pass_header_separator).setBackgroundResource(theme.get("COLOR_SECONDARY_ACCENT"))
            (view.findViewById<ImageButton>(R.id.commuter_pass_back)).setImageResource(theme.get("ICON_BACK"))
        }

        header = view.findViewById(R.id.commuter_pass_header_title)
        header.text = getString(R.string.route_summary, routeSearch.fromPoint.name, routeSearch.toPoint.name)
        type = view.findViewById(R.id.commuter_type)
        type.text = createTypeString(selectedType)
        typeButton = view.findViewById(R.id.commuter_type_change)
        typeButton.setOnClickListener {
            // A second type change is ignored until the running search reports back.
            if (searchCommuterPassTask != null) return@setOnClickListener
            promptTypeSelector { typePosition ->
                selectedType = getCommuterType(typePosition)
                typeProgress.visibility = View.VISIBLE
                searchCommuterPassTask = SearchCommuterPassTask(routeSearch, selectedType) { code, _ ->
                    searchCommuterPassTask = null
                    handleSearchResult(code)
                    typeProgress.visibility = View.GONE
                }
                searchCommuterPassTask?.execute()
            }
        }
        typeProgress = view.findViewById(R.id.commuter_pass_type_progress)
        selectedMonth = view.findViewById(R.id.commuter_pass_selected_month)
        // Each month radio button carries its month count as a string tag
        selectedMonth.setOnCheckedChangeListener { _, checkedId ->
            val months = (selectedMonth.findViewById<View>(checkedId).tag as String).toIntOrNull()
            // A tag that is not a number leaves the month and the adapter unchanged.
            if (months != null) {
                selectedMonths = months
                resultAdapter.months = selectedMonths
            }
        }
        threeMonthRadio = view.findViewById(R.id.commuter_pass_three_radio)
        sixMonthRadio = view.findViewById(R.id.commuter_pass_six_radio)
        twelveMonthRadio = view.findViewById(R.id.commuter_pass_twelve_radio)
        resultProgress = view.findViewById(R.id.commuter_pass_progress)
        resultFrame = view.findViewById(R.id.commuter_pass_result_frame)

        // The first callback scrolls the tapped position to the top; the second offers
        // registration, but not while a search runs.
        resultAdapter = CommuterPassResultAdapter(requireActivity(), { position ->
            layoutManager.scrollToPositionWithOffset(position, 0)
        }, { position ->
            if (searchCommuterPassTask == null) {
                promptRegisterCommuterPass(position, userCommuterPass != -1)
            }
        })
        resultRecyclerView = view.findViewById(R.id.commuter_pass_recycler_view)
        resultRecyclerView.adapter = resultAdapter
        // Assigned here, after the adapter is built; this is safe because the adapter callbacks
        // read layoutManager only when they fire later.
        layoutManager = LinearLayoutManager(requireActivity())
        resultRecyclerView.layoutManager = layoutManager
        val dividerItemDecoration = DividerItemDecoration(requireActivity(),
                layoutManager.orientation)
        resultRecyclerView.addItemDecoration(dividerItemDecoration)

        val dialog = AlertDialog.Builder(requireActivity(), R.style.ThemeAppCompatFullscreen)
                .setView(view)
                .create()
        // The first search fills the whole screen, and a failure here closes the dialog instead of
        // leaving it empty.
        searchCommuterPassTask = SearchCommuterPassTask(routeSearch, selectedType) { errorMsg, userRoute ->
            searchCommuterPassTask = null
            if (errorMsg != 0) {
                showCommuterPassSearchFailed(true)
            } else {
                commuterPassResult = Search.getCommuterPassResult()
                // Costs 1, 2 and 3 control the 3-, 6- and 12-month buttons, and a button without a
                // cost is hidden.
                threeMonthRadio.visibility = when (commuterPassResult.hasCostFor(1)) {
                    true -> View.VISIBLE
                    else -> View.GONE
                }
                sixMonthRadio.visibility = when (commuterPassResult.hasCostFor(2)) {
                    true -> View.VISIBLE
                    else -> View.GONE
                }
                twelveMonthRadio.visibility = when (commuterPassResult.hasCostFor(3)) {
                    true -> View.VISIBLE
                    else -> View.GONE
                }
                adjustRadioGroup()
                resultAdapter.routes = commuterPassResult.routes
                // userRoute is set only when Search reported a registered pass before the search;
                // its position marks that row as registered.
                if (userRoute != null) {
                    userCommuterPass = commuterPassResult.getCommuterPosition(userRoute)
                    resultAdapter.registered = userCommuterPass
                }
                // If no route in routeSearch has index routeIndex, this throws
                // NullPointerException.
                val originalRoute = routeSearch.routes.firstOrNull { r -> r != null && r.index == routeIndex } ?: throw NullPointerException()
                // This local shadows the field and holds the route's position in the pass results,
                // or -1 if it is not there.
                val routeIndex = commuterPassResult.getPosition(originalRoute)
                if (routeIndex != -1) {
                    resultAdapter.toggle(routeIndex)
                    // Scrolls to adapter position twice the route position, 40 pixels from the
                    // top.
                    layoutManager.scrollToPositionWithOffset(routeIndex * 2, 40)
                }
                resultProgress.visibility = View.GONE
                resultFrame.visibility = View.VISIBLE
            }
        }
        searchCommuterPassTask?.execute()

        return dialog
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // A cancelled AsyncTask does not call onPostExecute, so no callback touches the views
        // after dismissal.
        searchCommuterPassTask?.cancel(true)
    }

    override fun getTheme(): Int {
        return R.style.ThemeAppCompatFullscreen
    }

    /**
     * Shared by the adapter scroll callback and the first search result.
     */
    private lateinit var layoutManager: LinearLayoutManager

    /**
     * hasRegistered picks the message that warns that a pass is already registered.
     */
    private fun promptRegisterCommuterPass(route: Int, hasRegistered: Boolean) {
        val msg: Int = when (hasRegistered) {
            true -> R.string.commuter_register_prompt_has_registered
            else -> R.string.commuter_register_prompt
        }
        AlertDialog.Builder(requireActivity(), R.style.ThemeAppCompatActionDialog)
                .setTitle(R.string.commuter_register_title)
                .setMessage(msg)
                .setPositiveButton(jp.co.draralor.map.R.string.cmn_ok) { _, _ -> registerUserCommuterPass(route) }
                .setNegativeButton(jp.co.draralor.map.R.string.cmn_cancel, null)
                .show()
    }

    /**
     * typeProgress stays visible until the registration task reports back.
     */
    private fun registerUserCommuterPass(route: Int) {
        typeProgress.visibility = View.VISIBLE
        RegisterCommuterPassTask(route, routeSearch) {
            typeProgress.visibility = View.GONE
            val msg = when (it) {
                0 -> R.string.commuter_register_success
                else -> R.string.commuter_register_error
            }
            // Only result code 0 saves the registered flag, reloads AppSetting and moves the
            // adapter's registered marker to this route.
            if (it == 0) {
                AppPrefFile.setRegisteredCommuterPass(1)
                AppPrefFile.saveSettings()
                AppSetting.reinit()
                userCommuterPass = route
                resultAdapter.registered = userCommuterPass
            }
            // The result alert needs requireActivity(), which throws once the fragment is
            // detached, so it is skipped then.
            if (isAdded) {
                AlertDialog.Builder(requireActivity(), R.style.ThemeAppCompatActionDialog)
                        .setTitle(R.string.commuter_register_title)
                        .setMessage(msg)
                        .setPositiveButton(jp.co.draralor.map.R.string.cmn_ok, null)
                        .show()
            }
        }.execute()
    }

    /**
     * With forceClose, both OK and cancel dismiss the whole dialog; otherwise the alert closes and
     * the results stay.
     */
    private fun showCommuterPassSearchFailed(forceClose: Boolean = false) {
        val builder = AlertDialog.Builder(requireActivity(), R.style.ThemeAppCompatActionDialog)
                .setTitle(R.string.commuter_search_title)
                .setMessage(R.string.commuter_search_error)
        if (forceClose) {
            builder.setPositiveButton(jp.co.draralor.map.R.string.cmn_ok) { _, _ -> dismiss() }
            builder.setOnCancelListener { dismiss() }
        } else {
            builder.setPositiveButton(jp.co.draralor.map.R.string.cmn_ok, null)
        }
        builder.show()
    }

    /**
     * Handles a type-change search: on failure the old results and type label stay; on success it
     * refreshes the month buttons and rows, then the label.
     */
    internal fun handleSearchResult(code: Int) {
        if (code != 0) {
            showCommuterPassSearchFailed()
        } else {
            commuterPassResult = Search.getCommuterPassResult()
            threeMonthRadio.visibility = when (commuterPassResult.hasCostFor(1)) {
                true -> View.VISIBLE
                else -> View.GONE
            }
            sixMonthRadio.visibility = when (commuterPassResult.hasCostFor(2)) {
                true -> View.VISIBLE
                else -> View.GONE
            }
            twelveMonthRadio.visibility = when (commuterPassResult.hasCostFor(3)) {
                true -> View.VISIBLE
                else -> View.GONE
            }
            adjustRadioGroup()
            resultAdapter.routes = commuterPassResult.routes
            type.text = createTypeString(selectedType)
        }
    }

    /**
     * Expects at least three children and gives the visible buttons segmented backgrounds.
     */
    private fun adjustRadioGroup() {
        val first = selectedMonth[0]
        val second = selectedMonth[1]
        // When the second button is hidden, the first is treated as the only one and the third is
        // not checked.
        if (second.visibility == View.GONE) {
            first.setBackgroundResource(R.drawable.xml_long_radio_button_single)
        } else {
            first.setBackgroundResource(R.drawable.xml_long_radio_button_left)
            second.setBackgroundResource(R.drawable.xml_radio_middle_button)
            selectedMonth[2].setBackgroundResource(R.drawable.xml_radio_middle_button)
            // The last visible button gets the right-end background. For example, if 12 months is
            // hidden, the 6-month button at index 1 changes from middle to right.
            for (i in selectedMonth.childCount - 1 downTo 0) {
                val item = selectedMonth[i]
                if (item.visibility == View.VISIBLE) {
                    item.setBackgroundResource(R.drawable.xml_long_radio_button_right)
                    break
                }
            }
        }
    }

    /**
     * Any code other than 0x32 to 0x34 falls back to array position 0.
     */
    private fun createTypeString(commuterType: Int): String {
        val typePosition: Int = when (commuterType) {
            0x32 -> 1
            0x33 -> 2
            0x34 -> 3
            else -> 0
        }
        return getString(R.string.commuter_suffix,
                resources.getStringArray(R.array.commuter_type)[typePosition])
    }

    /**
     * Reports the tapped list position, which getCommuterType turns into a type code.
     */
    internal fun promptTypeSelector(callback: (Int) -> Unit) {
        AlertDialog.Builder(requireActivity(), R.style.ThemeAppCompatActionDialog)
                .setTitle(R.string.commuter_type_title)
                .setItems(R.array.commuter_type) { _, which -> callback(which) }
                .show()
    }

    /**
     * Positions 1 to 3 become 0x32 to 0x34, and any other position becomes 0x31.
     */
    internal fun getCommuterType(position: Int): Int {
        return when (position) {
            0x01 -> 0x32
            0x02 -> 0x33
            0x03 -> 0x34
            else -> 0x31
        }
    }

    /**
     * Runs Search.searchCommuterPass off the main thread and returns its code together with any
     * registered route to the callback.
     */
    class SearchCommuterPassTask(private val routeSearch: RouteSearch, val type: Int,
                                 val callback: (Int, CommuterPassRoute?) -> Unit) : AsyncTask<Void, Void, Int>() {
        private var userRoute: CommuterPassRoute? = null
        override fun doInBackground(vararg params: Void?): Int? {
            // The registered route is read from the result held before the new search runs.
            if (Search.getUserCommuterPass() == 0) {
                userRoute = Search.getCommuterPassResult().routes[0]
            }
            return Search.searchCommuterPass(routeSearch, type)
        }

        /**
         * A null code from the search means the callback is not called.
         */
        override fun onPostExecute(result: Int?) {
            if (result != null) {
                callback(result, userRoute)
            }
        }
    }

    /**
     * Runs Search.registerUserCommuterPass for one result position off the main thread and passes
     * the code to the callback, where 0 means success.
     */
    class RegisterCommuterPassTask(private val index: Int, private val result: RouteSearch,
                                   val callback: (Int) -> Unit) : AsyncTask<Void, Void, Int>() {
        override fun doInBackground(vararg params: Void?): Int? {
            return Search.registerUserCommuterPass(index, result)
        }

        override fun onPostExecute(result: Int?) {
            if (result != null) {
                callback(result)
            }
        }
    }
}
