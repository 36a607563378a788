/*
 * Shows a suggestion row that displays only its name. create inflates the suggest_text_item layout
 * for a parent, and update copies SuggestItem.name into the TextView found at construction.
 */
package jp.co.draralor.suggest

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

internal class TextViewHolder(
    root: View,
    private val callback: ItemHandler
) : RecyclerView.ViewHolder(root) {
    private val itemName: TextView = root.findViewById(R.id.suggest_item_name)

    fun update(item: SuggestItem) {
        itemName.text = item.name
    }

    companion object {
        fun create(
            parent: ViewGroup,
            callback: ItemHandler
        ): TextViewHolder {
            // Passing false for attachToRoot leaves attaching the view to the RecyclerView.
            return LayoutInflater.from(parent.context)
                .inflate(R.layout.suggest_text_item, parent, false)
                .let { TextViewHolder(it, callback) }
        }
    }
}
