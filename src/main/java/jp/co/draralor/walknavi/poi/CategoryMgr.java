/*
 * Builds and holds the process-wide list of spot categories and map info-pin drawables, which the
 * category dialog edits and other code queries. init must run first: it reads the saved visibility
 * flags and saved order, puts the categories in that order, and resolves each category's icon and
 * search-button drawables. Both lists are static and built only while null, so later calls keep
 * any edits. The adapter reorders and toggles entries in place, and categoryDispArray and
 * categoryOrderToString turn the current state back into the saved format.
 */
package jp.co.draralor.walknavi.poi;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.draralor.common.utils.ContextUtils;
import jp.co.draralor.common.utils.LogEx;
import jp.co.draralor.libs.poi.PoiLib;
import jp.co.draralor.walknavi.settings.AppPrefFile;
import jp.co.draralor.walknavi.vmap.R;

public class CategoryMgr {
	/**
	 * Fixed slots at the front of the info-pin array from getInfoPinResourceIds; scanned pins
	 * start at FIXED_CAT_CNT.
	 */
	private static final int FIXED_CAT_DIST_BASE = 0;
	private static final int FIXED_CAT_GENERAL = 1;
	private static final int FIXED_CAT_STATION = 2;
	private static final int FIXED_CAT_BUSSTOP = 3;
	private static final int FIXED_CAT_UNDEF_SPOT = 4;
	private static final int FIXED_CAT_CNT = 5;
	private static List<SpotCategory> categoryList;
	private static List<Pin> pinList;


	public static void init(Context context){
		if (categoryList == null) {
			categoryList = new ArrayList<>();

			// Holds each category's position in PoiLib.CATEGORY_LIST (defidx), so visibility can
			// later be written back to the same slot whatever the display order.
			class CatVisInfo {
				int defidx;
				int code;
				boolean visible;
				CatVisInfo(int idx, int cd, boolean vis){
					defidx = idx;
					code = cd;
					visible = vis;
				}
			}
			CatVisInfo[] catVisInfo = new CatVisInfo[PoiLib.CATEGORY_LIST.length];
			boolean[] disps = AppPrefFile.getCategoryDisp();
			for (int i = 0; i < PoiLib.CATEGORY_LIST.length; i++) {
				catVisInfo[i] = new CatVisInfo(i, PoiLib.CATEGORY_LIST[i], disps[i]);
			}
			try {
				// 保存された並び順に従って先頭から並べ替える
				String[] orders = AppPrefFile.getCategoryOrder().split(",", -1);
				int n = 0;
				// For each saved code, the matching entry is swapped into slot n. With codes
				// [100,200,300] and saved "300,100": 300 moves to 0 giving [300,200,100], then 100
				// moves to 1 giving [300,100,200]. Unknown or repeated codes match nothing from n
				// onward and are skipped. Unlisted codes stay behind in swap-shuffled order. A
				// parse failure ends the loop and keeps the order built so far.
				for (String s : orders) {
					int code = Integer.parseInt(s);
					for (int i = n; i < catVisInfo.length; i++) {
						if (catVisInfo[i].code == code) {
							CatVisInfo tmp = catVisInfo[n];
							catVisInfo[n] = catVisInfo[i];
							catVisInfo[i] = tmp;
							n++;
							break;
						}
					}
				}
			} catch (Exception ignore) {
			}

			try {
				for (CatVisInfo v : catVisInfo) {
					// A failure for one category drops only that category, so the list can be
					// shorter than CATEGORY_LIST.
					try {
						int iconResId = ContextUtils.getDrawableResourceId(context, String.format("sgr_style01_sgr_%03d", v.code));
						int searchBtnResId = ContextUtils.getDrawableResourceId(context, String.format("sgr_style01_sgr_%03d_btn", v.code));

						String catname = PoiLib.getCategoryMenuName(v.code);
						SpotCategory category = new SpotCategory(v.code, iconResId, searchBtnResId, catname, v.defidx, v.visible);
						categoryList.add(category);
					} catch (Exception e) {
						// リソースが存在しない場合は表示しない（エラーログ）
						LogEx.putAppErrorLogF("CategoryMgr.init: %s", e.toString());

					}
				}
			} catch (Exception ignore) {
			}
		}
		if (pinList == null) {
			pinList = new ArrayList<>();
			// Probes pin drawables numbered 001 to 998 and keeps only those whose lookup gives a
			// non-zero id. Their order sets the pin numbers that getInfoPinNo returns.
			for (int i = 1; i < 999; i++) {
				int n = ContextUtils.getDrawableResourceId(context, String.format("mappoint_style01_map_infopin_%03d", i));
				if (n != 0) pinList.add(new Pin(i, n));
			}
		}
	}

	public static List<SpotCategory> getCategoryList(){
		return categoryList;
	}
	public static int getListCount(){
		return categoryList.size();
	}
	public static SpotCategory getCategoryByIndex(int index){
		return index < categoryList.size() ? categoryList.get(index) : null;
	}
	public static int getCategoryID(int index) {
		return index < categoryList.size() ? categoryList.get(index).getCategoryCode() : -1;
	}
	public static String getCategoryName(int index) {
		return index < categoryList.size() ? categoryList.get(index).getCategoryName() : "";
	}
	/**
	 * Gives comma-joined codes in display order with the last comma removed, the format that init
	 * splits.
	 */
	protected static String categoryOrderToString(){
		StringBuilder sb = new StringBuilder();
		for (SpotCategory c : categoryList) {
			sb.append(c.categoryCode).append(",");
		}
		sb.deleteCharAt(sb.lastIndexOf(","));
		return sb.toString();
	}
	/**
	 * Indexed by defaultIndex so the array keeps CATEGORY_LIST order, matching how init reads
	 * disps[i].
	 */
	protected static boolean[] categoryDispArray(){
		boolean dst[] = new boolean[PoiLib.CATEGORY_LIST.length];
		for (SpotCategory c : categoryList) {
			dst[c.defaultIndex] = c.visible;
		}
		return dst;
	}

	/**
	 * Only b is range-checked, so moving the first item up or the last item down does nothing.
	 */
	public static void switchCategory(int a, int b) {
		if (b < 0) return;
		if (b > getListCount() - 1) return;

		Collections.swap(categoryList, a, b);
	}

	public static int[] getInfoPinResourceIds(){
		int count = pinList.size();
		int[] res = new int[FIXED_CAT_CNT + count];
		res[FIXED_CAT_DIST_BASE] = R.drawable.mappoint_style01_dist_base;
		res[FIXED_CAT_GENERAL] = R.drawable.mappoint_style01_map_infopin_general;
		res[FIXED_CAT_STATION] = R.drawable.mappoint_style01_map_infopin_sta;
		res[FIXED_CAT_BUSSTOP] = R.drawable.mappoint_style01_map_infopin_bus;
		res[FIXED_CAT_UNDEF_SPOT] = R.drawable.mappoint_style01_map_infopin_undef;
		for (int i = 0; i < count; i++) {
			res[FIXED_CAT_CNT + i] = pinList.get(i).pinResourceID;
		}
		return res;
	}
	/**
	 * Returns an index into the array from getInfoPinResourceIds. An exact pin code is tried
	 * first, then the code rounded down to hundreds, and the rounded match wins. With pins 1234
	 * and 1200 both present, 1234 gives the 1200 pin. With neither present, the result is
	 * FIXED_CAT_GENERAL.
	 */
	public static int getInfoPinNo(int cd){
		// 固定カテゴリ（距離基点・バス停・駅）
		if (cd == 10){
			return FIXED_CAT_DIST_BASE;
		}
		if (cd == 3) return FIXED_CAT_BUSSTOP;
		if (cd == 2) return FIXED_CAT_STATION;
		int pinno = 1;
		final int pinCount = pinList.size();
		for (int i = 0; i < pinCount; i++) {
			if (pinList.get(i).categoryCode == cd) {
				pinno = i + FIXED_CAT_CNT;
				break;
			}
		}
		cd = (cd / 100) * 100;
		for (int i = 0; i < pinCount; i++) {
			if (pinList.get(i).categoryCode == cd) {
				return i + FIXED_CAT_CNT;
			}
		}
		return pinno;
	}
	public static int getDefaultInfoPinNo(){
		return FIXED_CAT_GENERAL;
	}
	/**
	 * Like getInfoPinNo, a category matching the hundred-rounded code overrides an exact match. If
	 * neither matches, the generic spot icon is returned.
	 */
	public static int getCategoryIcon(int cd){
		int res = R.drawable.sgr_style01_sgr_spot;
		for (SpotCategory c : categoryList) {
			if (c.categoryCode == cd) {
				res = c.categoryResId;
				break;
			}
		}
		cd = (cd / 100) * 100;
		for (SpotCategory c : categoryList) {
			if (c.categoryCode == cd) {
				res = c.categoryResId;
				break;
			}
		}
		return res;
	}

	static class Pin {
		int categoryCode;
		int pinResourceID;
		Pin(int code, int drawableID){
			categoryCode = code;
			pinResourceID = drawableID;
		}
	}
}
