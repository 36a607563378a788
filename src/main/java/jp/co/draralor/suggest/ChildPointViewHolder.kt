/*
 * Recycler row for a point entry with a favorite toggle. updateData copies the item's data and
 * favorite flag into fields and refreshes the icons and text. onClick later reads those fields and
 * sends taps on the favorite icon, or on the rest of the row, to the ItemHandler.
 */
package jp.co.draralor.suggest

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import jp.co.draralor.common.models.RouteDataFileInfo

class ChildPointViewHolder(root: View, private val callback: ItemHandler) :
    RecyclerView.ViewHolder(root), View.OnClickListener {
    private val favoriteIcon: ImageView = root.findViewById(R.id.suggest_favorite_icon)
    private val typeIcon: ImageView = root.findViewById(R.id.suggest_type_icon)
    private val itemName: TextView = root.findViewById(R.id.suggest_item_name)
    private val itemSubtitle: TextView = root.findViewById(R.id.suggest_item_subtitle)
    /**
     * Set by updateData; taps do nothing until both it and its frPoi are non-null.
     */
    private var data: RouteDataFileInfo? = null
    private var isFavorite = false

    init {
        root.setOnClickListener(this)
        favoriteIcon.setOnClickListener(this)
    }

    fun updateData(item: SuggestItem) {
        data = item.data
        isFavorite = item.isFavorite
        val fav = if (item.isFavorite) {
            R.drawable.cmn_btn_favorite_enable
        } else {
            R.drawable.cmn_btn_favorite_disable
        }
        favoriteIcon.setImageResource(fav)
        typeIcon.setImageResource(item.iconRes)
        itemName.text = item.name
        itemSubtitle.text = item.subtitle
        // Hides the subtitle line when its text is empty, so the row shows the name alone.
        itemSubtitle.visibility = if (itemSubtitle.text.isEmpty()) View.GONE else View.VISIBLE
    }

    override fun onClick(v: View) {
        val data = data ?: return
        val poiInfo = data.frPoi ?: return
        // Identity check, needed because the row and the favorite icon share this one listener.
        if (v === favoriteIcon) {
            callback.onFavoritePointToggled(poiInfo)
        } else {
            callback.onItemClicked(poiInfo)
        }
    }

    companion object {
        fun create(parent: ViewGroup, callback: ItemHandler): ChildPointViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.suggest_child_point_item, parent, false)
            return ChildPointViewHolder(view, callback)
        }
    }
}
