/*
 * Builds absolute directory paths for the app and creates each directory on first request. Log,
 * temp, config and time folders go through getDataDir, under external storage when it is mounted
 * (otherwise the internal files area) plus the "walknavi" base folder. The remaining folders go
 * through getCacheDataDir, directly under the cache directory with no base folder. Each returned
 * path has no trailing separator, so callers append File.separator before a file name.
 */
package jp.co.draralor.walknavi;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class DirEnv {
	public static String getLogDir(Context ctx) {
		return getDataDir(ctx, Cfg.FOLDER_LOG);
	}

	public static String getPoiDataDir(Context ctx) {
		return getCacheDataDir(ctx, Cfg.FOLDER_POI);
	}

	public static String getRouteDataDir(Context ctx) {
		return getCacheDataDir(ctx, Cfg.FOLDER_ROUTE);
	}

	public static String getWebDataDir(Context ctx) {
		return getCacheDataDir(ctx, Cfg.FOLDER_WEB);
	}

	public static String getTempDir(Context ctx) {
		return getDataDir(ctx, Cfg.FOLDER_TEMP);
	}

	public static String getConfigDir(Context ctx) {
		return getDataDir(ctx, Cfg.FOLDER_CONFIG);
	}
	
	public static String getAppPrDir(Context ctx) {
		return getCacheDataDir(ctx, Cfg.FOLDER_APPPR);
	}

	public static String getExtContentsDir(Context ctx) {
		return getCacheDataDir(ctx, Cfg.FOLDER_EXT_CONTENTS);
	}

	public static String getThemeDir(Context ctx) {
		return getCacheDataDir(ctx, Cfg.FOLDER_THEME);
	}

	/**
	 * Passing null returns the cache directory itself, which is the parent of the poi, route, web,
	 * apppr, ext_contents and theme folders.
	 */
	public static String getDataRootDir(Context ctx) {
		return getCacheDataDir(ctx, null);
	}

	public static String getTimeDir(Context ctx) {
		return getDataDir(ctx, Cfg.FOLDER_TIME);
	}
	
	/**
	 * For example, with storage mounted and dir "logs", the result is "<external
	 * root>/walknavi/logs"; with dir null it is "<root>/walknavi".
	 */
	private static String getDataDir(Context ctx, String dir) {
		String ret = null;
		// 外部ストレージがマウントされていればそこを、なければ内部ファイル領域を使用
		ret = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED) ?					
				Environment.getExternalStorageDirectory().getAbsolutePath() 
				: ctx.getFilesDir().getAbsolutePath();
		if (ret != null) {
			ret += File.separator + Cfg.FOLDER_BASE;
			if (dir != null) {
				ret += File.separator + dir;
			}
			File folder = new File(ret);
			if (!folder.exists()) {
				// mkdirs also creates any missing parents, so callers can write files into the
				// returned path right away.
				folder.mkdirs();
			}
		}
		return ret;
	}

	private static String getCacheDataDir(Context ctx, String dir) {
		String ret = null;
		File folder = null;
		// Cache paths skip FOLDER_BASE; for example "poi" becomes "<cache>/poi".
		ret = ctx.getCacheDir().getPath();
		if (ret != null) {
			if (dir != null) {
				ret += File.separator + dir;
			}
			folder = new File(ret);
			if (!folder.exists()) {
				folder.mkdirs();
			}
		}
		return ret;
	}
}
