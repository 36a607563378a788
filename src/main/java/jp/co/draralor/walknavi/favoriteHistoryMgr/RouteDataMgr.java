/*
 * Keeps a most-recent-first list of route searches (history and favorites) in one static list and
 * mirrors it to a tab-separated index file, with each route response body stored in its own
 * prefixed file in the data directory. init must run first: it sets the limits and directory,
 * loads the index (rewriting it if any line used an older format) and deletes route files that no
 * record names. Finding or adding a route moves its record to the front, and when history is full
 * the oldest non-favorite records are dropped from the tail. Each change ends with writeIndex
 * rewriting the whole file, sometimes from a background thread.
 */
package jp.co.draralor.walknavi.favoriteHistoryMgr;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.draralor.common.LatLon;
import jp.co.draralor.common.PointInfo;
import jp.co.draralor.common.models.RouteDataFileInfo;
import jp.co.draralor.common.utils.TextUtils;
import jp.co.draralor.libs.comm.Argv;
import jp.co.draralor.libs.comm.FileUtils;
import jp.co.draralor.libs.poi.PoiLib;
import jp.co.draralor.walknavi.AppCmm;
import jp.co.draralor.walknavi.StateMgr;
import jp.co.draralor.walknavi.cloudFavorites.CloudFavoritesMgr;

public class RouteDataMgr {
	private static String dataDir;
	/**
	 * Loops here iterate over a snapshot, so changes made by the worker threads in addData and
	 * addDataForce cannot break an iteration in progress; clearRouteHistory replaces the whole
	 * list rather than editing it.
	 */
	private static CopyOnWriteArrayList<RouteDataFileInfo> fileList = new CopyOnWriteArrayList<>();

	private static final String INDEX_NAME = "index.dat";
	private static final String TRT_PREFIX = "trt_";
	private static final String WRT_PREFIX = "wrt_";
	private static final String DATA_EXT = ".dat";
	/**
	 * Written as the first field of every index line; parseIndexFrom reads versions 0 to 3 and
	 * marks older lines for rewriting in this format.
	 */
	private static int DATA_VER = 3;
	private static String VAL_SEP = "\t";
	private static int MAX_FAV_COUNT  = 10;
	private static int MAX_HIST_COUNT = 10;

	/**
	 * Set by parseIndexFrom when it reads an older-format line, so that loadIndex rewrites the
	 * file once and then clears it.
	 */
	private static boolean indexUpdated = false;

	public static void init(String newDataDir, int newMaxHist, int newMaxFav) {
		MAX_HIST_COUNT = newMaxHist;
		MAX_FAV_COUNT  = newMaxFav;
		dataDir = newDataDir;
		FileUtils.makeDirs(dataDir);
		loadIndex();
		deleteUnusedFiles();
	}

	public static RouteDataFileInfo[] getRouteDataArray(boolean favOnly) {
		RouteDataFileInfo[] ret = null;
		// The array is sized by a separate favorite count taken before the loop, so it matches the
		// number of records the loop copies.
		ret = new RouteDataFileInfo[favOnly ? getFavCount() : fileList.size()];
		int index = 0;
		for (RouteDataFileInfo ri : fileList) {
			if (favOnly) {
				if (!ri.favFlag) {
					continue;
				}
			}
			ret[index] = ri;
			index++;
		}
		return ret;
	}

	public static RouteDataFileInfo[] getHistoryRoutes() {
		List<RouteDataFileInfo> histories = new ArrayList<>();
		for (RouteDataFileInfo ri : fileList) {
			// A record counts as history once addData has stored transit route data for it,
			// because that step fills searchedDatetime.
			if (!ri.searchedDatetime.isEmpty()) {
				histories.add(ri);
			}
		}
		return histories.toArray(new RouteDataFileInfo[0]);
	}

	public static RouteDataFileInfo[] getFavoriteRoutes() {
		List<RouteDataFileInfo> favorites = new ArrayList<>();
		for (RouteDataFileInfo ri : fileList) {
			if (ri.favFlag) {
				favorites.add(ri);
			}
		}
		return favorites.toArray(new RouteDataFileInfo[0]);
	}

	/**
	 * Only favorites survive; the dropped records' route files stay on disk until
	 * deleteUnusedFiles runs in the next init.
	 */
	public static void clearRouteHistory() {
		CopyOnWriteArrayList<RouteDataFileInfo> new_fileList
				= new CopyOnWriteArrayList<>();
		for (RouteDataFileInfo ri : fileList) {
			if (ri.favFlag) {
				new_fileList.add(ri);
			}
		}
		fileList = new_fileList;
		writeIndex();
	}

	public static void removeAll() {
		fileList.clear();
		writeIndex();
	}

	public static String getTransRouteData(RouteDataFileInfo ri) {
		// Records keep bare file names, so each read joins the name to dataDir; a missing file
		// yields null rather than a string.
		byte[] bytes = FileUtils.readData(dataDir + File.separator + ri.fnTrt);
		return bytes == null ? null : TextUtils.bytesToString(bytes, "UTF-8");
	}

	public static String getWalkRouteData(RouteDataFileInfo ri) {
		byte[] bytes = FileUtils.readData(dataDir + File.separator + ri.fnWrt);
		return bytes == null ? null : TextUtils.bytesToString(bytes, "UTF-8");
	}

	/**
	 * Finds or creates the record at once, which moves it to the front and may evict old history,
	 * then a worker thread names current-location points, writes the route files and rewrites the
	 * index. It returns true as soon as both points are non-null, before that thread finishes.
	 */
	public static boolean addData(
			final PointInfo frPoi, final PointInfo toPoi,
			final String resTransRouteData, final int fvTrt,
			final String resWalkRouteData, final String parameters) {
		boolean result = false;

		if (frPoi != null && toPoi != null) {
			final PointInfo fromPoint = PointInfo.copy(frPoi);
			final PointInfo toPoint = PointInfo.copy(toPoi);
			// 履歴/お気に入りはPOI種別が「現在位置」の場合は座標からポイント名を検索する
			final RouteDataFileInfo ri = findRouteFileInfo(fromPoint, toPoint, false, false);

			new Thread(new Runnable() {
				public void run() {
					if (fromPoint.isUserLoc()) {
						String resName = PoiLib.findPoiName(fromPoint.getLatLon());
						// Only the address is copied back to the caller's point, which is then
						// saved through StateMgr as the current search origin.
						fromPoint.setTypeAndName(6, resName);
						fromPoint.setAddress(resName);
						frPoi.setAddress(resName);
						StateMgr.saveSearchFrom(frPoi);
					}
					if (toPoint.isUserLoc()) {
						String resName = PoiLib.findPoiName(toPoint.getLatLon());
						toPoint.setTypeAndName(6, resName);
						toPoint.setAddress(resName);
						toPoi.setAddress(resName);
						StateMgr.saveSearchTo(toPoi);
					}

					if (resTransRouteData != null){
						// Each call writes a new time-named file; the file the record pointed to
						// before is left unreferenced and is deleted by deleteUnusedFiles on the
						// next init.
						String fn = FileUtils.getDateTimeFileName(dataDir, TRT_PREFIX, DATA_EXT);
						FileUtils.writeData(fn, TextUtils.stringToBytes(resTransRouteData, "UTF-8"));
						ri.fnTrt = new File(fn).getName();
						// A value of -1 keeps the record's existing version number.
						if (fvTrt != -1) {
							ri.fvTrt = fvTrt;
						}
						ri.searchParameters = parameters;
						ri.searchedDatetime = parseTextSearchedDatetime(resTransRouteData);
					}
					if (resWalkRouteData != null) {
						String fn = FileUtils.getDateTimeFileName(dataDir, WRT_PREFIX, DATA_EXT);
						FileUtils.writeData(fn, TextUtils.stringToBytes(resWalkRouteData, "UTF-8"));
						ri.fnWrt = new File(fn).getName();
					}
					writeIndex();
				}
			}).start();
			result = true;
		}

		return result;
	}

	/**
	 * Passes force so that no history is evicted and a record is always created when none matches.
	 * The index is written first; only when either endpoint lacks coordinates does it return true
	 * and start a thread that resolves both points and writes the index again.
	 */
	public static boolean addDataForce(
			final PointInfo fromPoi, final PointInfo toPoi,
			final boolean favFlag, final int cloudId) {
		boolean result = false;
		if (fromPoi != null && toPoi != null) {
			final RouteDataFileInfo ri = findRouteFileInfo(PointInfo.copy(fromPoi), PointInfo.copy(toPoi), favFlag, true);
			ri.favFlag = favFlag;
			ri.setCloudId(cloudId);
			writeIndex();
			if (ri.frPoi.getLatLon() == null || ri.toPoi.getLatLon() == null) {
				result = true;
			}
			if (result) {
				new Thread(new Runnable() {
					public void run() {
						ri.frPoi = AppCmm.updatePointInfo(ri.frPoi);
						ri.toPoi = AppCmm.updatePointInfo(ri.toPoi);
						writeIndex();
					}
				}).start();
			}
		}
		return result;
	}

	public static int getFavCount() {
		int ret = 0;
		for (RouteDataFileInfo ri : fileList) {
			if (ri.favFlag) {
				ret++;
			}
		}
		return ret;
	}

	public static boolean isFavFull() {
		// For example, with a limit of 10 and 10 favorites the remainder is 0, so the list is
		// full; lowering the limit in init can make the remainder negative.
		return getRemainingFavCount() <= 0;
	}

	public static int getRemainingFavCount(){
		return MAX_FAV_COUNT - getFavCount();
	}

	/**
	 * An end matches when its node strings are equal or its stored coordinates equal the given
	 * ones. With no match and a history limit of 10, a list of 12 records (2 favorites) gives rest
	 * = 10 - 10 = 0, so the tail scan removes the oldest non-favorite, rest becomes 1, and the new
	 * record is put at the front. Without force, a full favorite list returns null.
	 */
	private static RouteDataFileInfo findRouteFileInfo(PointInfo from, PointInfo to, boolean favFlag, boolean force) {
		RouteDataFileInfo result = null;
		String fromStr = from.toNodeString();
		String toStr = to.toNodeString();
		for (RouteDataFileInfo ri : fileList) {
			boolean frOk = ri.frPoi.toNodeString().equals(fromStr) ||
					ri.frPoi.getLatLon() != null && ri.frPoi.getLatLon().equals(from.getLatLon());
			boolean toOk = ri.toPoi.toNodeString().equals(toStr) ||
					ri.toPoi.getLatLon() != null && ri.toPoi.getLatLon().equals(to.getLatLon());
			if (frOk && toOk) {
				result = ri;
				fileList.remove(result);
				fileList.add(0, result);
				break;
			}
		}
		if (result == null) {
			int maxItem = favFlag ? MAX_FAV_COUNT : MAX_HIST_COUNT;
			int rest = maxItem - (favFlag ? getFavCount() :
					fileList.size() - getFavCount());
			if (!favFlag && rest <= 0 && !force) {
				// お気に入りでないデータのうち古い順に削除
				for (int i = fileList.size() - 1; i >= 0; i--) {
					RouteDataFileInfo rInfo = fileList.get(i);
					if (!rInfo.favFlag) {
						fileList.remove(i);
						if (++rest > 0) {
							break; //空きができたらぬける
						}
					}
				}
			}
			if (rest > 0 || force) {
				result = new RouteDataFileInfo(from, to);
				fileList.add(0, result);
			}
		}
		return result;
	}

	/**
	 * Commas inside the code and name become underscores so that strToPoi always gets six fields
	 * back; missing coordinates are written as 0,0 and come back as a LatLon of (0,0), not null.
	 */
	private static String poiToStr(PointInfo poi) {
		String ret = poi.getPoiCode().replaceAll(",", "_");
		ret += "," + poi.getPoiCategoryCode();
		ret += "," + poi.getType();
		ret += "," + poi.getNameOrg().replaceAll(",", "_");

		return poi.getLatLon() != null ?
				ret + "," + poi.getLatLon().mslat() + "," + poi.getLatLon().mslon()
				: ret + ",0,0";
	}

	private static PointInfo strToPoi(String str) {
		PointInfo result = new PointInfo();
		// The -1 limit keeps empty fields, so indexes stay fixed; any missing or non-numeric field
		// returns null, and parseIndexFrom then drops the line. A type of 7 is read back as 6.
		String[] vals = str.split(",", -1);
		try {
			result.setPoiCode(vals[0]);
			result.setPoiCategoryCode(Integer.parseInt(vals[1]));
			result.setTypeAndName(Integer.parseInt(vals[2]), vals[3]);
			result.setLatLon(new LatLon(
					Integer.parseInt(vals[4]), Integer.parseInt(vals[5])));
			if (result.getType() == 7) {
				result.setType(6);
			}
		} catch (Exception ex) {
			result = null;
		}
		return result;
	}

	/**
	 * Synchronized because the UI thread and worker threads both call it; the field order here
	 * must match the version-3 branch of parseIndexFrom.
	 */
	private static synchronized void writeIndex() {
		String tmp = "";
		for (RouteDataFileInfo ri : fileList) {
			tmp += DATA_VER + VAL_SEP +
					ri.fnTrt + VAL_SEP +
					ri.fvTrt + VAL_SEP +
					ri.fnWrt + VAL_SEP +
					poiToStr(ri.frPoi) + VAL_SEP +
					poiToStr(ri.toPoi) + VAL_SEP +
					ri.searchParameters + VAL_SEP +
					ri.searchedDatetime + VAL_SEP +
					(ri.favFlag ? "Y" : "N") + VAL_SEP +
					ri.routeNo + "\n";
		}
		byte[] data = TextUtils.stringToBytes(tmp, "UTF-8");
		FileUtils.writeData(dataDir + INDEX_NAME, data);
	}

	/**
	 * When the file is missing the in-memory list is left as it is.
	 */
	private static void loadIndex() {
		byte[] data = FileUtils.readData(dataDir + INDEX_NAME);
		if (data == null) {
			return ;
		}
		fileList.clear();

		String vers = TextUtils.bytesToString(data, "UTF-8");
		String[] lines = vers.split("\n");
		for (String line : lines) {
			RouteDataFileInfo ri = parseIndexFrom(line);
			if (ri != null) {
				fileList.add(ri);
			}
		}

		if (indexUpdated) {
			writeIndex();
			indexUpdated = false;
		}
	}

	/**
	 * The version branches run in sequence, so a version 0 or 1 line with nine or more fields is
	 * read again by the version-2 branch. Version-2 lines get their date and time by reading their
	 * transit route file. A version above 3, or too few fields, leaves the points null and the
	 * line is skipped; fields that are absent default to 53 for the response version and 1 for
	 * routeNo.
	 */
	private static RouteDataFileInfo parseIndexFrom(String line) {
		String fn_trt = "";
		int fresp_ver = 53;
		String fn_wrt = "";
		PointInfo fr_poi = null, to_poi = null;
		String param = "";
		String datetime = "";
		boolean favFlag = false;
		int routeNo = 1;

		Argv argv = new Argv(line, VAL_SEP, "");
		int ver = argv.getInt(0, -1);
		if (ver < 0) {
			return null;
		}

		if (ver <= 1 && argv.getCount() >= 7) {
			// ver0 ~ ver1
			fn_trt = argv.get(1);
			fn_wrt = argv.get(2);
			fr_poi = strToPoi(argv.get(3));
			to_poi = strToPoi(argv.get(4));
			favFlag= argv.get(5).equals("Y");
			routeNo= argv.getInt(6, 1);

			indexUpdated = true;
		}
		if (ver <= 2 && argv.getCount() >= 9) {
			// ver2
			fn_trt = argv.get(1);
			fresp_ver = argv.getInt(2);
			fn_wrt = argv.get(3);
			fr_poi = strToPoi(argv.get(4));
			to_poi = strToPoi(argv.get(5));
			param = argv.get(6);
			datetime = parseFileSearchedDatetime(fn_trt);
			favFlag= argv.get(7).equals("Y");
			routeNo= argv.getInt(8, 1);

			indexUpdated = true;
		}
		if (ver == DATA_VER && argv.getCount() >= 10) {
			// ver3
			fn_trt = argv.get(1);
			fresp_ver = argv.getInt(2);
			fn_wrt = argv.get(3);
			fr_poi = strToPoi(argv.get(4));
			to_poi = strToPoi(argv.get(5));
			param = argv.get(6);
			datetime = argv.get(7);
			favFlag = argv.get(8).equals("Y");
			routeNo= argv.getInt(9, 1);
		}

		if (fr_poi == null || to_poi == null) {
			return null;
		}

		RouteDataFileInfo ri = new RouteDataFileInfo(fr_poi, to_poi);
		ri.fnTrt = fn_trt;
		ri.fvTrt = fresp_ver;
		ri.fnWrt = fn_wrt;
		ri.searchParameters = param;
		ri.searchedDatetime = datetime;
		ri.favFlag = favFlag;
		ri.routeNo = routeNo;

		return ri;
	}

	private static String parseFileSearchedDatetime(String fn_trt) {
		if (fn_trt.equals("")) return "";
		byte[] bytes = FileUtils.readData(dataDir + File.separator + fn_trt);
		if (bytes == null) return "";
		return parseTextSearchedDatetime(TextUtils.bytesToString(bytes));
	}

	/**
	 * Uses fields 6 to 8 of the response's third line: "12345678" becomes "1234-56-78", "0930"
	 * becomes "09:30", and the place field is appended after a comma.
	 */
	private static String parseTextSearchedDatetime(String routeData) {
		// ヘッダ行のデータ部を parse して日時データを表示用に整形したものを返す
		String[] cs = routeData.split("\n")[2].split(",");
		String datebuf = cs[6], timebuf = cs[7], reqPlace = cs[8];
		String dateFmt = String.format("%s-%s-%s", datebuf.substring(0, 4), datebuf.substring(4, 6), datebuf.substring(6));
		String timeFmt = String.format("%s:%s", timebuf.substring(0, 2), timebuf.substring(2));
		return String.format("%s %s,%s", dateFmt, timeFmt, reqPlace);
	}

	/**
	 * Only files with the trt_ or wrt_ prefix are considered, so the index and its backup are
	 * never removed.
	 */
	private static void deleteUnusedFiles() {
		File[] files = new File(dataDir).listFiles();
		if (files != null) {
			for (File file : files) {
				String name = file.getName();
				if (name.startsWith(TRT_PREFIX) || name.startsWith(WRT_PREFIX)) {
					boolean found = false;
					for (RouteDataFileInfo ri : fileList) {
						if (ri.fnTrt != null && ri.fnTrt.equals(name) ||
								ri.fnWrt != null && ri.fnWrt.equals(name)) {
							found = true;
							break;
						}
					}
					if (!found) {
						file.delete();
					}
				}
			}
		}
	}

	/**
	 * Adding to a full list returns without any change; removing is always allowed. The index is
	 * written before the cloud copy is updated.
	 */
	public static void setFavFlag(RouteDataFileInfo ri, boolean favFlag) {
		if (favFlag && isFavFull()) {
			return;
		}

		ri.favFlag = favFlag;
		writeIndex();

		if (favFlag)
			CloudFavoritesMgr.addFavRoute(ri);
		else
			CloudFavoritesMgr.removeFavRoute(ri);
	}

	/**
	 * Matches by name instead of node string; for a current-location point that has an address,
	 * the address is compared, since addData stores that resolved name. Only the first match gets
	 * routeNo; false means the list is full or no record matched.
	 */
	public static boolean setFavFlag(PointInfo from, PointInfo to, boolean favFlag, int routeNo) {
		if (favFlag && isFavFull()) {
			return false;
		}
		String cmpName_from = "";
		if (from.isUserLoc()
				&& !from.getAddress().equals("")) {
			cmpName_from = from.getAddress();
		}
		else{
			cmpName_from = from.getName();
		}
		String cmpName_to = "";
		if (to.isUserLoc()
				&& !to.getAddress().equals("")) {
			cmpName_to = to.getAddress();
		}
		else{
			cmpName_to = to.getName();
		}
		for(RouteDataFileInfo ri : fileList){
			if(ri.frPoi.getName().equals(cmpName_from) && ri.toPoi.getName().equals(cmpName_to)){
				ri.routeNo = routeNo;
				setFavFlag(ri, favFlag);
				return true;
			}
		}
		return false;
	}

	public static void moveToHead(RouteDataFileInfo ri) {
		fileList.remove(ri);
		fileList.add(0, ri);
		writeIndex();
	}

	/**
	 * Copies the index to a file with a ".bk" suffix, which restoreIndex copies back.
	 */
	private static void backupIndex() {
		String fnIndex = dataDir + INDEX_NAME;
		FileUtils.writeData(fnIndex + ".bk", FileUtils.readData(fnIndex));
	}

	public static void restoreIndex() {
		String fnIndex = dataDir + INDEX_NAME;
		FileUtils.writeData(fnIndex, FileUtils.readData(fnIndex + ".bk"));
	}
}
