/*
 * Holds one category row's icon, name, visibility switch and drag handle, looking each view up
 * once. bind fills the row from a SpotCategory and shows either the switch or, in order mode, the
 * handle. The adapter attaches drag handling to handleView.
 */
package jp.co.draralor.walknavi.poi

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import jp.co.draralor.walknavi.vmap.R

class PoiCategorySettingsItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val iconView = itemView.findViewById<ImageView>(R.id.categoryItemImageView)
    private val textView = itemView.findViewById<TextView>(R.id.categoryItemTextView)
    private val switchView = itemView.findViewById<Switch>(R.id.categoryItemSwitch)

    val handleView = itemView.findViewById<View>(R.id.categoryHandleView)

    companion object {

        fun create(parent: ViewGroup): PoiCategorySettingsItemViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.poi_category_settings_item, parent, false)
            return PoiCategorySettingsItemViewHolder(view)
        }

    }

    fun bind(data: SpotCategory, isOrderMode: Boolean) {
        iconView.setImageResource(data.categoryResId)
        textView.text = data.categoryName
        // The previous row's listener is removed before the switch is set. A toggle goes to the
        // row's category and to CategoryMgr's entry, which save() stores (a moved row holds a copy).
        switchView.setOnCheckedChangeListener(null)
        switchView.isChecked = data.visible
        switchView.setOnCheckedChangeListener { _, isChecked ->
            data.visible = isChecked
            // CategoryMgr's entry is matched by defaultIndex; if none matches, only the row's
            // category changes.
            CategoryMgr.getCategoryList().find { it.defaultIndex == data.defaultIndex }?.visible = isChecked
        }

        // Order mode hides the switch and shows the handle, so visibility cannot be toggled while
        // reordering.
        if (isOrderMode) {
            switchView.visibility = View.GONE
            handleView.visibility = View.VISIBLE
        } else {
            switchView.visibility = View.VISIBLE
            handleView.visibility = View.GONE
        }
    }

}
