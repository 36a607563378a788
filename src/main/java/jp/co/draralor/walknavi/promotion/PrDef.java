/*
 * Downloads, caches and parses a tab-separated promotion definition, then fetches its cover and
 * item images into a local data directory. init refreshes the cached definition at most once per
 * calendar day, judged by the file's last-modified date. It then parses the file with loadDefFile,
 * and only when a complete block was accepted does it call downloadImageFiles. That method sets
 * loaded to true only when every required image is cached or downloaded. active is set while
 * parsing from the start and end times, and AppPr may clear it later.
 */
package jp.co.draralor.walknavi.promotion;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import jp.co.draralor.common.utils.HttpReceiver;
import jp.co.draralor.common.utils.LogEx;
import jp.co.draralor.common.utils.TextUtils;
import jp.co.draralor.libs.comm.Argv;
import jp.co.draralor.libs.comm.FileUtils;

public class PrDef {
	private static int logId;
	private String dirData = null;
	/**
	 * Stays false if the definition download fails, if no block is accepted, or if any required
	 * image cannot be obtained.
	 */
	private boolean loaded = false;

	private static final String DebugPrDefFileName = "app_pr_debug.dat";
	private static final String PrDefFileName = "app_pr.dat";
	/**
	 * Each keyword is matched against the first tab-separated field of a line.
	 */
	private static final String DEFINITION_START = "DEF_PR";
	private static final String DEFINITION_END = "DEF_PR_END";
	private static final String START = "PR_START";
	private static final String END = "PR_END";
	private static final String MIN_APP_VERSION = "MIN_APP_VERSION";
	private static final String MAX_PRESENTS = "NUM_PRESENT";
	private static final String ITEM = "ITEM";
	private static final String CHARGE_ITEM = "C_ITEM";

	private String prKey = null;
	private String prName = null;
	private Calendar tmStart = null;
	private Calendar tmEnd = null;
	private int minAppVersion = -1;
	private int maxPresent = 0;
	private PrItemData[] items = null;
	private PrItemData[] chargeItems = null;
	private boolean active = false;

	public String getPrKey() {
		return prKey;
	}

	public String getPrName() {
		return prName;
	}

	public Calendar getTmStart() {
		return tmStart;
	}

	public Calendar getTmEnd() {
		return tmEnd;
	}

	public int getMinAppVersion() {
		return minAppVersion;
	}

	public int getMaxPresent() {
		return maxPresent;
	}

	public PrItemData[] getItems() {
		return items;
	}

	public PrItemData[] getChargeItems() {
		return chargeItems;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public boolean hasData() {
		return prKey != null;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public static void setLogId(int logId) {
		PrDef.logId = logId;
	}

	public void init(String url, String dir, boolean debug) {
		dirData = dir;
		// PrItemData gets the same directory, so its absolute-name getters point at the files this
		// class writes.
		PrItemData.setDataDir(dirData);

		String f = (debug ? DebugPrDefFileName : PrDefFileName);
		String urlDef = url + f + "?tm=" + System.currentTimeMillis();	//キャッシュされると困るのでURLにタイムスタンプをつける

		String fullname = dir + File.separator + f;

		// d starts true, so a missing file is always fetched. An existing file is reused only when
		// its modified day matches today's in the default time zone, so a file written late
		// yesterday is fetched again this morning.
		boolean d = true;
		{
			// 対象ファイルが存在しない場合はダウンロードを試みる
			// その際、本日ダウンロードしたものでないか調べる
			File file = new File(fullname);
			if (file.exists()) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.JAPAN);
				String today = sdf.format(System.currentTimeMillis());
				String lastUpdate = sdf.format(file.lastModified());
				d = (!lastUpdate.equals(today));
			}
		}

		if (d) {
			HttpReceiver.ResultBytes res = HttpReceiver.getBytes(urlDef, "", 5000);
			// The code treats a status of 0 as success. On any other value init returns before
			// parsing, so even an older cached file is not loaded and loaded stays false.
			if (res.statusCode != 0) {
				return;
			}
			// Rewriting the file updates its modified time, so later init calls on the same day
			// skip the download.
			FileUtils.writeData(fullname, res.bytesResult);
		}

		loadDefFile(fullname);
		if (hasData()) {
			downloadImageFiles(url);
		}
	}

	/**
	 * A block runs from DEF_PR to DEF_PR_END and is checked only at its end. Each accepted block
	 * overwrites the fields, so when several blocks are accepted the last one wins. An exception
	 * stops parsing but keeps any block already accepted.
	 */
	private void loadDefFile(String fullname) {
		String prKeyWork = null;
		String prNameWork = null;
		Calendar tmStartWork = null;
		Calendar tmEndWork = null;
		int minAppVerWork = -1;
		int maxPresentWork = 0;
		ArrayList<PrItemData> itemsValue = new ArrayList<>();
		ArrayList<PrItemData> chargeItemsValue = new ArrayList<>();

		try {
			final String CHAR_TAB = "\t";
			byte[] data = FileUtils.readData(fullname);
			String[] lines = TextUtils.bytesToString(data, "UTF-8").split("\n");

			for (String line : lines) {
				String work = line.replaceAll(";.*$", "");	// コメントの削除
				Argv argv = new Argv(work, CHAR_TAB);

				// A first field that matches none of the keywords selects no case, so that line
				// has no effect.
				switch (argv.get(0)) {
				case DEFINITION_START:
					prKeyWork = argv.get(1);
					prNameWork = argv.get(2);

					// Per-block values are reset here, but minAppVerWork is not, so a block
					// without MIN_APP_VERSION keeps the value from an earlier block.
					itemsValue.clear();
					chargeItemsValue.clear();
					tmStartWork = null;
					tmEndWork = null;
					maxPresentWork = 0;
					break;
				case START:
					tmStartWork = getCalendar(argv.getInt(1), argv.getInt(2));
					break;
				case END:
					tmEndWork = getCalendar(argv.getInt(1), argv.getInt(2));
					break;
				case MIN_APP_VERSION:
					minAppVerWork = argv.getInt(1, -1);
					break;
				case MAX_PRESENTS:
					maxPresentWork = argv.getInt(1);
					break;
				case ITEM:
					{
						PrItemData item = new PrItemData(PrItemData.TYPE_ITEM, argv.get(1),
								argv.get(2), argv.get(3), argv.get(4));

						// Items whose key word is not recognised map to ITEM_ERROR and are
						// dropped.
						if (item.getItemKey() != PrItemData.ITEM_ERROR) {
							itemsValue.add(item);
						}
					}
					break;
				case CHARGE_ITEM:
					{
						PrItemData chargeItem = new PrItemData(PrItemData.TYPE_CHARGE_ITEM, argv.get(1),
								argv.get(2), argv.get(3), argv.get(4));

						if (chargeItem.getItemKey() != PrItemData.ITEM_ERROR) {
							chargeItemsValue.add(chargeItem);
						}
					}
					break;
				case DEFINITION_END:
					{
						// 必須のデータが欠けていないかチェック
						boolean available = checkValues(prKeyWork, prNameWork, tmStartWork, tmEndWork, maxPresentWork);

						if (available) {
							// An otherwise valid block is still ignored unless it has at least one
							// ITEM. Its list of charge items may be empty.
							if (itemsValue.size() > 0) {
								prKey = prKeyWork;
								prName = prNameWork;
								tmStart = tmStartWork;
								tmEnd = tmEndWork;
								minAppVersion = minAppVerWork;
								maxPresent = maxPresentWork;
								items = itemsValue.toArray(new PrItemData[itemsValue.size()]);
								chargeItems = chargeItemsValue.toArray(new PrItemData[chargeItemsValue.size()]);

								Calendar now = Calendar.getInstance();
								// active is true only strictly between start and end, measured at
								// parse time.
								active = (tmStart.before(now) && now.before(tmEnd));
							}
						}
						LogEx.putLogF(logId, "pr_def: key=%s avail=%b", prKeyWork, available);

						// Only the key is cleared, so a second DEF_PR_END without a new DEF_PR
						// fails checkValues.
						prKeyWork = null;
					}
					break;
				}
			}
		} catch (Exception e) {
			LogEx.putAppErrorLogF("ERROR: load prDef %s", e.toString());
		}
	}

	/**
	 * ymd packs year*10000+month*100+day and hm packs hour*100+minute, so an hm of 1830 gives
	 * 18:30. The month is decremented because Calendar months start at zero. Seconds and
	 * milliseconds keep the current time's values.
	 */
	private Calendar getCalendar(int ymd, int hm) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(ymd / 10000, ymd / 100 % 100 - 1, ymd % 100, hm / 100, hm % 100);
		return calendar;
	}

	private boolean checkValues(String prKey, String prName,
								Calendar tmStart, Calendar tmEnd, int maxPresent) {
		// Besides the required fields being present, the start time must already have passed and
		// maxPresent must be positive.
		return (prKey != null && prName != null && tmStart != null && tmEnd != null &&
				maxPresent > 0 && System.currentTimeMillis() >= tmStart.getTimeInMillis());
	}

	/**
	 * The key is lower-cased here and in downloadImageFiles, so the local name and the remote
	 * folder follow the same key.
	 */
	public String getCoverFullFileName() {
		return dirData + File.separator + "cover_" + prKey.toLowerCase() + ".png";
	}

	public String getCoverEndFullFileName() {
		return dirData + File.separator + "cover_end_" + prKey.toLowerCase() + ".png";
	}

	public String getImageFullFileName(String fname) {
		return dirData + File.separator + fname;
	}

	/**
	 * Images are fetched one at a time in order, and the first failure stops with loaded false.
	 * Files already written stay cached, so a later init skips them.
	 */
	private void downloadImageFiles(String url) {
		final String urlPrDir = url + prKey.toLowerCase() + "/";

		{
			// カバーイメージ
			String f = "cover.png";
			if (!loadImageFile(urlPrDir + f, getCoverFullFileName())) {
				loaded = false;
				return;
			}
		}
		{
			// 終了後カバーイメージ
			String f = "cover_end.png";
			if (!loadImageFile(urlPrDir + f, getCoverEndFullFileName())) {
				loaded = false;
				return;
			}
		}
		// Item images come from a shared img folder rather than the promotion's own folder.
		String urlImgDir = url + "img/";
		for (PrItemData item : items) {
			String f = item.getIconFileName();
			if (f != null) {
				if (!loadImageFile(urlImgDir + f, getImageFullFileName(f))) {
					loaded = false;
					return;
				}
			}
			f = item.getDetailFileName();
			if (f != null) {
				if (!loadImageFile(urlImgDir + f, getImageFullFileName(f))) {
					loaded = false;
					return;
				}
			}
		}
		// Only charge-item icons are fetched. PrItemData returns an icon name only for FOOTER_PR
		// and never returns a detail name for charge items.
		for (PrItemData chargeItem : chargeItems) {
			String f = chargeItem.getIconFileName();
			if (f != null) {
				if (!loadImageFile(urlImgDir + f, getImageFullFileName(f))) {
					loaded = false;
					return;
				}
			}
		}

		loaded = true;
	}

	/**
	 * An existing file counts as success without any download, so a changed image on the server
	 * under the same name is not fetched again. Returns false on a non-zero status, an empty body
	 * or a failed write.
	 */
	private boolean loadImageFile(String url, String fullname) {
		boolean ret;
		File file = new File(fullname);
		boolean exist = file.exists();
		if (!exist) {
			HttpReceiver.ResultBytes res = HttpReceiver.getBytes(url, "", 5000);
			if (res.statusCode == 0) {
				if (res.bytesResult == null) {
					return false;
				}

				ret = FileUtils.writeData(fullname, res.bytesResult);
			} else {
				ret = false;
			}
		} else {
			ret = true;
		}
		LogEx.putLogF(logId, "pr_def: download image url=%s cache=%b ret=%b", url, exist, ret);
		return ret;
	}
}
