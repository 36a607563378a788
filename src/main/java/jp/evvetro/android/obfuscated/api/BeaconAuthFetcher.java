/*
 * Builds a beacon authentication request from a received packet and reads the server's reply to
 * it. sendBeaconAuth copies a 20-byte slice of the raw data, Base64-encodes it into
 * encryptedPacket, and hands a JSON payload of app and device identifiers to FcmManager.
 * buildRequestBody builds the same payload from the stored encryptedPacket, so it only has packet
 * data after sendBeaconAuth has run. parseBeaconAuth accepts a reply only when its status_code is
 * 2000 and the product number is already stored.
 */
package jp.evvetro.android.obfuscated.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import java.util.HashMap;
import java.util.Map;

import jp.evvetro.android.obfuscated.codec.ByteFormatter;
import jp.evvetro.android.obfuscated.config.AppCredentials;
import jp.evvetro.android.obfuscated.db.BeaconStore;
import jp.evvetro.android.obfuscated.exception.ExceptionFormatter;
import jp.evvetro.android.obfuscated.json.JsonMapper;
import jp.evvetro.android.obfuscated.log.ErrorLogger;
import jp.evvetro.android.obfuscated.model.BeaconInfo;
import jp.evvetro.android.obfuscated.network.UrlBuilder;
import jp.evvetro.android.obfuscated.util.AppInfo2;
import jp.evvetro.android.tasks.FcmManager;

import org.json.JSONException;
import org.json.JSONObject;

public final class BeaconAuthFetcher extends BaseRequest
{

	public BeaconAuthFetcher(Context context) {
		super(context);
	}

	/**
	 * Returns null when the response is empty, the status is not 2000, the product is unknown to
	 * BeaconStore, or a field is missing; otherwise it returns the stored entry with the reply's
	 * two dates.
	 */
	public static BeaconInfo parseBeaconAuth(String response)
	{
		BeaconInfo info = null;

		try {
			JSONObject jsonObj = null;
			Map<String,String> responseMap = new HashMap<String,String>();

			if (!TextUtils.isEmpty(response)) {
				jsonObj = new JSONObject(response);
				responseMap = JsonMapper.toMap(jsonObj);
			}

			// A missing or non-numeric status_code leaves 0, which fails the 2000 check, so info
			// stays null.
			int status_code = 0;
			if (!TextUtils.isEmpty(responseMap.get("status_code"))) {
				try	{
					status_code = Integer.parseInt(responseMap.get("status_code"));
				}
				catch (NumberFormatException ignore) {
				}
			}

			if (2000 == status_code) {
				if (jsonObj != null) {
					info = new BeaconInfo();
					info.productNo = jsonObj.getString("product_no");
					info.beaconKey = jsonObj.getString("beaconkey");
					info.hashKey = jsonObj.getString("hashkey");
					info.beaconDate = jsonObj.getString("beacon_date");
					info.serverDate = jsonObj.getString("server_date");

					BeaconInfo dbInfo = BeaconStore.find(appContext, info.productNo);
					if (dbInfo == null) {
						return null;
					} else {
						// The store receives every field of the reply, including its beacon and
						// hash keys, while the returned object keeps its stored keys and takes
						// only the dates.
						BeaconStore.save(appContext, info);
						dbInfo.beaconDate = info.beaconDate;
						dbInfo.serverDate = info.serverDate;
						return dbInfo;
					}
				}
			}
		} catch (final JSONException ignore) {
			// an info created before the failure is incomplete and is not returned
			info = null;
		} catch (NullPointerException e) {
			ErrorLogger.log(appContext, ExceptionFormatter.format(e));
		}
		catch (Exception e) {
			ErrorLogger.log(appContext, ExceptionFormatter.format(e));
		}

		return info;
	}

	@Override
	protected final void buildUrl() {
		requestUrl = UrlBuilder.getApiUrl("ppbeaconauth");
	}

	private String encryptedPacket = null;

	/**
	 * rawData must hold at least 31 bytes, because bytes 11 through 30 are copied; packetSize is
	 * passed to FcmManager unchanged.
	 */
	public final void sendBeaconAuth(byte[] rawData, int packetSize) {
		byte[] input = new byte[20];
		for (int i = 0; i < 20; i++) {
			input[i] = rawData[i + 11];
		}

		new StringBuilder("PPPPBeaconAuthRequest#startApiRequest before base64Encrypt length:").append("20").append(" data:").append(ByteFormatter.toHex(input));
		encryptedPacket = Base64.encodeToString(input, Base64.NO_WRAP);
		
		// Any failure while building or sending the payload is dropped without logging.
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.accumulate("os", "android");
			jsonObj.accumulate("app", AppInfo2.getAppId(appContext));
			jsonObj.accumulate("app_key", appKey);
			jsonObj.accumulate("uuid", AppCredentials.getInstance(appContext).getUuid());
			jsonObj.accumulate("encrypted_packet", encryptedPacket);

			FcmManager.getInstance(appContext).sendBeaconAuthRequest(jsonObj, packetSize);
		} catch (Exception e) {
		}
	}

	@Override
	protected final void buildRequestBody() {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("os", "android");
			jsonObject.put("app", AppInfo2.getAppId(appContext));
			jsonObject.put("app_key", appKey);
			jsonObject.put("uuid", AppCredentials.getInstance(appContext).getUuid());
			jsonObject.put("encrypted_packet", encryptedPacket);

			String requestData = jsonObject.toString();
			requestBodies.add(requestData);
		} catch (Exception e) {
			e.getMessage();
			e.fillInStackTrace();
		}
	}

	/**
	 * This request is sent without signed headers.
	 */
	@Override
	protected final void signHeaders() {
		// no-op
	}
}
