package jp.co.draralor.jid

import java.security.SecureRandom

class TwoFactorCode {
    companion object {
        private const val TAG = "TwoFactorCode"
    }

    fun generate(email: String): String {
        // The code is drawn from a secure random source, so that it can't be worked out from the
        // address and the time.
        return String.format("%06d", SecureRandom().nextInt(1000000))
    }

    /**
     * 入力された文字列が2段階認証コードとして正しい形式かをチェックする
     *
     * @param code 2段階認証コード
     * @return codeが2段階認証コードとして正しい形式ならtrue
     */
    fun checkValid(code: Int): Boolean {
        // todo 2段階認証コードとして正しいか判定する。現状ダミー
        return true
    }
}
