/*
 * Opens WebActivity for a result, passing API URLs, the app version, the storage id, the user
 * position, log settings and directories as intent extras; the constructor launches it at once.
 */
package jp.co.draralor.walknavi.browser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import jp.co.draralor.libs.comm.AppUtils;
import jp.co.draralor.walknavi.AppCmm;
import jp.co.draralor.walknavi.Cfg;
import jp.co.draralor.walknavi.DirEnv;
import jp.co.draralor.walknavi.account.AccountPreferences;

public class Browser {


	public Browser(Context context, int openCode) {
		start(context, openCode);
	}


	/**
	 * The context must be an Activity, since it is cast to start the activity for a result;
	 * openCode comes back as the request code in that activity's result callback.
	 */
	public void start(Context context, int openCode) {
		Intent intent = new Intent(context, WebActivity.class);
		intent.putExtra("findAddrApi", Cfg.URL_FIND_ADDR_API);
		intent.putExtra("webSearchApi", Cfg.URL_WEB_SEARCH);
		intent.putExtra("startUrl", "");
		intent.putExtra("appVer", AppUtils.getAppVersionName(context));
		intent.putExtra("strg", AccountPreferences.getStorageId());
		intent.putExtra("userLat", AppCmm.getUserLatLon().mslat());
		intent.putExtra("userLon", AppCmm.getUserLatLon().mslon());
		intent.putExtra("histDir", DirEnv.getWebDataDir(AppCmm.getContext()));
		intent.putExtra("logTag", "WNAVI_WEB");
		intent.putExtra("logDebug", Cfg.bLogWeb[1]);
		intent.putExtra("logDetail", Cfg.bLogWeb[2]);
		intent.putExtra("histDir", DirEnv.getConfigDir(AppCmm.getContext()));
		((Activity) context).startActivityForResult(intent, openCode);
	}

}
