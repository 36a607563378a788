/*
 * Supplies one pager page per route, with an optional overview page in front, and adjusts the
 * custom pager's paging for whichever page becomes primary. updateRoutes takes the routes from a
 * RouteSearch and refreshes the pager. getItem and getCount both shift positions by one while the
 * overview is shown. setPrimaryItem reads the stored RouteSearch, so updateRoutes must be called
 * before any page is shown.
 */
package jp.co.draralor.walknavi.routesearch;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

import jp.co.draralor.common.utils.ContextUtils;
import jp.co.draralor.libs.norikae.Route;
import jp.co.draralor.libs.norikae.RouteSearch;

public class RoutePagerAdapter extends FragmentStatePagerAdapter {
    private ArrayList<Route> routes = new ArrayList<>();
    private boolean showOverview;
    private RouteSearch routeSearch;
    RoutePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Position 0 is the overview only when the overview is enabled; route pages then start at
        // 1.
        if (showOverview && position == 0) {
            RouteSearchOverviewFragment fragment = new RouteSearchOverviewFragment();
            fragment.setRouteSearch(routeSearch);
            fragment.setRoutes(routes);
            return fragment;
        }

        Route route = routes.get(showOverview ? position - 1 : position);
        // Null or walk-only routes get a WalkRouteFragment, which is not given the route.
        if (route == null || route.isWalkOnlyRoute())
            return new WalkRouteFragment();

        TransitRouteFragment fragment = new TransitRouteFragment();
        fragment.setRoute(route);
        return fragment;
    }

    @Override
    public int getCount() {
        return routes.size() + (showOverview ? 1 : 0);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        CustomPager pager = (CustomPager) container;

        // Paging settings change only for search type 1 or for searches that contain a walk-only
        // route; otherwise the pager keeps whatever type it already had.
        if (routeSearch.getSearchType() == 1 || routeSearch.hasWalkOnlyRoute()) {
            if (object instanceof WalkRouteFragment) {
                Context context = pager.getContext();
                // Walk pages get equal 60 dp boundaries on both sides, converted to pixels for
                // this device, and paging type 1.
                pager.setBoundaries(ContextUtils.getPixelsFromDp(context, 60), ContextUtils.getPixelsFromDp(context, 60));
                pager.setPagingType(1);
            } else if (object instanceof TransitRouteFragment) {
                TransitRouteFragment fragment = (TransitRouteFragment) object;
                // A transit page whose walk route is expanded sets paging type -1. A collapsed one
                // sets 0, as every other page does.
                boolean expanded = fragment.isWalkRouteShown();
                if (expanded)
                    pager.setPagingType(-1);
                else
                    pager.setPagingType(0);
            } else if (object instanceof RouteSearchOverviewFragment) {
                pager.setPagingType(0);
            } else {
                pager.setPagingType(0);
            }
        }
    }

    /**
     * Changes the page count but does not notify the pager; a later updateRoutes call does that.
     */
    public void setShowOverview(boolean show) {
        showOverview = show;
    }

    public void updateRoutes(RouteSearch routeSearch) {
        this.routeSearch = routeSearch;
        routes = routeSearch.getRoutes();
        notifyDataSetChanged();
    }
}
