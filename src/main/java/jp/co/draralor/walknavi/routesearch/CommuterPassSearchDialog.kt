/*
 * Shows a full-screen dialog that looks up commuter pass prices for one route of a finished
 * RouteSearch, lets the user change the pass type and the month span, and registers the pass. The
 * companion show hands in the RouteSearch and a route index. onCreateDialog binds the views and
 * starts a SearchCommuterPassTask; its callback reads Search.getCommuterPassResult, finds the
 * route's position there, and fills in the route text, the block list and four month costs.
 * Changing the type reruns the search through handleSearchResult and displayCommuterRoute, and
 * commuterIndex carries the found position on to the register step. While searchCommuterPassTask
 * is non-null, both buttons ignore clicks, and dismissal cancels that task.
 */
package jp.co.draralor.walknavi.routesearch

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Typeface
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import jp.co.draralor.libs.norikae.CommuterPassResult
import jp.co.draralor.libs.norikae.CommuterPassRoute
import jp.co.draralor.libs.norikae.CommuterPassRouteBlock
import jp.co.draralor.libs.norikae.RouteSearch
import jp.co.draralor.map.R.string.cmn_cancel
import jp.co.draralor.map.R.string.cmn_ok
import jp.co.draralor.walknavi.settings.AppPrefFile
import jp.co.draralor.walknavi.settings.AppSetting
import jp.co.draralor.walknavi.theme.ThemeManager
import jp.co.draralor.walknavi.vmap.R
import java.util.ArrayList

/**
 * Every lateinit view field is bound in onCreateDialog, so the callbacks and helpers below may
 * only run after that binding.
 */
class CommuterPassSearchDialog : DialogFragment() {
    private lateinit var commuterPassResult: CommuterPassResult
    /**
     * Only show sets this, before the dialog is displayed; onCreateDialog checks isInitialized to
     * spot a system re-creation.
     */
    private lateinit var routeSearch: RouteSearch
    /**
     * Set when a search starts and cleared first thing in its callback.
     */
    private var searchCommuterPassTask: SearchCommuterPassTask? = null
    /**
     * Type code sent to the search; 49 is what getCommuterType returns for list position 0 and
     * what createTypeString maps to array index 0.
     */
    private var selectedType = 49

    // UI
    private lateinit var titleTextView: TextView
    private lateinit var typeTextView: TextView
    private lateinit var typeButton: View
    private lateinit var typeProgress: View

    /**
     * Compared with each route's index field, not its list position; stays -1 until show sets it.
     */
    private var routeIndex = -1
    private lateinit var routeTextView: TextView
    private lateinit var resultAdapter: CommuterPassRouteBlockAdapter
    private lateinit var resultRecyclerView: RecyclerView

    private lateinit var registerButton: View

    private lateinit var groupSixMonth: View
    private lateinit var groupTwelveMonth: View
    private lateinit var oneMonthRadio: RadioButton
    private lateinit var threeMonthRadio: RadioButton
    private lateinit var sixMonthRadio: RadioButton
    private lateinit var twelveMonthRadio: RadioButton
    /**
     * Radios in one, three, six and twelve month order, so the tag that updateMonth parses must be
     * the radio's position in this list.
     */
    private val radios = ArrayList<RadioButton>()

    private lateinit var resultProgress: View
    private lateinit var resultFrame: View
    private lateinit var commuterPassOneMonth: TextView
    private lateinit var commuterPassThreeMonth: TextView
    private lateinit var commuterPassSixMonth: TextView
    private lateinit var commuterPassTwelveMonth: TextView
    /**
     * Cost views in the same order as radios and as a route's costs array, indices 0 to 3.
     */
    private val costs = ArrayList<TextView>()

    /**
     * Set by each successful search's callback. Registration and displayCommuterRoute both read
     * costs and the route from this position.
     */
    private var commuterIndex = -1
    /**
     * Written only by updateMonth, together with resultAdapter.months.
     */
    private var selectedMonths = 0

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A dialog re-created by the system has no route search, so it closes.
        if (!::routeSearch.isInitialized) {
            dismissAllowingStateLoss()
            // Returns a plain base dialog so the method still has a value while the dismissal
            // takes effect; none of the view setup below runs.
            return super.onCreateDialog(savedInstanceState)
        }
        val view = View.inflate(activity, R.layout.commuter_pass_search_dialog, null)
        view.findViewById<View>(R.id.commuter_pass_back).setOnClickListener { dismiss() }
        titleTextView = view.findViewById(R.id.commuter_pass_header_title)
        // The header text is the searched date and time formatted into commuter_register.
        titleTextView.text = getString(R.string.commuter_register, routeSearch.searchedDatetime)
        routeTextView = view.findViewById(R.id.commuter_pass_route_text)
        typeTextView = view.findViewById(R.id.commuter_type)
        // Shows the default type before any search has answered.
        typeTextView.text = createTypeString(selectedType)
        typeProgress = view.findViewById(R.id.commuter_pass_type_progress)
        typeButton = view.findViewById(R.id.commuter_type_change)
        typeButton.setOnClickListener {
            // Prevents a second search from starting while one is still running.
            if (searchCommuterPassTask != null) return@setOnClickListener
            promptTypeSelector { position ->
                selectedType = getCommuterType(position)
                // The register button stays disabled until the new search answers, so registration
                // can't read commuterIndex mid-update.
                registerButton.isEnabled = false
                typeProgress.visibility = View.VISIBLE
                searchCommuterPassTask = SearchCommuterPassTask(routeSearch, selectedType) { result ->
                    searchCommuterPassTask = null
                    handleSearchResult(result)
                    // The button is re-enabled whatever the result, so after a failed search
                    // commuterIndex still holds the last position that was found.
                    registerButton.isEnabled = true
                    typeProgress.visibility = View.GONE
                }
                searchCommuterPassTask?.execute()
            }
        }
        registerButton = view.findViewById(R.id.commuter_pass_register)
        registerButton.setOnClickListener {
            if (searchCommuterPassTask != null) return@setOnClickListener
            promptRegisterCommuterPass()
        }
        groupSixMonth = view.findViewById(R.id.commuter_pass_six_group)
        groupTwelveMonth = view.findViewById(R.id.commuter_pass_twelve_group)
        oneMonthRadio = view.findViewById(R.id.commuter_pass_one_radio)
        // Each radio passes its own tag string, which updateMonth turns into an index.
        oneMonthRadio.setOnClickListener { updateMonth(it.tag as String) }
        threeMonthRadio = view.findViewById(R.id.commuter_pass_three_radio)
        threeMonthRadio.setOnClickListener { updateMonth(it.tag as String) }
        sixMonthRadio = view.findViewById(R.id.commuter_pass_six_radio)
        sixMonthRadio.setOnClickListener { updateMonth(it.tag as String) }
        twelveMonthRadio = view.findViewById(R.id.commuter_pass_twelve_radio)
        twelveMonthRadio.setOnClickListener { updateMonth(it.tag as String) }
        // Order must match costs and the tags: one, three, six, twelve.
        radios.add(oneMonthRadio)
        radios.add(threeMonthRadio)
        radios.add(sixMonthRadio)
        radios.add(twelveMonthRadio)

        resultProgress = view.findViewById(R.id.commuter_pass_progress)
        resultFrame = view.findViewById(R.id.commuter_pass_result_frame)
        commuterPassOneMonth = view.findViewById(R.id.commuter_pass_one_text)
        commuterPassThreeMonth = view.findViewById(R.id.commuter_pass_three_text)
        commuterPassSixMonth = view.findViewById(R.id.commuter_pass_six_text)
        commuterPassTwelveMonth = view.findViewById(R.id.commuter_pass_twelve_text)
        costs.add(commuterPassOneMonth)
        costs.add(commuterPassThreeMonth)
        costs.add(commuterPassSixMonth)
        costs.add(commuterPassTwelveMonth)

        val theme = ThemeManager.getTheme(AppPrefFile.getAppTheme())
        // Theme colors and icons are applied only when the theme id is above 0; otherwise the
        // layout's own colors stay.
        if (theme.id > 0) {
            val header = view.findViewById<View>(R.id.commuter_pass_header)
            val title = view.findViewById<TextView>(R.id.commuter_pass_header_title)
            val separator = view.findViewById<View>(R.id.commuter_pass_header_separator)
            val back = view.findViewById<ImageButton>(R.id.commuter_pass_back)
            header.setBackgroundResource(theme["COLOR_PRIMARY"])
            title.setTextColor(ContextCompat.getColor(requireActivity(), theme["COLOR_ACCENT"]))
            separator.setBackgroundResource(theme["COLOR_SECONDARY_ACCENT"])
            back.setImageResource(theme["ICON_BACK"])

            val routeHeader = view.findViewById<View>(R.id.commuter_pass_route_header)
            val routeSeparator = view.findViewById<View>(R.id.commuter_pass_route_separator)
            routeHeader.setBackgroundResource(theme["COLOR_PRIMARY"])
            routeTextView.setTextColor(ContextCompat.getColor(requireActivity(), theme["COLOR_ACCENT"]))
            routeSeparator.setBackgroundResource(theme["COLOR_SUGGEST_SEPARATOR"])
        }

        // Result Recycler View
        resultAdapter = CommuterPassRouteBlockAdapter(requireActivity())
        resultRecyclerView = view.findViewById(R.id.commuter_pass_recycler_view)
        resultRecyclerView.adapter = resultAdapter
        resultRecyclerView.layoutManager = LinearLayoutManager(requireActivity())

        // The inflated view fills a full-screen AlertDialog with no buttons of its own; the back
        // view and the register view act as buttons.
        val dialog = AlertDialog.Builder(requireActivity(), R.style.ThemeAppCompatFullscreen)
            .setView(view)
            .create()

        // Trigger the first search
        searchCommuterPassTask = SearchCommuterPassTask(routeSearch, selectedType) {
            // Cleared before any early return, so the buttons respond again even when a failure
            // dialog follows.
            searchCommuterPassTask = null
            if (it != 0) {
                // forceClose makes the failure dialog close this whole dialog.
                showCommuterPassSearchFailed(true)
                return@SearchCommuterPassTask
            }
            commuterPassResult = Search.getCommuterPassResult()
            val route = routeSearch.routes.firstOrNull { rt -> rt.index == routeIndex }
            // routeIndex must match a route in routeSearch.routes; otherwise the !! throws a
            // NullPointerException.
            val position = commuterPassResult.getPosition(route!!)
            if (position == -1) {
                showCommuterPassNotFound(true)
                return@SearchCommuterPassTask
            }
            // Qualified with the outer class because the lambda runs inside the task's callback.
            this@CommuterPassSearchDialog.commuterIndex = position
            val selectedRoute = commuterPassResult.routes[position]
            routeTextView.text = createRouteString(selectedRoute.blocks)
            resultAdapter.blocks = selectedRoute.blocks
            val selectedCosts = commuterPassResult.routes[position].costs
            // Cost slots: 0 is one month, 1 three, 2 six and 3 twelve months.
            commuterPassOneMonth.text = getString(R.string.commuter_cost, selectedCosts[0])
            commuterPassThreeMonth.text = getString(R.string.commuter_cost, selectedCosts[1])
            commuterPassSixMonth.text = getString(R.string.commuter_cost, selectedCosts[2])
            commuterPassTwelveMonth.text = getString(R.string.commuter_cost, selectedCosts[3])

            // The six and twelve month rows are hidden when their cost is 0 or less; the one and
            // three month rows always stay visible.
            if (selectedCosts[2] > 0) {
                groupSixMonth.visibility = View.VISIBLE
            } else {
                groupSixMonth.visibility = View.GONE
            }
            if (selectedCosts[3] > 0) {
                groupTwelveMonth.visibility = View.VISIBLE
            } else {
                groupTwelveMonth.visibility = View.GONE
            }
            // Registration is enabled only here on the first search, after a route position has
            // been found.
            registerButton.isEnabled = true
            resultProgress.visibility = View.GONE
            resultFrame.visibility = View.VISIBLE
        }
        searchCommuterPassTask?.execute()
        return dialog
    }

    /**
     * Asks for confirmation; only the positive button starts registration.
     */
    private fun promptRegisterCommuterPass() {
        AlertDialog.Builder(requireActivity(), R.style.ThemeAppCompatActionDialog)
            .setTitle(R.string.commuter_register_title)
            .setMessage(R.string.commuter_register_prompt)
            .setPositiveButton(cmn_ok) { _, _ -> registerUserCommuterPass() }
            .setNegativeButton(cmn_cancel, null)
            .show()
    }

    /**
     * Sends commuterIndex, the position in commuterPassResult.routes, not routeIndex.
     */
    private fun registerUserCommuterPass() {
        RegisterCommuterPassTask(commuterIndex, routeSearch) {
            val resultMessage = if (it == 0) {
                R.string.commuter_register_success
            } else {
                R.string.commuter_register_error
            }
            // On success, the registered flag is saved and the settings are reloaded before the
            // isAdded check, so this happens even if the dialog is already gone.
            if (it == 0) {
                AppPrefFile.setRegisteredCommuterPass(1)
                AppPrefFile.saveSettings()
                AppSetting.reinit()
            }
            // The task is never cancelled, so its callback may arrive after detachment, when
            // requireActivity would throw.
            if (!isAdded) return@RegisterCommuterPassTask
            AlertDialog.Builder(requireActivity(), R.style.ThemeAppCompatActionDialog)
                .setTitle(R.string.commuter_register_title)
                .setMessage(resultMessage)
                .setPositiveButton(cmn_ok, null)
                .show()
        }.execute()
    }

    /**
     * With forceClose, both OK and cancel dismiss this fragment; without it, OK only closes the
     * message and the current results stay.
     */
    private fun showCommuterPassSearchFailed(forceClose: Boolean = false) {
        AlertDialog.Builder(requireActivity(), R.style.ThemeAppCompatActionDialog)
            .setTitle(R.string.commuter_search_title)
            .setMessage(R.string.commuter_search_error)
            .apply {
                if (forceClose) {
                    setPositiveButton(cmn_ok) { _, _ -> dismiss() }
                    setOnCancelListener { dismiss() }
                } else {
                    setPositiveButton(cmn_ok, null)
                }
            }
            .show()
    }

    /**
     * Same close rules as showCommuterPassSearchFailed, for a route that is missing from the
     * commuter pass result.
     */
    private fun showCommuterPassNotFound(forceClose: Boolean = false) {
        AlertDialog.Builder(requireActivity(), R.style.ThemeAppCompatActionDialog)
            .setTitle(R.string.commuter_search_title)
            .setMessage(R.string.commuter_search_not_found)
            .apply {
                if (forceClose) {
                    setPositiveButton(cmn_ok) { _, _ -> dismiss() }
                    setOnCancelListener { dismiss() }
                } else {
                    setPositiveButton(cmn_ok, null)
                }
            }
            .show()
    }

    /**
     * Starts from the first block's departure and then reads only the even-numbered blocks. For
     * example, if blocks[0] departs "A", blocks[2] arrives "B" and departs "C", and blocks[4]
     * arrives "D" with an empty departure, the result is "A 〜 B 〜 C 〜 D". An empty list throws at
     * blocks[0].
     */
    private fun createRouteString(blocks: ArrayList<CommuterPassRouteBlock>): String {
        return StringBuilder().apply {
            append(blocks[0].departName)
            for (i in 2 until blocks.size step 2) {
                val block = blocks[i]
                val arriveName = block.arriveName
                val departName = block.departName
                // A matching arrival and departure name is written once: arrive "B", depart "B"
                // adds " 〜 B".
                if (arriveName != departName) {
                    append(" 〜 ")
                    append(arriveName)
                }
                if (departName.isNotEmpty()) {
                    append(" 〜 ")
                    append(departName)
                }
            }
        }.toString()
    }

    /**
     * Reverse of getCommuterType: 51 gives index 2, and any code outside 50 to 52, including 49,
     * gives index 0.
     */
    private fun createTypeString(commuterType: Int) : String {
        val typeIndex = when {
            commuterType == 50 -> 1
            commuterType == 51 -> 2
            commuterType == 52 -> 3
            else -> 0
        }
        return getString(R.string.commuter_suffix, resources.getStringArray(R.array.commuter_type)[typeIndex])
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // A cancelled AsyncTask skips onPostExecute, so a pending search callback won't touch
        // views after dismissal.
        searchCommuterPassTask?.cancel(true)
    }

    /**
     * Handles searches started by the type button; unlike the first search, failure leaves the
     * dialog open with the previous results shown.
     */
    private fun handleSearchResult(it: Int) {
        if (it != 0) {
            showCommuterPassSearchFailed()
            return
        }
        commuterPassResult = Search.getCommuterPassResult()
        val commuterRoute = routeSearch.routes.firstOrNull { route -> route.index == routeIndex }
        // Needs the same routeIndex match as the first search, or the !! throws.
        val position = commuterPassResult.getPosition(commuterRoute!!)
        if (position == -1) {
            showCommuterPassNotFound()
            return
        }
        commuterIndex = position
        val selectedRoute = commuterPassResult.routes[position]
        displayCommuterRoute(selectedRoute)
    }

    /**
     * Also refreshes the type label, because it is only reached after the type has changed.
     */
    private fun displayCommuterRoute(route: CommuterPassRoute) {
        routeTextView.text = createRouteString(route.blocks)
        typeTextView.text = createTypeString(selectedType)
        resultAdapter.blocks = route.blocks
        // Costs come from the position stored in commuterIndex, which handleSearchResult sets
        // to the position it found.
        val costs = commuterPassResult.routes[commuterIndex].costs
        commuterPassOneMonth.text = getString(R.string.commuter_cost, costs[0])
        commuterPassThreeMonth.text = getString(R.string.commuter_cost, costs[1])
        commuterPassSixMonth.text = getString(R.string.commuter_cost, costs[2])
        commuterPassTwelveMonth.text = getString(R.string.commuter_cost, costs[3])
        if (costs[2] > 0) {
            groupSixMonth.visibility = View.VISIBLE
        } else {
            groupSixMonth.visibility = View.GONE
        }
        if (costs[3] > 0) {
            groupTwelveMonth.visibility = View.VISIBLE
        } else {
            groupTwelveMonth.visibility = View.GONE
        }
        resultProgress.visibility = View.GONE
        resultFrame.visibility = View.VISIBLE
    }

    private fun updateMonth(tagString: String) {
        // A tag that isn't a number is ignored, and the selection stays as it was.
        tagString.toIntOrNull()?.let { tagIndex ->
            resultAdapter.months = tagIndex
            selectedMonths = tagIndex
            // Checked states are set by hand, so only the radio at tagIndex is checked; tag "2"
            // checks the six month radio and bolds and enables only the six month cost.
            radios.forEachIndexed { i, radio -> radio.isChecked = i == tagIndex }
            costs.forEachIndexed { i, textView -> textView.isEnabled = i == tagIndex;
                textView.setTypeface(if (i == tagIndex) Typeface.DEFAULT_BOLD else Typeface.DEFAULT)
            }
        }
    }

    /**
     * The list positions follow R.array.commuter_type, the same array createTypeString reads.
     */
    private fun promptTypeSelector(callback: (Int) -> Unit) {
        AlertDialog.Builder(requireActivity(), R.style.ThemeAppCompatActionDialog)
            .setTitle(R.string.commuter_type_title)
            .setItems(R.array.commuter_type) { _, position -> callback(position) }
            .show()
    }

    // Maps the selected list position to the commuter type code
    private fun getCommuterType(position: Int): Int {
        // Position 2 gives 51, which createTypeString maps back to index 2; any other position
        // falls back to 49.
        return when (position) {
            1 -> 50
            2 -> 51
            3 -> 52
            else -> 49
        }
    }

    companion object {
        val TAG: String = CommuterPassSearchDialog::class.java.simpleName
        @JvmStatic
        fun show(fm: FragmentManager, routeSearch: RouteSearch, routeIndex: Int) {
            val searchDialog = CommuterPassSearchDialog()
            searchDialog.routeIndex = routeIndex
            searchDialog.routeSearch = routeSearch
            searchDialog.show(fm, TAG)
        }
    }

    /**
     * Runs Search.searchCommuterPass off the main thread and hands its code to the callback on the
     * main thread; the callers treat 0 as success and then read the data via
     * Search.getCommuterPassResult.
     */
    class SearchCommuterPassTask(private val routeSearch: RouteSearch, val type: Int, val callback: (Int) -> Unit) : AsyncTask<Void?, Void?, Int?>() {
        override fun doInBackground(vararg params: Void?): Int? {
            return Search.searchCommuterPass(routeSearch, type)
        }

        override fun onPostExecute(result: Int?) {
            // A null result never reaches the callback.
            result?.let { callback(it) }
        }
    }

    /**
     * index is the position found in commuterPassResult.routes; the callback gets 0 on success,
     * and it is skipped when the result is null.
     */
    class RegisterCommuterPassTask(private val index: Int, private val result: RouteSearch, val callback: (Int) -> Unit) : AsyncTask<Void?, Void?, Int?>() {
        override fun doInBackground(vararg params: Void?): Int? {
            return Search.registerUserCommuterPass(index, result)
        }

        override fun onPostExecute(result: Int?) {
            result?.let { callback(it) }
        }
    }
}
