/*
 * Stores browsing history as JSON in history.txt under the given directory and renders it into a
 * bundled HTML page. The constructor loads the file, add puts a new entry first and rewrites the
 * file, clear empties it, and getHTML injects the JSON into the page template; joRoot is the one
 * in-memory copy they all share.
 */
package jp.co.draralor.walknavi.browser;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;

import jp.co.draralor.common.utils.TextUtils;
import jp.co.draralor.libs.comm.FileUtils;
import jp.co.draralor.libs.comm.RawRSUtils;
import jp.co.draralor.walknavi.vmap.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebHistoryMgr {
	private String dataFilename = "";
	private String jsArrayName = "history";
	private JSONObject joRoot = null;
	private String htmlSource = "";
	private int maxHist = 100;
	private HistData lastAdded = new HistData();

	/* コンストラクタ－ */
	public WebHistoryMgr(Context context, String dataDir) {
		dataFilename = dataDir + File.separator + "history.txt";
		joRoot = new JSONObject();
		// If the file is absent or fails to parse, joRoot stays the empty object made just above,
		// so history starts empty.
		byte[] data = FileUtils.readData(dataFilename);
		if (data != null) {
			try {
				String source = TextUtils.bytesToString(data, "UTF-8");
				joRoot = new JSONObject(source);
			} catch (Exception e) {
				Log.e("WebHistoryMgr", "EXCEPTION: " + e.toString());
			}
		}
		htmlSource = TextUtils.bytesToString(RawRSUtils.getBytes(context, R.raw.web_start), "UTF-8");
	}

	public void add(String url, String title) {
		Log.d("WebHistoryMgr", "add: " + url + " title:" + title);
		if (url == null || title == null) return;
		try {
			// A repeat of the immediately previous url and title is ignored; lastAdded lives only
			// in memory, so this check does not carry over to a new instance.
			if (lastAdded.url.equals(url) && lastAdded.title.equals(title)) {
				return;
			}
			lastAdded.url = url;
			lastAdded.title = title;

			JSONArray ja = new JSONArray();
			JSONObject jo = new JSONObject();
			jo.put("url", url);
			jo.put("title", title);
			ja.put(jo);
			int numHist = maxHist;

			try {
				// One slot is kept for the new entry: with maxHist 100, at most 99 older entries
				// follow it. Older entries with the same url are dropped, so a revisited page
				// moves to the top. When no array exists yet, getJSONArray throws and the empty
				// catch leaves only the new entry.
				--numHist;	// 追加するためone left!
				JSONArray jaOld = joRoot.getJSONArray(jsArrayName);
				for (int i = 0; i < jaOld.length(); ++i) {
					if (numHist <= 0) break;
					JSONObject joOld = jaOld.getJSONObject(i);
					String oldUrl = joOld.getString("url");
					if (!oldUrl.equals(url)) {
						ja.put(joOld);
						--numHist;
					}
				}
			} catch (Exception e) {
			}
			joRoot.put(jsArrayName, ja);

			// 保存
			saveToFile();
		} catch (Exception e) {
			Log.e("WebHistoryMgr", "EXCEPTION: " + e.toString());
		}
	}
	public void clear() {
		Log.d("WebHistoryMgr", "clear:");
		joRoot = new JSONObject();
		lastAdded = new HistData();

		// 保存
		saveToFile();
	}
	private void saveToFile() {
		// 保存
		byte[] data = TextUtils.stringToBytes(joRoot.toString(), "UTF-8");
		FileUtils.writeData(dataFilename, data);
	}
	public String getHTML() {
		String json = null;
		try {
			json = joRoot.toString();
		} catch (Exception e) {
			json = "{\"" + jsArrayName + "\":[]}";
		}
		// Uri.encode escapes quotes, dollar signs and backslashes, so the JSON cannot end the
		// JavaScript string early or be read as a group reference by replaceAll.
		String jsonAdd = "var histData=\"" + Uri.encode(json) + "\";";
		return htmlSource.replaceAll("var histData=\"[^\"]*\";", jsonAdd);
	}

	private class HistData {
		String url = "";
		String title = "";
	}
}
