package jp.co.draralor.libs.norikae

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import jp.co.draralor.common.PointInfo

class RouteSearchResult(data: String) {
	val resultCode: Int
	val points = arrayListOf<PointInfo>()
	val routes = arrayListOf<Route>()
	val searchedDatetime = Calendar.getInstance()
	val searchedDatetimeType: Int
	val plusParams: String
	val isPlusRoute: Boolean
	val depart: PointInfo
	val arrive: PointInfo

	@get:JvmName("hasWalkOnlyRoute")
	var hasWalkOnlyRoute = false

	private val DATE_FORMAT = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT)

	init {
		val lines = data.split("\n")
		val resultCodeCsv = lines[0].split(",")
		val resultCode = resultCodeCsv[0].toIntOrNull()
		if (resultCode != null) {
			this.resultCode = resultCode
			if (this.resultCode < 0) throw Exception("API Error: ${this.resultCode}, ${lines[2]}")
		} else throw InstantiationException("Invalid API response: ${lines[0]}")

		// 検索地点を取得
		val departNodeCsv = lines[2].split(",")
		val depart = fromNodeString(departNodeCsv[0]) ?: throw Exception("Parse error - Depart Node: ${departNodeCsv[0]}")
		val arrive = fromNodeString(departNodeCsv[5]) ?: throw Exception("Parse error - Arrive Node: ${departNodeCsv[5]}")

		// 検索日時
		val searchedDate = departNodeCsv[6].toIntOrNull()
				?: throw Exception("Parse error - Searched Date: ${departNodeCsv[6]}")
		val searchedTime = departNodeCsv[7].toIntOrNull()
				?: throw Exception("Parse error - Searched Time: ${departNodeCsv[7]}")
		// The month part is reduced by one because Calendar months are zero-based. The time is
		// split as HHMM, so 930 gives hour 9 and minute 30.
		this.searchedDatetime.set(searchedDate / 10000, searchedDate % 10000 / 100 - 1, searchedDate % 100,
				searchedTime / 100, searchedTime % 100)

		// 時刻指定種別
		this.searchedDatetimeType = departNodeCsv[8].toIntOrNull()
				?: throw Exception("Parse error - Searched Datetime Type: ${departNodeCsv[8]}")

		// +route
		this.plusParams = lines[5]
		this.isPlusRoute = this.plusParams != ""

		// 全乗換地点を保持
		val pointCount = lines[7].split(",")[0].toIntOrNull()
				?: throw Exception("Parse error - Point Count: ${lines[7]}")
		val pointInfos = arrayListOf<PointInfo>()
		for (index in 8 until (8 + pointCount)) fromPointString(lines[index])?.let { pointInfos.add(it) }
		pointInfos.forEach { pointInfo ->
			pointInfo.setTypeAndName(pointInfo.type, TextUtils.removeExtras(pointInfo.nameOrg)) // extras除去
			this.points.add(pointInfo)
		}

		// 検索地点をpointsから探し、見つからなければ元の地点を使う
		this.depart = findPoint(depart.nameOrg) ?: depart
		this.arrive = findPoint(arrive.nameOrg) ?: arrive

		// 乗換経路を保持
		var index = 8 + pointCount + 1
		for (routeIndex in 0 until resultCode) {
			var nextLineIndex = index
			var currentLine = lines[index]
			// Each block must end with an empty line; if the lines run out first, this throws
			// IndexOutOfBoundsException.
			while (currentLine.isNotEmpty()) currentLine = lines[++nextLineIndex]
			this.routes.add(Route(lines.subList(index, nextLineIndex).toTypedArray(), this.isPlusRoute))
			index = nextLineIndex + 1
		}

		// 乗換経路個数をエラーチェック
		if (this.routes.size != this.resultCode)
			throw Exception("Parse error - Route Count doesn't match: Result Code=${this.resultCode}, Routes=${this.routes.size}")
	}

	/**
	 * With the default empty line, only points whose lineName is empty match; otherwise lineName
	 * must equal line. The first match in list order wins.
	 */
	private fun findPoint(name: String, line: String = ""): PointInfo? {
		val nameFound = points.filter { it.nameOrg == name }
		nameFound.forEach {
			if (line.isEmpty() && it.lineName == "") return it
			else if (line.isNotEmpty() && it.lineName == line) return it
		}
		return null
	}

	override fun toString(): String {
		var index = 0
		val pointsDump = StringBuilder().run {
			points.forEach { append("    Point ${index++}: ${it.toPreferenceString()}\n") }
			// The trailing newline is dropped so the template below gets no blank line; with no
			// entries, nothing is deleted.
			val lastNewline = lastIndexOf("\n")
			if (lastNewline >= 0) deleteCharAt(lastNewline)
			this
		}

		index = 0
		val routesDump = StringBuilder().run {
			routes.forEach {
				append("    Route ${index++}:")
				it.paths.forEach { path -> append(" ${path.departName} -> ${path.arriveName}") }
				append("\n")
			}
			val lastNewline = lastIndexOf("\n")
			if (lastNewline >= 0) deleteCharAt(lastNewline)
			this
		}

		return """
			|{
			|    Result Code: $resultCode
			|    Depart: ${depart.toPreferenceString()}
			|    Arrive: ${arrive.toPreferenceString()}
			|    Searched Datetime: ${DATE_FORMAT.format(searchedDatetime.time)}
			|    Searched Datetime Type: $searchedDatetimeType
			|    Is Plus Route: $isPlusRoute
			|    Plus Params: $plusParams
			|    Points: ${points.size}
			|$pointsDump
			|    Routes: ${routes.size}
			|$routesDump
			|}
			""".trimMargin()
	}
}
