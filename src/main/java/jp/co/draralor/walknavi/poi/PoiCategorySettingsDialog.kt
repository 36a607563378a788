/*
 * Full-screen dialog where the user sets which POI categories are visible or reorders them. The
 * view model supplies CategoryMgr's list, which is copied into the adapter. Switches write
 * visibility, and drags reorder both the adapter's rows and, through this dialog's onViewMoved,
 * CategoryMgr. On dismiss the view model saves visibility and order to preferences, and then the
 * listener is told.
 */
package jp.co.draralor.walknavi.poi

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import jp.co.draralor.walknavi.vmap.R

class PoiCategorySettingsDialog : DialogFragment(), TouchCallback.ActionCompletionContract {

    private val poiCategorySettingsViewModel by lazy {
        ViewModelProviders.of(this).get(PoiCategorySettingsViewModel::class.java)
    }
    private val adapter = PoiCategorySettingsAdapter()

    lateinit var listener: PoiCategoryList.PoiCategoryListener

    companion object {

        private val TAG = PoiCategorySettingsDialog::class.java.simpleName

        private fun newInstance(): PoiCategorySettingsDialog {
            return PoiCategorySettingsDialog()
        }

        @JvmStatic
        fun show(fm: FragmentManager, listener: PoiCategoryList.PoiCategoryListener) {
            // The listener is assigned only after show() is called, so onDismiss checks that it
            // was set before calling it.
            val dialog = newInstance()
            dialog.show(fm, TAG)
            dialog.listener = listener
        }

    }

    override fun getTheme(): Int {
        return R.style.ThemeAppCompatFullscreen
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.poi_category_settings_dialog, container, false)

        root.findViewById<View>(R.id.category_list_BackButton)?.setOnClickListener {
            dismiss()
        }

        root.findViewById<RecyclerView>(R.id.category_recycler_view).also {
            val llm = LinearLayoutManager(requireActivity())
            it.layoutManager = llm
            it.adapter = adapter
            it.addItemDecoration(DividerItemDecoration(requireActivity(), llm.orientation))

            // The adapter and this dialog both implement onViewMoved: the adapter moves the
            // displayed row, and the dialog forwards the move to CategoryMgr.
            val callback = TouchCallback(adapter, this)
            val helper = ItemTouchHelper(callback)
            helper.attachToRecyclerView(it)
            // Handing the helper to the adapter lets each row's handle touch listener start a
            // drag.
            adapter.helper = helper
        }

        root.findViewById<RadioGroup>(R.id.category_edit_mode)
                .setOnCheckedChangeListener { _, checkedId ->
                    adapter.isOrderMode = checkedId == R.id.asearch_category_btn_edit_order
                }

        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        poiCategorySettingsViewModel.getCategories().observe(this, Observer {
            // Each emitted list is copied into a new ArrayList, so the adapter's reordering
            // changes only its own list.
            adapter.items = ArrayList(it)
        })
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        // Saving comes before the listener call, so the new visibility and order are already
        // passed to AppPrefFile when the listener runs.
        poiCategorySettingsViewModel.save()

        if (::listener.isInitialized) {
            listener.onCategoriesChanged()
        }
    }

    override fun onViewMoved(oldPosition: Int, newPosition: Int) {
        poiCategorySettingsViewModel.switchCategories(oldPosition, newPosition)
    }

}
