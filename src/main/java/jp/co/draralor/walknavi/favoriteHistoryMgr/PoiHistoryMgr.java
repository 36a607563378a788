/*
 * Records recently selected points, newest first, in a static list. Each change is written back to
 * AppPrefFile as preference strings. init sets the cap from Cfg.MAX_HIST_POI and reloads the
 * stored list.
 */
package jp.co.draralor.walknavi.favoriteHistoryMgr;

import java.util.ArrayList;
import java.util.List;

import jp.co.draralor.common.PointInfo;
import jp.co.draralor.walknavi.Cfg;
import jp.co.draralor.walknavi.settings.AppPrefFile;

public class PoiHistoryMgr {
	static private List<PointInfo> poiList = new ArrayList<>();

	/**
	 * Default cap, used until init runs.
	 */
	static private int MAX_HIST_COUNT = 10;

	public static void init() {
		MAX_HIST_COUNT = Cfg.MAX_HIST_POI;
		loadHistoryInfos();
	}

	public static void addPoi(PointInfo pi) {
		if (pi == null)
			return;

		// skip user location, home (8) and office (9)
		if (pi.isUserLoc()
				|| pi.getType() == 8
				|| pi.getType() == 9) {
			return;
		}

		// Inserts at the front, then removes at most one older entry with the same ms lat/lon or
		// the same name. If the list then exceeds the cap, the oldest entry is dropped: 10 entries
		// with cap 10 and no duplicate become 11, then 10.
		poiList.add(0, pi);
		// Verify duplicate entries
		for (int i = 1; i < poiList.size(); i++) {
			PointInfo p = poiList.get(i);
			if ((p.getLatLon().mslat() == pi.getLatLon().mslat()
					&& p.getLatLon().mslon() == pi.getLatLon().mslon())
					|| p.getName().equals(pi.getName())) {
				poiList.remove(i);
				break;
			}
		}
		if (poiList.size() > MAX_HIST_COUNT) {
			poiList.remove(poiList.size() - 1);
		}
		setToAppPrefFile();
	}

	public static void clearHistory() {
		poiList.clear();
		setToAppPrefFile();
	}

	/**
	 * Returns a new array, but its elements are the same PointInfo objects held in the list.
	 */
	public static PointInfo[] getHistory() {
		int ln = 0;
		if (poiList != null) {
			ln = poiList.size();
		}
		PointInfo[] es = new PointInfo[ln];
		for (int i = 0; i < ln; i++) {
			es[i] = poiList.get(i);
		}
		return es;
	}

	public static void loadHistoryInfos() {
		poiList.clear();
		for (String info : AppPrefFile.getHistoryInfos()) {
			// Strings that do not convert (a null result) are skipped.
			PointInfo pi = PointInfo.createFromPreferenceString(info);
			if (pi != null)
				poiList.add(pi);
		}
	}

	public static void setToAppPrefFile() {
		String history[] = new String[poiList.size()];
		for (int i = 0; i < history.length; i++) {
			PointInfo pi = poiList.get(i);
			history[i] = pi.toPreferenceString();
		}
		AppPrefFile.saveHistoryInfos(history);
	}
}
