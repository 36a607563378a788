/*
 * Draws an end stop of a commuter route: a round marker in the line colour, the stop name, and the
 * line strips above and below it. An empty departName marks an arrival point, so only the arriving
 * strips are coloured and the departing ones are cleared. Otherwise the departing strips are
 * coloured and the arriving ones are cleared. The marker centre is set to white in both cases.
 */
package jp.co.draralor.walknavi.routesearch

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import jp.co.draralor.libs.norikae.CommuterPassRouteBlock
import jp.co.draralor.walknavi.vmap.R

class CommuterPointViewHolder private constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val arriveLinePrimary: View = itemView.findViewById(R.id.arrive_line_primary)
    private val arriveLineSecondary: View = itemView.findViewById(R.id.arrive_line_secondary)
    private val departLinePrimary: View = itemView.findViewById(R.id.depart_line_primary)
    private val departLineSecondary: View = itemView.findViewById(R.id.depart_line_secondary)
    private val pointMark: View = itemView.findViewById(R.id.point_mark)
    private val pointMarkWrapper: View = itemView.findViewById(R.id.point_mark_wrapper)
    private val pointNameText: TextView = itemView.findViewById(R.id.point_name_text)

    companion object {
        fun create(context: Context, parent: ViewGroup): CommuterPointViewHolder {
            val inflater = LayoutInflater.from(context)
            val view = inflater.inflate(R.layout.commuter_block_point, parent, false)
            return CommuterPointViewHolder(view)
        }
    }

    fun bind(block: CommuterPassRouteBlock) {
        if (block.departName.isEmpty()) {
            // Only entries 2 and 3 are read, for the strips and the marker ring. The ring drawable
            // is mutated before it is coloured, so the colour does not spread to other views that
            // share its drawable state.
            val lineColors = block.arriveLineColors

            arriveLinePrimary.setBackgroundColor(lineColors[2])
            arriveLineSecondary.setBackgroundColor(lineColors[3])
            // Colour 0 is fully transparent and hides the unused side. It has to be cleared each
            // time, because the holder may last have been bound to a departure row.
            departLinePrimary.setBackgroundColor(0)
            departLineSecondary.setBackgroundColor(0)
            (pointMark.background as GradientDrawable).setColor(-0x1)
            (pointMarkWrapper.background.mutate() as GradientDrawable).setColor(lineColors[2])
            pointNameText.text = block.arriveName
        } else {
            // Departure point: mirrors the arrival branch using departLineColors and clears the
            // arriving strips instead.
            val lineColors = block.departLineColors

            departLinePrimary.setBackgroundColor(lineColors[2])
            departLineSecondary.setBackgroundColor(lineColors[3])
            arriveLinePrimary.setBackgroundColor(0)
            arriveLineSecondary.setBackgroundColor(0)
            (pointMark.background as GradientDrawable).setColor(-0x1)
            (pointMarkWrapper.background.mutate() as GradientDrawable).setColor(lineColors[2])
            pointNameText.text = block.departName
        }
    }
}
