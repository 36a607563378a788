/*
 * Reads and writes strings in one private SharedPreferences file; savePreferences stores only
 * under the key "purchaseToken", and getPreferences returns "" for a missing key.
 */
package jp.co.draralor.libs.account;

import android.content.Context;

@SuppressWarnings("WeakerAccess")
class Utils {

  static void savePreferences(Context context, String token) {
    context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
        .edit()
        .putString("purchaseToken", token)
        .apply();
  }

  static String getPreferences(Context context, String key) {
    return context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
        .getString(key, "");
  }

  private static final String PREFERENCE_FILE = "";
}
