/*
 * Binds one saved-place row and passes its clicks to an ItemHandler. create inflates the layout,
 * and the constructor sends taps on the root and on the delete icon to the same onClick.
 * updateData must run before any click does something, since onClick reads the data it stores.
 */
package jp.co.draralor.suggest

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import jp.co.draralor.common.models.RouteDataFileInfo

class MyPointViewHolder(root: View, private val callback: ItemHandler)
    : RecyclerView.ViewHolder(root), View.OnClickListener {

    companion object {
        fun create(parent: ViewGroup, callback: ItemHandler): MyPointViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.suggest_my_point_item, parent, false)
            return MyPointViewHolder(view, callback)
        }
    }

    private val typeIcon: ImageView = root.findViewById(R.id.suggest_type_icon)
    private val deleteIcon: ImageView = root.findViewById(R.id.my_page_delete_icon)
    private val itemName: TextView = root.findViewById(R.id.suggest_item_name)
    private val itemSubtitle: TextView = root.findViewById(R.id.suggest_item_subtitle)
    private var data: RouteDataFileInfo? = null

    init {
        root.setOnClickListener(this)
        deleteIcon.setOnClickListener(this)
    }

    /**
     * A tap on the delete icon toggles the favorite instead of opening the point. A row whose data
     * or frPoi is null ignores both kinds of tap.
     */
    override fun onClick(view: View) {
        this.data?.frPoi?.let { point ->
            if (view == deleteIcon) {
                callback.onFavoritePointToggled(point)
            } else {
                callback.onItemClicked(point)
            }
        }
    }

    fun updateData(item: SuggestItem) {
        this.data = item.data
        typeIcon.setImageResource(item.iconRes)
        itemName.text = item.name
        itemSubtitle.text = item.subtitle
        // An empty subtitle hides its view, so a row without one shows no blank line.
        itemSubtitle.visibility = if (itemSubtitle.text.isEmpty()) View.GONE else View.VISIBLE
    }
}
