/*
 * Shows a flat list of SuggestItem, where each item's displayType picks its view holder. Assigning
 * items replaces the whole list and redraws every row. Point rows can expand, which inserts their
 * child points into items right after them and shifts the later positions. The favorite toggles
 * swap one matching item for a copy with the flag flipped and refresh only that row.
 */
package jp.co.draralor.suggest

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import jp.co.draralor.common.PointInfo
import jp.co.draralor.common.models.RouteDataFileInfo

class SuggestAdapter(private val callback: ItemHandler) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Only assigning a new list notifies the view, so editing the list in place needs its own
     * notify call.
     */
    var items: ArrayList<SuggestItem> = ArrayList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Several types share a holder: -3 and 4 are fixed items, -1 and -2 are edit items, and 2
        // and 3 are routes; any unmapped type falls back to a point row.
        return when (viewType) {
            -3,
            4 -> FixedItemViewHolder.create(parent, callback)
            -2,
            -1 -> EditItemViewHolder.create(parent, viewType, callback)
            2,
            3 -> RouteViewHolder.create(parent, callback)
            5 -> TextViewHolder.create(parent, callback)
            11 -> ChildPointViewHolder.create(parent, callback)
            0 -> HeaderViewHolder.create(parent)
            // Expands or collapses the child points below the tapped item.
            else -> PointViewHolder.create(parent, callback) { pos ->
                items[pos].showing = !items[pos].showing
                val mPoints = items[pos].points
                if (mPoints != null) {
                    if (items[pos].showing) {
                        // For example, expanding position 4 with three child points places them at
                        // positions 5 to 7.
                        items.addAll(pos + 1, mPoints)
                        // The tapped row is redrawn as well, so it can show its new expanded
                        // state.
                        notifyItemChanged(pos)
                        notifyItemRangeInserted(pos + 1, mPoints.size)
                    } else {
                        // Removes by equality, then reports the removed block starting at pos + 1,
                        // where the expand branch put it.
                        items.removeAll(mPoints)
                        notifyItemChanged(pos)
                        notifyItemRangeRemoved(pos + 1, mPoints.size)
                    }
                }
            }
        }
    }

    /**
     * Each holder reads the item at the same position; a holder type not listed here is left
     * unbound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is PointViewHolder -> {
                val item = items[position]
                holder.updateData(item)
            }
            is ChildPointViewHolder -> {
                val item = items[position]
                holder.updateData(item)
            }
            is RouteViewHolder -> {
                val item = items[position]
                holder.update(item)
            }
            is HeaderViewHolder -> {
                val item = items[position]
                holder.setTitle(item.name)
            }
            is FixedItemViewHolder -> {
                val item = items[position]
                holder.update(item)
            }
            is EditItemViewHolder -> {
                val item = items[position]
                holder.update(item)
            }
            is TextViewHolder -> {
                val item = items[position]
                holder.update(item)
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        return items[position].displayType
    }

    fun toggleFavorite(point: PointInfo) {
        // Matches on frPoi equality, and no match leaves the list unchanged.
        val cur = items.firstOrNull {
            it.data?.frPoi == point
        }
        cur?.let {
            val idx = items.indexOf(it)
            // The item is replaced in place with a copy instead of being modified, so only this
            // position is notified.
            items[idx] = it.copy(isFavorite = !it.isFavorite)
            notifyItemChanged(idx)
        }
    }

    fun toggleFavorite(route: RouteDataFileInfo) {
        val cur = items.firstOrNull {
            // Matches the whole route data by equality and flips the first match.
            it.data == route
        }
        cur?.let {
            val idx = items.indexOf(it)
            items[idx] = it.copy(isFavorite = !it.isFavorite)
            notifyItemChanged(idx)
        }
    }

}
