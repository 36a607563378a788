/*
 * A full-screen dialog where the user searches for a home or office point and registers it with
 * the parent fragment. Text typed in the search field is debounced and passed to
 * SuggestPickerViewModel together with the checked tab. The view model's viewState is drawn into
 * SuggestAdapter and controls whether the address-done button is shown. Picks are passed to
 * Callback.onFixedPointSelected, and only a return of 1 opens the confirmation dialog whose OK
 * closes the picker. show() packs the arguments, onCreate reads them, and onCreateView relies on
 * type and selectedPoint already being set.
 */
package jp.co.draralor.suggest

import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RadioGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.content.Context
import android.os.Bundle
import jp.co.draralor.common.PointInfo
import jp.co.draralor.common.models.RouteDataFileInfo
import jp.co.draralor.common.utils.ContextUtils
import jp.co.draralor.common.utils.ViewUtils

class SuggestPickerDialog : DialogFragment() {

    internal lateinit var searchEditText: EditText

    private lateinit var selectAddress: View
    private lateinit var suggestions: RecyclerView
    internal lateinit var pointTypes: RadioGroup

    /**
     * The cast runs on first use, so this dialog has to be hosted under a parent fragment that
     * implements Callback; otherwise that first use throws.
     */
    private val callback: Callback by lazy { parentFragment as Callback }
    private val suggestPickerViewModel: SuggestPickerViewModel by lazy {
        ViewModelProviders
            .of(this)
            .get(
                SuggestPickerViewModel::class.java
            )
    }

    /**
     * Only address, point and current-location clicks do anything here; the route, edit and
     * favorite handlers are empty.
     */
    private val suggestAdapter = SuggestAdapter(object : ItemHandler {
        override fun onRouteClicked(route: RouteDataFileInfo) {
        }

        override fun onAddressItemClicked(address: PointInfo) {
            // Picking an address narrows the search instead of registering it; registration goes
            // through the address-done button.
            selectAddress(address)
        }

        override fun onItemClicked(point: PointInfo) {
            select(point)
        }

        override fun onEditItemClicked(type: Int) {
        }

        override fun onFavoriteRouteToggled(route: RouteDataFileInfo) {
        }

        override fun onFavoritePointToggled(point: PointInfo) {
        }

        override fun onCurrentLocationClicked() {
            // Closes the picker without calling the callback.
            dismiss()
        }
    })

    // -2: home, anything else: office
    private var type = -2
    /**
     * The point already registered, if any. It pre-fills the field and lets handleDismiss treat an
     * emptied field as a request to clear the point.
     */
    private var selectedPoint: PointInfo? = null
    /**
     * Theme resources read by index 0 to 5 in onCreateView; the array must have at least six
     * entries.
     */
    private var themeItems: IntArray? = null

    /**
     * While true, afterTextChanged ignores edits so that text set in code does not start a search.
     */
    internal var isInternalEdit = false

    private fun select(point: PointInfo) {
        // Only a return value of 1 counts as a successful registration; any other value leaves the
        // dialog open and shows nothing.
        if (callback.onFixedPointSelected(type, point) == 1) {
            val typeName = getString(if (type == -2) R.string.cmn_name_home else R.string.cmn_name_office)
            val pointName = point.name
            showRegisteredDialog(typeName, pointName)
        }

    }

    private fun selectAddress(address: PointInfo) {
        Log.i(TAG, "Received address: ${address.name}, code: ${address.poiCode}")
        // Fills the field through internalEdit first, so the only search that runs is the address
        // search below.
        internalEdit(address.name)
        suggestPickerViewModel.searchAddress(address)
    }

    override fun getTheme(): Int {
        return R.style.ThemeAppCompatFullscreen
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        themeItems = arguments?.getIntArray(KEY_THEME_ITEMS)
        // When the argument is missing, -2 is used, which the code treats as home.
        type = arguments?.getInt(KEY_POINT_TYPE, -2) ?: -2
        arguments?.getString(KEY_POINT)?.let { selectedPoint = PointInfo.createFromPreferenceString(it) }
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.suggest_picker_dialog, container, false)
        root.findViewById<View>(R.id.cmn_back_btn)
            .setOnClickListener {
                handleDismiss()
            }

        searchEditText = root.findViewById(R.id.suggest_edit)
        // The pre-fill runs before the TextWatcher is attached, so it cannot start a search.
        selectedPoint?.let { setPointName(it) }

        searchEditText.setHint(if (type == -2) R.string.suggest_hint_home else R.string.suggest_hint_office)

        searchEditText.addTextChangedListener(object : TextWatcher {
            // The Handler is bound to the looper of the thread that creates the view, so the
            // queued search runs on that thread.
            private val handler = Handler()

            private val updateQueryTask = object : Runnable {
                override fun run() {
                    val keyword = searchEditText.text.toString()
                    Log.i(TAG, "++START++ $keyword")
                    // pointTypes is assigned later in onCreateView, so this read depends on the
                    // task running only after view creation has finished.
                    suggestPickerViewModel.search(keyword, pointTypes.checkedRadioButtonId)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                if (isInternalEdit) return

                val keyword = searchEditText.text.toString()
                Log.i(TAG, "--INPUT-- $keyword")
                // Debounce: every edit cancels the pending search. For example, typing "a" then
                // "b" within 500 ms searches once for "ab", 500 ms after the "b". Empty text skips
                // the delay and searches at once.
                handler.removeCallbacks(updateQueryTask)
                if (keyword.isEmpty()) {
                    updateQueryTask.run()
                } else {
                    handler.postDelayed(updateQueryTask, DELAY)
                }
            }
        })
        // Installs the default clear button; the theme block below installs a themed one when
        // themeItems is present.
        ViewUtils.setupClearTextButton(searchEditText, ContextUtils.getDrawable(requireActivity(), R.drawable.cmn_btn_text_clear, 24))

        selectAddress = root.findViewById(R.id.suggest_search_addr_done)
        selectAddress.setOnClickListener {
            val po = suggestPickerViewModel.selectedAddress
            // The callback is called even when po is null; the registered dialog appears only when
            // it returns 1 and an address exists.
            if (callback.onFixedPointSelected(type, po) == 1 && po != null) {
                val t = getString(if (type == -2) R.string.cmn_name_home else R.string.cmn_name_office)
                showRegisteredDialog(t, po.name)
            }
        }

        // Observes with the fragment as lifecycle owner; null states are skipped.
        suggestPickerViewModel.viewState.observe(this, Observer {
            if (it != null) {
                Log.i(TAG, "viewState = ${it.hashCode()}, items count = ${it.items.size}")
                render(root, it)
            }
        })

        pointTypes = root.findViewById(R.id.suggest_point_types)
        // Checked before the listener is attached, so this first selection does not call
        // showPointType.
        pointTypes.check(R.id.suggest_tab_address)
        pointTypes.setOnCheckedChangeListener { group, checkedId ->
            if (checkedId == View.NO_ID) return@setOnCheckedChangeListener
            suggestPickerViewModel.showPointType(checkedId)
        }

        val layoutManager = LinearLayoutManager(requireActivity())

        suggestions = root.findViewById(R.id.suggest_recycler_view)
        suggestions.adapter = suggestAdapter
        suggestions.layoutManager = layoutManager
        suggestions.addItemDecoration(DividerItemDecoration(requireActivity(), layoutManager.orientation))

        // 何pxスクロールしたら非表示とするか
        val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
        // スクロール距離合計（下方向スクロールは+とする）
        var totalDy = 0
        // Only downward scrolls are added up, and an upward scroll does not reset the total. With
        // a slop of 24 px, scrolls of 10, 10 and 5 px reach 25, hide the keyboard and set the
        // total back to 0.
        suggestions.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0) {
                    totalDy += dy
                    if (totalDy >= touchSlop) {
                        totalDy = 0
                        hideSoftKeyboard()
                    }
                }
            }
        })

        // Index 0 is the background color, 1 the text color, 2 the separator color, 3 the
        // back-button image, 4 the clear-button drawable and 5 the field background.
        themeItems?.let { theme ->
            val colorBackground = ContextCompat.getColor(requireContext(), theme[0])
            val colorText = ContextCompat.getColor(requireContext(), theme[1])
            val colorSeparator = ContextCompat.getColor(requireContext(), theme[2])
            val resLeftUp = theme[3]
            val resTextBackground = theme[5]

            root.findViewById<View?>(R.id.suggest_title_background)?.setBackgroundColor(colorBackground)
            root.findViewById<View?>(R.id.suggest_title_separator)?.setBackgroundColor(colorSeparator)
            root.findViewById<ImageButton?>(R.id.cmn_back_btn)?.setImageResource(resLeftUp)
            searchEditText.setTextColor(colorText)
            searchEditText.setBackgroundResource(resTextBackground)

            ViewUtils.setupClearTextButton(searchEditText, ContextUtils.getDrawable(requireContext(), theme[4], 24))
        }

        return root
    }

    override fun onResume() {
        super.onResume()
        // The back key is handled on ACTION_UP and the event is consumed, so back always goes
        // through handleDismiss instead of closing the dialog directly.
        dialog!!.setOnKeyListener { dialogInterface, keyCode, keyEvent ->
            if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.action == KeyEvent.ACTION_UP) {
                handleDismiss()
                return@setOnKeyListener true
            } else {
                return@setOnKeyListener false
            }
        }
    }

    private fun render(root: View, viewState: SuggestPickerViewState) {
        root.findViewById<View>(R.id.suggest_search_addr_done).visibility = if (viewState.isAddressSelectable) View.VISIBLE else View.GONE
        // The adapter receives a copy, so later changes to the state's list do not affect the
        // adapter.
        suggestAdapter.items = ArrayList(viewState.items)
    }

    private fun setPointName(point: PointInfo) {
        // Points whose type is 7 leave the field empty.
        if (point.type == 7) return
        internalEdit(point.address)
        // Selecting the text lets the first keystroke replace the pre-filled address.
        searchEditText.selectAll()
    }

    /**
     * TextView#setTextまたはEditText#setTextすると、TextWatcher#afterTextChangedが通知されてしまう
     * それを抑制するためのメソッド
     */
    private fun internalEdit(query: String) {
        // setText calls afterTextChanged synchronously, so the flag must be set before the call
        // and cleared after it.
        isInternalEdit = true
        searchEditText.setText(query)
        isInternalEdit = false
    }

    private fun hideSoftKeyboard() {
        (requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(searchEditText.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    private fun handleDismiss() {
        // Emptying the field for an existing point asks whether to clear it. The picker then
        // closes only if the callback accepts a null point by returning 1.
        if (selectedPoint != null && searchEditText.text.isEmpty()) {
            showConfirmClearDialog(if (type == -2) R.string.cmn_name_home else R.string.cmn_name_office) {
                if (callback.onFixedPointSelected(type, null) == 1) {
                    dismiss()
                }
            }
        } else {
            dismiss()
        }
    }

    private fun showRegisteredDialog(type: String, name: String) {
        // Not cancelable, so the user has to press OK, and OK also closes the picker.
        AlertDialog.Builder(requireActivity(), R.style.ThemeAppCompatActionDialog)
            .setTitle(getString(R.string.suggest_msg_regpoi_title, type))
            .setMessage(getString(R.string.suggest_msg_regpoi_done, type, name))
            .setPositiveButton(R.string.cmn_ok) { di, _ ->
                dismiss()
            }
            .setCancelable(false)
            .show()
    }

    private fun showConfirmClearDialog(type: Int, delete: () -> Unit) {
        val empty = getString(type)
        AlertDialog.Builder(requireActivity(), R.style.ThemeAppCompatActionDialog)
            .setTitle(R.string.cmn_confirm)
            .setMessage(getString(R.string.suggest_msg_regpoi_clear, empty))
            .setPositiveButton(R.string.cmn_ok) { di, _ ->
                delete()
            }
            .setNegativeButton(R.string.cmn_cancel) { dialogInterface, _ ->
                internalEdit(selectedPoint!!.address)
            }
            .show()
    }

    companion object {
        @JvmStatic
        fun show(fm: FragmentManager, type: Int, point: PointInfo?, themeItems: IntArray? = null) {
            // A dialog with this tag already in the manager blocks a second one.
            if (fm.findFragmentByTag(TAG) != null) return

            val argument = Bundle()
            argument.putInt(KEY_POINT_TYPE, type)
            if (point != null) {
                argument.putString(KEY_POINT, point.toPreferenceString())
            }
            if (themeItems != null) {
                argument.putIntArray(KEY_THEME_ITEMS, themeItems)
            }
            val dialog = SuggestPickerDialog().apply { arguments = argument }
            dialog.show(fm, TAG)
        }

        private val TAG = SuggestPickerDialog::class.java.simpleName

        private const val KEY_POINT_TYPE = "KEY_POINT_TYPE"
        private const val KEY_POINT = "KEY_POINT"
        private const val KEY_THEME_ITEMS = "KEY_THEME_ITEMS"

        /**
         * Debounce delay in milliseconds before a non-empty query is searched.
         */
        private const val DELAY = 500L
    }

    /**
     * The parent receives the point type and the chosen point, with null meaning clear. Returning
     * 1 tells this dialog the change was accepted.
     */
    interface Callback {
        fun onFixedPointSelected(type: Int, point: PointInfo?): Int
    }
}
