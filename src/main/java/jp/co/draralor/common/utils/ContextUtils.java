/*
 * Gathers static Android helpers for converting sizes, loading drawables with bounds, looking up
 * resources, reading the status bar height and detecting related apps. Sizes scale by
 * scaledDensity, which includes the user's font scale, so results grow with the system text size
 * setting. None of them keep state; each reads what it needs from the given Context.
 */
package jp.co.draralor.common.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import androidx.core.content.ContextCompat;

public class ContextUtils {
    private static final String NRKJ = "jp.co.draralor.nrkj";
    private static final String NRKJ_PAID = "jp.co.draralor.nrkjPaid";

    /**
     * Package names tested, in this order, by isOtherDraralorAppInstalled.
     */
    private static final String[] DRARALOR_APPS = new String[] {
            NRKJ,
            NRKJ_PAID,
    };

    /**
     * dpからpixelsへの変換（タイポグラフィ）.
     * @param context コンテキスト
     * @param dp サイズ[dp]
     * @return サイズ[px]
     */
     public static int getPixelsFromDp(Context context, int dp) {
         DisplayMetrics dm = context.getResources().getDisplayMetrics();
         // The cast truncates: 10 dp at a scaledDensity of 2.625 gives 26.25, which becomes 26 px.
         return (int) (dp * dm.scaledDensity);
     }

    public static Drawable getDrawable(Context context, int resId, int dp) {
        // Square bounds: the same dp value is used for width and height.
        return getDrawable(context, resId, dp, dp);
    }

    /**
     * タイポグラフィに対応する描画リソースの取得.
     * @param context コンテキスト
     * @param resId リソースID
     * @param widthDp リソースサイズ(w)[dp]
     * @param heightDp リソースサイズ(h)[dp]
     * @return Drawableリソース
     */
    public static Drawable getDrawable(Context context, int resId, int widthDp, int heightDp) {
        Drawable dr = getDrawable(context, resId);
        // Bounds are set only when a drawable came back, so a null result is passed through to the
        // caller.
        if (dr != null) {
            float density = context.getResources().getDisplayMetrics().scaledDensity;
            // Bounds are in pixels from the origin, as needed by View.setCompoundDrawables, which
            // draws a drawable at its bounds without sizing it.
            dr.setBounds(0, 0, (int) (widthDp * density), (int) (heightDp * density));
        }
        return dr;
    }

    private static Drawable getDrawable(Context context, int resId) {
         return ContextCompat.getDrawable(context, resId);
    }

    /**
     * 描画リソースIDの取得（プロジェクトごとのカスタム画像に対応）.
     * @param context コンテキスト
     * @param drawableName リソース名
     * @return リソースID
     */
    public static int getDrawableResourceId(Context context, String drawableName) {
        // getIdentifier returns 0 when no drawable of that name exists in this app's package, so
        // callers must check for 0 before using the ID.
        return context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
    }

    /**
     * ステータスバーの高さを取得.
     * @param context コンテキスト
     * @return 高さ
     */
    public static int getStatusBarHeight(Context context) {
        int statusBarHeight = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // The id is 0 when the platform defines no such dimen, and the height then stays 0.
        if (resourceId > 0) {
            statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    /**
     * 他乗換アプリがデバイスにインストール済みかどうか.
     * @param context コンテキスト
     * @return 他乗換アプリがインストール済みかどうか
     */
    public static boolean isOtherDraralorAppInstalled(Context context) {
        for (String app : DRARALOR_APPS) {
            // Returns on the first installed match; the list order only affects how many lookups
            // run.
            if (isAppInstalled(context, app)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 他アプリのインストール確認.
     * @param context コンテキスト
     * @param packageName 他アプリのパッケージ名
     * @return アプリのインストール有無
     */
    private static boolean isAppInstalled(Context context, String packageName) {
        try {
            // getApplicationInfo throws NameNotFoundException for an absent package, and the catch
            // below turns that, or any other exception, into false.
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
