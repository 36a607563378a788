/*
 * Rewrites stored favorites and history once, based on the version the settings were last saved
 * under. If prevVer is below 4, favorites whose first field contains "R-" are dropped. If prevVer
 * is 5 or lower, a trailing "駅" is stripped from the name field of entries whose fourth field is
 * 2, in both history and favorites. Both steps run in that order when prevVer is below 4, and
 * prevVer 6 or above changes nothing.
 */
package jp.co.draralor.walknavi.settings;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import jp.co.draralor.common.utils.LogEx;
import jp.co.draralor.libs.comm.Argv;

public class HotFix {
	/**
	 * The log id is set through setLogId and used when logging that the first step is applied.
	 */
	private static int logId = 0;
	public static void setLogId(int dbId) { logId = dbId; }
	public static void Update(Context context, int prevVer) {

		// HOTFIX for 20160418
		// Remove favorite routes ("R-") from the favorites
		if (prevVer < 4) {
			LogEx.putLogF(logId, "Applying hotfix: 20160418");
			String[] favorites = AppPrefFile.getFavoriteInfos();
			int historyCount = favorites.length;
			List<String> newFavorites = new ArrayList<>();
			for (String history : favorites) {
				Argv wArgv = new Argv(history, ",", "");
				String locationName = wArgv.get(0);
				if (!locationName.contains("R-")) {
					newFavorites.add(history);
				}
			}

			// The clear receives the count from before filtering, not the size of the new list.
			AppPrefFile.clearFavoriteInfos(historyCount);
			AppPrefFile.setFavoriteInfos(newFavorites.toArray(new String[newFavorites.size()]));
			AppPrefFile.saveSettings();
		}

		// Remove the "駅" in the station name
		if (prevVer <= 5) {
			// Pass 1 rewrites the history list and pass 2 rewrites the favorites list, each saved
			// back under its own setter.
			for (int i = 1; i <= 2; i++) {
				String[] arrHistory;
				if (i == 1) {
					arrHistory = AppPrefFile.getHistoryInfos();
				} else {
					arrHistory = AppPrefFile.getFavoriteInfos();
				}
				for (int j = 0; j < arrHistory.length; ++j) {
					Argv CArgv = new Argv(arrHistory[j], ",", "");
					int pointKind = CArgv.getInt(3);
					if (pointKind == 2) {
						String pointName = CArgv.get(2);
						if (pointName.endsWith("駅")) {
							pointName = pointName.substring(0, pointName.length() - 1);
							CArgv.set(2, pointName);
							arrHistory[j] = getCSV(CArgv);
						}
					}
				}

				if (i == 1) {
					AppPrefFile.setHistoryInfos(arrHistory);
				} else {
					AppPrefFile.setFavoriteInfos(arrHistory);
				}
			}
			AppPrefFile.saveSettings();
		}

 	}

	/**
	 * Rejoins the parsed fields with commas in order; fields a, b, c become "a,b,c".
	 */
	private static String getCSV(Argv CArgv) {
		String csv = CArgv.get(0);
		for(int i=1; i<CArgv.getCount(); i++) {
			csv += "," + CArgv.get(i);
		}

		return csv;
	}
}
