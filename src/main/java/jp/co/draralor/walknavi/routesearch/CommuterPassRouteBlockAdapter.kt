/*
 * Shows one commuter route as a vertical chain of rows built from its blocks, with an optional
 * register row at the end. The row kind comes from position alone: the two ends are points, even
 * interior rows are interchanges and odd interior rows are paths. The register row exists only
 * when registerCallback is given, and tapping it passes index to that callback. Setting months or
 * blocks rebinds every row.
 */
package jp.co.draralor.walknavi.routesearch

import android.content.Context
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import jp.co.draralor.libs.norikae.CommuterPassRouteBlock

class CommuterPassRouteBlockAdapter(
    val mContext: Context,
    var showCosts: Boolean = true,
    private val registerCallback: ((index: Int) -> Unit)? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var months: Int = 0
        set(months) {
            field = months
            notifyDataSetChanged()
        }
    var index: Int = -1 // reported to registerCallback
    var blocks: ArrayList<CommuterPassRouteBlock> = ArrayList()
        set(blocks) {
            field = blocks
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_POINT -> CommuterPointViewHolder.create(mContext, parent)
            VIEW_TYPE_INTERCHANGE -> CommuterInterchangeViewHolder.create(mContext, parent)
            VIEW_TYPE_PATH -> CommuterPathViewHolder.create(mContext, parent)
            VIEW_TYPE_REGISTER -> CommuterRegisterViewHolder.create(mContext, parent)
            else -> CommuterPointViewHolder.create(mContext, parent)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is CommuterPointViewHolder -> holder.bind(blocks[position])
            is CommuterInterchangeViewHolder -> holder.bind(blocks[position])
            is CommuterPathViewHolder -> holder.bind(blocks[position], months, showCosts)
            is CommuterRegisterViewHolder -> holder.bind {
                registerCallback?.invoke(index)
            }
        }
    }

    override fun getItemCount(): Int {
        // The register row is counted only when a callback was supplied, so position blocks.size
        // is requested only in that case.
        return blocks.size + when (registerCallback) {
            null -> 0
            else -> 1
        }
    }

    /**
     * The blocks.size branch is matched first. With five blocks and a callback, the rows are 0
     * point, 1 path, 2 interchange, 3 path, 4 point and 5 register.
     */
    override fun getItemViewType(position: Int): Int = when (position) {
        blocks.size -> VIEW_TYPE_REGISTER
        0,
        blocks.size - 1 -> VIEW_TYPE_POINT
        else -> if (position % 2 == 0) {
            VIEW_TYPE_INTERCHANGE
        } else {
            VIEW_TYPE_PATH
        }
    }

    companion object {
        private const val VIEW_TYPE_POINT = 0
        private const val VIEW_TYPE_INTERCHANGE = 1
        private const val VIEW_TYPE_PATH = 2
        private const val VIEW_TYPE_REGISTER = 3
    }
}
