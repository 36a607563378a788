/*
 * Recycler row carrying an edit button. The type passed at creation identifies which list section
 * the button edits, while update binds the per-item data. A tap on the row itself opens the point
 * only when the bound data has a frPoi.
 */
package jp.co.draralor.suggest

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import jp.co.draralor.common.models.RouteDataFileInfo

class EditItemViewHolder(root: View, private val type: Int, private val callback: ItemHandler) :
    RecyclerView.ViewHolder(root), View.OnClickListener {
    private val typeIcon: ImageView = root.findViewById(R.id.suggest_type_icon)
    private val itemName: TextView = root.findViewById(R.id.suggest_item_name)
    private val itemSubtitle: TextView = root.findViewById(R.id.suggest_item_subtitle)
    private val editButton: ImageView = root.findViewById(R.id.suggest_edit_icon)
    private var data: RouteDataFileInfo? = null

    init {
        root.setOnClickListener(this)
        editButton.setOnClickListener(this)
    }

    fun update(item: SuggestItem) {
        data = item.data
        // Rows without data are made non-clickable, which matches onClick's early return for null
        // data.
        itemView.isClickable = data != null
        typeIcon.setImageResource(item.iconRes)
        itemName.text = item.name
        itemSubtitle.text = item.subtitle
    }

    override fun onClick(v: View) {
        if (v === editButton) {
            // The edit button works whatever data is bound and reports the creation-time type, -1
            // or -2 as chosen by MyPageAdapter.
            callback.onEditItemClicked(type)
        } else {
            val data = data ?: return
            val poiInfo = data.frPoi ?: return
            callback.onItemClicked(poiInfo)
        }
    }

    companion object {
        fun create(parent: ViewGroup, type: Int, callback: ItemHandler): EditItemViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.suggest_edit_item, parent, false)
            return EditItemViewHolder(view, type, callback)
        }
    }
}
