/*
 * Binds one saved-route row. create inflates it, update stores the item's data and name, and
 * onClick sends the whole route to an ItemHandler.
 */
package jp.co.draralor.suggest

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import jp.co.draralor.common.models.RouteDataFileInfo

class MyRouteViewHolder(root: View, private val callback: ItemHandler)
    : RecyclerView.ViewHolder(root), View.OnClickListener {

    companion object {
        fun create(parent: ViewGroup, callback: ItemHandler): MyRouteViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.suggest_my_route_item, parent, false)
            return MyRouteViewHolder(view, callback)
        }
    }

    private val deleteIcon: ImageView = root.findViewById(R.id.my_page_delete_icon)
    private val itemName: TextView = root.findViewById(R.id.suggest_item_name)
    private var data: RouteDataFileInfo? = null

    init {
        root.setOnClickListener(this)
        deleteIcon.setOnClickListener(this)
    }

    /**
     * Only null data is ignored; unlike the point rows, the route is passed on even when frPoi is
     * null. The delete icon toggles the favorite route, and any other tap opens it.
     */
    override fun onClick(view: View) {
        this.data?.let { item ->
            if (view == deleteIcon) {
                callback.onFavoriteRouteToggled(item)
            } else {
                callback.onRouteClicked(item)
            }
        }
    }

    /**
     * Only the name is shown; this row does not use the item's subtitle, icon or favorite flag.
     */
    fun update(item: SuggestItem) {
        this.data = item.data
        itemName.text = item.name
    }
}
