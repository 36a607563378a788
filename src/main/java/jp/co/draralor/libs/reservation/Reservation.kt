/*
 * Builds an https link to a fixed link-2 endpoint for a reservation type. createUri maps the type
 * string to a command through getCommandForType and returns null when nothing matches. Otherwise
 * it builds the host, path and cmd query parameter with Uri.Builder and appends the caller's raw
 * parameter strings. Two private compile-time switches choose between the development and
 * production host and command sets; both are false here, so production values are used.
 */
package jp.co.draralor.libs.reservation

import android.net.Uri

object Reservation {

    private const val useTestHost = false
    private const val useTestCommand = false

    private const val HOST_LINK_2_DEVELOPMENT = "dev.transit.example"
    private const val HOST_LINK_2_PRODUCTION = "app.transit.example"
    private const val PATH_LINK_2 = "cmn/link2.cgi"

    private const val COMMAND_KEY = "cmd"

    private const val COMMAND_KINTETSU_EXPRESS_PRODUCTION = "kintetsuapl_ik"
    private const val COMMAND_KINTETSU_EXPRESS_DEVELOPMENT = "kintetsutestsmp"

    private const val COMMAND_KYUSHU_SHINKANSEN_PRODUCTION = "kyushuapl_ik"
    private const val COMMAND_KYUSHU_SHINKANSEN_DEVELOPMENT = "kyushusmp_test"

    private const val COMMAND_JAL_PRODUCTION = "jalsap"
    private const val COMMAND_ANA_PRODUCTION = "anana_ik"
    private const val COMMAND_DRARALOR_TRAVEL_PRODUCTION = "jtv_ik_and"
    private const val COMMAND_DRARALOR_LCC_PRODUCTION = "lcca_ik"
    private const val COMMAND_DRARALOR_LCC_DEVELOPMENT = "lcctest"
    private const val COMMAND_DRARALOR_BUS_PRODUCTION = "busbook_ik_and"
    private const val COMMAND_DRARALOR_BUS_DEVELOPMENT = "busbook_test"

    /**
     * Type keys accepted by createUri; the two bus prefecture keys resolve to the same command as
     * the plain bus key.
     */
    @JvmField var TYPE_KINTETSU_EXPRESS = "kintetsu"
    @JvmField var TYPE_KYUSHU_SHINKANSEN = "kyushu"
    @JvmField var TYPE_JAL = "jal"
    @JvmField var TYPE_ANA = "ana"
    @JvmField var TYPE_DRARALOR_TRAVEL = "jtravel"
    @JvmField var TYPE_DRARALOR_LCC = "lcc"
    @JvmField var TYPE_DRARALOR_BUS = "busbook"
    @JvmField var TYPE_DRARALOR_BUS_PREFECTURE = "busbookp"
    @JvmField var TYPE_DRARALOR_BUS_PREFECTURE_2 = "busbookp2"

    @JvmStatic
    fun createUri(type: String, parameters: String, eidParameters: String): Uri? {
        val cmd = getCommandForType(type, useTestCommand)
        if (cmd.isEmpty()) {
            return null
        }
        val host = if (useTestHost) HOST_LINK_2_DEVELOPMENT else HOST_LINK_2_PRODUCTION

        val builder = Uri.Builder()
            .scheme("https")
            .authority(host)
            .path(PATH_LINK_2)
            .appendQueryParameter(COMMAND_KEY, cmd)
        val urlString = builder.build().toString() + parameters + eidParameters
        return try {
            Uri.parse(urlString)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Maps a type key to its command by comparing it for equality with the TYPE_ fields. A key
     * that matches none gives an empty string, which createUri treats as unsupported. The
     * development flag changes the result only for the lcc and bus keys.
     */
    private fun getCommandForType(type: String, development: Boolean): String {
        return when {
            type == TYPE_KINTETSU_EXPRESS -> {
                COMMAND_KINTETSU_EXPRESS_PRODUCTION
            }
            type == TYPE_KYUSHU_SHINKANSEN -> {
                COMMAND_KYUSHU_SHINKANSEN_PRODUCTION
            }
            type == TYPE_JAL -> {
                COMMAND_JAL_PRODUCTION
            }
            type == TYPE_ANA -> {
                COMMAND_ANA_PRODUCTION
            }
            type == TYPE_DRARALOR_TRAVEL -> {
                COMMAND_DRARALOR_TRAVEL_PRODUCTION
            }
            type == TYPE_DRARALOR_LCC -> {
                if (development) COMMAND_DRARALOR_LCC_DEVELOPMENT else COMMAND_DRARALOR_LCC_PRODUCTION
            }
            type == TYPE_DRARALOR_BUS || type == TYPE_DRARALOR_BUS_PREFECTURE || type == TYPE_DRARALOR_BUS_PREFECTURE_2 -> {
                if (development) COMMAND_DRARALOR_BUS_DEVELOPMENT else COMMAND_DRARALOR_BUS_PRODUCTION
            }
            else -> ""
        }
    }


}
