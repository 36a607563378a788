/*
 * Lays out a bus-location list as rows: one row per approaching bus with a positive arrival time,
 * then a departure row, a row holding the intermediate stops, and an arrival row. updateData must
 * run before the list is shown, because it recomputes the bus count and the depart and arrive row
 * indexes that getItemCount, getItemViewType and onBindViewHolder all read. setRoute and
 * setPathListener pass values through to the row holders. With two approaching buses, rows 0–1 are
 * buses, row 2 is departure, row 3 is the stops row and row 4 is arrival.
 */
package jp.co.draralor.walknavi.buslocation2;

import android.util.Log;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import jp.co.draralor.libs.buslocation.Bus;
import jp.co.draralor.libs.buslocation.ListTrafficsResult;
import jp.co.draralor.libs.buslocation.StopData;

class BusStopsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View-type codes returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder.
     */
    private final static int DEPART_ARRIVE = 11;
    private final static int OPEN_STOP = 20;
    private final static int APPROACH_BUS = 21;
    // 最も近いバスのポジション
    private int nextBusPosition = -1;


    /**
     * Row indexes of the departure and arrival rows. -1 means no stop carried the matching flag,
     * so no position is treated as that row.
     */
    private int departPosition = -1;
    private int arrivePosition = -1;
    private ListTrafficsResult mListTrafficsResult;
    private ArrayList<StopData> mData = new ArrayList<>();
    private ArrayList<Bus> mBuses = new ArrayList<>();
    private String mRoute;

    // 到着秒数が有効な接近バスの数
    private int busApproachCount = 0;
    /**
     * Handed to each stops-row holder when it is created, so it must be set before the list first
     * lays out.
     */
    private PathListener mPathListener;

    interface PathListener {
        /**
         * Receives the adapter position of the tapped fold button in the inner stop list.
         */
        void onBetweenClicked(int adapterPosition);
    }

    /**
     * Resets every derived value first, so a new result never keeps indexes from the previous one.
     */
    void updateData(ListTrafficsResult listTrafficsResult) {
        nextBusPosition = -1;
        departPosition = -1;
        arrivePosition = -1;
        busApproachCount = 0;
        mListTrafficsResult = listTrafficsResult;
        mData = listTrafficsResult.getStops();
        mBuses = listTrafficsResult.getBuses();

        // With no buses, busApproachCount stays 0, so the flags give depart 0 and arrive 2, yet
        // getItemCount reports 0 rows.
        if (mBuses.size() <= 0) {
            for (int i = 0; i < mData.size(); i++) {
                StopData stopData = mData.get(i);

                if (stopData.getFromFlag() == 1) {
                    departPosition = busApproachCount;
                }
                if (stopData.getToFlag() == 1) {
                    arrivePosition = busApproachCount + 2;
                }
            }
            return;
        }


        // An approachSecond of 0 stands for nothing chosen yet, and buses reporting -1 are
        // skipped. With times -1, 120 and 45, the loop ends on index 2 with 45 seconds.
        int approachSecond = 0;
        int approachBusIndex = 0;
        for (int i = 0; i < mBuses.size(); i++) {
            int currentApproachSecond = mBuses.get(i).fromStop.getTimeToArrival();
            if (currentApproachSecond == -1) {
                continue;
            }
            if (approachSecond == 0) {
                approachSecond = currentApproachSecond;
                approachBusIndex = i;
            } else {
                if (approachSecond > currentApproachSecond) {
                    approachBusIndex = i;
                    approachSecond = currentApproachSecond;
                }
            }

            // Only strictly positive times are counted, the same filter getApproachBus uses, so
            // the row count and the bus lookup agree.
            int otherBusSeconds = mBuses.get(i).fromStop.getTimeToArrival();
            if (otherBusSeconds > 0) {
                //有効な秒数のバス
                Log.i("approach second is ", String.valueOf(otherBusSeconds));
                busApproachCount++;
            }
        }
        // When no bus was chosen, the depart, arrive and next-bus positions all stay -1.
        if (approachSecond == 0) {
            return;
        }
        String busInStopName = mBuses.get(approachBusIndex).currentStop.getName();

        // If several stops share the name, the last match wins; a match at stop 3 gives position
        // 7.
        for (int i = 0; i < mData.size(); i++) {
            String name = mData.get(i).getName();
            if (name.equals(busInStopName)) {
                //このIndexの奇数はstopとstopの間、偶数は具体的なstopを表示するため
                nextBusPosition = i * 2 + 1;
            }
        }
        // The flags do not depend on where the bus is: depart always lands right after the bus
        // rows and arrive two rows later, leaving the stops row between them.
        for (int i = 0; i < mData.size(); i++) {
            StopData stopData = mData.get(i);

            if (stopData.getFromFlag() == 1) {
                departPosition = busApproachCount;
            }
            if (stopData.getToFlag() == 1) {
                arrivePosition = busApproachCount + 2;
            }
        }
    }

    void setRoute(String route) {
        mRoute = route;
    }

    int getNextBusPosition() {
        return nextBusPosition;
    }

    int getDepartPosition() {
        return departPosition;
    }

    void setPathListener(PathListener listener) {
        mPathListener = listener;
    }

    /**
     * Counts only buses with a positive time, in list order, and returns the index-th one, or null
     * when fewer exist.
     */
    private Bus getApproachBus(int index) {
        int count = 0;
        for (Bus b : mBuses) {
            if (b.fromStop.getTimeToArrival() > 0) {
                if (count == index) {
                    return b;
                }
                count++;
            }
        }
        return null;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Log.i("Now ViewType is ", String.valueOf(viewType));

        switch (viewType) {
            case DEPART_ARRIVE:
                return BusDepartArriveViewHolder.create(parent.getContext(), parent);
            case APPROACH_BUS:
                return BusApproachViewHolder.create(parent.getContext(), parent);
            case OPEN_STOP:
                return BusStopsViewHolder.create(parent.getContext(), parent, mPathListener);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        boolean departed = false;
        boolean arrived = false;
        if (position == departPosition) {
            departed = true;
        }
        if (position == arrivePosition) {
            arrived = true;
        }
        switch (getItemViewType(position)) {
            case DEPART_ARRIVE:
                StopData stopData;
                // The arrival row binds the last stop; any other DEPART_ARRIVE row binds the
                // first.
                if (arrived) {
                    stopData = mData.get(mData.size() - 1);
                } else {
                    stopData = mData.get(0);
                }
                ((BusDepartArriveViewHolder) holder).bind(stopData, departed, arrived);
                break;
            case APPROACH_BUS:
                boolean isLast = false;
                // isLast marks the final bus row, the one directly above the departure row.
                if (position == busApproachCount - 1) {
                    isLast = true;
                }
                // Buses with a positive time are shown in reverse list order. With a count of 3,
                // position 0 binds the third such bus and position 2 binds the first.
                Bus bus = getApproachBus(busApproachCount - position - 1);
                ((BusApproachViewHolder) holder).bind(mRoute, bus, isLast);
                break;
            case OPEN_STOP:
                ((BusStopsViewHolder) holder).bind(mListTrafficsResult);
                break;
        }
    }

    @Override
    public int getItemCount() {
        // Three fixed rows follow the bus rows; without a positive-time bus the list is empty.
        return busApproachCount == 0 ? 0 : busApproachCount + 3;
    }

    @Override
    public int getItemViewType(int position) {
        // Bus rows come first, so low positions never reach the depart/arrive check. Any remaining
        // position matching neither index, normally the one between them, becomes the stops row.
        if (busApproachCount > position) {
            return APPROACH_BUS;
        }
        if (position == departPosition || position == arrivePosition) {
            return DEPART_ARRIVE;
        } else {
            return OPEN_STOP;
        }
    }

}
