/*
 * Feeds a route's blocks to a RecyclerView, one row per block, followed by footer rows for a bus
 * banner, an overview and, when the route has no bus leg, a commuter pass entry. Footer rows get
 * negative view types computed from how far they lie past the last block, so getItemViewType,
 * onCreateViewHolder and onBindViewHolder must agree on that arithmetic. Listeners and the paid
 * flag are handed to holders when the holders are created, so the setters have to be called before
 * the list is attached.
 */
package jp.co.draralor.walknavi.routesearch;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import jp.co.draralor.libs.norikae.RouteBlock;

public class RouteBlockAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<RouteBlock> mData;
    private Context mContext;
    private boolean mPastDepartTime = false;
    private boolean mValidPaidUser;
    /**
     * Adapter position of the first transit path row, found while binding. It stays -1 until such
     * a row is bound and is then kept for the life of the adapter.
     */
    private int boardingPromotionPosition = -1;
    private SpotListener mSpotListener;
    private PathListener mPathListener;
    private BusBannerListener mBusBannerListener;
    private CommuterPassListener mCommuterPassListener;
    /**
     * True when any block has line type "F"; it decides whether the commuter pass row is counted.
     */
    private boolean mHasBusPath;
    private boolean mShowBusBanner;
    /**
     * Footer view types equal size - position - 1, so position size gives -1, size+1 gives -2 and
     * size+2 gives -3. With 4 blocks these are rows 4, 5 and 6.
     */
    private static final int BUS_BANNER_ROW = -1;
    private static final int OVERVIEW_ROW = -2;
    private static final int COMMUTER_TICKET_ROW = -3;

    RouteBlockAdapter(Context context, ArrayList<RouteBlock> data, boolean showBusBanner) {
        mContext = context;
        mData = data;
        // Every block must have a non-null line type, or equals throws. The scan stops at the
        // first "F" block.
        for (RouteBlock block : data) {
            if (block.getLineType().equals("F")) {
                mHasBusPath = true;
                break;
            }
        }
        mShowBusBanner = showBusBanner;
    }

    void setValidPaidUser(boolean validPaidUser) {
        mValidPaidUser = validPaidUser;
    }

    void setPastDepartTime(boolean pastDepartTime) {
        mPastDepartTime = pastDepartTime;
    }

    void setSpotListener(SpotListener listener) {
        mSpotListener = listener;
    }

    void setPathListener(PathListener listener) {
        mPathListener = listener;
    }

    void setBusBannerListener(BusBannerListener listener) {
        mBusBannerListener = listener;
    }

    void setCommuterTicketListener(CommuterPassListener listener) {
        mCommuterPassListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case RouteBlock.POINT:
                return PointViewHolder.create(mContext, parent, mSpotListener);
            case RouteBlock.PASS_POINT:
                return DirectPointViewHolder.create(mContext, parent, mSpotListener);
            case RouteBlock.INTERCHANGE:
                return InterchangeViewHolder.create(mContext, parent, mSpotListener);
            case RouteBlock.PATH:
                return PathViewHolder.create(mContext, parent, mPathListener);
            case RouteBlock.STOPS_BETWEEN:
                return StopsBetweenViewHolder.create(mContext, parent, mSpotListener, mPathListener);
            case BUS_BANNER_ROW:
                return BusBannerViewHolder.create(mContext, parent, mBusBannerListener);
            case OVERVIEW_ROW:
                return OverviewViewHolder.create(mContext, parent);
            case COMMUTER_TICKET_ROW:
                // This row has no bind step, so its paid state and listener are fixed here when
                // the holder is created.
                return CommuterPassViewHolder.create(mContext, parent, mValidPaidUser, mCommuterPassListener);
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int size = mData.size();
        if (position < size) {
            RouteBlock block = mData.get(position);
            switch (block.getType()) {
                case RouteBlock.POINT:
                    ((PointViewHolder) holder).bind(block);
                    break;
                case RouteBlock.PASS_POINT:
                    ((DirectPointViewHolder) holder).bind(block);
                    break;
                case RouteBlock.INTERCHANGE:
                    ((InterchangeViewHolder) holder).bind(block);
                    break;
                case RouteBlock.PATH:
                    // matches requires the whole line type to be one of these single letters. The
                    // first path row bound with such a type claims the promotion, which depends on
                    // which rows are laid out first.
                    if (boardingPromotionPosition == -1
                            && block.getLineType().matches("[ABCDIJK]"))
                        boardingPromotionPosition = holder.getAdapterPosition();
                    // Only the holder at the recorded position shows the free-trial state; every
                    // other path row gets false.
                    boolean freeTrial = boardingPromotionPosition == holder.getAdapterPosition();
                    ((PathViewHolder) holder).bind(block, mPastDepartTime, freeTrial);
                    break;
                case RouteBlock.STOPS_BETWEEN:
                    ((StopsBetweenViewHolder) holder).bind(block);
            }
        } else {
            // Turns the footer position back into its negative row type, the same formula used in
            // getItemViewType.
            int row = mData.size() - position - 1;

            switch (row) {
                case BUS_BANNER_ROW:
                    ((BusBannerViewHolder) holder).bind(mShowBusBanner);
                    break;
                case OVERVIEW_ROW:
                    ((OverviewViewHolder) holder).bind(mData.get(0).getRouteIndex());
                    break;
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position < mData.size())
            return mData.get(position).getType();
        else
            return mData.size() - position - 1;
    }

    @Override
    public int getItemCount() {
        // Blocks plus the bus banner and overview rows. A third footer row, the commuter pass, is
        // added only when the route has no bus leg.
        int size = mData.size() + 2;
        if (!mHasBusPath)
            ++size;
        return size;
    }

    interface SpotListener {
        void onSpotMenuClicked(int draw, int str, boolean cropped);
    }

    interface PathListener {
        void onWalkRouteClicked(int position);
        void onStopsBetweenClicked(int position);
        void onReservationClicked(int position, String lineType);
        void onBusLocationClicked(int position, boolean useTestApi);
        void onBusLocationPromotionClicked();
        void onBoardingPromotionClicked();
    }

    interface BusBannerListener {
        void onBusBannerClicked();
    }

    interface CommuterPassListener {
        void onCommuterPassClicked();
    }
}
