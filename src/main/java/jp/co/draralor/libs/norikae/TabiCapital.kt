/*
 * Asks a fixed HTTPS web API to convert a departure name and an arrival name into codes, and
 * stores them in shared object state. getAirportCode builds the query URL, reads the whole
 * response synchronously, and extracts the text of the departure and arrival tags into departCode
 * and arriveCode. It returns 0 when that works and −1 on any exception.
 */
package jp.co.draralor.libs.norikae

import android.net.Uri

import java.net.URL

object TabiCapital {
	private const val HTTPS = "https"
	private const val HOST = "www.route-api.example"
	private const val PATH_JT = "jt"
	private const val PATH_CGI = "cgi"
	private const val PATH_TBC = "tbc"
	private const val PATH_WEB_API = "webApi.cgi"
	private const val KEY_FUNCTION = "function"
	private const val VALUE_FUNCTION = "AirportConversion"
	private const val KEY_DEPARTURE = "departure"
	private const val KEY_ARRIVAL = "arrival"
	/**
	 * Set only by parseResult; reading it before the first successful call throws
	 * UninitializedPropertyAccessException.
	 */
	lateinit var departCode: String
	lateinit var arriveCode: String

	@JvmStatic
	fun getAirportCode(departName: String, arriveName: String): Int {
		val url = Uri.Builder().scheme(HTTPS).authority(HOST)
				.path(PATH_JT).appendPath(PATH_CGI).appendPath(PATH_TBC)
				.appendPath(PATH_WEB_API).appendQueryParameter(KEY_FUNCTION, VALUE_FUNCTION)
				.appendQueryParameter(KEY_DEPARTURE, departName).appendQueryParameter(KEY_ARRIVAL, arriveName)
				.build()
		try {
			println("Trying to retrieve $url")
			val result = URL(url.toString()).readText()
			parseResult(result)
		} catch (e: Exception) {
			return -1
		}
		// 0 does not ensure non-empty codes, since a missing tag yields "".
		return 0
	}

	private fun parseResult(data: String) {
		departCode = getXMLValue(data, KEY_DEPARTURE)
		arriveCode = getXMLValue(data, KEY_ARRIVAL)
	}

	private fun getXMLValue(source: String, tag: String): String {
		val openTag = "<${tag}>"
		val closeTag = "</${tag}>"
		// Only the first occurrence is used. For "<arrival>X</arrival>", the open tag is found at
		// 0, so start is 9, end is 10, and the result is "X".
		val startIndex = source.indexOf(openTag).let { if (it == -1) -1 else it + openTag.length }
		val endIndex = source.indexOf(closeTag)
		return if (startIndex != -1 && endIndex != -1) source.substring(startIndex, endIndex) else ""
	}
}
