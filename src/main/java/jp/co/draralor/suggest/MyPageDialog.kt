/*
 * Shows a full-screen dialog that lists saved points and routes, and reports the user's picks back
 * to the hosting Activity through Listener. MyPageViewModel publishes view states that render
 * pushes into MyPageAdapter, and the radio group changes which data type the ViewModel shows.
 * Adapter callbacks lead to one of three actions: select and dismiss, open SuggestPickerDialog, or
 * confirm a removal before calling the Listener and refreshing favorites. The show() arguments
 * carry over-limit counts and theme resources; onCreate reads them, and they are applied when the
 * view is built and when the dialog appears. The host Activity must implement Listener, because
 * the lazy cast fails otherwise.
 */
package jp.co.draralor.suggest

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import jp.co.draralor.common.PointInfo
import jp.co.draralor.common.models.RouteDataFileInfo

/**
 * SuggestField/MyPage Dialog
 */
class MyPageDialog : DialogFragment(), DialogInterface.OnShowListener,
    SuggestPickerDialog.Callback {

    // View Models.
    private val myPageViewModel by lazy { ViewModelProviders.of(this).get(MyPageViewModel::class.java) }

    // Listener to Activity.
    private val listener by lazy { activity as Listener }

    // UI Components.
    private lateinit var content: View
    private lateinit var dataTypes: RadioGroup
    private lateinit var items: RecyclerView

    /**
     * Each adapter event calls a private handler. A favorite toggle never changes data directly;
     * it first opens a yes/no confirmation.
     */
    private val myPageAdapter = MyPageAdapter(object : ItemHandler {
        override fun onItemClicked(point: PointInfo) {
            select(point)
        }

        override fun onRouteClicked(route: RouteDataFileInfo) {
            select(route)
        }

        override fun onEditItemClicked(type: Int) {
            editItem(type)
        }

        override fun onFavoritePointToggled(point: PointInfo) {
            promptRemove(point)
        }

        override fun onFavoriteRouteToggled(route: RouteDataFileInfo) {
             promptRemove(route)
        }
    })

    /** ユーザの選択結果として地点を保存し, ダイアログを閉じます. */
    private fun select(point: PointInfo){
        listener.onPointSelected(point, DEFAULT)
        dismiss()
    }

    /** ユーザの選択結果として経路を保存し, ダイアログを閉じます. */
    private fun select(route: RouteDataFileInfo){
        // The route counts as history only while the history tab is checked; on any other tab
        // isHistory is false.
        val isHistory = dataTypes.checkedRadioButtonId == R.id.suggest_tab_history
        listener.onRouteSelected(route, isHistory)

        dismiss()
    }

    /** 地点を選択するダイアログを表示します. */
    private fun editItem(type: Int) {
        // Passes the slot's current fixed point and this dialog's theme to the picker. Because the
        // picker is added to childFragmentManager, its result comes back through
        // onFixedPointSelected.
        val fixedPoint = myPageViewModel.getFixedPoint(type)
        SuggestPickerDialog.show(childFragmentManager, type, fixedPoint, themeItems)
    }

    /** 位置情報を削除する ON/OFF ボタンが押されたときの処理をします. */
    private fun promptRemove(point: PointInfo) {
        val msg = getString(R.string.cmn_msg_favorite_delete, point.name)
        AlertDialog.Builder(requireActivity(), R.style.ThemeAppCompatActionDialog)
            .setMessage(msg)
            .setPositiveButton(R.string.cmn_yes) { _, _ -> toggleFavoritePoint(point) }
            .setNegativeButton(R.string.cmn_no) { _, _ -> }
            .show()
    }

    /** 指定した地点をお気に入りに追加, または削除します. */
    private fun toggleFavoritePoint(point: PointInfo) {
        // A result of 0 or less means the favorites limit was hit, so the list is not refreshed.
        // The notice appears only if over-limit counts were passed to show().
        val result = listener.onPointToggled(point)
        Log.i(TAG, "Received $result")
        if (result <= 0) {
            showOverLimitDialog()
            return
        }
        myPageViewModel.refreshFavorites()
    }

    /** 経路を削除する ON/OFF ボタンが押されたときの処理をします. */
    private fun promptRemove(route: RouteDataFileInfo) {
        // The route's start and end names are formatted into a summary, and that summary is placed
        // inside the delete-confirmation message.
        val msg = getString(R.string.route_summary, route.frPoi.name, route.toPoi.name)
        val title = getString(R.string.cmn_msg_favorite_delete, msg)
        AlertDialog.Builder(requireActivity(), R.style.ThemeAppCompatActionDialog)
            .setMessage(title)
            .setPositiveButton(R.string.cmn_yes) { _, _ -> toggleFavoriteRoute(route) }
            .setNegativeButton(R.string.cmn_no) { _, _ -> }
            .show()
    }

    /** 指定した経路をお気に入りに追加, または削除します. */
    private fun toggleFavoriteRoute(route: RouteDataFileInfo) {
        val result = listener.onRouteToggled(route)
        // The list is refreshed only when the listener reports success.
        if (result) myPageViewModel.refreshFavorites()
    }

    /**
     * Holds non-positive counts that showOverLimitDialog negates; for example [-3, 0] means three
     * points over the limit and no routes.
     */
    private var overLimitCount: IntArray? = null  // [POI, ROUTE].

    /**
     * A null value is ignored and the previous theme is kept. Before onCreateView, view is null,
     * so applyTheme returns without doing anything.
     */
    var themeItems: IntArray? = null
        set(value) {
            field = value ?: return
            applyTheme(view, value)
        }

    override fun getTheme(): Int {
        return R.style.ThemeAppCompatFullscreen
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These values are read here because show() puts them in the arguments before the dialog
        // is shown.
        overLimitCount = arguments?.getIntArray(KEY_OVER_LIMIT_COUNT)
        themeItems = arguments?.getIntArray(KEY_THEME_ITEMS)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.my_page_dialog, container, false)

        // Null states are skipped; each non-null state replaces the adapter's whole item list.
        myPageViewModel.viewState.observe(this, Observer {
            it ?: return@Observer
            Log.i(TAG, "viewState = ${it.hashCode()}, items count = ${it.items.size}")
            render(it)
        })

        val backButton = view.findViewById<View>(R.id.cmn_back_btn)
        backButton.setOnClickListener { dismiss() }

        dataTypes = view.findViewById(R.id.suggest_data_types)
        // The checked button ID is passed unchanged to the ViewModel as the data type to show.
        dataTypes.setOnCheckedChangeListener { _, checkedId -> myPageViewModel.showDataType(checkedId) }

        val layoutManager = LinearLayoutManager(requireActivity())

        items = view.findViewById(R.id.my_page_recycler_view)
        items.adapter = myPageAdapter
        items.layoutManager = layoutManager
        items.addItemDecoration(DividerItemDecoration(requireActivity(), layoutManager.orientation))
        content = view.findViewById(R.id.content_banner)
        content.setOnClickListener { listener.onContentsClicked() }

        // The theme is applied again here because the setter ran in onCreate, before any view
        // existed.
        themeItems?.let { applyTheme(view, it) }
        return view
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Registers this fragment as the show listener so onShow runs once the dialog is visible.
        return super.onCreateDialog(savedInstanceState).apply { setOnShowListener(this@MyPageDialog) }
    }

    override fun onShow(dialog: DialogInterface?) {
        // The over-limit notice appears only when counts were given in the arguments.
        if (overLimitCount != null) showOverLimitDialog()
    }

    /** 地点のお気に入りが選択されたときのイベント. */
    override fun onFixedPointSelected(type: Int, point: PointInfo?): Int {
        // Returns the listener's code to the picker unchanged. Favorites are refreshed only when
        // the code is exactly 1.
        val result = listener.onFixedPointToggled(point, type)
        Log.i(TAG, "Received $result")
        if (result == 1) myPageViewModel.refreshFavorites()
        // HACK: Activity からも呼ばれるなら MyPageViewModel に移そう.
        return result
    }

    /** SuggestViewState に応じて View を更新します. */
    private fun render(viewState: SuggestViewState) {
        myPageAdapter.items = viewState.items
    }

    /** フィールドのテーマを設定します. */
    private fun applyTheme(
            root: View?, items: IntArray) {
        root ?: return

        // The indices follow the layout documented on show(): 0 to 2 are color resources and 3 is
        // an icon resource, so the array needs at least four entries.
        val background = ContextCompat.getColor(requireContext(), items[0])
        val textColor = ContextCompat.getColor(requireContext(), items[1])
        val separator = ContextCompat.getColor(requireContext(), items[2])

        // タイトルの色を変更.
        root.findViewById<View?>(R.id.suggest_title_background)?.setBackgroundColor(background)
        root.findViewById<TextView?>(R.id.my_page_title)?.setTextColor(textColor)
        root.findViewById<View?>(R.id.suggest_title_separator)?.setBackgroundColor(separator)
        root.findViewById<ImageButton?>(R.id.cmn_back_btn)?.setImageResource(items[3])
    }

    /** お気に入り容量オーバーを伝えるダイアログを表示します. */
    private fun showOverLimitDialog() {
        val counts = overLimitCount ?: return
        // The counts are negated into positive overages. For example, [-2, -1] produces the point
        // message, then the route message, then the guide; [0, 0] leaves the text empty and no
        // dialog is shown.
        val fixedCount = counts[0] * -1
        val routeCount = counts[1] * -1

        var over = ""

        if (0 < fixedCount)
            over += getString(R.string.suggest_msg_favlimit_poi, fixedCount)
        if (0 < routeCount)
            over += getString(R.string.suggest_msg_favlimit_route, routeCount)
        // The guide text is added only when at least one overage message is present.
        if (0 < over.length)
            over += getString(R.string.suggest_msg_favlimit_guide)
        if (over.isEmpty()) return

        AlertDialog.Builder(requireActivity(), R.style.ThemeAppCompatActionDialog)
            .setMessage(over)
            .setPositiveButton(R.string.cmn_ok) { _, _ ->
                // ignore, now we have nothing to do.
            }
            .show()
    }

    interface Listener {
        fun onContentsClicked()

        /**
         * The point may be null. A return value of 1 makes onFixedPointSelected refresh the
         * favorites.
         */
        fun onFixedPointToggled(point: PointInfo?, type: Int): Int

        fun onPointSelected(point: PointInfo, selectType: Int)

        /**
         * @return <= 0:上限エラー
         */
        fun onPointToggled(point: PointInfo): Int

        fun onRouteSelected(route: RouteDataFileInfo, isHistory: Boolean)
        /**
         * True means the change succeeded and the list should be refreshed.
         */
        fun onRouteToggled(route: RouteDataFileInfo): Boolean
    }

    companion object {
        private const val KEY_THEME_ITEMS = "KEY_THEME_ITEMS"
        private const val KEY_OVER_LIMIT_COUNT = "KEY_OVER_LIMIT_COUNT"
        private val TAG = MyPageDialog::class.java.simpleName
        /**
         * Passed as selectType whenever a point is picked from this list.
         */
        const val DEFAULT = 1

        /**
         * @param themeItems [0]:ヘッダー背景色 [1]:タイトル色 [2]:セパレーター色 [3]:戻るボタンアイコンID
         */
        @JvmStatic
        fun show(fm: FragmentManager, overLimitCount: IntArray? = null,
                 themeItems: IntArray? = null) {
            // Looking up the tag stops a second copy from opening; a call made while the dialog is
            // already shown is dropped together with its arguments.
            if (null != fm.findFragmentByTag(TAG)) return // 表示済みの場合

            val args = Bundle().apply {
                if (overLimitCount != null)
                    putIntArray(KEY_OVER_LIMIT_COUNT, overLimitCount)
                if (themeItems != null) putIntArray(KEY_THEME_ITEMS, themeItems)
            }

            // The arguments are attached before show() so that onCreate can read them.
            MyPageDialog().apply { arguments = args }.show(fm, TAG)
        }
    }
}
