/*
 * Talks to the account server's common API over Volley: each public call builds an HTTPS URL from
 * the current environment and service, queues a StringRequest, and reports the outcome
 * asynchronously through a Listener. refresh sends one auth request and turns its tagged reply
 * into an Account. verifyEmail chains two adduser requests, feeding the token read from the first
 * reply into the second. Replies are read by plain tag search rather than an XML parser, and every
 * transport failure becomes a bare JIDError.
 */
package jp.co.draralor.jid.network

import android.app.Application
import android.net.Uri
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import jp.co.draralor.jid.AES
import jp.co.draralor.jid.Account
import jp.co.draralor.jid.AppInfo
import jp.co.draralor.jid.ConfigurationOwner
import jp.co.draralor.jid.Environment
import jp.co.draralor.jid.Listener
import jp.co.draralor.jid.PaymentStatus
import jp.co.draralor.jid.Service
import jp.co.draralor.jid.error.JIDError
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

internal class CommonAPI(
    private val app: Application,
    private val owner: ConfigurationOwner,
    private val queue: RequestQueue,
    private val info: AppInfo
) {

    /**
     * The result arrives only through callback; nothing is cached here, so each call sends a fresh
     * auth request.
     */
    fun refresh(eid: String, uuid: String, callback: Listener<Account>) {
        requestAuth(eid, uuid, callback)
    }

    fun verifyEmail(email: String, uuid: String, callback: Listener<Boolean>) {
        // The check request cannot start until the token request answers, since that token is its
        // only input; an error at either step is forwarded unchanged, and after a token error the
        // second request is never sent.
        requestNrsToken(email, uuid, object : Listener<String> {
            override fun onResponse(token: String) {
                requestCheckAddUser(token, object : Listener<Boolean> {
                    override fun onResponse(result: Boolean) {
                        callback.onResponse(result)
                    }

                    override fun onError(error: JIDError) {
                        callback.onError(error)
                    }
                })
            }

            override fun onError(error: JIDError) {
                callback.onError(error)
            }
        })
    }

    private fun requestAuth(eid: String, uuid: String, callback: Listener<Account>) {
        // The uuid is sent encrypted alongside AES.encryptedCipher, while the Account built from
        // the reply keeps the plain uuid passed in.
        val builder = Uri.Builder()
            .scheme(HTTPS)
            .authority(getHost(owner.configuration.environment))
            .path(getPath(owner.configuration.environment))
            .appendPath(AUTH)
            .appendQueryParameter("edata", eid)
            .appendQueryParameter("uuid", AES.encrypt(app, uuid))
            .appendQueryParameter("cipher", AES.encryptedCipher(app))
            .appendQueryParameter("serviceId", owner.configuration.service.id)
            .appendQueryParameter("allpayflg", "1")
            .appendQueryParameter("invalidFlg", "1")
        // Only the WALKNAVI service adds navi=1; every other service sends the same parameters.
        if (owner.configuration.service == Service.WALKNAVI) {
            builder.appendQueryParameter("navi", "1")
        }

        val url: String = builder.toString()

        val request = StringRequest(Request.Method.GET, url, Response.Listener { response ->
            if (extractValue(response, "ResultCode") != "OK") {
                callback.onError(JIDError())
                return@Listener
            }

            val responseJid: String = extractValue(response, "Jid")
            val responseEid: String = extractValue(response, "Eid")
            // Missing or non-numeric flags become -1, which matches none of the values compared
            // below, so an absent MailFlg gives isVerified false and an absent OtherPayFlg gives
            // isSubscription false.
            val mailFlg = extractValue(response, "MailFlg").toIntOrNull() ?: -1
            val otherPayFlg = extractValue(response, "OtherPayFlg").toIntOrNull() ?: -1
            val cycleFlg = extractValue(response, "CycleFlg").toIntOrNull() ?: -1
            val autoFlg = extractValue(response, "AutoFlg").toIntOrNull() ?: -1

            // Expiry in epoch millis, 0 when "Totime" is absent or unparsable to a date
            val expiry: Long = run {
                val totime = extractValue(response, "Totime")
                if (0 < totime.length) {
                    // The text is read in the formatter's default time zone, so the same Totime
                    // value maps to different epoch millis on devices set to different zones.
                    val expiryDate: Date? = DATE_TIME_FORMAT.parse(totime)
                    if (expiryDate != null) {
                        // Passes through Calendar only to obtain the millis of the parsed Date.
                        Calendar.getInstance().run {
                            time = expiryDate
                            timeInMillis
                        }
                    } else 0L
                } else 0L
            }
            // Subscription means OtherPayFlg is 0; billing origin holds when either CycleFlg or
            // AutoFlg is 1, so CycleFlg 0 with AutoFlg 1 gives true.
            val status = PaymentStatus(
                isSubscription = otherPayFlg == 0,
                isBillingOrigin = (cycleFlg == 1 || autoFlg == 1),
                expiryTimestamp = expiry
            )
            val account = Account(
                environment = owner.configuration.environment,
                jid = responseJid,
                eid = responseEid,
                uuid = uuid,
                isVerified = mailFlg == 1,
                paymentStatus = status
            )
            callback.onResponse(account)
        }, Response.ErrorListener {
            callback.onError(JIDError())
        })

        queue.add(request)
    }

    private fun requestNrsToken(
        jid: String,
        uuid: String,
        callback: Listener<String>
    ) {
        val builder = Uri.Builder()
            .scheme(HTTPS)
            .authority(getHost(owner.configuration.environment))
            .path(getPath(owner.configuration.environment))
            .appendPath(ADD_USER)
            .appendQueryParameter("mode", "4")
            .appendQueryParameter("jid", jid)
            .appendQueryParameter("mail", jid)
            .appendQueryParameter("uuid", AES.encrypt(app, uuid))
            .appendQueryParameter("cipher", AES.encryptedCipher(app))
            .appendQueryParameter("serviceId", owner.configuration.service.id)
        val url = builder.toString()

        val request = StringRequest(Request.Method.POST, url, Response.Listener { response ->
            val token = extractValue(response, "NrsToken")
            callback.onResponse(token)
        }, Response.ErrorListener {
            callback.onError(JIDError())
        })

        queue.add(request)
    }

    private fun requestCheckAddUser(token: String, callback: Listener<Boolean>) {
        val url = Uri.Builder()
            .scheme(HTTPS)
            .authority(getHost(owner.configuration.environment))
            .path(getPath(owner.configuration.environment))
            .appendPath(ADD_USER)
            .appendQueryParameter("mode", "5")
            .appendQueryParameter("NrsToken", token)
            .toString()
        val request = StringRequest(Request.Method.POST, url, Response.Listener<String> { response: String? ->
            val status = extractValue(response!!, "Status")
            // On failure the three status tags are tested in a fixed order, JidStatus, MailStatus,
            // then UidStatus, and only the first that reads exists is reported, with codes 20004,
            // 20007 and 20006 respectively; if none does, the callback gets false rather than an
            // error.
            if (status != "ok") {
                val jidStatus = extractValue(response, "JidStatus")
                if (jidStatus == "exists") {
                    callback.onError(JIDError(
                        domain = "comapi",
                        code = 20004
                    ))
                    return@Listener
                }
                val mailStatus = extractValue(response, "MailStatus")
                if (mailStatus == "exists") {
                    callback.onError(JIDError(
                        domain = "comapi",
                        code = 20007
                    ))
                    return@Listener
                }
                val uidStatus = extractValue(response, "UidStatus")
                if (uidStatus == "exists") {
                    callback.onError(JIDError(
                        domain = "comapi",
                        code = 20006
                    ))
                    return@Listener
                }
            }
            callback.onResponse(status == "ok")
        }, Response.ErrorListener {
            callback.onError(JIDError())
        })

        queue.add(request)
    }

    // Returns the text between <tag> and </tag>, or "" when either tag is missing
    private fun extractValue(
        xmlResult: String,
        tag: String
    ): String {
        val openTag: String = "<$tag>"
        val closeTag: String = "</$tag>"
        val openTagStart: Int = xmlResult.indexOf(openTag)
        val closeTagStart: Int = xmlResult.indexOf(closeTag)

        return if (openTagStart != -1 && closeTagStart != -1) {
            // Skips the open tag, whose length is tag.length + 2 for the brackets: in
            // "<Jid>abc</Jid>" the open tag starts at 0, startIndex is 5 and the close tag starts
            // at 8, giving "abc". Only the first occurrence of each tag is used.
            val startIndex: Int = openTagStart + tag.length + 2
            xmlResult.substring(startIndex, closeTagStart)
        } else ""
    }

    companion object {
        private const val ADD_USER = "adduser.cgi"
        private const val AUTH = "auth.cgi"
        private const val HTTPS = "https"
        private const val TAG = "COMAPI"

        /**
         * Shared by every CommonAPI instance; Locale.ROOT keeps parsing independent of the device
         * locale.
         */
        private val DATE_TIME_FORMAT: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)

        /**
         * Only PRODUCTION resolves to the production host; STAGING pairs the staging host with the
         * production path, and TEST and DEV use the staging host with the test path, giving three
         * distinct host and path pairs.
         */
        private fun getHost(environment: Environment): String {
            return when (environment) {
                Environment.PRODUCTION -> "account.example"
                Environment.STAGING, Environment.TEST, Environment.DEV -> "account-stg.example"
            }
        }

        private fun getPath(environment: Environment): String {
            return when (environment) {
                Environment.PRODUCTION, Environment.STAGING -> "comapi"
                Environment.TEST, Environment.DEV -> "comapi_test"
            }
        }
    }
}
