/*
 * Builds, without sending anything, the HTTPS address of an account page for the given eid and
 * action, choosing host and path from the configured environment the way CommonAPI does, but under
 * comif rather than comapi. The caller gets the string back to open itself. nexturl is set to the
 * service's return scheme followed by ://.
 */
package jp.co.draralor.jid.network

import android.net.Uri
import jp.co.draralor.jid.AccountAction
import jp.co.draralor.jid.ConfigurationOwner
import jp.co.draralor.jid.Environment
import jp.co.draralor.jid.Service

internal class CommonIF(private val owner: ConfigurationOwner) {

    fun generateUrl(eid: String, action: AccountAction): String {
        val builder = Uri.Builder()
            .scheme(HTTPS)
            .authority(getHost(environment = owner.configuration.environment))
            .path(getPath(environment = owner.configuration.environment))

        // CHANGE_JID and CHANGE_PASSWORD share update.cgi and differ only by the passup value set
        // below (0 versus 1); MERGE_JID uses unify.cgi, and any other action adds no page segment,
        // leaving only the base path.
        when (action) {
            AccountAction.CHANGE_JID -> {
                builder.appendPath(UPDATE)
            }
            AccountAction.MERGE_JID -> {
                builder.appendPath(UNIFY)
            }
            AccountAction.CHANGE_PASSWORD -> {
                builder.appendPath(UPDATE)
            }
            else -> {}
        }
        builder.appendQueryParameter("serviceId", owner.configuration.service.id)
            .appendQueryParameter("nexturl", owner.configuration.service.returnScheme + "://")
            .appendQueryParameter("charcode", "utf8")
            .appendQueryParameter("edata", eid)
        if (action == AccountAction.CHANGE_JID) {
            builder.appendQueryParameter("passup", "0")
        } else if (action == AccountAction.CHANGE_PASSWORD) {
            builder.appendQueryParameter("passup", "1")
        }
        // As in CommonAPI, only WALKNAVI adds navi=1, appended after all other parameters.
        if (owner.configuration.service == Service.WALKNAVI) {
            builder.appendQueryParameter("navi", "1")
        }

        return builder.toString()
    }

    companion object {
        private const val HTTPS = "https"
        private const val TAG = "COMIF"
        private const val UNIFY = "unify.cgi"
        private const val UPDATE = "update.cgi"

        private fun getHost(environment: Environment): String {
            return when (environment) {
                Environment.PRODUCTION -> "account.example"
                Environment.STAGING, Environment.TEST, Environment.DEV -> "account-stg.example"
            }
        }

        /**
         * TEST and DEV get comif_test on the staging host, while STAGING uses the production path
         * on the staging host.
         */
        private fun getPath(environment: Environment): String {
            return when (environment) {
                Environment.PRODUCTION, Environment.STAGING -> "comif"
                Environment.TEST, Environment.DEV -> "comif_test"
            }
        }
    }
}
