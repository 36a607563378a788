/*
 * Encrypts short strings with AES, using a key taken from the app's own signing certificate, and
 * returns Base64 text. Each public entry point first calls generateSharedKey, which picks the
 * signing API by platform level. It then calls the private encrypt(key, src), which builds the
 * cipher and Base64-encodes the ciphertext. No state is kept between calls, so the signature is
 * looked up again on every call.
 */
package jp.co.draralor.jid

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

object AES {
    /**
     * Level 28 and above reads signing info, while older levels use the deprecated signatures
     * field. Both paths return null on any exception.
     */
    private fun generateSharedKey(context: Context): String? {
        return if (Build.VERSION.SDK_INT >= 28) {
            generateSharedKeyForNewDevices(context)
        } else {
            generateSharedKeyForOldDevices(context)
        }
    }

    private fun generateSharedKeyForNewDevices(context: Context): String? {
        try {
            val manager = context.packageManager
            val pkgName = context.packageName

            val packageInfo = manager.getPackageInfo(pkgName, PackageManager.GET_SIGNING_CERTIFICATES)

            val signatures = packageInfo.signingInfo.apkContentsSigners
            var key = ""
            // The loop overwrites key for each signer, so only the last signer's first 16
            // characters survive. toCharsString yields hex characters, so those 16 characters
            // become a 16-byte, 128-bit key. A prefix shorter than 16 throws and is caught as
            // null.
            for (sig in signatures) {
                val raw = sig.toCharsString()
                // 署名の先頭16文字を鍵とする
                key =
                    raw.substring(0, 16)
            }
            return key
        } catch (e: Exception) {
            return null
        }
    }

    @Suppress("DEPRECATION")
    fun generateSharedKeyForOldDevices(context: Context): String? {
        try {
            val manager = context.packageManager
            val pkgName = context.packageName

            val packageInfo = manager.getPackageInfo(
                pkgName,
                PackageManager.GET_SIGNATURES
            )

            val signatures = packageInfo.signatures
            var key = ""
            // Same derivation as the newer path, applied to the deprecated signature array.
            for (sig in signatures) {
                val raw = sig.toCharsString()
                // 署名の先頭16文字を鍵とする
                key =
                    raw.substring(0, 16)
            }
            return key
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Kotlin's toByteArray uses UTF-8, so 16 hex characters give exactly 16 key bytes. The bare
     * "AES" transformation leaves mode and padding to the provider's default. Any cipher failure
     * is rethrown unchecked.
     */
    private fun encrypt(key: String, src: String): ByteArray {
        // 暗号化
        val sks = SecretKeySpec(key.toByteArray(), "AES")
        try {
            val cipher = Cipher.getInstance("AES")
            cipher.init(Cipher.ENCRYPT_MODE, sks)
            val encrypted = cipher.doFinal(src.toByteArray())
            return encodeBase64(encrypted)
        } catch (e: Exception) {
            throw RuntimeException(e)
        }
    }

    private fun encodeBase64(input: ByteArray): ByteArray {
        return Base64.encode(input, Base64.NO_WRAP)
    }

    fun encrypt(context: Context, src: String): String {
        // The !! turns a failed key lookup into a NullPointerException rather than a returned
        // value.
        val key = generateSharedKey(context)!!
        val ba = encrypt(key, src)
        // Base64 output is ASCII only, so decoding it with the default charset loses nothing.
        return String(ba)
    }

    fun encryptedUuid(context: Context): String {
        val uuid = UUID.randomUUID().toString()
        // A fresh random UUID with a fixed suffix is encrypted, so each call produces different
        // ciphertext.
        val value = "${uuid}_JtpUUID"
        val key = generateSharedKey(context)!!
        val ba = encrypt(key, value)
        return String(ba)
    }

    fun encryptedCipher(context: Context): String {
        val value = "nrkj"
        val key = generateSharedKey(context)!!
        val ba = encrypt(key, value)
        return String(ba)
    }

    fun encryptedTimestamp(context: Context): String {
        // Seconds since the epoch, sent as decimal text; for example, 12345 ms divided by 1000
        // gives "12".
        val timestamp = System.currentTimeMillis() / 1000
        val value = timestamp.toString()
        val key = generateSharedKey(context)!!
        val ba = encrypt(key, value)
        return String(ba)
    }
}
