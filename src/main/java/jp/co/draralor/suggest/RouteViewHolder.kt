/*
 * Binds one suggestion row that shows a name, an optional date subtitle and a favorite icon, then
 * routes taps on the row or the icon to the ItemHandler. The subtitle comes from a "datetime,type"
 * string that formatDatetime turns into a localized label, or hides when parsing fails. update
 * stores the item's data and display type, and onClick reads them later. Until update runs, data
 * is null and every tap returns early. Only display types 2 (a route) and 3 (a point taken from
 * frPoi) trigger callbacks.
 */
package jp.co.draralor.suggest

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import jp.co.draralor.common.models.RouteDataFileInfo

class RouteViewHolder(root: View, private val callback: ItemHandler) : RecyclerView.ViewHolder(root), View.OnClickListener {
    companion object {
        /**
         * One formatter is shared by all holders, and Locale.ROOT keeps parsing the same whatever
         * the device locale is.
         */
        private val DATE_FORMAT = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT)
        fun create(parent: ViewGroup, callback: ItemHandler): RouteViewHolder {
            val v = LayoutInflater.from(parent.context)
                    .inflate(R.layout.suggest_route_item, parent, false)
            return RouteViewHolder(v, callback)
        }

        /**
         * Expects the subtitle as a timestamp in DATE_FORMAT, a comma, then an integer type code,
         * so a suffix of ",1" selects an arrival label.
         */
        fun formatDatetime(context: Context, data: String): String {
            if (data.isEmpty()) {
                return ""
            }
            // Text after a second comma is ignored, and a string with no comma yields a single
            // element, which returns an empty string.
            val elem = data.split(",")
            if (elem.size < 2) {
                return ""
            }
            // A ParseException from the date or a NumberFormatException from the type code is
            // caught here and also gives an empty string.
            return try {
                val c = Calendar.getInstance()
                c.time = DATE_FORMAT.parse(elem[0])
                // The type codes are 0 for depart, 1 for arrive, 2 for first departure and 3 for
                // last arrival; any other value is shown as a departure.
                val type = elem[1].toInt()
                createSearchDatetime(context, c, type)
            } catch (ignored: Exception) {
                ""
            }
        }

        // A 3:59 arrival or a 4:00 departure stands for a last or first train search, shown by date only.
        private fun createSearchDatetime(ctx: Context, c: Calendar, type: Int): String {
            val h = c.get(Calendar.HOUR_OF_DAY)
            val m = c.get(Calendar.MINUTE)
            val formatId: Int
            val searchTypeName: String
            when (type) {
                1 -> {
                    // For example, type 1 at 03:59 gives the date-only format with the
                    // last-arrival label, while 03:58 gives the full datetime with the arrive
                    // label.
                    if (h == 3 && m == 59) {
                        formatId = R.string.route_date
                        searchTypeName = ctx.getString(R.string.route_datetime_label_last_arrival)
                    } else {
                        formatId = R.string.route_datetime
                        searchTypeName = ctx.getString(R.string.route_datetime_label_arrive)
                    }
                }
                0 -> {
                    if (h == 4 && m == 0) {
                        formatId = R.string.route_date
                        searchTypeName = ctx.getString(R.string.route_datetime_label_first_departure)
                    } else {
                        formatId = R.string.route_datetime
                        searchTypeName = ctx.getString(R.string.route_datetime_label_depart)
                    }
                }
                2 -> {
                    formatId = R.string.route_date
                    searchTypeName = ctx.getString(R.string.route_datetime_label_first_departure)
                }
                3 -> {
                    formatId = R.string.route_date
                    searchTypeName = ctx.getString(R.string.route_datetime_label_last_arrival)
                }
                else -> {
                    formatId = R.string.route_datetime
                    searchTypeName = ctx.getString(R.string.route_datetime_label_depart)
                }
            }
            // The Calendar fills the first format argument and the label fills the second, so the
            // resource's placeholders must take them in that order.
            return ctx.getString(formatId, c, searchTypeName)
        }
    }

    /**
     * Null until update runs; onClick checks it before any callback.
     */
    private var data: RouteDataFileInfo? = null
    private var type = 2
    /**
     * Holds frPoi's poiCode for type 3 rows and is empty for every other row.
     */
    private var code = ""

    private val favoriteIcon: ImageView = root.findViewById(R.id.suggest_favorite_icon)
    private val itemName: TextView = root.findViewById(R.id.suggest_item_name)
    private val itemSubtitle: TextView = root.findViewById(R.id.suggest_item_subtitle)

    init {
        root.setOnClickListener(this)
        favoriteIcon.setOnClickListener(this)
    }

    /**
     * A null data or frPoi value silently drops the tap.
     */
    override fun onClick(view: View) {
        if (view == favoriteIcon) {
            if (type == 2) {
                val r = data ?: return
                callback.onFavoriteRouteToggled(r)
            } else if (type == 3) {
                val r = data ?: return
                val p = r.frPoi ?: return
                callback.onFavoritePointToggled(p)
            }
        } else {
            if (type == 2) {
                val r = data ?: return
                callback.onRouteClicked(r)
            } else if (type == 3) {
                val r = data ?: return
                val p = r.frPoi ?: return
                // An addressTag of 0 marks an ordinary point; any other value sends the point to
                // the address handler.
                if (p.addressTag == 0) {
                    callback.onItemClicked(p)
                } else {
                    callback.onAddressItemClicked(p)
                }
            }
        }
    }

    fun update(item: SuggestItem) {
        this.data = item.data
        this.type = item.displayType
        this.code = if (type == 3) data?.frPoi?.poiCode ?: "" else ""
        val ctx = itemView.context

        itemName.text = item.name
        itemSubtitle.text = formatDatetime(ctx, item.subtitle)
        // An empty result from formatDatetime collapses the subtitle so that it takes no space.
        itemSubtitle.visibility = if (itemSubtitle.text.isEmpty()) View.GONE else View.VISIBLE

        val fav = if (item.isFavorite) R.drawable.cmn_btn_favorite_enable else R.drawable.cmn_btn_favorite_disable
        favoriteIcon.setImageResource(fav)
    }
}
