/*
 * Record for one stop: position, code, name, coordinates, an optional bus code, and from/to flags
 * that the block builder reads as route range start and end when they equal 1.
 */
package jp.co.draralor.libs.buslocation;

import java.util.Locale;

import jp.co.draralor.common.LatLon;

public class StopData {
	private static final String LOG_FORMAT = "[%3d] %s %s %s[%4s] (%3d)";

	private int index;
	private String code;
	private String name;
	private LatLon latLon;
	private String busCode;
	private int fromFlag;
	private int toFlag;

	/**
	 * Uses eight spaces when there is no bus code so that columns line up; inRouteRange prints x
	 * or a space.
	 */
	public String toLogString(int arrayPosition, boolean inRouteRange) {
		return String.format(Locale.ROOT, LOG_FORMAT, arrayPosition,
				(busCode != null) ? "(" + busCode + ") O" : "        ",
				inRouteRange ? "x" : " ",
				name,
				code,
				index);
	}

	public StopData(int index, String code, String name, int lat, int lon, String busCode, int fromFlag, int toFlag){
		this.index = index;
		this.code = code;
		this.name = name;
		this.latLon = new LatLon(lat, lon);
		this.busCode = busCode;
		this.fromFlag = fromFlag;
		this.toFlag = toFlag;
	}

	public int getIndex() {
		return index;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public LatLon getLatLon() {
		return latLon;
	}

	public String getBusCode() {
		return busCode;
	}

	public int getFromFlag() {
		return fromFlag;
	}

	public int getToFlag() {
		return toFlag;
	}
}
