/*
 * Sends a passcode email by POSTing to an HTTPS endpoint whose host and service id depend on the
 * configured environment and service. The public method hands its callback, wrapped in a relaying
 * listener, to the private one. The private method builds the request URL, queues a Volley string
 * request and turns the reply into a boolean or a JIDError. The companion object holds the path
 * pieces and the environment and service lookups.
 */
package jp.co.draralor.jid.network

import android.app.Application
import android.net.Uri

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

import jp.co.draralor.jid.AES
import jp.co.draralor.jid.AppInfo
import jp.co.draralor.jid.Configuration
import jp.co.draralor.jid.ConfigurationOwner
import jp.co.draralor.jid.Environment
import jp.co.draralor.jid.Listener
import jp.co.draralor.jid.Service
import jp.co.draralor.jid.error.JIDError

import org.json.JSONException
import org.json.JSONObject

/**
 * 乗換案内のメール送信のAPI定義
 */
class SMailAPI(
    app: Application,
    owner: ConfigurationOwner,
    queue: RequestQueue,
    info: AppInfo
) {

    private val app = app
    private val owner = owner
    private val queue = queue
    private val info = info


    /**
     * passcodeのメール送信を行う
     * @param code [String] 送信するパスコード
     * @param email [String] 送信先のメールアドレス
     * @param lang [String] 言語の種類
     * @param callback [Listener] 送信結果を返すコールバック
     */
    fun sendPasscode(code: String, email: String, lang: String, callback: Listener<Boolean>) {
        // The wrapping listener passes both the result and the error to the caller's callback
        // unchanged.
        requestSendPasscode(code, email, lang, object : Listener<Boolean> {
            override fun onResponse(result: Boolean) {
                callback.onResponse(result)
            }

            override fun onError(error: JIDError) {
                callback.onError(error)
            }
        })
    }


    /**
     * 送信処理の実行
     * @param code [String] 送信するパスコード
     * @param email [String] 送信先のメールアドレス
     * @param lang [String] 言語の種類
     * @param callback [Listener] 送信結果を返すコールバック
     */
    private fun requestSendPasscode(
        code: String,
        email: String,
        lang: String,
        callback: Listener<Boolean>
    ) {
        // Every value, including the address and passcode, goes into the query string and none
        // into the request body. The path is smail/api, and the passcode's parameter name is the
        // literal $CODE$ because the dollar signs are escaped.
        val url = Uri.Builder()
            .scheme(HTTPS)
            .authority(getHost(owner.configuration.environment))
            .path(SMAIL)
            .appendPath(API)
            .appendQueryParameter("cmd", "passcode")
            .appendQueryParameter("lang", lang)
            .appendQueryParameter("to", email)
            .appendQueryParameter("gt", AES.encryptedTimestamp(app))
            .appendQueryParameter("\$CODE\$", code)
            .appendQueryParameter("srvid", getServiceId(owner.configuration))
            .toString()

        val request =
            StringRequest(Request.Method.POST, url, Response.Listener<String> { response ->
                val json = try {
                    JSONObject(response)
                } catch (e: JSONException) {
                    callback.onError(JIDError())
                    return@Listener
                }
                // The result is true only when status exists and equals "ok". For example,
                // {"status":"ng"} or a body without status still reaches onResponse, with false.
                val isSuccess = json.has("status") && json.getString("status") == "ok"
                callback.onResponse(isSuccess)
            }, Response.ErrorListener {
                // Any network or HTTP failure becomes a plain JIDError, and the Volley error
                // details are dropped.
                callback.onError(JIDError())
            })
        // Queuing the request makes the call return at once, and the result arrives later through
        // the callback.
        queue.add(request)
    }

    companion object {

        private const val API = "api"
        private const val HTTPS = "https"
        private const val SMAIL = "smail"
        private const val TAG = "SMAILAPI"

        /**
         * PRODUCTION gets its own host, and STAGING, TEST and DEV all share the staging host.
         */
        private fun getHost(environment: Environment): String {
            return when (environment) {
                Environment.PRODUCTION -> "login.example"
                Environment.STAGING, Environment.TEST, Environment.DEV -> "login-staging.example"
            }
        }

        /**
         * STAGING uses the production ids even though it talks to the staging host. Only TEST and
         * DEV get the test ids; for example, WALKNAVI gives navi-android on STAGING and
         * navi-android-test on DEV.
         */
        private fun getServiceId(config: Configuration): String {
            return when (config.environment) {
                Environment.PRODUCTION, Environment.STAGING -> {
                    when (config.service) {
                        Service.NORIKAE_ANNAI, Service.NORIKAE_ANNAI_PLUS -> ""

                        Service.JAPAN_TRANSIT_PLANNER -> "jtpand"
                        Service.WALKNAVI -> "navi-android"
                    }
                }
                else -> {
                    when (config.service) {
                        Service.NORIKAE_ANNAI, Service.NORIKAE_ANNAI_PLUS -> ""
                        Service.JAPAN_TRANSIT_PLANNER -> "jtpand-test"
                        Service.WALKNAVI -> "navi-android-test"
                    }
                }
            }
        }
    }
}
