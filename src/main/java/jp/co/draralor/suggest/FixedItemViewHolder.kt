/*
 * Recycler row for fixed entries whose tap action depends only on the display type copied in
 * update, not on any point data.
 */
package jp.co.draralor.suggest

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class FixedItemViewHolder(root: View, private val callback: ItemHandler) :
    RecyclerView.ViewHolder(root), View.OnClickListener {
    private val typeIcon: ImageView = root.findViewById(R.id.suggest_type_icon)
    private val itemName: TextView = root.findViewById(R.id.suggest_item_name)
    /**
     * Defaults to -3, so a tap before update behaves as the current location entry.
     */
    private var type: Int = -3

    init {
        root.setOnClickListener(this)
    }

    fun update(item: SuggestItem) {
        type = item.displayType
        typeIcon.setImageResource(item.iconRes)
        itemName.text = item.name
    }

    // -3: current location item, 4: address tag item
    override fun onClick(v: View) {
        // Display types other than -3 and 4 ignore taps.
        if (type == -3) {
            callback.onCurrentLocationClicked()
        } else if (type == 4) {
            // Only type 4 reaches this call, so the handler always receives 4.
            callback.onAddressTagClicked(type)
        }
    }

    companion object {
        fun create(parent: ViewGroup, callback: ItemHandler): FixedItemViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.suggest_fixed_item, parent, false)
            return FixedItemViewHolder(view, callback)
        }
    }
}
