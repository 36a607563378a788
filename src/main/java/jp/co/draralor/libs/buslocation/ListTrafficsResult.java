/*
 * Holds one traffic query result: either an error message, with status left at -1, or lists of
 * buses and stops with status RESPONSE_OK. Display blocks are built from those lists on first
 * request and then cached.
 */
package jp.co.draralor.libs.buslocation;

import java.util.ArrayList;
import java.util.Calendar;

public class ListTrafficsResult
{
	public static final int RESPONSE_OK = 0;
	
	private int status = -1;
	private String errorMessage;

	private Calendar timestamp;
	private boolean showingStopsBetween = true; // バス停間を表示するかのフラグ
	private ArrayList<Bus> buses;
	private ArrayList<StopData> stops;
	private ArrayList<BusLocationBlock> blocks;

	ListTrafficsResult(String eMessage) {
		errorMessage = eMessage;
	}

	ListTrafficsResult(ArrayList<Bus> buses, ArrayList<StopData> stops) {
		status = RESPONSE_OK;
		this.buses = buses;
		this.stops = stops;
	}

	public void setTimestamp(Calendar timestamp) {
		this.timestamp = timestamp;
	}

	public int getStatus() {
		return status;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public Calendar getTimestamp() {
		return timestamp;
	}

	public ArrayList<Bus> getBuses() {
		return buses;
	}

	public boolean isShowingStopsBetween() {
		return showingStopsBetween;
	}

	public void setShowingStopsBetween(boolean showingStopsBetween) {
		this.showingStopsBetween = showingStopsBetween;
	}

	/**
	 * Filtered into a new list on each call; the stored buses list is left unchanged.
	 */
	public ArrayList<Bus> getArrivingBuses() {
		ArrayList<Bus> arrivingBuses = new ArrayList<>();

		for (Bus bus : buses) {
			if (bus.isApproachingFromStop()) {
				arrivingBuses.add(bus);
			}
		}

		return arrivingBuses;
	}

	public ArrayList<StopData> getStops() {
		return stops;
	}

	public ArrayList<BusLocationBlock> getBlocks() {
		// Built once, after which every call returns the same list. An error result has no lists
		// and throws here.
		if(blocks == null){
			if(buses == null || stops == null)
				throw new IllegalStateException("Buses and Stops data not initialized");
			blocks = new BusLocationBlock.Builder()
					.setStops(stops)
					.setBuses(buses)
					.build();
		}

		return blocks;
	}

}
