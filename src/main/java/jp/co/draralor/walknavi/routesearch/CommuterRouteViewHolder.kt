/*
 * Shows one commuter pass route as a list row that holds its own vertical RecyclerView of route
 * blocks. The inner adapter and layout manager are built once per holder, and the callback given
 * to create goes to that adapter for every route later bound. bind either gives the adapter the
 * route's data or collapses the row.
 */
package jp.co.draralor.walknavi.routesearch

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import jp.co.draralor.libs.norikae.CommuterPassRoute
import jp.co.draralor.walknavi.vmap.R

internal class CommuterRouteViewHolder private constructor(
  context: Context,
  itemView: View,
  callback: (Int) -> Unit
) :
    RecyclerView.ViewHolder(itemView) {
  private val routeRecyclerView: RecyclerView =
      itemView.findViewById(R.id.commuter_route_recycler_view)
  private val layoutManager: LinearLayoutManager = LinearLayoutManager(context)
  private val routeAdapter: CommuterPassRouteBlockAdapter =
      CommuterPassRouteBlockAdapter(context, true, callback)

  init {
    routeRecyclerView.adapter = routeAdapter
    routeRecyclerView.layoutManager = layoutManager
  }

  /**
   * months is used as an index into route.costs, so it must be valid there. When show is false the
   * row shrinks to zero size and GONE, so it takes no space but keeps its adapter position.
   */
  fun bind(route: CommuterPassRoute, months: Int, show: Boolean) {
    val layoutParams = itemView.layoutParams as RecyclerView.LayoutParams
    if (show) {
      routeAdapter.blocks = route.blocks
      routeAdapter.months = months
      routeAdapter.index = route.index
      routeAdapter.showCosts = route.costs[months] != 0
      layoutParams.width = RecyclerView.LayoutParams.MATCH_PARENT
      layoutParams.height = RecyclerView.LayoutParams.WRAP_CONTENT
      itemView.visibility = View.VISIBLE
    } else {
      layoutParams.width = 0
      layoutParams.height = 0
      itemView.visibility = View.GONE
    }
    // Reassigning the params makes the row lay itself out again at its new size.
    itemView.layoutParams = layoutParams
  }

  companion object {
    fun create(context: Context, parent: ViewGroup?, callback: (Int) -> Unit):
        CommuterRouteViewHolder {
      val view = LayoutInflater.from(context).inflate(R.layout.commuter_block_route, parent, false)
      return CommuterRouteViewHolder(context, view, callback)
    }
  }
}
