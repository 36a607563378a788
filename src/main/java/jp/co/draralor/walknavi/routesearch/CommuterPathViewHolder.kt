/*
 * Draws the track segment between two stops of a commuter route. It shows a primary and a
 * secondary colour strip, which can be replaced by a dashed line, plus the line name and, when
 * wanted, the cost for the chosen pass period. bind takes everything from one block and sets each
 * view's state on every call, so a recycled holder never keeps stale values.
 */
package jp.co.draralor.walknavi.routesearch

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import jp.co.draralor.libs.norikae.CommuterPassRouteBlock
import jp.co.draralor.walknavi.ui.DashedLineView
import jp.co.draralor.walknavi.vmap.R

class CommuterPathViewHolder private constructor(
    private val mContext: Context,
    itemView: View
) : RecyclerView.ViewHolder(itemView) {

    private val pathLinePrimary: View = itemView.findViewById(R.id.path_line_primary)
    private val pathLineSecondary: View = itemView.findViewById(R.id.path_line_secondary)
    private val pathLineSecondaryDashed: DashedLineView = itemView.findViewById(R.id.path_line_secondary_dashed)
    private val pathMainText: TextView = itemView.findViewById(R.id.path_main_text)
    private val pathSubText: TextView = itemView.findViewById(R.id.path_sub_text)

    companion object {
        fun create(context: Context, parent: ViewGroup): CommuterPathViewHolder {
            val inflater = LayoutInflater.from(context)
            val view = inflater.inflate(R.layout.commuter_block_path, parent, false)
            return CommuterPathViewHolder(context, view)
        }
    }

    fun bind(
        block: CommuterPassRouteBlock,
        months: Int,
        showCosts: Boolean = true
    ) {
        // Entries 2 and 3 of the arrival colours feed the primary and secondary strips, so the
        // array needs at least four entries.
        val lineColors = block.arriveLineColors

        pathLinePrimary.setBackgroundColor(lineColors[2])
        pathLineSecondary.setBackgroundColor(lineColors[3])

        // Both branches set both visibilities, because a recycled holder may still show the other
        // style.
        if (block.dashedLine) {
            pathLineSecondary.visibility = View.GONE
            pathLineSecondaryDashed.visibility = View.VISIBLE
            pathLineSecondaryDashed.setLineColor(lineColors[3])
            pathLineSecondaryDashed.setDashLength(20)
        } else {
            pathLineSecondary.visibility = View.VISIBLE
            pathLineSecondaryDashed.visibility = View.GONE
        }

        pathMainText.text = block.lineName

        // months is used directly as an index into costs, so it must lie within that array's
        // bounds.
        val cost = block.costs[months]

        if (showCosts) {
            // A zero or negative cost hides the sub text rather than showing an empty fee. A
            // positive cost is truncated to Int for the string resource.
            if (cost > 0) {
                pathSubText.text = mContext.getString(R.string.commuter_cost, cost.toInt())
                pathSubText.visibility = View.VISIBLE
            } else {
                pathSubText.visibility = View.GONE
            }
        } else {
            pathSubText.visibility = View.GONE
        }
    }
}
