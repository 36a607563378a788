/*
 * Builds an identification string for logging and AES-encrypts values with Base64 output.
 * getLogString calls formatUUID, which mixes random blocks into the device id and then calls
 * encrypt. encrypt and decrypt are inverses over Base64 text. generateSharedKey derives a
 * 16-character key from the app's signing signature for use with generateCipherText.
 */
package jp.co.draralor.libs.comm;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;

import java.util.Locale;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CryptUtils {
	private static final String NRKJ_TEXT = "nrkj";
	private static final String UUID_ENCRYPT_KEY = "YOUR_UUID_KEY_16";
	/**
	 * 端末情報等を付加したログ用パラメータ文字列の生成
	 *
	 * @param  context     Context
	 * @param  did         デバイスID
	 * @param  appname     アプリ名
	 * @param  dbg         デバッグ版か
	 * @return            パラメータ文字列
	 */
	public static String getLogString(Context context, String did, String appname, boolean dbg) {
		// The result is a query-string fragment starting with "&did=", with each value appended as
		// is.
		String retStr = "";
		// deviceid
		retStr = "&did=" + CryptUtils.formatUUID(did);
		// os
		retStr += "&os=Android";
		retStr += "&osver=" + Build.VERSION.RELEASE;
		// appname
		retStr += "&app=" + appname;
		// appver
        String app_version = AppUtils.getAppVersionName(context);
        retStr += "&appver=" + app_version;
        // Debug builds get ".t" added to the version unless it already contains it.
        if (!app_version.contains(".t") && dbg) {
        	retStr += ".t";
        }

        return retStr;
	}
	public static String formatUUID(String uuidIn) {
		// For a 36-character UUID, removing dashes leaves 32 hex characters and insertRandomBlocks
		// turns that into 36 characters. AES pads this to 48 bytes, and Base64 of 48 bytes is
		// exactly 64 characters.
		String uuid = uuidIn.replace("-", "").toUpperCase();
		uuid = insertRandomBlocks(uuid, 8);

		final String uuid_key = UUID_ENCRYPT_KEY;
		// The 0 to 64 range needs at least 64 bytes of output, which the 48-byte case meets
		// exactly.
		uuid = new String(CryptUtils.encrypt(uuid_key, uuid.getBytes()), 0, 64);
		return uuid;
	}
	private static String insertRandomBlocks(String device_uuid, int length) {
		int p = 0;
		StringBuilder s = new StringBuilder();
		// Each full chunk that ends before the string's end is copied and followed by a random
		// block; leftover characters are appended only when the length is not a multiple of
		// length.
		while (p + length < device_uuid.length()) {
			s.append(device_uuid.substring(p, p + length));
			s.append(genRandomBlock());
			p += length;
		}
		if (device_uuid.length() % length != 0) {
			s.append(device_uuid.substring(p));
		}

		return s.toString();
	}

	private static String genRandomBlock() {
        Random r = new Random();
        // nextInt(99) gives 0 to 98, padded to two digits, so a block looks like "(07)".
        return "(" + String.format(Locale.ROOT, "%02d", r.nextInt(99)) + ")";
	}


	///// libs
    /**
     * デバイスごとに異なるシリアルNoを生成
     *
     * @param context Context
     * @return シリアルNo.
     */
    public static String generateSharedKey(Context context) {
        String result = CryptUtils.NRKJ_TEXT;
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        try {
            PackageInfo info = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            result = "";
            // Each signature overwrites the result, so the key is the first 16 characters of the
            // last one; any failure gives an empty string.
            for (int i = 0; i < info.signatures.length; i++) {
                result = info.signatures[i].toCharsString().substring(0, 16);
            }
        } catch (Exception e) {
            result = "";
        }
        return result;
    }

    /**
     * [テキスト]テキスト暗号化
     *
     * @param sharedKey シリアル
     * @return 暗号化文字列
     * @see generateSharedKey
     */
    public static String generateCipherText(String sharedKey) {
        return new String(encrypt(sharedKey, NRKJ_TEXT.getBytes()));
    }

    /**
     * AES暗号化
     *
     * @param key 暗号化キー(16 character)
     * @param plainText 平文
     * @return 暗号化文
     */
    public static byte[] encrypt(String key, byte[] plainText) {
        // The key's bytes must form a valid AES key length such as 16, or init fails and the
        // exception is rethrown as a RuntimeException.
        byte[] aesKeyData = key.getBytes();
        SecretKeySpec aesKey = new SecretKeySpec(aesKeyData, "AES");
        try {
            // 暗号化
            Cipher encrypt = Cipher.getInstance("AES");
            encrypt.init(Cipher.ENCRYPT_MODE, aesKey);
            byte[] encryptBytes = encrypt.doFinal(plainText);
            return encodeBase64(encryptBytes);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * AES復号化
     *
     * @param key 暗号化キー 16-byte
     * @param encodeText Base64 暗号化文
     * @return 平文
     */
    public static byte[] decrypt(String key, byte[] encodeText) {
        byte[] aesKeyData = key.getBytes();
        SecretKeySpec aesKey = new SecretKeySpec(aesKeyData, "AES");
        try {
            // 復号
            byte[] encryptBytes = decodeBase64(encodeText);
            Cipher decrypt = Cipher.getInstance("AES");
            decrypt.init(Cipher.DECRYPT_MODE, aesKey);
            return decrypt.doFinal(encryptBytes);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Base64 エンコード
     * @param decoded 暗号化文
     * @return Base64暗号化文
     */
    private static byte[] encodeBase64(byte[] decoded) {
        // NO_WRAP keeps the output on one line, with no line breaks.
        return android.util.Base64.encode(decoded, Base64.NO_WRAP);
    }

    /**
     * Base64　デコード
     * @param encoded Base64暗号化文
     * @return 復号文
     */
    private static byte[] decodeBase64(byte[] encoded) {
        return android.util.Base64.decode(encoded, Base64.NO_WRAP);
    }
}
