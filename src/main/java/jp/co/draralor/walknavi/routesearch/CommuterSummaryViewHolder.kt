/*
 * Builds the summary row for one commuter pass route: the cost for the chosen pass length, the
 * chain of line names as text and as coloured chips, a registered marker and an expand arrow. bind
 * reads the line names from blocks at odd indices, so a route needs at least two blocks. Tapping
 * the row flips the arrow and the local expanded flag, then passes route.index to the listener,
 * which decides what expanding means.
 */
package jp.co.draralor.walknavi.routesearch

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.android.flexbox.FlexboxLayout

import jp.co.draralor.libs.norikae.CommuterPassRoute
import jp.co.draralor.libs.norikae.CommuterPassRouteBlock
import jp.co.draralor.walknavi.vmap.R

internal class CommuterSummaryViewHolder private constructor(
    private val mContext: Context,
    itemView: View
) : RecyclerView.ViewHolder(itemView) {
    private val totalCost: TextView = itemView.findViewById(R.id.commuter_route_total_cost)
    private val commuterLines: TextView = itemView.findViewById(R.id.commuter_route_lines)
    private val commuterLinesFrame: FlexboxLayout =
        itemView.findViewById(R.id.commuter_route_lines_v2)
    private val registeredIcon: View = itemView.findViewById(R.id.commuter_registered)
    private val arrowIcon: ImageView = itemView.findViewById(R.id.commuter_summary_button)
    /**
     * Tracks which arrow is showing. bind resets it from show, so a recycled holder does not keep
     * the previous route's state.
     */
    private var expanded = false

    fun bind(
        route: CommuterPassRoute,
        months: Int,
        registered: Boolean = false,
        show: Boolean,
        listener: (Int) -> Unit
    ) {
        // A cost of zero or less counts as unavailable and is shown in gray with a label that
        // names the pass length.
        if (route.costs[months] > 0) {
            totalCost.text = mContext.getString(R.string.commuter_cost, route.costs[months])
            totalCost.setTextColor(ContextCompat.getColor(mContext, jp.co.draralor.suggest.R.color.cmn_menu_bg_solid))
        } else {
            totalCost.text = createNonAvailableCost(months)
            totalCost.setTextColor(ContextCompat.getColor(mContext, jp.co.draralor.suggest.R.color.gray))
        }
        val builder = StringBuilder()
        // With six blocks, lines come from indices 1, 3 and 5, giving text such as "A → B → C".
        builder.append(route.blocks[1].lineName)
        // Further lines follow at every second block from index 3
        if (route.blocks.size > 3) {
            var i = 3
            while (i < route.blocks.size) {
                builder.append(" → ").append(route.blocks[i].lineName)
                i += 2
            }
        }
        commuterLines.text = builder.toString()
        // The chips are cleared first so a recycled holder drops the previous route's lines. The
        // first chip is drawn without a leading arrow.
        commuterLinesFrame.removeAllViews()
        commuterLinesFrame.addView(createLine(route.blocks[1], false))
        if (route.blocks.size > 3) {
            var i = 3
            while (i < route.blocks.size) {
                val block = route.blocks[i]
                commuterLinesFrame.addView(createLine(block))
                i += 2
            }
        }

        registeredIcon.visibility = if (registered) View.VISIBLE else View.GONE

        expanded = show
        arrowIcon.setImageResource(if (expanded) R.drawable.btn_spot_arrow_up else R.drawable.btn_spot_arrow)
        // The arrow is flipped before expanded changes, so it shows the state after the tap.
        itemView.setOnClickListener {
            arrowIcon.setImageResource(if (expanded) R.drawable.btn_spot_arrow else R.drawable.btn_spot_arrow_up)
            expanded = !expanded
            listener.invoke(route.index)
        }
    }

    private fun createLine(block: CommuterPassRouteBlock, showArrow: Boolean = true): View {
        val view = View.inflate(mContext, R.layout.commuter_block_summary_line, null)
        if (!showArrow) {
            view.findViewById<View>(R.id.commuter_line_arrow).visibility = View.GONE
        }
        val arriveLineColors = block.arriveLineColors
        // mutate() gives this view its own drawable state, so setting the colour does not tint
        // other chips that share the same background. arriveLineColors must have at least four
        // entries.
        var drawable = view.findViewById<View>(R.id.commuter_line_primary_color).background.mutate()
        (drawable as GradientDrawable).setColor(arriveLineColors[2])
        drawable = view.findViewById<View>(R.id.commuter_line_secondary_color).background.mutate()
        (drawable as GradientDrawable).setColor(arriveLineColors[3])
        view.findViewById<TextView>(R.id.commuter_line).text = block.lineName
        return view
    }

    private fun createNonAvailableCost(months: Int): String {
        var costText = "未対応"
        // months 0 to 3 select the 1, 3, 6 and 12 month pass labels. Any other value keeps the
        // bare unavailable text.
        when (months) {
            0 -> costText = "1ヶ月定期" + "未対応"
            1 -> costText = "3ヶ月定期" + "未対応"
            2 -> costText = "6ヶ月定期" + "未対応"
            3 -> costText = "12ヶ月定期" + "未対応"
        }
        return costText
    }

    companion object {
        fun create(context: Context, parent: ViewGroup?): CommuterSummaryViewHolder {
            val view =
                LayoutInflater.from(context).inflate(R.layout.commuter_block_summary, parent, false)
            return CommuterSummaryViewHolder(context, view)
        }
    }
}
