/*
 * Turns route node strings into PointInfo values. fromNodeString tries the spot, bus-stop and
 * coordinate patterns in that order. If none matches, it treats the node as a plain name with an
 * optional line name. fromPointString splits a comma row and parses its first field that way. It
 * then adds the row's coordinates and a facility flag, depending on the point type.
 */
package jp.co.draralor.libs.norikae

import java.util.regex.Pattern

import jp.co.draralor.common.LatLon
import jp.co.draralor.common.PointInfo

private const val FLAG_PINCH = 4
private val SPOT_PATTERN = Pattern.compile("S-(.+)-(.+)")
private val BUS_STOP_PATTERN = Pattern.compile("[BPH]-(.+)〔(.+)〕")
/**
 * The two fixed nine-character fields after POS are read as integer latitude and longitude; text
 * that is not numeric gives null.
 */
private val MY_POINT_PATTERN = Pattern.compile("[xX]-(.+)@POS(.{9})(.{9})")
fun fromNodeString(node: String): PointInfo? {
    if (node.isEmpty()) return null
    var title = node
    val spotMatcher = SPOT_PATTERN.matcher(node)
    val busMatcher = BUS_STOP_PATTERN.matcher(node)
    val myPointMatcher = MY_POINT_PATTERN.matcher(node)
    val lat: Int
    val lon: Int
    //S-SPOT CODE-駅;
    if (spotMatcher.matches()) {
        title = spotMatcher.group(2).removeExtras()
        val pointInfo = PointInfo(title, 1, LatLon(0, 0), 0)
        pointInfo.type = 5
        pointInfo.poiCode = spotMatcher.group(1)
        return pointInfo
    }
    //BUS STOP;
    if (busMatcher.matches()) {
        title = busMatcher.group(1).removeExtras()
        val pointInfo = PointInfo(title, 1, LatLon(0, 0), 0)
        pointInfo.type = 4
        pointInfo.poiCode = node
        return pointInfo
    }
    //ORIGINAL POINT;
    if (myPointMatcher.matches()) {
        title = myPointMatcher.group(1).removeExtras()
        lat = myPointMatcher.group(2).toIntOrNull() ?: return null
        lon = myPointMatcher.group(3).toIntOrNull() ?: return null
        val latLon = LatLon(lat, lon)
        return PointInfo(title, 1, latLon, 0)
    }
    // Plain name, optionally followed by ":" and a line name
    title = node.removeExtras()
    var lineName = ""
    // "A:B" gives title "A" and lineName "B"; parts after a second colon are ignored, and without
    // any colon lineName stays empty.
    if (node.contains(":")) {
        val item = node.split(":")
        title = item[0]
        lineName = item[1]
    }
    val pointInfo = PointInfo(title, 1, LatLon(0, 0), 0)
    pointInfo.type = 2
    pointInfo.lineName = lineName
    return pointInfo
}
fun fromPointString(node: String): PointInfo? {
    val items = node.split(",")
    val point = fromNodeString(items[0]) ?: return null

    val latitude = items[1].toIntOrNull() ?: return null
    val longitude = items[2].toIntOrNull() ?: return null

    val latLon = LatLon(latitude, longitude)

    // Only types 4 and 2 take the row's coordinates, and type 5 keeps LatLon(0, 0); either
    // non-numeric coordinate field still returns null first.
    if (point.type == 4 || point.type == 2) {
        point.latLon = latLon
    }

    if (point.type == 2) {
        // The fourth field is read as a bit set: 6 gives true because 6 and 4 is 4, while 3 gives
        // false.
        point.setFacilityDetails(((items[3].toIntOrNull() ?: return null)
                        and FLAG_PINCH) > 0)
    }

    return point
}
