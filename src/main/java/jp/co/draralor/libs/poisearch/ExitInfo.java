/*
 * Holds one station exit's direction code, name, distance and its position as the two integers
 * LatLon.mslat and mslon return; getLatLon builds a new LatLon from them on each call.
 */
package jp.co.draralor.libs.poisearch;

import jp.co.draralor.common.LatLon;

public class ExitInfo {
    public static final int DIR_UNDEF = 8;
    public static final int DIR_NODIR = 9;

    public int msecLat, msecLon;
    public int exitDir;
    public String exitName;
    public int exitDistance;

    public void set(LatLon exitLl, int dir, String name, int distance) {
        msecLat = exitLl.mslat();
        msecLon = exitLl.mslon();
        exitDir = dir;
        exitName = name;
        exitDistance = distance;
    }

    public LatLon getLatLon() {
        return new LatLon(msecLat, msecLon);
    }
}
