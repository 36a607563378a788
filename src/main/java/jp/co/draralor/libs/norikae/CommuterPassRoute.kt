/*
 * Builds a commuter-pass route from comma-separated text: one header row, then one row per ridden
 * line, plus a separate list of per-line colour entries. Both parsers read the header for index,
 * segment count and four pass totals, then turn each segment row into blocks and look up its
 * colours through findColors. Blocks alternate station, line, station, so n segments give 2n+1
 * blocks, and each inner station block is shared by the arriving and departing segment. A header
 * number that won't parse, or a line name with no colour entry, makes the whole parse return null.
 */
package jp.co.draralor.libs.norikae

import android.graphics.Color

/**
 * Holds the route's index, alert flag, four overall pass totals in 1, 3, 6, 12-month order, and
 * the alternating block list.
 */
class CommuterPassRoute(
    val index: Int,
    val hasAlert: Boolean,      // 警告フラグ
    val costs: IntArray,     // 全体の料金
    val blocks: ArrayList<CommuterPassRouteBlock>
) {
    /**
     * These start empty, and neither parser sets them.
     */
    var alertTitle: String = ""
    var alertMessage: String = ""

    companion object {
        /**
         * Reads the search layout: header is index, count, alert flag (1 means true), then four
         * totals.
         */
        fun parseSearch(lines: ArrayList<String>, colors: ArrayList<String>): CommuterPassRoute? {
            val values = lines[0].split(",")

            val myIndex = values[0].toIntOrNull() ?: return null
            val blockCount = values[1].toIntOrNull() ?: return null
            val hasAlert = (values[2].toIntOrNull() ?: return null) == 1
            // A total that isn't a number becomes 0 rather than failing the parse.
            val lineStrict = intArrayOf(
                values[3].toIntOrNull() ?: 0,
                values[4].toIntOrNull() ?: 0,
                values[5].toIntOrNull() ?: 0,
                values[6].toIntOrNull() ?: 0
            )

            val newBlocks = ArrayList<CommuterPassRouteBlock>()
            // Rows 1..blockCount are read, so lines must hold at least blockCount+1 rows; a short
            // list or row throws instead of returning null.
            for (i in 1..blockCount) {
                val fields = lines[i].split(",")

                val departName = fields[1]
                val arriveName = fields[6]
                val lineName = fields[5]
                val lineType = fields[3]

                val lineStrict1 = fields[7].toIntOrNull() ?: 0
                val lineStrict3 = fields[8].toIntOrNull() ?: 0
                val lineStrict6 = fields[9].toIntOrNull() ?: 0
                val lineStrict12 = fields[10].toIntOrNull() ?: 0

                // Same order as getCosts expects: indices 0..3 for 1, 3, 6 and 12 months.
                val costArray = ArrayList<Int>()
                costArray.add(lineStrict1)
                costArray.add(lineStrict3)
                costArray.add(lineStrict6)
                costArray.add(lineStrict12)

                val lineColors = findColors(colors, lineName) ?: return null

                // For A->B on L1 then B->C on L2, the second pass reuses the B block that already
                // holds arriveName B with L1 colours and adds departName B with L2 colours, giving
                // A, L1, B, L2, C.
                if (newBlocks.size == 0) {
                    val block = CommuterPassRouteBlock()
                    block.departName = departName
                    block.departLineColors = lineColors
                    newBlocks.add(block)
                } else {
                    val block = newBlocks.last()
                    block.departName = departName
                    block.departLineColors = lineColors
                }

                // The middle block carries the line itself; only these blocks get costs.
                val block = CommuterPassRouteBlock()
                block.lineName = lineName
                block.lineType = lineType
                block.costs = costArray
                block.arriveLineColors = lineColors
                // Colour entry flag 1 marks the line to be drawn dashed.
                if (lineColors[0] == 1) {
                    // 点線フラグ
                    block.dashedLine = true
                }
                newBlocks.add(block)

                // This end block becomes the next segment's departure block, or stays as the final
                // station.
                val block1 = CommuterPassRouteBlock()
                block1.arriveName = arriveName
                block1.arriveLineColors = lineColors
                newBlocks.add(block1)
            }

            return CommuterPassRoute(myIndex, hasAlert, lineStrict, newBlocks)
        }

        /**
         * Same block building as parseSearch, but the header has no alert flag, so totals sit at
         * 2..5.
         */
        fun parseCommuter(lines: ArrayList<String>, colors: ArrayList<String>): CommuterPassRoute? {
            val values = lines[0].split(",")

            val myIndex = values[0].toIntOrNull() ?: return null
            val blockCount = values[1].toIntOrNull() ?: return null
            val lineStrict = intArrayOf(
                values[2].toIntOrNull() ?: 0,
                values[3].toIntOrNull() ?: 0,
                values[4].toIntOrNull() ?: 0,
                values[5].toIntOrNull() ?: 0
            )

            val newBlocks = ArrayList<CommuterPassRouteBlock>()
            for (i in 1..blockCount) {
                val fields = lines[i].split(",")

                val departName = fields[1]
                val arriveName = fields[4]
                val lineName = fields[3]

                val lineStrict1 = fields[5].toIntOrNull() ?: 0
                val lineStrict3 = fields[6].toIntOrNull() ?: 0
                val lineStrict6 = fields[7].toIntOrNull() ?: 0
                val lineStrict12 = fields[8].toIntOrNull() ?: 0

                val costArray = ArrayList<Int>()
                costArray.add(lineStrict1)
                costArray.add(lineStrict3)
                costArray.add(lineStrict6)
                costArray.add(lineStrict12)

                val lineColors = findColors(colors, lineName) ?: return null

                if (newBlocks.size == 0) {
                    val block = CommuterPassRouteBlock()
                    block.departName = departName
                    block.departLineColors = lineColors
                    newBlocks.add(block)
                } else {
                    val block = newBlocks.last()
                    block.departName = departName
                    block.departLineColors = lineColors
                }

                val block = CommuterPassRouteBlock()
                block.lineName = lineName
                block.costs = costArray
                block.arriveLineColors = lineColors
                if (lineColors[0] == 1) {
                    // 点線フラグ
                    block.dashedLine = true
                }
                newBlocks.add(block)

                val block1 = CommuterPassRouteBlock()
                block1.arriveName = arriveName
                block1.arriveLineColors = lineColors
                newBlocks.add(block1)
            }

            // This layout carries no alert flag, so it is always false.
            return CommuterPassRoute(myIndex, false, lineStrict, newBlocks)
        }

        /**
         * Uses the first entry whose name field equals the line name. Result is [flag, count, colors...]
         * with at least four entries, or null if nothing matches or the first two numbers don't
         * parse.
         */
        private fun findColors(colorStrings: ArrayList<String>, line: String): ArrayList<Int>? {
            for (s in colorStrings) {
                // Matching "name," instead of the bare prefix keeps L1 from matching an entry for
                // L10.
                if (!s.startsWith("$line,")) {
                    continue
                }

                val colors = ArrayList<Int>()

                val ss = s.split(",")
                colors.add(ss[1].toIntOrNull() ?: return null)
                colors.add(ss[2].toIntOrNull() ?: return null)

                // The second number is the colour count; e.g. "L1,0,1,FF0000" gives [0, 1, red,
                // 0].
                if (colors[1] > 0) {
                    for (i in 3 until ss.size) {
                        if (ss[i].isEmpty()) {
                            continue
                        }
                        // Color.parseColor throws IllegalArgumentException on a malformed hex
                        // value, which escapes both parsers.
                        colors.add(Color.parseColor("#" + ss[i]))
                    }
                    // Padding ensures readers can index two colours after flag and count.
                    while (colors.size < 4) {
                        colors.add(0)
                    }
                } else {
                    // With no colours listed, both slots get grey.
                    val color = Color.parseColor("#808080")
                    colors.add(color)
                    colors.add(color)
                }

                return colors
            }
            return null
        }
    }
}
