package jp.co.draralor.jid

import jp.co.draralor.jid.error.JIDError

/**
 * 結果を処理するためのリスナー。
 * @param T レスポンスとして受け取る結果の型。
 */
interface Listener<T> {
    /**
     * 正常なレスポンスを受け取ったときに呼び出される。
     * @param response レスポンスデータ。
     */
    fun onResponse(response: T)

    /**
     * エラーが発生したときに呼び出される。
     * @param error 共通エラー型。
     */
    fun onError(error: JIDError)
}
