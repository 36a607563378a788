/*
 * Sends a login request on a fresh thread and ignores the response; callers neither wait nor learn
 * the result.
 */
package jp.co.draralor.stats

import jp.co.draralor.common.utils.HttpReceiver

object StatManager {


    /*** ログイン */
    @JvmStatic
    fun login(url: String, params: String) {
        val thread = Thread {
            HttpReceiver.getText(url, params, "UTF-8")
        }
        thread.start()
    }
}
