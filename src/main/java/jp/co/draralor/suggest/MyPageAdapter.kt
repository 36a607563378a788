/*
 * Adapter for a mixed list in which each SuggestItem's displayType picks both the row layout and
 * the view holder. getItemViewType returns that type and onCreateViewHolder maps it to a holder
 * class. onBindViewHolder then binds each row by checking its holder's class. All holders share
 * the one ItemHandler.
 */
package jp.co.draralor.suggest

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

class MyPageAdapter(private val callback: ItemHandler) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var items: List<SuggestItem> = emptyList()
        set(value) {
            // Replacing the list redraws every row at once; there is no diffing, so even unchanged
            // rows are rebound.
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Unlisted view types fall back to the point item layout
        return when {
            // Both edit types share one layout; viewType is passed along so the edit button
            // reports which of the two was tapped.
            viewType == -2 || viewType == -1 -> {
                EditItemViewHolder.create(parent, viewType, callback)
            }
            viewType == 0 -> {
                HeaderViewHolder.create(parent)
            }
            viewType == 2 || viewType == 3 -> {
                MyRouteViewHolder.create(parent, callback)
            }
            viewType == 4 || viewType == -3 -> {
                FixedItemViewHolder.create(parent, callback)
            }
            viewType == 5 -> {
                TextViewHolder.create(parent, callback)
            }
            else -> MyPointViewHolder.create(parent, callback)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Binding is chosen by holder class, not by view type, so it stays in step with
        // onCreateViewHolder; a header binds only the item's name.
        when (holder) {
            is MyPointViewHolder -> {
                val item = items[position]
                holder.updateData(item)
            }
            is MyRouteViewHolder -> {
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
        // Expects position to be within items; RecyclerView asks only for positions below
        // getItemCount.
        return items[position].displayType
    }
}
