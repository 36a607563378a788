/*
 * Shows the results of a route search as a scrollable list of cards, one per route, under a
 * heading with the search date and time. The route list and the search object can be supplied
 * through the setters before the view is built; otherwise onCreateView fetches them from Search. A
 * nested RecyclerView adapter fills each card with badges, times, fare and a row of transport
 * icons. Each icon is chosen by parsing a comma-separated summary entry. Tapping a card moves a
 * ViewPager, found through AppCmm, to the page one past that card's index.
 */
package jp.co.draralor.walknavi.routesearch;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Calendar;

import jp.co.draralor.common.utils.ContextUtils;
import jp.co.draralor.libs.norikae.Route;
import jp.co.draralor.libs.norikae.RouteSearch;
import jp.co.draralor.libs.wrt.WrtLib;
import jp.co.draralor.walknavi.AppCmm;
import jp.co.draralor.walknavi.settings.AppPrefFile;
import jp.co.draralor.walknavi.ui.TextFactory;
import jp.co.draralor.walknavi.vmap.R;

public class RouteSearchOverviewFragment extends Fragment {

    /**
     * Routes shown in the list, held by reference; stays null until setRoutes runs or onCreateView
     * copies them from the search.
     */
    private ArrayList<Route> mRoutes;
    private LinearLayoutManager mLayoutManager;
    private RecyclerView.Adapter mAdapter;
    /**
     * Set in onCreateView and read only by card click listeners, so clicks rely on the view having
     * been created first.
     */
    private ViewPager mViewPager;

    private TextView overviewSummaryText;
    private RecyclerView mRecyclerView;
    /**
     * Source of the heading's date and time and the fallback source of mRoutes; may be injected
     * through setRouteSearch.
     */
    private RouteSearch mRouteSearch;

    public RouteSearchOverviewFragment() {
        // Required empty public constructor
    }

    /**
     * Keeps the caller's list itself, so later changes to it show up in the adapter. Passing null
     * leaves onCreateView to load routes from the search instead.
     */
    public void setRoutes(ArrayList<Route> routes) {
        if (this.mRoutes == null) {
            this.mRoutes = new ArrayList<>();
        }
        this.mRoutes = routes;
    }

    public void setRouteSearch(RouteSearch search) {
        this.mRouteSearch = search;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.route_search_overview_fragment, container, false);
        Calendar dateTime = Calendar.getInstance();
        int seachedType = 0;

        // An injected search takes priority; Search is only consulted when none was set.
        if (mRouteSearch == null) {
            mRouteSearch = Search.getRouteSearch();
        }
        // Without a search there is nothing to show, so the bare inflated layout is returned with
        // no heading text and no adapter.
        if (mRouteSearch == null) {
            return view;
        }
        if (mRoutes == null) {
            mRoutes = mRouteSearch.getRoutes();
        }

        // When the search has no stored date and time, the heading falls back to the current time
        // and type 0 set above.
        if (mRouteSearch.getSearchedDatetime() != null) {
            dateTime = mRouteSearch.getSearchedDatetime();
            seachedType = mRouteSearch.getSearchedDatetimeType();
        }
        String summary = TextFactory.createSearchDatetime(requireActivity(), dateTime, seachedType);

        overviewSummaryText = view.findViewById(R.id.overview_summary_main_text);
        overviewSummaryText.setText(summary);
        // Looked up through AppCmm rather than this fragment's own view, because the pager lives
        // outside this layout.
        mViewPager = (ViewPager) AppCmm.findViewById(R.id.route_search_view_pager);
        mRecyclerView = view.findViewById(R.id.route_search_recycler_view);
        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(requireActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        // The divider follows the layout manager's orientation, so lines are drawn between the
        // vertically stacked cards.
        mRecyclerView.addItemDecoration(new DividerItemDecoration(requireActivity(),
                mLayoutManager.getOrientation()));

        // specify an adapter
        mAdapter = new RoutesAdapter(mRoutes);
        mRecyclerView.setAdapter(mAdapter);

        return view;
    }

    /**
     * Adds one 18dp icon per summary entry and a 9dp arrow between each pair of entries, with no
     * arrow after the last. For three entries it adds icon, arrow, icon, arrow, icon, which is
     * five views. An empty list adds nothing.
     */
    private void addIconsFromSummary(ArrayList<String> summary, ViewGroup viewGroup) {
        FragmentActivity context = requireActivity();

        // One LayoutParams instance is shared by every icon, and another by every arrow, so each
        // view gets the same fixed size.
        LinearLayout.LayoutParams iconLinearParams =
                new LinearLayout.LayoutParams(
                        /* width */
                        ContextUtils.getPixelsFromDp(context, 18),
                        /* height */
                        ContextUtils.getPixelsFromDp(context, 18));

        LinearLayout.LayoutParams arrowLinearParams =
                new LinearLayout.LayoutParams(
                        ContextUtils.getPixelsFromDp(context, 9),
                        ContextUtils.getPixelsFromDp(context, 9)
                );

        int itemNum = summary.size();
        int pos = 0;
        for (String aSummary : summary) {
            ImageView icon = new ImageView(requireActivity());
            icon.setImageResource(getResourceFromPath(aSummary));
            icon.setLayoutParams(iconLinearParams);
            viewGroup.addView(icon);
            // Compares against the last index so the arrow is skipped only for the final entry.
            if (pos != itemNum - 1) {
                ImageView arrow = new ImageView(requireActivity());
                arrow.setImageResource(jp.co.draralor.jid.R.drawable.btn_swipe_right);
                arrow.setLayoutParams(arrowLinearParams);
                viewGroup.addView(arrow);
            }
            pos++;
        }
    }

    /**
     * Splits an entry on commas. The first field is a type code and the second, when the type
     * needs it, is a line or operator name. Codes C and B read split[1], so their entries must
     * contain a comma. A lone code such as "E" is enough for every other type. Any unrecognised
     * code, including an empty string, falls through to the final drawable.
     */
    private int getResourceFromPath(String aSummary) {
        String[] split = aSummary.split(",");
        // Subway lines are matched by exact name. A name outside the listed set gets the generic
        // station drawable.
        if (split[0].equals("C")) {
            // 地下鉄
            switch (split[1]) {
                case "東京メトロ丸ノ内線":
                    return R.drawable.label_metro_marunouchi;
                case "都営三田線":
                    return R.drawable.label_metro_mita;
                case "東京メトロ有楽町線":
                    return R.drawable.label_metro_yurakucho;
                case "東京メトロ日比谷線":
                    return R.drawable.label_metro_hibiya;
                case "東京メトロ副都心線":
                    return R.drawable.label_metro_hukutoshin;
                case "都営新宿線":
                    return R.drawable.label_metro_shinjuku;
                case "東京メトロ東西線":
                    return R.drawable.label_metro_tozai;
                case "東京メトロ南北線":
                    return R.drawable.label_metro_namboku;
                case "都営大江戸線":
                    return R.drawable.label_metro_oedo;
                case "都営浅草線":
                    return R.drawable.label_metro_asakusa;
                case "東京メトロ銀座線":
                    return R.drawable.label_metro_ginza;
                case "東京メトロ千代田線":
                    return R.drawable.label_metro_chiyoda;
                case "東京メトロ半蔵門線":
                    return R.drawable.label_metro_hanzomon;
                default:
                    return R.drawable.sgr_style01_sgr_station;
            }
        } else if (split[0].equals("B")) {
            // 私鉄
            if (split[1].contains("阪急")) {
                return R.drawable.label_private_hankyu;
            } else if (split[1].contains("阪神")) {
                return R.drawable.label_private_hanshin;
            } else if (split[1].contains("京阪")) {
                return R.drawable.label_private_keihan;
            } else if (split[1].contains("京急")) {
                return R.drawable.label_private_keikyu;
            } else if (split[1].contains("京王")) {
                return R.drawable.label_private_keio;
            } else if (split[1].contains("京成")) {
                return R.drawable.label_private_keisei;
            } else if (split[1].contains("近鉄")) {
                return R.drawable.label_private_kintetsu;
            } else if (split[1].contains("名鉄")) {
                return R.drawable.label_private_meitetsu;
            } else if (split[1].contains("南海")) {
                return R.drawable.label_private_nankai;
            } else if (split[1].contains("小田急")) {
                return R.drawable.label_private_odakyu;
            } else if (split[1].contains("西武")) {
                return R.drawable.label_private_seibu;
            } else if (split[1].contains("西鉄")) {
                return R.drawable.label_private_seitetsu;
            } else if (split[1].contains("相鉄")) {
                return R.drawable.label_private_sotetsu;
            } else if (split[1].contains("東武")) {
                return R.drawable.label_private_tobu;
            } else if (split[1].contains("東急")) {
                return R.drawable.label_private_tokyu;
            }
            return R.drawable.sgr_style01_sgr_station;
        } else if (split[0].equals("A")) {
            // JR
            return R.drawable.label_jr;
        } else if (split[0].equals("J")) {
            // 新幹線
            return R.drawable.label_shinkansen;
        } else if (split[0].matches("[DIK]")) {
            return R.drawable.sgr_style01_sgr_station;
        } else if (split[0].matches("[FM]")) {
            return R.drawable.sgr_style01_sgr_bus;
        } else if (split[0].equals("H")) {
            // フェリー・船
            return R.drawable.label_ferry;
        } else if (split[0].equals("N")) {
            return R.drawable.label_car;
        } else if (split[0].equals("G")) {
            return R.drawable.label_plane;
        } else if (split[0].equals("E")) {
            return R.drawable.label_walk;
        } else {
            return R.drawable.sgr_style01_sgr_current;
        }
    }

    /**
     * Binds one card per entry of mData. A null entry stands for a walk-only route estimated by
     * WrtLib instead of a searched one.
     */
    private class RoutesAdapter extends RecyclerView.Adapter<RoutesAdapter.ViewHolder> {

        private ArrayList<Route> mData;

        /**
         * Stores the given list by reference; the allocation above is replaced at once by data.
         */
        public RoutesAdapter(ArrayList<Route> data) {
            if (mData == null) {
                mData = new ArrayList<>();
            }
            mData = data;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.route_block_overview, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            Route route = mData.get(position);
            int requiredTimeMinutes;
            String depArrSummary;
            ArrayList<String> shortSummary;
            if (route != null) {
                // Only one status badge is shown. Operation details take priority over line info,
                // and line info over construction info. Every branch sets visibility because
                // recycled holders keep whatever the previous card set.
                if (route.getOperationDetails().size() > 0) {
                    holder.routeStatusIcon.setImageResource(R.drawable.label_operation_details_o);
                    holder.routeStatusIcon.setVisibility(View.VISIBLE);
                } else if (route.getLineInfoItems().size() > 0) {
                    holder.routeStatusIcon.setImageResource(R.drawable.label_line_info_o);
                    holder.routeStatusIcon.setVisibility(View.VISIBLE);
                } else if (route.getConstructInfoItems().size() > 0) {
                    holder.routeStatusIcon.setImageResource(R.drawable.label_construct_info_o);
                    holder.routeStatusIcon.setVisibility(View.VISIBLE);
                } else{
                    holder.routeStatusIcon.setVisibility(View.GONE);
                }
                requiredTimeMinutes = route.getTotalTime();
                // Chooses between the same-day and different-day string resources, both formatted
                // with the route's departure and arrival values.
                depArrSummary = (route.isSameDepartArriveDate() ?
                        getString(R.string.datetime_short_summary_same_day,
                                route.getDepartDate(), route.getArriveDate()) :
                        getString(R.string.datetime_short_summary_different_day,
                                route.getDepartDate(), route.getArriveDate()));

                // Walk-only routes hide the fast, cheap and easy badges and the fare. The fare
                // text is still filled in below but stays hidden.
                if (route.isWalkOnlyRoute()) {
                    holder.fastIcon.setVisibility(View.GONE);
                    holder.cheapIcon.setVisibility(View.GONE);
                    holder.easyIcon.setVisibility(View.GONE);
                    holder.fareText.setVisibility(View.GONE);
                } else {
                    if (route.isFastRoute()) {
                        holder.fastIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.fastIcon.setVisibility(View.GONE);
                    }
                    if (route.isCheapRoute()) {
                        holder.cheapIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.cheapIcon.setVisibility(View.GONE);
                    }
                    if (route.isEasyRoute()) {
                        holder.easyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.easyIcon.setVisibility(View.GONE);
                    }
                    holder.fareText.setVisibility(View.VISIBLE);
                }
                shortSummary = route.getShortSummary();
                String fare;
                int fareI;
                // A user preference picks the IC-card total or the ordinary total. %,d adds
                // grouping, so 1234 becomes "1,234円".
                if (AppPrefFile.isTransitShowIcFare()) {
                    fareI = route.getTotalIcFare();
                    fare = String.format("%,d円", fareI);
                } else {
                    fareI = route.getTotalFare();
                    fare = String.format("%,d円", fareI);
                }
                holder.fareText.setText(fare);
            } else {
                // Estimates minutes from WrtLib's rounded total distance, then spans the time from
                // now to now plus that many minutes.
                requiredTimeMinutes = WrtLib.calcEstimateTime(
                        WrtLib.roundDistance(WrtLib.getTotalDistance())
                );
                Calendar from = Calendar.getInstance();
                Calendar to = Calendar.getInstance();
                to.add(Calendar.MINUTE, requiredTimeMinutes);
                // Only the day of the month is compared. For example, 23:50 plus 20 minutes lands
                // on the next day and takes the different-day string.
                depArrSummary = (from.get(Calendar.DAY_OF_MONTH) == to.get(Calendar.DAY_OF_MONTH) ?
                        getString(R.string.datetime_short_summary_same_day, from, to) :
                        getString(R.string.datetime_short_summary_different_day, from, to));
                shortSummary = new ArrayList<>();
                // A single "E" entry makes the icon row show just the walking label through
                // getResourceFromPath.
                shortSummary.add("E");
                holder.fareText.setVisibility(View.GONE);
                holder.fastIcon.setVisibility(View.GONE);
                holder.cheapIcon.setVisibility(View.GONE);
                holder.easyIcon.setVisibility(View.GONE);
                holder.routeStatusIcon.setVisibility(View.GONE);
            }

            // Both branches converge here. The time, number and icon row are filled the same way
            // whichever kind of route was bound.
            String requiredTimeSummary =  TextFactory.createRequiredTime(requireActivity(),
                    requiredTimeMinutes, null);

            holder.requiredTimeText.setText(requiredTimeSummary);
            // Cards are numbered from 1, so position 0 shows "1".
            holder.routeNumberText.setText(String.valueOf(position + 1));
            holder.departArriveTime.setText(depArrSummary);

            // Recycled rows still hold the icons of the card they showed before. Clearing first
            // stops icons from piling up across binds.
            holder.routeIconsText.removeAllViews();
            addIconsFromSummary(shortSummary, holder.routeIconsText);

            // Captured when the card is bound and offset by one, so the first card selects pager
            // page 1. It is not recomputed at click time.
            int itemId = holder.getAdapterPosition() + 1;

            // set click event to each cards
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mViewPager.setCurrentItem(itemId, true);
                }
            });
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            // Reports the size of the list passed to the constructor, so the adapter reflects that
            // list as it stands.
            return mData.size();
        }

        /**
         * Looks up each child view once per inflated row so binding does not repeat findViewById.
         * The ids must exist in route_block_overview or the fields end up null.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout routeNumberFrame;
            public TextView routeNumberText;
            public ImageView routeStatusIcon;
            public TextView departArriveTime;

            /**
             * Despite its name this is the LinearLayout container that addIconsFromSummary fills
             * with ImageViews.
             */
            public LinearLayout routeIconsText;
            public ImageView fastIcon;
            public ImageView cheapIcon;
            public ImageView easyIcon;

            public TextView requiredTimeText;
            public TextView fareText;

            public ViewHolder(View itemView) {
                super(itemView);
                routeNumberFrame = itemView.findViewById(R.id.route_number_frame);
                routeNumberText = itemView.findViewById(R.id.route_number_text);
                routeStatusIcon = itemView.findViewById(R.id.route_status_icon);
                departArriveTime = itemView.findViewById(R.id.depart_arrive_time);

                routeIconsText = itemView.findViewById(R.id.route_icons);
                fastIcon = itemView.findViewById(R.id.fastRouteIcon);
                cheapIcon = itemView.findViewById(R.id.cheapRouteIcon);
                easyIcon = itemView.findViewById(R.id.easyRouteIcon);

                requiredTimeText = itemView.findViewById(R.id.required_time_text);
                fareText = itemView.findViewById(R.id.fare_text);
            }
        }
    }
}
