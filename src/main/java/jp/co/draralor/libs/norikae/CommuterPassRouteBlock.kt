/*
 * A route segment: either a station with arrive and depart names and colours, or a line block with
 * a name, type and four pass prices.
 */
package jp.co.draralor.libs.norikae

class CommuterPassRouteBlock {
    var dashedLine: Boolean = false
    var arriveLineColors: ArrayList<Int> = ArrayList()
    var departLineColors: ArrayList<Int> = ArrayList()
    var arriveName: String = ""
    var departName: String = ""
    var lineName: String = ""
    var lineType: String = ""
    var costs: ArrayList<Int> = ArrayList()

    /**
     * Maps 1, 3, 6, 12 months to indices 0..3; any other value gets the 1-month price, and station
     * blocks with empty costs throw.
     */
    fun getCosts(months: Int): Int {
        return when (months) {
            1 -> costs[0]
            3 -> costs[1]
            6 -> costs[2]
            12 -> costs[3]
            else -> costs[0]
        }
    }
}
