/*
 * Holds a parsed set of commuter-pass candidate routes and the six route points that came with
 * them, and finds which candidate matches a given route. The companion parsers read
 * newline-separated text with comma fields. They take points and hints from a fixed header, then
 * pass each run of lines ended by a blank line to CommuterPassRoute; a null route or any exception
 * makes the whole parse return null. getPosition and getCommuterPosition reduce a route to an
 * ordered list of station names and a list of line names, then look for a candidate whose lists
 * are equal. hasCostFor reports whether any candidate has a non-zero cost in a given slot from 0
 * to 3.
 */
package jp.co.draralor.libs.norikae

import jp.co.draralor.common.PointInfo

/**
 * points is ordered as node field 0, field 5, then fields 1 to 4; entries can be null, except the
 * first two when built by parseSearch.
 */
class CommuterPassResult(val points: ArrayList<PointInfo?>, val routes: ArrayList<CommuterPassRoute>) {
    /**
     * Builds a station list and a line list from the Route's blocks, builds the same pair for each
     * candidate, and returns the candidate's position in routes.
     */
    fun getPosition(route: Route): Int {
        val prevLocation = ArrayList<String?>()
        val prevLine = ArrayList<String?>()

        val size = route.routeBlocks.size
        for (i in 0 until size) {
            val block = route.routeBlocks[i]
            when (block.type) {
                RouteBlock.POINT -> {
                    val pt = block.pointInfo
                    // Point blocks whose lineType is "E" contribute no station name.
                    if (pt != null && block.lineType != "E") {
                        prevLocation.add(pt.name)
                    }
                }

                RouteBlock.INTERCHANGE, RouteBlock.PASS_POINT -> {
                    // An interchange or pass point on the same line as the block before it adds no
                    // station.
                    if (block.previousBlock.lineName == block.lineName) {
                        // 前のブロックと同じ路線ならスキップする
                        continue
                    }
                    // The previous name is added only when it is non-empty and differs from this
                    // block's name: previousName "A" and name "B" add "A","B", while "A" and "A"
                    // add just "A".
                    if (block.previousLineType != "E") {
                        val prevBlockLocation = block.previousName
                        if (prevBlockLocation != null && prevBlockLocation.isNotEmpty() && prevBlockLocation != block.name) {
                            prevLocation.add(prevBlockLocation)
                        }
                    }
                    prevLocation.add(block.name)
                }

                RouteBlock.PATH -> {
                    // twoBackIndex > 0 means i is at least 3, so the block two back is only read
                    // from the fourth block onward.
                    val twoBackIndex = i - 2
                    if (twoBackIndex > 0 && block.previousBlock.previousBlock.lineName == block.lineName) {
                        // 二つ前のブロックと同じ路線ならスキップする
                        continue
                    }
                    // Lines of type "E" or "F" are left out, and a line equal to the previous line
                    // name is not added again.
                    if (block.lineType != "E" && block.lineType != "F"
                        && block.previousLineName != block.lineName
                    ) {
                        prevLine.add(block.lineName)
                    }
                }
            }
        }

        for (commuterRoute in routes) {
            val locations = ArrayList<String?>()
            val lines = ArrayList<String?>()
            for (block in commuterRoute.blocks) {
                // A block with an empty line name is a station block: arrive "A" and depart "B"
                // add "A","B", equal names add one entry, one empty name adds the other name, and
                // two empty names add nothing.
                if (block.lineName.isEmpty()) {
                    // 駅だけのブロック
                    val arr = block.arriveName
                    val dep = block.departName
                    if (arr.isNotEmpty() && dep.isNotEmpty()) {
                        if (arr != dep) {
                            locations.add(arr)
                            locations.add(dep)
                        } else {
                            locations.add(dep)
                        }
                    } else if (arr.isEmpty() && dep.isNotEmpty()) {
                        locations.add(dep)
                    } else if (arr.isNotEmpty() && dep.isEmpty()) {
                        locations.add(arr)
                    }
                } else {
                    // Lines of type "F" are dropped here as well, mirroring the filter on the
                    // Route side.
                    if (block.lineType != "F") {
                        lines.add(block.lineName)
                    }
                }
            }
            // List equality compares elements pairwise in order, so the same stations in a
            // different order do not match.
            if (prevLocation == locations && prevLine == lines) {
                // Returns the position in routes, not the route's own index field as
                // getCommuterPosition does.
                return routes.indexOf(commuterRoute)
            }
        }
        // Returned when routes is empty or no candidate matches.
        return -1
    }

    /**
     * Builds the station and line lists from another CommuterPassRoute and returns the index field
     * of a matching candidate, trying forward order first and then reversed order.
     */
    fun getCommuterPosition(route: CommuterPassRoute): Int {
        val prevLocation: MutableList<String?> = ArrayList()
        val prevLine: MutableList<String?> = ArrayList()

        var i = 0
        for (block in route.blocks) {
            // Blocks are classified by position, not by line name: positions 0, 2, 4 are stations
            // and 1, 3, 5 are lines, and no "F" filter applies on this side.
            if (i++ % 2 == 0) {
                // 駅だけのブロック
                val arr = block.arriveName
                val dep = block.departName
                if (arr.isNotEmpty() && dep.isNotEmpty()) {
                    if (arr != dep) {
                        prevLocation.add(arr)
                        prevLocation.add(dep)
                    } else {
                        prevLocation.add(dep)
                    }
                } else if (arr.isEmpty() && dep.isNotEmpty()) {
                    prevLocation.add(dep)
                } else if (arr.isNotEmpty() && dep.isEmpty()) {
                    prevLocation.add(arr)
                }
            } else {
                prevLine.add(block.lineName)
            }
        }

        for (commuterRoute in routes) {
            val locations = ArrayList<String?>()
            val lines = ArrayList<String?>()
            for (block in commuterRoute.blocks) {
                if (block.lineName.isEmpty()) {
                    // 駅だけのブロック
                    val arr = block.arriveName
                    val dep = block.departName
                    if (arr.isNotEmpty() && dep.isNotEmpty()) {
                        if (arr != dep) {
                            locations.add(arr)
                            locations.add(dep)
                        } else {
                            locations.add(dep)
                        }
                    } else if (arr.isEmpty() && dep.isNotEmpty()) {
                        locations.add(dep)
                    } else if (arr.isNotEmpty() && dep.isEmpty()) {
                        locations.add(arr)
                    }
                } else {
                    if (block.lineType != "F") {
                        lines.add(block.lineName)
                    }
                }
            }
            if (prevLocation == locations && prevLine == lines) {
                // Returns the candidate's index field rather than its list position.
                return commuterRoute.index
            }
        }

        // 逆順で探す
        prevLocation.reverse()
        // Reversing both lists lets a candidate stored in the opposite direction match: stations
        // "A","B","C" become "C","B","A".
        prevLine.reverse()
        for (commuterRoute in routes) {
            val locations = ArrayList<String?>()
            val lines = ArrayList<String?>()
            for (block in commuterRoute.blocks) {
                if (block.lineName.isEmpty()) {
                    // 駅だけのブロック
                    val arr = block.arriveName
                    val dep = block.departName
                    if (arr.isNotEmpty() && dep.isNotEmpty()) {
                        if (arr != dep) {
                            locations.add(arr)
                            locations.add(dep)
                        } else {
                            locations.add(dep)
                        }
                    } else if (arr.isEmpty() && dep.isNotEmpty()) {
                        locations.add(dep)
                    } else if (arr.isNotEmpty() && dep.isEmpty()) {
                        locations.add(arr)
                    }
                } else {
                    if (block.lineType != "F") {
                        lines.add(block.lineName)
                    }
                }
            }
            if (prevLocation == locations && prevLine == lines) {
                return commuterRoute.index
            }
        }

        return -1
    }

    fun hasCostFor(months: Int): Boolean {
        // Any value outside 0 to 3 returns false before costs is indexed.
        if (months < 0 || 3 < months) {
            return false
        }
        for (route in routes) {
            // For months = 2, true as soon as any route has a non-zero costs[2].
            if (route.costs[months] != 0) {
                return true
            }
        }
        return false
    }

    companion object {
        @JvmStatic
        fun parseSearch(data: String): CommuterPassResult? {
            try {
                val lines = data.split("\n")
                var line = 0
                // Only the first comma field is read; a non-number or a negative count returns
                // null.
                val routesCount = lines[line++].split(",")[0].toIntOrNull()
                if (routesCount == null || routesCount < 0) {
                    return null
                }
                line++
                val location = lines[line++].split(",")
                // Fields 0 and 5 must convert to a non-null point, while fields 1 to 4 may be
                // null.
                val home1 = fromNodeString(location[0])
                if (home1 == null) {
                    return null
                }
                val school1 = fromNodeString(location[5])
                if (school1 == null) {
                    return null
                }
                // 先頭と末尾の地点を先に、その間の地点を後に並べる
                val home2 = fromNodeString(location[1])
                val home3 = fromNodeString(location[2])
                val school2 = fromNodeString(location[3])
                val school3 = fromNodeString(location[4])
                val points = ArrayList<PointInfo?>()
                points.add(home1)
                points.add(school1)
                points.add(home2)
                points.add(home3)
                points.add(school2)
                points.add(school3)
                line += 2
                val hintsCount = lines[line++].split(",")[0].toIntOrNull()
                if (hintsCount == null) {
                    return null
                }
                val hints = ArrayList<String>()
                for (index in line..<line + hintsCount) {
                    hints.add(lines[index])
                }
                line += hintsCount + 1
                // Only the first two comma fields are used later, as alert title and message.
                val alerts = lines[line++].split(",")
                line++
                val commuterRoutes = ArrayList<CommuterPassRoute>()
                var i = 0
                while (i < routesCount) {
                    var end = line
                    var route = lines[end]
                    // Advances to the next empty line; running past the last line throws, which
                    // the catch below turns into null.
                    while (0 < route.length) {
                        route = lines[++end]
                    }
                    // The sublist stops before the blank line and is copied into a new ArrayList.
                    val routeData = ArrayList<String>(lines.subList(line, end))
                    val commuterRoute = CommuterPassRoute.parseSearch(routeData, hints)
                    if (commuterRoute == null) {
                        return null
                    }
                    // The alert is attached only to routes that report one, and only if the alerts
                    // line has at least two fields.
                    if (commuterRoute.hasAlert && alerts.size >= 2) {
                        commuterRoute.alertTitle = alerts[0]
                        commuterRoute.alertMessage = alerts[1]
                    }
                    commuterRoutes.add(commuterRoute)
                    // end + 1 steps over the blank separator to the next route's first line.
                    line = end + 1
                    i++
                }

                return CommuterPassResult(points, commuterRoutes)
            } catch (e: Exception) {
                return null
            }
        }

        @JvmStatic
        fun parseCommuter(data: String): CommuterPassResult? {
            try {
                val lines = data.split("\n")
                var line = 0
                // host is used below as the number of routes to read.
                val host = lines[line++].split(",")[0].toIntOrNull()
                if (host == null || host < 0) {
                    return null
                }
                line++
                val location = lines[line].split(",")

                val points = ArrayList<PointInfo?>()
                if (location.size >= 6) {
                    line += 2
                    val home1 = fromNodeString(location[0])
                    val school1 = fromNodeString(location[5])
                    // 先頭と末尾の地点を先に、その間の地点を後に並べる
                    val home2 = fromNodeString(location[1])
                    val home3 = fromNodeString(location[2])
                    val school2 = fromNodeString(location[3])
                    val school3 = fromNodeString(location[4])
                    points.add(home1)
                    points.add(school1)
                    points.add(home2)
                    points.add(home3)
                    points.add(school2)
                    points.add(school3)
                }

                val hintsCount = lines[line++].split(",")[0].toIntOrNull()
                if (hintsCount == null) {
                    return null
                }
                val hints = ArrayList<String>()
                for (index in line..<line + hintsCount) {
                    hints.add(lines[index])
                }
                // Skips the hint lines plus one line; route lines start right after, since there
                // is no alerts line.
                line += hintsCount + 1

                val commuterRoutes = ArrayList<CommuterPassRoute>()
                var i = 0
                while (i < host) {
                    var end = line
                    var route = lines[end]
                    while (0 < route.length) {
                        route = lines[++end]
                    }
                    val routeData = ArrayList<String>(lines.subList(line, end))
                    // A single route that fails to parse makes the whole result null.
                    val commuterRoute = CommuterPassRoute.parseCommuter(routeData, hints)
                    if (commuterRoute == null) {
                        return null
                    }
                    commuterRoutes.add(commuterRoute)
                    line = end + 1
                    i++
                }

                return CommuterPassResult(points, commuterRoutes)
            } catch (e: Exception) {
                return null
            }
        }
    }
}
