/*
 * Downloads the beacon list and stores it on the device. fetchBeaconList first makes sure
 * credentials exist and signs headers, unless the app is blocked, then builds the S3 URL and
 * requests it. On status 2000 it records server and client times and compares the reply's created
 * date with the stored one. It calls saveBeaconList only when the two dates differ, and stores the
 * new created date only after a save succeeds. saveBeaconList turns the data and tags arrays into
 * BeaconInfo objects and keeps two preference timestamps in step with the outcome.
 */
package jp.evvetro.android.obfuscated.api;

import android.content.Context;
import android.net.ParseException;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import jp.evvetro.android.obfuscated.db.BeaconRepository;
import jp.evvetro.android.obfuscated.db.BeaconStore;
import jp.evvetro.android.obfuscated.exception.ExceptionFormatter;
import jp.evvetro.android.obfuscated.json.JsonMapper;
import jp.evvetro.android.obfuscated.log.ErrorLogger;
import jp.evvetro.android.obfuscated.model.BeaconInfo;
import jp.evvetro.android.obfuscated.model.BeaconTagEntry;
import jp.evvetro.android.obfuscated.prefs.PreferenceStore;
import jp.evvetro.android.obfuscated.prefs.PreferenceWriter;
import jp.evvetro.android.obfuscated.network.UrlBuilder;
import jp.evvetro.android.obfuscated.util.AppStatus;
import jp.evvetro.android.obfuscated.util.CoordinateParser;
import jp.evvetro.android.obfuscated.util.DateUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BeaconListFetcher extends BaseRequest
{
	public BeaconListFetcher(Context context) {
		super(context);
	}

	/**
	 * Returns true only when BeaconStore.saveBeacons reports success. A parse error, a refused
	 * sync or a failed save all yield false.
	 */
	private static boolean saveBeaconList(HashMap<String, String> responseMap) {
		boolean result = false;
		
		try {
			ArrayList<BeaconInfo> list = new ArrayList<BeaconInfo>();
			
			final JSONArray dataJson = new JSONArray(responseMap.get("data"));
			final JSONArray tagsJson = new JSONArray(responseMap.get("tags"));
			
			HashMap<String, String> mapTag = new HashMap<String, String>();

			// The name lookup is built first, because each beacon's beacon_tags array holds only
			// tag ids.
			for (int i = 0; i < tagsJson.length(); i++) {
				//タグ名
				JSONObject tagJson = tagsJson.getJSONObject(i);
				mapTag.put(tagJson.getString("id"), tagJson.getString("name"));
			}

			for (int i = 0; i < dataJson.length(); i++) {
				JSONObject beaconJson = dataJson.getJSONObject(i);
				final String productNo = beaconJson.getString("product_no");
				JSONArray jArray = new JSONArray(beaconJson.getString("beacon_tags"));

				ArrayList<BeaconTagEntry> tag_list = new ArrayList<BeaconTagEntry>();
				
				// タグリスト ビーコンタグ
				for (int j = 0; j < jArray.length(); j++) {
					BeaconTagEntry tag = new BeaconTagEntry();
					tag.productNo = productNo;
					tag.tagId = (String) jArray.get(j);
					// An id that does not appear in the tags array gets a null tagName, but the
					// entry is still added.
					tag.tagName = (String) mapTag.get(jArray.get(j));
					tag.tagType = "p";
					tag_list.add(tag);
				}

				BeaconInfo beacon = new BeaconInfo();
				beacon.productNo = productNo;
				beacon.name = beaconJson.getString("name");
				beacon.latitude = CoordinateParser.parseCoordinate(beaconJson.getString("latitude"));
				beacon.longitude = CoordinateParser.parseCoordinate(beaconJson.getString("longitude"));
				beacon.property = beaconJson.getString("property");
				beacon.beaconKey = beaconJson.getString("beaconkey");
				beacon.hashKey = beaconJson.getString("hashkey");

				// The isNull check turns a JSON null into a Java null instead of reading it as a
				// string.
				if (beaconJson.isNull("beacon_date")) {
					beacon.beaconDate = null;
				} else {
					beacon.beaconDate = beaconJson.getString("beacon_date");
				}

				if (beaconJson.isNull("server_date")) {
					beacon.serverDate = null;
				} else {
					beacon.serverDate = beaconJson.getString("server_date");
				}

				beacon.tags = tag_list;

				list.add(beacon);
			}

			//ビーコンが保存してある場合
			if (BeaconStore.hasBeaconData(appContext)) {
				if (!BeaconStore.isBeaconSyncEnabled(appContext) || !BeaconRepository.hasTagType(appContext, "p")) {
					result = false;
					return result;
				}
			}
			
			result = BeaconStore.saveBeacons(appContext, list);

			// On success, db_save_date takes the current last_modified value. On failure,
			// last_modified is rolled back to db_save_date, so it again matches the last list that
			// was actually saved.
			if (result) {
				PreferenceWriter.putLongValue(appContext, "ppbeacon_list_db_save_date", PreferenceStore.getLong(appContext, "pp_logs_data", "ppbeacon_list_last_modified"));
			} else {
				PreferenceWriter.putLongValue(appContext, "ppbeacon_list_last_modified", PreferenceStore.getLong(appContext, "pp_logs_data", "ppbeacon_list_db_save_date"));
			}
		} catch (Exception e) {
			ErrorLogger.log(appContext, ExceptionFormatter.format(e));
			// A parse failure rolls back the same way as a failed save.
			PreferenceWriter.putLongValue(appContext, "ppbeacon_list_last_modified", PreferenceStore.getLong(appContext, "pp_logs_data", "ppbeacon_list_db_save_date"));
			result = false;
		}

		return result;

	}

	@Override
	protected final void buildUrl() {
		// Without an app key, requestUrl keeps its earlier value.
		if (appKey == null) {
			return;
		}
		
		requestUrl = UrlBuilder.getS3Url(appKey, "beacon", "ppbeacon_list.json.gz", uuid);
	}
	
	@Override
	protected final void buildRequestBody() {
		// no-op
	}

	@Override
	protected final void signHeaders() {
		addSignedHeaders("beacon", "ppbeacon_list.json.gz", true);
	}
	
	/**
	 * Returns true on status 204, or on status 2000 when the list is unchanged or saved. Every
	 * other case returns false, including a failed token fetch.
	 */
	public final boolean fetchBeaconList() {
		if (!AppStatus.isBlocked(appContext)) {
			if (!hasValidCredentials()) {
			    boolean available = new TokenRequest(appContext).fetchToken();
			    if (!available) { 
			    	return false; 
			    }
			}
			signHeaders();
		}
		
		buildUrl();

		try {
			String response = "";
			
			try {
				// An IOException is logged and leaves response empty, so the status stays 0 and
				// the method returns false.
				response = httpClient.request(headers, null, requestUrl, "ppbeacon_list_last_modified", headHeaders);
			} catch (IOException e) {
				ErrorLogger.log(appContext, ExceptionFormatter.format(e));
			}
			
			long serverTime = httpClient.getServerTime();
			
			new StringBuilder("サーバ処理終了【PPビーコン】")
				.append("response:")
				.append(response)
				.append(" servertime:")
				.append(serverTime)
				.append(" serverdate:")
				.append(DateUtil.formatDate(new Date(serverTime), "yyyy/MM/dd HH:mm:ss"))
				.append(" clienttime:")
				.append(new Date().getTime())
				.append(" clientdate:")
				.append(DateUtil.formatNow("yyyy/MM/dd HH:mm:ss"));

			HashMap<String, String> responseMap = new HashMap<String, String>();
			JSONObject jsonObj = null;

			if (!TextUtils.isEmpty(response)) {
				jsonObj = new JSONObject(response);
				responseMap = JsonMapper.toMap(jsonObj);
			}
	
			int status_code = 0;
			if (!TextUtils.isEmpty(responseMap.get("status_code"))) {
				try	{
					status_code = Integer.parseInt(responseMap.get("status_code"));
				} catch (NumberFormatException ignore) {}
			}

			if (2000 == status_code) {
				
				PreferenceWriter.putLong(appContext, "ppbeacon_list_server_date", serverTime);
				PreferenceWriter.putLong(appContext, "ppbeacon_list_client_date", new Date().getTime());

				long lastDate = PreferenceStore.getLong(appContext, "pp_logs_data", "ppbeacon_list_created_date");
				// If the reply's created time equals the stored one, the list has not changed and
				// saving is skipped; for example, two fetches of the same file both parse to the
				// same millis.
				long createdDate = DateUtil.parseDateMillis(responseMap.get("created"), "yyyy-MM-dd HH:mm:ss");
				
				if(lastDate == createdDate) {
					return true;
				}
				
				boolean bSaveBeaconListOk = saveBeaconList(responseMap);
				if (bSaveBeaconListOk == false) {
					return false;
				}
				
				// The created date is written only after a successful save, so a failed save is
				// retried on the next fetch.
				PreferenceWriter.putLong(appContext, "ppbeacon_list_created_date",DateUtil.parseDateMillis(responseMap.get("created"), "yyyy-MM-dd HH:mm:ss"));
			} else if (204 == status_code) {
				// A 204 status carries no list, so only the server and client times are updated.
				PreferenceWriter.putLong(appContext, "ppbeacon_list_server_date", serverTime);
				PreferenceWriter.putLong(appContext, "ppbeacon_list_client_date", new Date().getTime());
			} else {
				return false;
			}
		} catch (final ParseException ignore) {
			return false;
		} catch (final JSONException ignore) {
			return false;
		} catch (NullPointerException e) {
			ErrorLogger.log(appContext, ExceptionFormatter.format(e));
			return false;
		} catch (Exception e) {
			ErrorLogger.log(appContext, ExceptionFormatter.format(e));
			return false;
		}

		return true;
	}
}
