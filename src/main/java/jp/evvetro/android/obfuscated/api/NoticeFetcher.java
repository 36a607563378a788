/*
 * Fetches the notice list for one tag and turns it into PushNotification objects. setTagInfo must
 * run before buildUrl, signHeaders and sendNoticeLog, because tagDir and the tag id form the
 * object path. fetchNotices ensures credentials, signs headers, builds the URL, requests it and
 * passes the body to parseResponse. On status 2000, parseResponse saves the app frequency config
 * and puts a notice carrying only that config first in the list. It then appends the parsed
 * notices from four arrays, each with its display type. sendNoticeLog splits the same URL into
 * bucket and key and sends them through FcmManager.
 */
package jp.evvetro.android.obfuscated.api;

import android.content.Context;
import android.net.ParseException;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.evvetro.android.PPTagInf;
import jp.evvetro.android.notification.NoticeResult;
import jp.evvetro.android.notification.PushNotification;
import jp.evvetro.android.notification.PushNotification.DisplayType;
import jp.evvetro.android.obfuscated.exception.ExceptionFormatter;
import jp.evvetro.android.obfuscated.frequency.FrequencyConfig;
import jp.evvetro.android.obfuscated.frequency.FrequencyConfigStore;
import jp.evvetro.android.obfuscated.json.JsonMapper;
import jp.evvetro.android.obfuscated.log.ErrorLogger;
import jp.evvetro.android.obfuscated.poi.PoiConfig;
import jp.evvetro.android.obfuscated.segment.SegmentConfig;
import jp.evvetro.android.obfuscated.network.UrlBuilder;
import jp.evvetro.android.obfuscated.util.AppStatus;
import jp.evvetro.android.obfuscated.util.DateUtil;
import jp.evvetro.android.tasks.FcmManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NoticeFetcher extends BaseRequest
{
	/**
	 * Kept to read the package name in sendNoticeLog.
	 */
	private Context context;
	/**
	 * Stays null until setTagInfo runs; buildUrl would then produce a path beginning with "null/".
	 */
	private String tagDir = null;
	private PPTagInf tagInfo;

	/**
	 * Each element is parsed inside its own try, so a bad element only drops that one notice; the
	 * order of the surviving notices follows the array.
	 */
	private ArrayList<PushNotification> parseNotices(JSONArray jArray, DisplayType displayType)
	{
		final ArrayList<PushNotification> list = new ArrayList<PushNotification>();
		
		for (int i = 0; i < jArray.length(); i++)
		{
			final PushNotification n = new PushNotification();

			try
			{
				JSONObject jsonObj = jArray.getJSONObject(i);

				final String publishStart = jsonObj.getString("publish_start");
				final String publishEnd = jsonObj.getString("publish_end");

				// Both values are milliseconds relative to now. A start 30 s ahead gives 30000,
				// which is within the 59000 allowance and is kept; a start 2 min ahead, or an end
				// already passed, skips the notice.
				final long publishStartMillis = DateUtil.parseTime(publishStart, "yyyy-MM-dd HH:mm:ss") - System.currentTimeMillis();
				final long publishEndMillis = DateUtil.parseTime(publishEnd, "yyyy-MM-dd HH:mm:ss") - System.currentTimeMillis();

				// skip notices outside the publish window
				if (publishStartMillis > 1000*59 || publishEndMillis <= 0)
				{
					continue;
				}

				n.setDisplayType(displayType);
				// A notice without an id is skipped entirely.
				final String noticeId = jsonObj.optString("notice_id", null);
				if (noticeId == null) {
					continue;
				}
				n.setNoticeId(noticeId);
				n.setTitle(jsonObj.optString("title", null));
				n.setMessage(jsonObj.optString("message", null));
				n.setUrl(jsonObj.optString("url", null));
				n.setPublishStart(publishStart);
				n.setPublishEnd(publishEnd);
				n.setDistributionData(jsonObj.optString("distribution_notice_data", null));

				if (!jsonObj.isNull("notice_frequency_config"))
				{
					JSONObject frequencyConfig = jsonObj.getJSONObject("notice_frequency_config");
					n.setFrequencyConfig(parseFrequencyConfig(frequencyConfig));
				}

				if (!jsonObj.isNull("conditions"))
				{
					JSONObject conditionsConfig = jsonObj.getJSONObject("conditions");

                    //find unknown keys
					boolean hasUnknownVersion = hasUnknownCondition(conditionsConfig);
					if (hasUnknownVersion) {
                        continue;
                    }

					//segments
					if (!conditionsConfig.isNull(NoticeConfigKey.noticeSegmentsConfig.getKey())) {
                        JSONObject segmentsConfig = conditionsConfig.getJSONObject(NoticeConfigKey.noticeSegmentsConfig.getKey());
						// A missing "segments" array throws and drops the whole notice through the
						// catch below.
						List<SegmentConfig> segments = parseSegments(segmentsConfig.getJSONArray("segments"));

						n.setSegments(segments);
					}

					//poi
					if (!conditionsConfig.isNull(NoticeConfigKey.noticePoiConfig.getKey())) {
                        JSONObject poiJson = conditionsConfig.getJSONObject(NoticeConfigKey.noticePoiConfig.getKey());
						PoiConfig poiConfig = parsePoiConfig(poiJson.getJSONObject("poi"));
                        n.setPoi(poiConfig);
					}

					//group
					if (!conditionsConfig.isNull(NoticeConfigKey.noticeGroupIdConfig.getKey())) {
                        JSONObject groupIdJson = conditionsConfig.getJSONObject(NoticeConfigKey.noticeGroupIdConfig.getKey());
                        n.setGroupId(groupIdJson.getString("group_id"));
                    }
				}
			}
			catch (Exception e)
			{
				e.getLocalizedMessage();
				continue;
			}

			list.add(n);
		}

		return list;
	}

    /**
     * Every key other than segment_group_andor must hold an array. The first exception stops the
     * loop and returns the segments parsed up to that point.
     */
    private static List<SegmentConfig> parseSegments (JSONArray jsonArray) {
        List<SegmentConfig> segments = new ArrayList<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject segmentJson = jsonArray.getJSONObject(i);
                
                SegmentConfig segment = new SegmentConfig();
                
                Iterator<String> keyIterator = segmentJson.keys();
                while (keyIterator.hasNext()) {
                    String key = keyIterator.next();

					if (key.equals("segment_group_andor")) {
                        segment.setGroupAndOr(segmentJson.getString("segment_group_andor"));
                    } else {
                        JSONArray jsonArr = segmentJson.getJSONArray(key);
                        List list = JsonMapper.toList(jsonArr);
                        segment.put(key, list);
                    }
                }
                
                segments.add(segment);
            }
        } catch (JSONException e) {
            e.getMessage();
        }
        catch (Exception e) {
            e.getMessage();
        }
        
        return segments;
    }

    /**
     * A null config yields zero limits and intervals, an "00:00" to "00:00" ng window and no reset
     * dates. When a required key is missing, the fields set before it keep their values and the
     * rest stay as the new FrequencyConfig had them.
     */
    private static FrequencyConfig parseFrequencyConfig(JSONObject config) {
		FrequencyConfig frequencyConfig = new FrequencyConfig();
		
		if (config == null)
		{
			frequencyConfig.setPushLimit(0);
			frequencyConfig.setPushIntervalTime(0);
			frequencyConfig.setUserPushIntervalTime(0);
			frequencyConfig.setMaxNoticeCount(0);
			frequencyConfig.setNgStartTime("00:00");
			frequencyConfig.setNgEndTime("00:00");
			frequencyConfig.setResetFrequencyDate((HashMap<String, String>) null);
			frequencyConfig.setRepushUntilOpened(0);
			
			return frequencyConfig;
		}
		else
		{
			try
			{
				frequencyConfig.setPushLimit(config.getInt("push_limit"));
				frequencyConfig.setPushIntervalTime(config.getInt("push_interval_time"));
				frequencyConfig.setUserPushIntervalTime(config.getInt("user_push_interval_time"));
				frequencyConfig.setMaxNoticeCount((config.getInt("max_notice_count")));
				frequencyConfig.setNgStartTime((config.getString("ng_start_time")));
				frequencyConfig.setNgEndTime(config.getString("ng_end_time"));
				
				// Only scalar values are kept, as strings; nested arrays and objects under
				// reset_frequency_date are skipped.
				if (config.has("reset_frequency_date"))
				{
					JSONObject jsonObject = config.getJSONObject("reset_frequency_date");
					final Map<String, String> map = new HashMap<String, String>();
					Iterator<String> keys = jsonObject.keys();

				    while (keys.hasNext())
				    {
				        String key = keys.next();				        
				        Object obj = jsonObject.get(key);
				        
				        if (obj instanceof JSONArray)
				        {
				        	continue;
				        }
				        
				        if (obj instanceof JSONObject)
				        {
				        	continue;
				        }

				        String val = jsonObject.getString(key);
				        map.put(key, val);
				    }

					frequencyConfig.setResetFrequencyDate((HashMap<String, String>) map);
				}
				
				if (config.has("repush_until_opened"))
                {
                	int repushUntilOpened = config.getInt("repush_until_opened");
                	frequencyConfig.setRepushUntilOpened(repushUntilOpened);
                }

			} catch (Exception e) {
				e.getMessage();
			}
		}

		return frequencyConfig;
	}

	/**
	 * When the "POI" array is missing, the exception also skips geoareatag_id, so neither value is
	 * set.
	 */
	private static PoiConfig parsePoiConfig(JSONObject poiJsonObj) {
		PoiConfig poiConfig = new PoiConfig();

		try	{
			String POI = "POI";
			JSONArray jsonArr = poiJsonObj.getJSONArray(POI);
			List list = JsonMapper.toList(jsonArr);

			poiConfig.setPois(list);

			String geoareaTagId = "geoareatag_id";
			String geoareaID = poiJsonObj.getString(geoareaTagId);
			poiConfig.setGeoAreaTagId(geoareaID);
		} catch (Exception e) {
			e.getMessage();
		}

		return poiConfig;
	}
	
	/**
	 * Returns true at the first key that matches no NoticeConfigKey; an empty conditions object
	 * returns false.
	 */
	private static boolean hasUnknownCondition(JSONObject conditionsConfig) {
		boolean hasUnknownCondition = false;

		Iterator<String> keys = conditionsConfig.keys();
		while (keys.hasNext()) {
			String key = keys.next();

            NoticeConfigKey[] keyValues = NoticeConfigKey.values();
            boolean isKnownKey = false;

            for (NoticeConfigKey value : keyValues) {
                if (key.equals(value.getKey())) {
                    isKnownKey = true;
                    break;
                }
            }

			if (isKnownKey){
				continue;
			}
			hasUnknownCondition = true;
			break;
		}
		
		return hasUnknownCondition;
	}

	/**
	 * Sets the tag directory, the tag info and the base class tag together, since the URL, the
	 * signed headers and sendNoticeLog all read them.
	 */
	public final void setTagInfo(PPTagInf tagInf)
	{
		tagDir = tagInf.getTargetTagDir();
		tagInfo = tagInf;
		super.setTag(tagInf.getTagId());
	}

	/**
	 * Always returns a NoticeResult. Its notices list is null after a JSON, parse or null-pointer
	 * error, and empty when the status is not 2000.
	 */
	public final NoticeResult parseResponse(String response)
	{
		List<PushNotification> list = new ArrayList<PushNotification>();
		NoticeResult result = new NoticeResult();

		try
		{
			JSONObject jsonObj = null;
			Map<String, String> responseMap = new HashMap<String, String>();

			if (!TextUtils.isEmpty(response))
			{
				jsonObj = new JSONObject(response);
				responseMap = JsonMapper.toStringMap(jsonObj);
			}
			
			int status_code = 0;
			if (!TextUtils.isEmpty(responseMap.get("status_code")))
			{
				try
				{
					status_code = Integer.parseInt(responseMap.get("status_code"));
				} catch (NumberFormatException ignore) {}
			}
			
			if (2000 == status_code)
			{
				if (jsonObj != null)
				{
					FrequencyConfig frequencyConfig = null;

					// An absent app_frequency_config still saves the default config, replacing any
					// earlier stored one.
					if (!jsonObj.isNull("app_frequency_config"))
					{
						JSONObject frequencyConfigJson = jsonObj.getJSONObject("app_frequency_config");

						frequencyConfig = parseFrequencyConfig(frequencyConfigJson);
						FrequencyConfigStore.save(frequencyConfig, appContext);
					}
					else
					{
						frequencyConfig = parseFrequencyConfig(null);
						FrequencyConfigStore.save(frequencyConfig, appContext);
					}
					
					// The first list entry is a carrier notice with no id, holding only the app
					// frequency config.
					PushNotification frequencyNotice = new PushNotification();
					frequencyNotice.setFrequencyConfig(frequencyConfig);
					list.add(frequencyNotice);
					
					if (responseMap.get("notices") != null)
					{
					    JSONArray jsonArr = new JSONArray(responseMap.get("notices"));
					    list.addAll(parseNotices(jsonArr, DisplayType.NOTIFICATION_BAR));
					}
					
					// Both conditional arrays set hasConditions even when all their notices are
					// filtered out.
					if (responseMap.get("condition_notices") != null)
					{
					    JSONArray jsonArr = new JSONArray(responseMap.get("condition_notices"));
					    list.addAll(parseNotices(jsonArr, DisplayType.NOTIFICATION_BAR));
						
					    result.setHasConditions(true);
					}
					
					if (responseMap.get("data_notices") != null)
					{
					    JSONArray jsonArr = new JSONArray(responseMap.get("data_notices"));
					    list.addAll(parseNotices(jsonArr, DisplayType.APPDATA_ONLY));
					}
					
					if (responseMap.get("condition_data_notices") != null)
					{
					    JSONArray jsonArr = new JSONArray(responseMap.get("condition_data_notices"));
					    list.addAll(parseNotices(jsonArr, DisplayType.APPDATA_ONLY));
					    
					    result.setHasConditions(true);
					}					
				}
			}
		}
		catch (final ParseException ignore)
		{
			list = null;
			ignore.getMessage();
		}
		catch (final JSONException e)
		{
			list = null;
			e.getMessage();
		}
		catch (NullPointerException e)
		{
			list = null;
			e.getMessage();
		}

		result.setNotices(list);

		return result;
	}

	public NoticeFetcher(Context context)
	{
		super(context);
		this.context = context;
	}

	@Override
	protected final void buildUrl()
	{
		if (appKey == null)
			return;
		// For tag directory d and tag t, the object key ends in d/t/notice_list.json.gz.
		requestUrl = UrlBuilder.getS3Url(appKey, "notice", tagDir + "/" + getTag() + "/" + "notice_list.json.gz", uuid);
		
	}

	@Override
	protected final void buildRequestBody()
	{
		//no-op
	}

	@Override
	protected final void signHeaders()
	{
		addSignedHeaders("notice", tagDir + "/" + getTag() + "/" + "notice_list.json.gz", false);
	}

	/**
	 * Returns null when the token cannot be obtained or the request throws; otherwise it returns
	 * the result of parseResponse.
	 */
	public final NoticeResult fetchNotices()
	{
		if (!AppStatus.isBlocked(appContext))
		{
			if (hasValidCredentials() == false)
			{
				boolean available = new TokenRequest(appContext).fetchToken();
				if (available == false)
				{
					return null;
				}
			}
			signHeaders();
		}
		
		buildUrl();
		
		try
		{
			String response = httpClient.request(headers, null, requestUrl, null, null);

			return parseResponse(response);
		}
		catch (IOException e)
		{
			ErrorLogger.log(appContext, ExceptionFormatter.format(e));
		}
		catch (Exception e)
		{
			e.getMessage();
		}

		return null;
	}

	/**
	 * Lists the condition keys a notice may carry. Adding a constant here makes
	 * hasUnknownCondition accept that key.
	 */
	private enum NoticeConfigKey {
		noticeSegmentsConfig("notice_segments_config"),
        noticePoiConfig("notice_poi_config"),
        noticeGroupIdConfig("notice_group_id_config");
		
		private String key;
		
		private NoticeConfigKey(String key) {
			this.key = key;
		}
		
		public final String getKey() {
			return key;
		}
	}

	/**
	 * Rebuilds the URL and reads its parts by fixed position. A missing app key leaves requestUrl
	 * empty, and the method returns early.
	 */
	public final void sendNoticeLog()
	{
		buildUrl();

		if (TextUtils.isEmpty(requestUrl)) { return; }

		try
		{
			String[] switchStr = requestUrl.replace("https://", "").split("/");
			String appId = context.getPackageName();
			String bucket = switchStr[1];
			String appkey = switchStr[4];
			// Segment 3 is replaced by the literal app_key, and the notice file name is appended
			// after segment 7.
			String key = switchStr[2] + "/" + "app_key/" + switchStr[4] + "/" + switchStr[5] + "/" + switchStr[6] + "/" + switchStr[7] + "/" + "notice_list.json.gz";

			JSONObject jsonObj = new JSONObject();
			jsonObj.accumulate("os", "android");
			jsonObj.accumulate("appid", appId); //bundle
			jsonObj.accumulate("uuid", uuid);
			jsonObj.accumulate("bucket", bucket);
			jsonObj.accumulate("key", key);
			jsonObj.accumulate("app_key", appkey);

			if (!TextUtils.isEmpty(tagDir)) {
				// The tag type is the part of tagDir before its first underscore, or empty when no
				// directory is set.
				jsonObj.accumulate("tag_type", tagDir.split("_")[0]);
			} else {
				jsonObj.accumulate("tag_type", "");
			}

			// tagInfo is null until setTagInfo runs; the resulting exception is swallowed, so
			// nothing is sent.
			jsonObj.accumulate("tag_id", tagInfo.getTagId());

			FcmManager.getInstance(appContext).sendNoticeListRequest(jsonObj, tagInfo);
		}
		catch (Exception e) {
		}
	}
}
