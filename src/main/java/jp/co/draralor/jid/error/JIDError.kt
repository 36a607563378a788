/*
 * Holds an error as a domain, an integer code and a description, defaulting to the jid domain and
 * the UNKNOWN code; the companion lists the domain names and the numeric codes that can fill these
 * fields.
 */
package jp.co.draralor.jid.error

data class JIDError (
    val domain: String = DOMAIN_JID,
    val code: Int = UNKNOWN,
    val description: String = ""
) {
    companion object {
        const val DOMAIN_JID = "jid"
        const val DOMAIN_COM_API = "comapi"
        const val DOMAIN_PLUS_API = "plusapi"

        const val UNKNOWN = 99999

        const val BAD_RESPONSE = 20100

        const val REGISTERED_JID = 20004
        const val REGISTERED_DEVICE_ID = 20005
        const val REGISTERED_UUID = 20006
        const val REGISTERED_EMAIL = 20007

        const val ALREADY_LOGGED_IN = 10050
        const val NOT_LOGGED_IN = 10020
        const val EMAIL_ALREADY_USED = 10041
    }
}
