/*
 * Wraps five GET endpoints of a remote CGI service: account creation, login, ticket listing,
 * period extension and test-subscription renewal. Each public method builds an HTTPS URL from the
 * configured environment's host and path, an endpoint name and query parameters, then queues a
 * HeaderCheckingStringRequest on the shared Volley queue. That request turns a non-"000"
 * X-CGI-Status header into an error; otherwise the plain-text body goes to a JSONConverter method,
 * which parses the server's comma-, line- or space-separated format into JSON. The callback then
 * receives a domain object, or a JIDError whose code comes from the first three characters of the
 * error message via errorMapping.
 */
package jp.co.draralor.jid.network

import android.annotation.SuppressLint
import android.app.Application
import android.net.Uri
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import jp.co.draralor.jid.AES
import jp.co.draralor.jid.Account
import jp.co.draralor.jid.AppInfo
import jp.co.draralor.jid.ConfigurationOwner
import jp.co.draralor.jid.Environment
import jp.co.draralor.jid.Listener
import jp.co.draralor.jid.PaymentStatus
import jp.co.draralor.jid.PurchasableItem
import jp.co.draralor.jid.Service
import jp.co.draralor.jid.error.JIDError
import org.json.JSONArray
import org.json.JSONObject

/**
 * owner.configuration is read again on every call, so a changed environment or service applies to
 * the next request built, not to requests already queued.
 */
internal class PlusAPI(private val app: Application,
                       private val owner: ConfigurationOwner,
                       private val queue: RequestQueue,
                       private val info: AppInfo) {

    /**
     * One converter serves every response callback; it keeps no state between calls.
     */
    private val jsonConverter = JSONConverter()

    fun createUser(email: String, password: String, uuid: String, lang: String, callback: Listener<Account>) {
        val builder = Uri.Builder()
            .scheme(HTTPS)
            .authority(getHost(owner.configuration.environment))
            .path(getPath(owner.configuration.environment))
            .appendPath(CREATE_USER)

            .appendQueryParameter("jid", email)
            .appendQueryParameter("pass", password)
            .appendQueryParameter("gt", AES.encryptedTimestamp(app))
            .appendQueryParameter("mail", email)
            .appendQueryParameter("uuid", AES.encrypt(app, uuid))
            .appendQueryParameter("cipher", AES.encryptedCipher(app))

            .appendQueryParameter("lang", lang)
            .appendQueryParameter("edataflg", "1")

        // jtp=1 is sent for JAPAN_TRANSIT_PLANNER, navi=1 for WALKNAVI, and no flag for any other
        // service. Every method except renewTestSubscription repeats this block.
        if (owner.configuration.service == Service.JAPAN_TRANSIT_PLANNER) {
            builder.appendQueryParameter("jtp", "1")
        } else if (owner.configuration.service == Service.WALKNAVI) {
            builder.appendQueryParameter("navi", "1")
        }

        val url = builder.build().toString()
        val request = HeaderCheckingStringRequest(url,
            Response.Listener<String> { result ->
                val json = jsonConverter.convertToCreateUserResponse(result)
                // A null result means the body did not match the expected format, and it is
                // reported as code 20100 with no message.
                if (json == null) {
                    val error = JIDError("plusapi", 20100)
                    callback.onError(error)
                    return@Listener
                }

                val environment = owner.configuration.environment
                // getString cannot fail here, because a non-null converter result always contains
                // eid.
                val eid = json.getString("eid")
                val paymentStatus = PaymentStatus()
                val account = Account(environment, email, eid, uuid, true, paymentStatus)
                callback.onResponse(account)
            },
            Response.ErrorListener { error ->
                val errorMessage = error.message ?: "001: システムエラーが発生しました。"
                val errorCode = errorMessage.substring(0, 3)
                val internalErrorCode = errorMapping[errorCode] ?: 99999
                val jidError = JIDError("plusapi", internalErrorCode, errorMessage)
                callback.onError(jidError)
            })
        queue.add(request)
    }

    /**
     * Unlike createUser, login sends reg=1 but no mail, lang or edataflg. Its response also has a
     * different layout, with eid in the third field instead of the second.
     */
    fun login(jid: String, password: String, uuid: String, callback: Listener<Account>) {
        val builder = Uri.Builder()
            .scheme(HTTPS)
            .authority(getHost(owner.configuration.environment))
            .path(getPath(owner.configuration.environment))
            .appendPath(LOGIN_APP)

            .appendQueryParameter("jid", jid)
            .appendQueryParameter("pass", password)
            .appendQueryParameter("gt", AES.encryptedTimestamp(app))
            .appendQueryParameter("uuid", AES.encrypt(app, uuid))
            .appendQueryParameter("cipher", AES.encryptedCipher(app))

            .appendQueryParameter("reg", "1")

        if (owner.configuration.service == Service.JAPAN_TRANSIT_PLANNER) {
            builder.appendQueryParameter("jtp", "1")
        } else if (owner.configuration.service == Service.WALKNAVI) {
            builder.appendQueryParameter("navi", "1")
        }

        val url = builder.build().toString()
        val request = HeaderCheckingStringRequest(url,
            Response.Listener<String> { result ->
                val json = jsonConverter.convertToLoginResponse(result)
                if (json == null) {
                    val error = JIDError("plusapi", 20100)
                    callback.onError(error)
                    return@Listener
                }

                val environment = owner.configuration.environment
                val eid = json.getString("eid")
                val paymentStatus = PaymentStatus()
                val account = Account(environment, jid, eid, uuid, true, paymentStatus)
                callback.onResponse(account)
            },
            Response.ErrorListener { error ->
                val errorMessage = error.message ?: "001: システムエラーが発生しました。"
                val errorCode = errorMessage.substring(0, 3)
                val internalErrorCode = errorMapping[errorCode] ?: 99999
                val jidError = JIDError("plusapi", internalErrorCode, errorMessage)
                callback.onError(jidError)
            })
        queue.add(request)
    }

    /**
     * No account data is sent, only auto=1 and the service flag, so the list is the same for every
     * user of a service.
     */
    fun getPurchasableItems(callback: Listener<List<PurchasableItem>>) {
        val builder = Uri.Builder()
            .scheme(HTTPS)
            .authority(getHost(owner.configuration.environment))
            .path(getPath(owner.configuration.environment))
            .appendPath(GET_TICKETS)

            .appendQueryParameter("auto", "1")

        if (owner.configuration.service == Service.JAPAN_TRANSIT_PLANNER) {
            builder.appendQueryParameter("jtp", "1")
        } else if (owner.configuration.service == Service.WALKNAVI) {
            builder.appendQueryParameter("navi", "1")
        }

        val url = builder.build().toString()
        val request = HeaderCheckingStringRequest(url,
            Response.Listener<String> { result ->
                val json = jsonConverter.convertToTicketsResponse(result)
                if (json == null) {
                    val error = JIDError("plusapi", 20100)
                    callback.onError(error)
                    return@Listener
                }

                val ticketNumber = json.length()
                val list = ArrayList<PurchasableItem>()
                for (i in 0 until ticketNumber) {
                    val item = json.getJSONObject(i)
                    // Items that createFromJsonObject rejects are skipped, so the list can be
                    // shorter than the count the server declared.
                    val purchasableItem = PurchasableItem.createFromJsonObject(item) ?: continue
                    list.add(purchasableItem)
                }
                callback.onResponse(list)
            },
            Response.ErrorListener { error ->
                val errorMessage = error.message ?: "001: システムエラーが発生しました。"
                val errorCode = errorMessage.substring(0, 3)
                val internalErrorCode = errorMapping[errorCode] ?: 99999
                val jidError = JIDError("plusapi", internalErrorCode, errorMessage)
                callback.onError(jidError)
            })
        queue.add(request)
    }

    /**
     * item.unit "day" selects the days parameter, and any other unit selects mons. For example,
     * count 3 with unit "month" sends mons=3. purchaseData is passed through unchanged as the json
     * parameter.
     */
    fun extendPeriod(account: Account, item: PurchasableItem, purchaseData: String, callback: Listener<Account>) {
        val unitType = if (item.unit == "day") "days" else "mons"

        val builder = Uri.Builder()
            .scheme(HTTPS)
            .authority(getHost(owner.configuration.environment))
            .path(getPath(owner.configuration.environment))
            .appendPath(ADD_END_DATE)

            .appendQueryParameter("edata", account.eid)
            .appendQueryParameter("uuid", AES.encrypt(app, account.uuid))
            .appendQueryParameter("cipher", AES.encryptedCipher(app))

            .appendQueryParameter("inappv", "3")
            .appendQueryParameter(unitType, item.count.toString())
            .appendQueryParameter("json", purchaseData)

        if (owner.configuration.service == Service.JAPAN_TRANSIT_PLANNER) {
            builder.appendQueryParameter("jtp", "1")
        } else if (owner.configuration.service == Service.WALKNAVI) {
            builder.appendQueryParameter("navi", "1")
        }

        val url = builder.build().toString()
        val request = HeaderCheckingStringRequest(url,
            Response.Listener<String> { result ->
                val json = jsonConverter.convertToExpiryDateResponse(result)
                if (json == null) {
                    val error = JIDError("plusapi", 20100)
                    callback.onError(error)
                    return@Listener
                }

                // The converter has already joined the date and time with one space, which matches
                // the "yyyy-MM-dd HH:mm:ss" pattern.
                val date = DATE_TIME_FORMAT.parse(json.getString("expiry_date"))
                if (date == null) {
                    val error = JIDError("plusapi", 20100)
                    callback.onError(error)
                    return@Listener
                }
                val calendar = Calendar.getInstance()
                calendar.time = date
                val expiration = calendar.timeInMillis

                // The new status is marked true, copies the subscription flag from the purchased
                // item and stores the expiry as epoch milliseconds in the device's default time
                // zone.
                val paymentStatus = PaymentStatus(true, item.isSubscription, expiration)
                // All other fields are copied from the given account, so the caller receives a new
                // instance and the original account is not modified.
                val updatedAccount = Account(account.environment, account.jid, account.eid, account.uuid, account.isVerified, paymentStatus)
                callback.onResponse(updatedAccount)
            },
            Response.ErrorListener { error ->
                val errorMessage = error.message ?: "001: システムエラーが発生しました。"
                val errorCode = errorMessage.substring(0, 3)
                val internalErrorCode = errorMapping[errorCode] ?: 99999
                val jidError = JIDError("plusapi", internalErrorCode, errorMessage)
                callback.onError(jidError)
            })
        // The 10-second timeout with zero retries means Volley never re-sends this purchase
        // request after a timeout. A timeout goes to the error listener instead.
        request.retryPolicy = DefaultRetryPolicy(10000, 0, /* backoffMultiplier = */ 1f)
        queue.add(request)
    }

    /**
     * Only eid is sent, with no uuid, cipher or service flag. The callback receives true only when
     * the body, with newlines removed, is exactly "OK". Any other text gives false rather than an
     * error.
     */
    fun renewTestSubscription(eid: String, callback: Listener<Boolean>) {
        val builder = Uri.Builder()
                .scheme(HTTPS)
                .authority(getHost(owner.configuration.environment))
                .path(getPath(owner.configuration.environment))
                .appendPath(AUTO_USER)

                .appendQueryParameter("edata", eid)

        val url = builder.build().toString()
        val request = HeaderCheckingStringRequest(url,
                Response.Listener<String> { result ->
                    val json = jsonConverter.convertToRenewTestSubscriptionResponse(result)
                    if (json == null) {
                        val error = JIDError("plusapi", 20100)
                        callback.onError(error)
                        return@Listener
                    }

                    val status = json.getString("status")
                    val isSuccess = (status == "OK")
                    callback.onResponse(isSuccess)
                },
                Response.ErrorListener { error ->
                    val errorMessage = error.message ?: "001: システムエラーが発生しました。"
                    val errorCode = errorMessage.substring(0, 3)
                    val internalErrorCode = errorMapping[errorCode] ?: 99999
                    val jidError = JIDError("plusapi", internalErrorCode, errorMessage)
                    callback.onError(jidError)
                })
        queue.add(request)
    }

    /**
     * Converts the server's plain-text bodies into JSON so the callbacks can read named fields.
     * Each method returns null on a format it cannot parse, except the renewal converter.
     */
    class JSONConverter {
        fun convertToCreateUserResponse(data: String): JSONObject? {
            var response = data
            val header = data.substring(0, 1)
            // A single leading space is dropped so the first field parses as an integer. For
            // example, " 30,abc" yields remaining_days 30 and eid "abc", and any fields after the
            // second are ignored.
            if (header == " ") {
                response = data.substring(1)
            }
            val params = response.split(",")
            if (params.size < 2) {
                return null
            }
            val remainingDays = params[0].toIntOrNull()?: return null
            val eid = params[1]

            val json = JSONObject()
            json.put("remaining_days", remainingDays)
            json.put("eid", eid)
            return json
        }

        /**
         * The first field is ignored. For "x,30,abc", remaining_days is 30 and eid is "abc". A
         * leading space is not stripped here, so " 30" in the second field would fail toIntOrNull.
         */
        fun convertToLoginResponse(data: String): JSONObject? {
            val params = data.split(",")
            if (params.size < 3) {
                return null
            }
            val remainingDays = params[1].toIntOrNull() ?: return null
            val eid = params[2]

            val json = JSONObject()
            json.put("remaining_days", remainingDays)
            json.put("eid", eid)
            return json
        }

        fun convertToTicketsResponse(data: String): JSONArray? {
            val lines = data.split("\n")
            if (lines.size < 3) {
                return null
            }
            val params = lines[0].split(",")
            val number = params[0].toIntOrNull()
            // A count of zero returns null, so an empty catalogue reaches the caller as error
            // 20100, not as an empty list.
            if (number == null || number <= 0) {
                return null
            }

            val items = JSONArray()
            for (i in 2 until 2 + number) {
                val elements = lines[i].split(",")
                // One malformed item line rejects the whole response. This differs from
                // getPurchasableItems, which skips individual items instead.
                if (elements.size < 6) {
                    return null
                }
                val id = elements[0]
                val count = elements[1].toIntOrNull() ?: return null
                val unit = elements[2]
                val subscriptionInt = elements[3].toIntOrNull() ?: return null
                val isSubscription = (subscriptionInt == 1)
                val trialInt = elements[4].toIntOrNull() ?: return null
                val hasTrial = (trialInt == 1)
                val price = elements[5].toIntOrNull() ?: return null

                val item = JSONObject()
                item.put("id", id)
                item.put("count", count)
                item.put("unit", unit)
                item.put("is_subscription", isSubscription)
                item.put("has_trial", hasTrial)
                item.put("price", price)
                items.put(item)
            }
            return items
        }

        fun convertToExpiryDateResponse(data: String): JSONObject? {
            // Newlines are removed and the text is split on spaces. "<date> <time> <days>" becomes
            // three parts, and extra parts are ignored.
            val params = data.replace("\n", "").split(" ")
            if (params.size < 3) {
                return null
            }
            val expiryDate = params[0] + " " + params[1]
            val remainingDays = params[2].toIntOrNull() ?: return null

            val json = JSONObject()
            json.put("expiry_date", expiryDate)
            json.put("remaining_days", remainingDays)
            return json
        }

        /**
         * This method never returns null. Whatever the body holds, minus its newlines, becomes the
         * status.
         */
        fun convertToRenewTestSubscriptionResponse(data: String): JSONObject {
            val status = data.replace("\n", "")

            val json = JSONObject()
            json.put("status", status)
            return json
        }
    }

    /**
     * Every request it builds uses GET, and the body is handed to the listener as a String.
     */
    class HeaderCheckingStringRequest(
            url: String, private val listener: Response.Listener<String>, errorListener: Response.ErrorListener)
        : Request<String>(Request.Method.GET, url, errorListener) {

        override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
            // The body is decoded using the charset that HttpHeaderParser reads from the response
            // headers, with UTF-8 as the fallback in the catch branch.
            val responseBody = try {
                val encoding = HttpHeaderParser.parseCharset(response.headers)
                String(response.data, Charset.forName(encoding))
            } catch (e: UnsupportedEncodingException) {
                String(response.data, Charsets.UTF_8)
            }

            // A non-empty status other than "000" means the server reported an error
            val headers = response.headers
            // A missing header, or a null header map, gives an empty code, and the response is
            // then treated as a success.
            val errorCode = headers?.get("X-CGI-Status") ?: ""
            if (errorCode.length > 0 && errorCode != "000") {
                // The message is built in the "code: body" form, and the error listeners take its
                // first three characters as the lookup key.
                val error = VolleyError("$errorCode: $responseBody")
                return Response.error(error)
            }
            // Success carries the cache entry parsed from the response headers, alongside the
            // decoded body.
            return Response.success(responseBody, HttpHeaderParser.parseCacheHeaders(response))
        }

        /**
         * This forwards the parsed body to the listener passed to the constructor, which runs the
         * matching JSONConverter step.
         */
        override fun deliverResponse(response: String) {
            listener.onResponse(response)
        }
    }

    companion object {
        private const val TAG = "PLUSAPI"

        private const val HTTPS = "https"

        private const val CREATE_USER = "createUser.cgi"
        private const val LOGIN_APP = "loginApp.cgi"
        private const val GET_TICKETS = "getTickets.cgi"
        private const val ADD_END_DATE = "addEndDate.cgi"
        private const val AUTO_USER = "autoUser.cgi"

        /**
         * Only these three server codes have internal equivalents. Every other three-character
         * prefix maps to 99999 in the error listeners.
         */
        private val errorMapping = mapOf(
                Pair("001", 10041),
                Pair("004", 20004),
                Pair("006", 20006)
        )

        /**
         * Locale.ROOT keeps parsing independent of the device locale. A single instance is shared
         * by every extendPeriod response.
         */
        @SuppressLint("ConstantLocale")
        private val DATE_TIME_FORMAT = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)

        /**
         * PRODUCTION and STAGING resolve to one host, and TEST and DEV resolve to the other.
         */
        private fun getHost(environment: Environment): String {
            return when (environment) {
                Environment.PRODUCTION -> "ssl.plus-service.example"
                Environment.STAGING -> "ssl.plus-service.example"
                Environment.TEST -> "ssl-stg.plus-service.example"
                Environment.DEV -> "ssl-stg.plus-service.example"
            }
        }

        /**
         * Only DEV uses its own path segment, so TEST differs from PRODUCTION only in host.
         */
        @Suppress("SpellCheckingInspection")
        private fun getPath(environment: Environment): String {
            return when (environment) {
                Environment.PRODUCTION -> "nplusreg-android"
                Environment.STAGING -> "nplusreg-android"
                Environment.TEST -> "nplusreg-android"
                Environment.DEV -> "nplusreg-android_dev"
            }
        }
    }
}
