package jp.co.draralor.jid

import kotlin.math.floor
import kotlin.random.Random

class TwoFactorCode {
    companion object {
        private const val TAG = "TwoFactorCode"
    }

    fun generate(email: String): String {
        // emailが5文字未満の場合はランダムな文字列を付加して5文字にする
        val emailTarget = if (email.length < 5) {
            email + generateRandomString(5 - email.length)
        } else {
            email
        }

        // 上記工程で作成したメールアドレスの必要トークンを切り出した文字列を16進数のUnicodeコードへ変換する
        val hexString = toHexString(emailTarget.substring(0, 5))

        // 上記の16進数を8進数変換する
        val octalString = toOctalString(hexString)

        // 現在時刻のUnixtimeストンプ(秒まで)を40で割って小数点以下を切り捨てる
        val modNum = floor((System.currentTimeMillis() / 1000) / 40.0).toInt().toString()

        // 8進数文字を一文字ごとに切り出して0を除いて掛け算する
        var octalNum: Long = 1

        for (octal in octalString) {
            octal.toString().toIntOrNull()?.also { if (it != 0) octalNum *= it }
        }

        // 上記時刻の各桁も0を除いて掛け算する
        for (mod in modNum) {
            mod.toString().toIntOrNull()?.also { if (it != 0) octalNum *= it }
        }

        // 上記時刻の一の位で割る。0の場合は10の位、100の位と桁を広げて0でなくなるまで再計算する
        var divisor = modNum.toInt() % 10
        var multipleNum = 10
        while (divisor == 0) {
            multipleNum *= 10
            divisor = modNum.toInt() % multipleNum
        }
        val modResult = octalNum / divisor

        // 上記の積を割った結果の先頭6桁を切り出す
        val remainder = "$modResult".substring(0, 6).toInt()
        return String.format("%06d", remainder)
    }

    /**
     * ランダムな文字列を生成する
     *
     * @param length 文字数
     * @return ランダムな文字列
     */
    private fun generateRandomString(length: Int): String {
        val chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890"
        return List(size = length) { chars.random(Random.Default) }.joinToString("")
    }

    /**
     * 文字列を16進数のUnicodeコードに変換する
     *
     * @param str 変換する文字列
     * @return str を16進数に変換した文字列
     */
    private fun toHexString(str: String): String {
        // 文字列をUTF-16CHARに切り出して16進数のUnicodeコードに変換する
        val remainder = str.toCharArray()
            .map { char -> String.format("%02X", char.code) }
            .joinToString("")
        return remainder
    }

    /**
     * 16進数の文字列を8進数に変換する
     *
     * @param str 変換する文字列
     * @return str を8進数に変換した文字列
     */
    private fun toOctalString(str: String): String {
        val radix = 8
        return java.math.BigInteger(str, 16).toString(radix)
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
