/*
 * Static pass-through layer that gives shared modules app services through one class. Location
 * queries and dialogs go to AppCmm, and status messages go to StatusMsg. The UUID comes from
 * AccountPreferences and the temp directory from DirEnv. Two static busy flags are set and cleared
 * by callers, and isBusy reports true while either is set.
 */
package jp.co.draralor.sharedModuleIF;

import jp.co.draralor.common.LatLon;
import jp.co.draralor.common.PointInfo;
import jp.co.draralor.libs.comm.StatusMsg;
import jp.co.draralor.walknavi.AppCmm;
import jp.co.draralor.walknavi.DirEnv;
import jp.co.draralor.walknavi.account.AccountPreferences;
import jp.co.draralor.walknavi.ui.TextFactory;

public class CommModuleIF
{
	public static LatLon getLatLngAtHomePosition()
	{
		return AppCmm.getLatLngAtHomePosition();
	}

	public static LatLon getSearchBaseLatLon()
	{
		// Returns the same home position as getLatLngAtHomePosition.
		return AppCmm.getLatLngAtHomePosition();
	}

	public static LatLon getUserLatLon()
	{
		return AppCmm.getUserLatLon();
	}

	public static PointInfo getUserLocPointInfo()
	{
		return AppCmm.getUserLocPointInfo();
	}

	/**
	 * Expects at least two comma-separated parts, e.g. "X,Y" becomes
	 * createSearchDatetime(activity, "X", "Y"). Input without a comma gives "", and parts after
	 * the second are ignored. A null param throws NullPointerException at split.
	 */
	public static String formatSearchedDatetime(String param)
	{
		String[] datetimes = param.split(",");
		if (datetimes.length < 2)
			return "";
		return TextFactory.createSearchDatetime(AppCmm.getActivity(), datetimes[0], datetimes[1]);
	}

	public static void showOkCancelDialog(String message,
			android.content.DialogInterface.OnClickListener okListener,
			android.content.DialogInterface.OnClickListener cancelListener)
	{
		AppCmm.showOkCancelDialog(message, okListener, cancelListener);
	}

	public static void showConfirmDialog(String message)
	{
		AppCmm.showConfirmDialog(message);
	}

	public static void putFlushMessage(int resid)
	{
		StatusMsg.putFlushMessage(resid);
	}

	public static void putMessage(String msg)
	{
		StatusMsg.putMessage(msg);
	}

	public static void putMessage(int resid)
	{
		StatusMsg.putMessage(resid);
	}

	public static void hideMessage(boolean hide)
	{
		StatusMsg.hideMessage(hide);
	}

	public static String getUUID()
	{
		return AccountPreferences.getLegacyUUID();
	}

	public static boolean hasWriteStoragePermission()
	{
		return AppCmm.hasWriteStoragePermission();
	}

	public static String getTempDir()
	{
		return DirEnv.getTempDir(AppCmm.getContext());
	}

	/**
	 * Nothing in this class resets either flag, so a caller that sets one must clear it or isBusy
	 * keeps returning true.
	 */
	private static boolean busyThreadFlag = false;

	private static boolean busyAnimationFlag = false;

	public static boolean isBusy()
	{
		return busyThreadFlag || busyAnimationFlag;
	}

	public static boolean isAnimationBusy()
	{
		return busyAnimationFlag;
	}

	public static void setThreadBusyFlag(boolean onoff)
	{
		busyThreadFlag = onoff;
	}

	public static void setAnimationBusyFlag(boolean onoff)
	{
		busyAnimationFlag = onoff;
	}
	
	/**
	 * Constant false, so caller code guarded by this check never runs.
	 */
	public static boolean isDebugBuild() {
		return false;
	}
}
