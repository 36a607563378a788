/*
 * Non-interactive section header row that registers no click listener. MyPageAdapter creates it
 * for view type 0 and binds the item's name as the title through setTitle.
 */
package jp.co.draralor.suggest

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class HeaderViewHolder(root: View) : RecyclerView.ViewHolder(root) {
    private val header: TextView = root.findViewById(R.id.suggest_header_text)

    fun setTitle(title: String) {
        header.text = title
    }

    companion object {
        fun create(parent: ViewGroup): HeaderViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.suggest_header_item, parent, false)
            return HeaderViewHolder(view)
        }
    }
}
