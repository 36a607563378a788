/*
 * Binds one suggestion point row with a favorite star, a type icon, two texts and an expand arrow.
 * onClick splits taps three ways. The star toggles the favorite through the ItemHandler, the arrow
 * passes the row position to the toggle lambda, and any other tap opens the point. updateData
 * stores the data that onClick relies on, so it must run on every bind.
 */
package jp.co.draralor.suggest

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import jp.co.draralor.common.models.RouteDataFileInfo

class PointViewHolder(root: View,
                      private val callback: ItemHandler,
                      private val toggle: (Int) -> Unit)
    : RecyclerView.ViewHolder(root), View.OnClickListener {

    companion object {
        fun create(parent: ViewGroup,
                   callback: ItemHandler,
                   toggle: (Int) -> Unit): PointViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.suggest_point_item, parent, false)
            return PointViewHolder(view, callback, toggle)
        }
    }

    private val favoriteIcon: ImageView = root.findViewById(R.id.suggest_favorite_icon)
    private val typeIcon: ImageView = root.findViewById(R.id.suggest_type_icon)
    private val itemName: TextView = root.findViewById(R.id.suggest_item_name)
    private val itemSubtitle: TextView = root.findViewById(R.id.suggest_item_subtitle)
    private val itemToggle: ImageView = root.findViewById(R.id.suggest_item_toggle)
    private var data: RouteDataFileInfo? = null
    private var isFavorite: Boolean = false

    init {
        root.setOnClickListener(this)
        favoriteIcon.setOnClickListener(this)
        itemToggle.setOnClickListener(this)
    }

    /**
     * Clicks do nothing while data or its start point is null. adapterPosition can be
     * RecyclerView.NO_POSITION during a pending layout, and toggle is not called then.
     */
    override fun onClick(view: View) {
        this.data?.frPoi?.let { point ->
            if (view == favoriteIcon) {
                callback.onFavoritePointToggled(point)
            } else if (view == itemToggle) {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) toggle(position)
            } else {
                callback.onItemClicked(point)
            }
        }
    }

    fun updateData(item: SuggestItem) {
        this.data = item.data
        this.isFavorite = item.isFavorite
        // The star follows the isFavorite value the item was built with. It changes only when
        // updateData is called again with a new item.
        val favoriteRes = if (item.isFavorite) R.drawable.cmn_btn_favorite_enable else R.drawable.cmn_btn_favorite_disable
        favoriteIcon.setImageResource(favoriteRes)
        typeIcon.setImageResource(item.iconRes)
        itemName.text = item.name
        itemSubtitle.text = item.subtitle
        itemSubtitle.visibility = if (itemSubtitle.text.isEmpty()) View.GONE else View.VISIBLE

        // The arrow is set only when a start point exists. Otherwise the arrow is hidden.
        itemToggle.visibility = View.GONE
        // Example: a start point with groupFlag 1 and showing true shows the up arrow. With
        // groupFlag 0 the arrow stays hidden even though its image was set.
        this.data?.frPoi?.let { point ->
            val groupFlag = point.groupFlag
            itemToggle.setImageResource(if (item.showing) R.drawable.arrow_up else R.drawable.arrow_down)
            itemToggle.visibility = if (groupFlag == 1) View.VISIBLE else View.GONE
        }
    }
}
