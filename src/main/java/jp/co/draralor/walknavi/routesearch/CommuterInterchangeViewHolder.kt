/*
 * Fills one interchange row of a commuter-pass route list from a CommuterPassRouteBlock: the line
 * strip colors, the ring around the point mark, both station names, and an arrive button with its
 * spacer. Holders come only from create, which inflates the row layout, and bind writes into views
 * looked up once at construction.
 */
package jp.co.draralor.walknavi.routesearch

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import jp.co.draralor.libs.norikae.CommuterPassRouteBlock
import jp.co.draralor.walknavi.vmap.R

class CommuterInterchangeViewHolder private constructor( 
    itemView: View
) : RecyclerView.ViewHolder(itemView) {

    private val arriveLinePrimary: View = itemView.findViewById(R.id.arrive_line_primary)
    private val arriveLineSecondary: View = itemView.findViewById(R.id.arrive_line_secondary)
    private val departLinePrimary: View = itemView.findViewById(R.id.depart_line_primary)
    private val departLineSecondary: View = itemView.findViewById(R.id.depart_line_secondary)
    private val pointMark: View = itemView.findViewById(R.id.point_mark)
    private val pointMarkWrapper: View = itemView.findViewById(R.id.point_mark_wrapper)

    private val arrivePointNameText: TextView = itemView.findViewById(R.id.arrive_point_name_text)
    private val departPointNameText: TextView = itemView.findViewById(R.id.depart_point_name_text)

    private val arrivePointButton: FrameLayout = itemView.findViewById(R.id.arrive_point_button)
    private val pointButtonSpace: View = itemView.findViewById(R.id.point_button_space)

    /**
     * Only indices 2 and 3 of each color list are read. A list whose size is not 3 or 4 leaves its
     * strips with the colors of an earlier bind. The ring reads departLineColors[2], so a depart
     * list with fewer than 3 entries throws.
     */
    fun bind(block: CommuterPassRouteBlock) {
        val arriveLineColors = block.arriveLineColors
        val departLineColors = block.departLineColors

        // 到着側の線を設定
        if (arriveLineColors.size == 3) {
            // With 3 colors the secondary strip is made transparent, so a reused holder shows no
            // color left over from a 4-color block.
            arriveLinePrimary.setBackgroundColor(arriveLineColors[2])
            arriveLineSecondary.setBackgroundColor(Color.TRANSPARENT)
        } else if (arriveLineColors.size == 4) {
            arriveLinePrimary.setBackgroundColor(arriveLineColors[2])
            arriveLineSecondary.setBackgroundColor(arriveLineColors[3])
        }

        // 出発側の線を設定
        if (departLineColors.size == 3) {
            departLinePrimary.setBackgroundColor(departLineColors[2])
            departLineSecondary.setBackgroundColor(Color.TRANSPARENT)
        } else if (departLineColors.size == 4) {
            departLinePrimary.setBackgroundColor(departLineColors[2])
            departLineSecondary.setBackgroundColor(departLineColors[3])
        }

        // 白丸の背景
        (pointMark.background as GradientDrawable).setColor(Color.WHITE)

        // 丸い枠の色を設定
        (pointMarkWrapper.background.mutate() as GradientDrawable).setColor(departLineColors[2])

        // 駅名を設定
        val arrivePointName = block.arriveName
        val departPointName = block.departName
        arrivePointNameText.text = arrivePointName
        departPointNameText.text = departPointName

        // Viewの表示状態を設定
        if (arrivePointName != departPointName) {
            // Differing names show both the button and the spacer; equal names hide both with
            // GONE, so they take no space.
            arrivePointButton.visibility = View.VISIBLE
            pointButtonSpace.visibility = View.VISIBLE
        } else {
            arrivePointButton.visibility = View.GONE
            pointButtonSpace.visibility = View.GONE
        }
    }

    companion object {
        fun create(
            context: Context,
            parent: ViewGroup?
        ): CommuterInterchangeViewHolder {
            // The parent supplies layout params to the inflated root without the root being
            // attached to it, since RecyclerView adds the row itself; a null parent is accepted.
            val root = LayoutInflater.from(context).inflate(R.layout.commuter_block_interchange, parent, false)
            return CommuterInterchangeViewHolder(root)
        }
    }
}
