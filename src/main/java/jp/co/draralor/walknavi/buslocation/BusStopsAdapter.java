/*
 * Lays out a route as alternating rows: stop i sits at position 2i, and the odd position 2i+1 is
 * the gap between stop i and stop i+1 where a bus may be drawn. updateData stores the lists and
 * computes the departure, arrival and next-bus rows. getItemViewType and onBindViewHolder use
 * those rows to choose row types and route highlighting, and BusLocationDialog reads the next-bus
 * and departure rows to scroll. Each of these positions is -1 when not found.
 */
package jp.co.draralor.walknavi.buslocation;

import android.util.Log;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import jp.co.draralor.libs.buslocation.Bus;
import jp.co.draralor.libs.buslocation.StopData;

class BusStopsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int STOP = 10;
    private static final int DEPART_ARRIVE = 11;
    private static final int BUS = 20;
    private ArrayList<StopData> mData;
    private ArrayList<Bus> mBuses;
    private String mRoute;
    private int nextBusPosition = -1;
    private int departPosition = -1;
    private int arrivePosition = -1;

    BusStopsAdapter() {
        mData = new ArrayList<>();
        mBuses = new ArrayList<>();
    }

    void updateData(ArrayList<StopData> stops, ArrayList<Bus> buses) {
        nextBusPosition = -1;
        departPosition = -1;
        arrivePosition = -1;
        mData = stops;
        // Stop indexes are doubled into row positions; if several stops carry the same flag, the
        // last one wins.
        for (int i=0; i < stops.size(); i++) {
            StopData stopData = stops.get(i);
            if (stopData.getFromFlag() == 1) {
                departPosition = i*2;
            }
            if (stopData.getToFlag() == 1) {
                arrivePosition = i*2;
            }
        }
        mBuses = buses;
        if (mBuses.size() > 0) {
            int nextBusIndex = 0;
            int minTime = 0;
            // Picks the bus with the smallest arrival time at the departure stop and skips -1; for
            // example, times 300, -1 and 120 give index 2 with minTime 120.
            for(int i = 0; i < mBuses.size(); i++) {
                int time = mBuses.get(i).fromStop.getTimeToArrival();
                if (time != -1) {
                    if (minTime == 0 || minTime > time) {
                        minTime = time;
                        nextBusIndex = i;
                    }
                    Log.i("fromTimeSecond : ", String.valueOf(mBuses.get(i).fromStop.getTimeToArrival()));
                }
            }
            // If minTime is still 0, no bus had a usable time, so nextBusPosition stays -1.
            if (minTime == 0) {
                // Nothing
            } else {
                String currentStopName = mBuses.get(nextBusIndex).currentStop.getName();
                for (int i = 0; i < stops.size(); i++) {
                    if (stops.get(i).getName().equals(currentStopName)) {
                        // This is the gap row after the bus's current stop; a current stop at
                        // index 3 gives row 7. A repeated stop name resolves to its last
                        // occurrence.
                        nextBusPosition = i*2+1;
                    }
                }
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

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType) {
            case STOP:
                viewHolder = StopViewHolder.create(parent.getContext(), parent);
                break;
            case DEPART_ARRIVE:
                viewHolder = DepartArriveViewHolder.create(parent.getContext(), parent);
                break;
            case BUS:
                viewHolder = BusViewHolder.create(parent.getContext(), parent);
                break;
            default:
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // A gap row uses the stop before it, so rows 2i and 2i+1 share stop i.
        StopData stopData = mData.get(position/2);
        boolean isDepartStop = position == departPosition;
        boolean isArriveStop = position == arrivePosition;
        // Rows strictly after the departure row and before the arrival row are on the route; with
        // no arrival row, every row after departure is on it.
        boolean isOnRoute = departPosition < position
                && (position < arrivePosition || arrivePosition == -1);
        boolean isFirst = position == 0;
        // This is true only for the final stop row, because the highest gap row, 2n-3, maps to
        // stop n-2.
        boolean isLast = position/2 == mData.size()-1;
        switch (getItemViewType(position)) {
            case STOP:
                ((StopViewHolder)holder).bind(stopData, isFirst, isLast, isOnRoute);
                break;
            case DEPART_ARRIVE:
                ((DepartArriveViewHolder)holder).bind(stopData, isDepartStop, isArriveStop,
                        isOnRoute, isFirst, isLast);
                break;
            case BUS:
                // The bus is matched by code against the stop's busCode; with no match it stays
                // null, and BusViewHolder then hides the row.
                Bus tmpBus = null;
                if (stopData.getBusCode() != null) {
                    String busCode = stopData.getBusCode();
                    for(Bus bus : mBuses) {
                        if (bus.getCode().equals(busCode)) {
                            tmpBus = bus;
                            break;
                        }
                    }
                }
                ((BusViewHolder)holder).bind(mRoute, tmpBus, isOnRoute);
                break;
        }
    }

    @Override
    public int getItemCount() {
        // n stops need n-1 gaps, so 3 stops give 5 rows.
        return mData.isEmpty() ? 0 : mData.size()*2-1;
    }

    @Override
    public int getItemViewType(int position) {
        // Departure and arrival rows are always even, so every odd row is a bus gap.
        if (position % 2 != 0) {
            return BUS;
        } else if (position == departPosition || position == arrivePosition) {
            return DEPART_ARRIVE;
        } else {
            return STOP;
        }
    }
}
