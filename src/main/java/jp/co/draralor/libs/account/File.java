/*
 * Writes a string as a file under the AUTHORIZE folder inside the app's cache directory and
 * reports success as a boolean.
 */
package jp.co.draralor.libs.account;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;

@SuppressWarnings("WeakerAccess")
class File {
    public static final String EXPIRY_DATE = "expiry_date";

    static boolean saveCache(Context context, String filename, String content) {
        String filenamePath = context.getCacheDir().getAbsolutePath();

        try {
            // Any IOException, including a missing AUTHORIZE folder, makes saveCache return false;
            // the text is encoded with the platform default charset.
            FileOutputStream outputStream = new FileOutputStream(filenamePath + "/AUTHORIZE/" + filename);
            try {
                outputStream.write(content.getBytes());
            } finally {
                outputStream.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
