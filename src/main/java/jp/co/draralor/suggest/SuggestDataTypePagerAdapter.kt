/*
 * Supplies a two-page pager in which page 0 shows the point list and page 1 the route list, each
 * page being a freshly inflated RecyclerView bound to one of two long-lived SuggestAdapter
 * instances. Callers push new lists through update and favorite changes through toggleFavorite,
 * which go to the matching adapter even when its page is not instantiated. A single shared scroll
 * listener reports downward scrolling to the handler.
 */
package jp.co.draralor.suggest

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup

import androidx.appcompat.view.ContextThemeWrapper
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter

import java.util.ArrayList

import jp.co.draralor.common.PointInfo
import jp.co.draralor.common.models.RouteDataFileInfo

class SuggestDataTypePagerAdapter(
    private val context: Context,
    private val handler: ItemHandler
) : PagerAdapter() {

    /**
     * Cloning the inflater with the fullscreen AppCompat theme makes inflated pages use that
     * theme, whatever theme the passed context carries.
     */
    private val inflater = LayoutInflater.from(context).cloneInContext(
        ContextThemeWrapper(context, R.style.ThemeAppCompatFullscreen))
    /**
     * Both adapters are created once and outlive their pages, so items set through update are
     * still there when a destroyed page is instantiated again.
     */
    private val pointAdapter = SuggestAdapter(handler)
    private val routeAdapter = SuggestAdapter(handler)

    // Notifies the handler each time the list has been scrolled down by at least the touch slop
    private val hideKeyboardOnScrollListener by lazy {
        // One lazily built listener is added to both pages, so totalDy accumulates across both
        // lists; with a touch slop of 24, scrolls of 10 then 15 reach 25, fire the callback and
        // reset to 0, while upward scrolls neither add nor reset.
        object : RecyclerView.OnScrollListener() {
            val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
            var totalDy = 0

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0) {
                    totalDy += dy
                    if (totalDy >= touchSlop) {
                        totalDy = 0
                        handler.onRecyclerViewDragged()
                    }
                }
            }
        }
    }

    override fun getCount(): Int {
        return 2
    }

    /**
     * instantiateItem returns the page view itself as its key, so a view matches only its own key.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return obj == view
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = inflater.inflate(R.layout.suggest_recycler_fragment, container, false)
        // Any position other than 0 gets the route adapter.
        val adapter = if (position == 0) {
            pointAdapter
        } else {
            routeAdapter
        }
        val manager = LinearLayoutManager(context)
        view.findViewById<RecyclerView>(R.id.suggest_fragment_recycler_view).apply {
            this.adapter = adapter
            layoutManager = manager
            addOnScrollListener(hideKeyboardOnScrollListener)
            addItemDecoration(DividerItemDecoration(context, manager.orientation))
        }
        // The layout is inflated with attachToRoot false, so the view must be attached here;
        // destroyItem later removes this same view.
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    fun update(items: ArrayList<SuggestItem>, position: Int) {
        // Positions other than 0 and 1 are ignored.
        if (position == 0) {
            pointAdapter.items = items
        } else {
            if (position == 1) {
                routeAdapter.items = items
            }
        }
    }

    fun toggleFavorite(point: PointInfo) {
        pointAdapter.toggleFavorite(point)
    }

    fun toggleFavorite(route: RouteDataFileInfo) {
        routeAdapter.toggleFavorite(route)
    }
}
