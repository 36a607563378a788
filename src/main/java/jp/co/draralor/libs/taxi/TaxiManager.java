/*
 * Builds a taxi fare search URL for a departure and an arrival point, fetches it synchronously
 * through HttpReceiver, and parses the body into a static TaxiSearchResult. search returns 0 on
 * success, -2 when the HTTP status code is nonzero and -3 when parsing yields null. Callers then
 * read the parsed result through getResult. When mDebugDatetime is non-null, a yyyyMMdd date
 * parameter is added to the query.
 */
package jp.co.draralor.libs.taxi;

import android.net.Uri;
import android.util.Log;

import java.util.Calendar;
import java.util.Locale;

import jp.co.draralor.common.PointInfo;
import jp.co.draralor.common.utils.HttpReceiver;

public class TaxiManager {

	private static final String TAG = "TaxiManager";

	private static final String HTTP = "http";
	private static final String HTTPS = "https";

	private static final String HOST_TAXI_API_RELEASE = "api.taxi.example";
	private static final String HOST_TAXI_API_TEST = "test.taxi.example";

	private static final String PATH_TAXI_API_RELEASE = "tn";
	private static final String PATH_TAXI_API_TEST = "iph";

	private static final String COMMAND_TAXI_API = "search_taxi.cgi";

	private static Calendar mDebugDatetime;

	private static TaxiSearchResult mResult;

	/**
	 * Holds the result of the last search that got a response. After a -2 return it still holds
	 * the previous result, and after a -3 return it is null.
	 */
	public static TaxiSearchResult getResult() {
		return mResult;
	}

	public static int search(PointInfo depart, PointInfo arrive,
			boolean communicateExternalServer) {
		Uri.Builder uriBuilder = new Uri.Builder();

		uriBuilder.scheme(HTTPS)
				.authority(HOST_TAXI_API_RELEASE)
				.path(PATH_TAXI_API_RELEASE).appendPath(COMMAND_TAXI_API)
				.appendQueryParameter("c", "10")
				.appendQueryParameter("f", createTaxiNodeString(depart))
				.appendQueryParameter("t", createTaxiNodeString(arrive))
				.appendQueryParameter("gcs", "J");

		if (communicateExternalServer) {
			uriBuilder.appendQueryParameter("chg", "1");
		}

		if (mDebugDatetime != null) {
			// One Calendar feeds all three specifiers, so year, month and day concatenate as
			// yyyyMMdd with no separators.
			uriBuilder.appendQueryParameter("dgdate",
					String.format(Locale.ROOT, "%1$tY%1$tm%1$td", mDebugDatetime));
		}

		Uri uri = uriBuilder.build();
		Log.i(TAG, uri.toString());

		HttpReceiver.ResultText result = HttpReceiver.getText(uri.toString(), "", "UTF-8");

		if (result.statusCode != 0) {
			return -2;
		}

		mResult = TaxiSearchResult.parse(result.stringResult);
		if (mResult == null) {
			return -3;
		}

		return 0;
	}

	// Node format: "x-<name>@POS" followed by zero-padded 9-digit latitude and longitude
	private static String createTaxiNodeString(final PointInfo pointInfo) {
		// Each coordinate is padded to nine digits, so an mslat of 1234567 becomes 001234567.
		return String.format(Locale.ROOT, "x-%s@POS%09d%09d",
				pointInfo.getName(), pointInfo.getLatLon().mslat(),
				pointInfo.getLatLon().mslon());
	}

}
