/*
 * Turns an ordered list of stops and a list of buses into a flat list of display blocks. A STOP
 * block for each stop alternates with a BUS block for the gap to the next stop. The Builder takes
 * both lists, then build() lays out the blocks, marks which lie in the selected route range from
 * each stop's from and to flags, places each bus in the gap before its next stop, and logs the
 * layout.
 */
package jp.co.draralor.libs.buslocation;

import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;

public class BusLocationBlock
{
	private static final String TAG = "BusLocationBlock";

	public static final int STOP = 1;
	public static final int BUS = 2;

	private int type; // エレメントのタイプ バス・バス停・など
	private boolean inRouteRange; // この区間が選択された経路範囲内か
	private boolean showingStopsBetween = false; // バス停間を表示するかのフラグ
	private String name = null;
	private String busCode = null;
	/**
	 * Seconds until arrival for the bus in this gap, logged as minutes and seconds, so 125 becomes
	 * 2m5s.
	 */
	private int secondsToArrival = 0;

	private BusLocationBlock(int type) {
		this.type = type;
		this.inRouteRange = false;
	}

	public int getType(){
		return type;
	}

	public String getName(){
		return name;
	}

	public static class Builder{
		private ArrayList<StopData> stops;
		private ArrayList<Bus> buses;
		private int depart;
		private int arrive;

		public Builder setStops(ArrayList<StopData> stops){
			this.stops = stops;
			return this;
		}

		public Builder setBuses(ArrayList<Bus> buses){
			this.buses = buses;
			return this;
		}

		/**
		 * Stop position p maps to block index 2p, so stop 3 becomes block 6.
		 */
		public Builder setDepartPosition (int busStopPosition){
			// バスブロックに変換し、どのバス停からバス停間の経路表示範囲に入るかを指定する
			depart = busStopPosition * 2;
			return this;
		}

		public Builder setArrivePosition (int busStopPosition){
			// バスブロックに変換し、どのバス停から経路表示範囲外となるかを指定する
			arrive = busStopPosition * 2;
			return this;
		}

		public ArrayList<BusLocationBlock> build(){
			// 各要素が、バスまたはバス停のどちらかであるブロックの生成
			ArrayList<BusLocationBlock> busLocationBlocks = new ArrayList<>();

			// The range opens at the stop whose from flag is 1, so that stop is inside. It closes
			// after the stop whose to flag is 1, so that stop is inside but the gap after it is
			// not. With stops A, B, C, from on B and to on C: A and the A-B gap are out, while B,
			// the B-C gap and C are in.
			boolean inRouteRange = false;
			for (StopData stop : stops) {
				if (stop.getFromFlag() == 1) {
					inRouteRange = true;
				}

				BusLocationBlock ebb = new BusLocationBlock(BusLocationBlock.STOP);
				ebb.name = stop.getName();
				ebb.inRouteRange = inRouteRange;
				busLocationBlocks.add(ebb);

				if (stop.getToFlag() == 1) {
					inRouteRange = false;
				}

				// No gap block follows the last stop, so n stops give 2n-1 blocks.
				if (stops.indexOf(stop) != stops.size() - 1) {
					ebb = new BusLocationBlock(BusLocationBlock.BUS);
					ebb.inRouteRange = inRouteRange;
					busLocationBlocks.add(ebb);
				}
			}

			for (Bus bus : buses) {
				// A bus whose next stop matches no name is skipped, and so is one heading for the
				// first stop, since index 0 maps to -1.
				int elementIndex = getBusBlockIndex(bus.nextStop.getName());
				if (elementIndex < 0) {
					continue;
				}
				BusLocationBlock ebb = busLocationBlocks.get(elementIndex);
				ebb.busCode = bus.getCode();
				ebb.secondsToArrival = bus.fromStop.getTimeToArrival();
				Log.i(TAG, "build: Bus " + bus.getCode() + " @ " + elementIndex);
			}

			Log.i(TAG, "-------------------- Bus Location --------------------");
			for(int i = 0; i < busLocationBlocks.size(); i++) {
				BusLocationBlock ebb = busLocationBlocks.get(i);
				if(ebb.type == BusLocationBlock.STOP){
					Log.i(TAG, String.format(Locale.ROOT, "[%3d] %s %s", i,
							ebb.inRouteRange ? "x" : " ",
							ebb.name));
				}else if(ebb.type == BusLocationBlock.BUS){
					Log.i(TAG, String.format(Locale.ROOT, "[%3d] %s %s%s", i,
							ebb.inRouteRange ? "x" : " ",
							(ebb.busCode != null) ? ebb.busCode : "",
							(ebb.busCode != null) ? " (" + ebb.secondsToArrival / 60 + "m" + ebb.secondsToArrival % 60 + "s)"
													: ""));

				}
			}

			return busLocationBlocks;
		}

		/**
		 * Stop i sits at block 2i, so the gap leading into it is 2i-1; a next stop at index 2
		 * gives block 3. The first name match wins.
		 */
		private int getBusBlockIndex(String fromStopName){
			for (int i = 0; i < stops.size(); i++) {
				if(stops.get(i).getName().equals(fromStopName))
					return i * 2 - 1;
			}
			return -1;
		}
	}
}
