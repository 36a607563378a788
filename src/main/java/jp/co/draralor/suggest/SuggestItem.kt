/*
 * Describes one row of the suggestion lists, with nested rows held in points and showing as the
 * only field that can change after creation. The companion codes are the values the Int fields are
 * compared against; the defaults describe a POINT row, since displayType 1 equals POINT.
 */
package jp.co.draralor.suggest

import java.util.ArrayList

import jp.co.draralor.common.models.RouteDataFileInfo

data class SuggestItem(
    val displayType: Int = 1,
    val index: Int = 0,
    val isFavorite: Boolean = false,
    val iconRes: Int = 0,
    val name: String = "",
    val subtitle: String = "",
    val data: RouteDataFileInfo? = null,
    val points: ArrayList<SuggestItem>? = null,
    var showing: Boolean = false
) {
    companion object {
        const val HEADER = 0
        const val POINT = 1
        const val ROUTE = 2
        const val ADDRESS = 3
        const val ADDRESS_SEARCH = 4
        const val ADDRESS_TAG = 5
        const val CHILD_POINT = 11
        const val HOME = -2
        const val OFFICE = -1
        const val USER_LOCATION = -3
    }
}
