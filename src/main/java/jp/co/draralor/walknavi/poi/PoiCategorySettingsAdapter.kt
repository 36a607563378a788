/*
 * Shows the category rows for the settings dialog and keeps their order in its own list. Replacing
 * items or toggling isOrderMode rebinds every row. In order mode, a touch on a row's handle starts
 * a drag through helper, and onViewMoved applies each reported move to items, so helper must be
 * assigned before drags can start.
 */
package jp.co.draralor.walknavi.poi

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

class PoiCategorySettingsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), TouchCallback.ActionCompletionContract {

    lateinit var helper: ItemTouchHelper

    var items: ArrayList<SpotCategory> = arrayListOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    var isOrderMode = false
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return PoiCategorySettingsItemViewHolder.create(parent)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is PoiCategorySettingsItemViewHolder -> {
                holder.bind(items[position], isOrderMode)
                holder.handleView.setOnTouchListener(object : View.OnTouchListener {
                    @SuppressLint("ClickableViewAccessibility")
                    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                        // Only ACTION_DOWN starts a drag, and only once helper has been set;
                        // returning false leaves the touch unconsumed.
                        if (event?.actionMasked == MotionEvent.ACTION_DOWN && this@PoiCategorySettingsAdapter::helper.isInitialized) {
                            helper.startDrag(holder)
                        }
                        return false
                    }
                })
            }
        }
    }

    override fun onViewMoved(oldPosition: Int, newPosition: Int) {
        // A new SpotCategory with the same fields is built, the old slot is removed and the copy
        // is inserted. With [A, B, C], moving 0 to 2 removes A to give [B, C], then adds it at
        // index 2 for [B, C, A].
        val category = items[oldPosition].let {
            SpotCategory(it.categoryCode,
                    it.categoryResId,
                    it.searchBtnResId,
                    it.categoryName,
                    it.defaultIndex,
                    it.visible)
        }
        items.removeAt(oldPosition)
        items.add(newPosition, category)
        notifyItemMoved(oldPosition, newPosition)
    }

}
