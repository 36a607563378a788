/*
 * Lists commuter-pass route candidates, giving each route a summary row followed by a detail row
 * that can be expanded. Replacing routes resets the parallel show list to one collapsed flag per
 * route. Changing months or registered redraws every row. Tapping a summary flips that route's
 * flag through toggle, redraws only its detail row and then calls toggleListener. The register
 * action is handled by the route rows, which receive registerListener when they are created.
 */
package jp.co.draralor.walknavi.routesearch

import android.content.Context
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import jp.co.draralor.libs.norikae.CommuterPassRoute

class CommuterPassResultAdapter(
    val mContext: Context,
    private val toggleListener: (route: Int) -> Unit,
    private val registerListener: (route: Int) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Passed to both row kinds on bind; any change rebinds every row.
     */
    var months: Int = 0
        set(months) {
            field = months
            notifyDataSetChanged()
        }
    /**
     * Holds one expanded flag per route, indexed by position / 2, and is kept the same length as
     * routes by the routes setter.
     */
    private val show: ArrayList<Boolean> = ArrayList()
    /**
     * Compared with route.index, not with the list position, to mark a summary as registered; -1
     * matches no index here.
     */
    var registered: Int = -1
        set(registered) {
            field = registered
            notifyDataSetChanged()
        }
    var routes: ArrayList<CommuterPassRoute> = ArrayList()
        set(routes) {
            field = routes
            // Rebuilt here so that flags from the previous list are dropped and every new route
            // starts collapsed.
            show.clear()
            routes.forEach { _ ->
                show.add(false)
            }
            notifyDataSetChanged()
        }

    /**
     * route is the list index of a route, and its detail row sits at route * 2 + 1, so toggling
     * route 2 redraws row 5.
     */
    fun toggle(route: Int) {
        show[route] = !show[route]
        notifyItemChanged(route * 2 + 1)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (viewType) {
            SUMMARY_ITEM -> CommuterSummaryViewHolder.create(parent.context, parent)
            ROUTE_ITEM -> CommuterRouteViewHolder.create(parent.context, parent, registerListener)
            else -> CommuterPointViewHolder.create(parent.context, parent)
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val route = getRoute(position)
        when (holder) {
            is CommuterSummaryViewHolder -> holder.bind(
                route,
                months,
                route.index == registered,
                show[position / 2]
            ) {
                toggle(position / 2)
                // Receives the adapter position of the summary row, for example 4 for route 2,
                // rather than the route index passed to toggle.
                toggleListener(position)
            }
            is CommuterRouteViewHolder -> holder.bind(route, months, show[position / 2])
        }
    }

    override fun getItemCount(): Int {
        return routes.size * 2
    }

    // Each route takes two rows: its summary at even positions, its details at odd positions.
    override fun getItemViewType(position: Int): Int = when (position % 2) {
        0 -> SUMMARY_ITEM
        else -> ROUTE_ITEM
    }

    private fun getRoute(position: Int) = routes[position / 2]

    companion object {
        private const val SUMMARY_ITEM = 0
        private const val ROUTE_ITEM = 1
    }
}
