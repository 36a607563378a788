/*
 * Builds a LineInfoItem from "::" fields ordered line, detour, id, title; fewer than four fields
 * gives null.
 */
package jp.co.draralor.libs.norikae

class LineInfoItem(val id: String, val line: String, val title: String, private val detour: Boolean) {
    companion object {
        @JvmStatic
        fun create(data: String): LineInfoItem? {
            val columns = data.split("::")
            if (columns.size < 4) return null
            return LineInfoItem(columns[2], columns[0], columns[3], columns[1] == "1")
        }
    }
}
