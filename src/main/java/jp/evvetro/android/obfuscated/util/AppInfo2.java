/*
 * Reads the package name as the app id and the label from the package manager as the app name.
 */
package jp.evvetro.android.obfuscated.util;

import android.content.Context;

public final class AppInfo2 {
    public static String getAppId(Context context) {
        return context.getPackageName();
    }

    public static String getAppName(Context context) {
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
