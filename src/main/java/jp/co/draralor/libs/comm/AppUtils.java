/*
 * Static Android helpers that return the app's version name and memory and device summaries for
 * logging, and that show or hide the soft keyboard.
 */
package jp.co.draralor.libs.comm;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class AppUtils {
    /**
     * アプリのバージョン取得.
     * 
     * @param activity アクティビティ
     * @return バージョン名
     */
    public static String getAppVersionName(Activity activity) {
        // Any failure while looking up package info, including a missing package, yields an empty
        // string instead of an exception.
        try {
            return activity.getApplication().getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * アプリのバージョン取得.
     * 
     * @param context コンテキスト
     * @return バージョン名
     */
    public static String getAppVersionName(Context context) {
        try {
            // Same lookup as the Activity overload, going straight through the given context.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getMemoryStatus() {
        Runtime runtime = Runtime.getRuntime();
        // Byte counts are divided by 1024 and cast to int, so values are in kilobytes. Used is
        // total minus free within the current heap, while max is the heap ceiling.
        return String.format("total=%,d free=%,d use=%,d max=%,d (kb)", (int) (runtime.totalMemory() / 1024), (int) (runtime.freeMemory() / 1024), (int) ((runtime.totalMemory() - runtime.freeMemory()) / 1024), (int) (runtime.maxMemory() / 1024));
    }

    public static String getDeviceInfo(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        String str = "";
        // getLargeMemoryClass exists only from API 11, so older devices print a dash in its place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Android 3.0(API Level 11)以降
            str = String.format("model=%s api_level=%d mem=%,d Lmem=%,d (mb)", android.os.Build.MODEL, android.os.Build.VERSION.SDK_INT, am.getMemoryClass(), am.getLargeMemoryClass());
        } else {
            // Android 3.0(API Level 11)未満
            str = String.format("model=%s api_level=%d mem=%,d Lmem=- (mb)", android.os.Build.MODEL, android.os.Build.VERSION.SDK_INT, am.getMemoryClass());
        }
        return str;
    }

    /**
     * 入力モードの切り替え.
     * 
     * @param context
     * @param et
     */
    public static void showSoftInput(Context context, View et) {
        InputMethodManager im = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
    	// SHOW_IMPLICIT marks the request as one the user did not explicitly make.
    	im.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT); 
    }

    /**
     * 入力モードの切り替え.
     * 
     * @param context
     * @param edittext
     */
    public static void hideSoftInput(Context context, View edittext) {
        InputMethodManager im = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The view must be attached to a window, since the token comes from it; HIDE_NOT_ALWAYS
        // leaves the keyboard up if the user forced it open.
        im.hideSoftInputFromWindow(edittext.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
