/*
 * Turns the JSON body of a taxi search response into a TaxiSearchResult with one of three shapes.
 * The first is an error carrying the server status and its joined messages. The second is an error
 * with status -1 when the returned cost is zero. The third is a full result with route summary,
 * coordinates, taxi apps, companies and a fare definition. parse returns null for an empty string
 * and for JSON that is malformed or lacks a required key, which TaxiManager reports as -3.
 */
package jp.co.draralor.libs.taxi;

import java.util.ArrayList;

import jp.co.draralor.common.LatLon;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaxiSearchResult {

	public static final int STATUS_SUCCESS = 0;

	private static final String RESPONSE_INFO = "response_info";
	private static final String STATUS = "status";
	private static final String MESSAGES = "messages";
	private static final String RESULTS = "results";

	private static final String DEPART = "f";
	private static final String ARRIVE = "t";
	private static final String COST = "cost";
	private static final String TIME = "time";
	private static final String DISTANCE = "distance";

	private static final String COORDINATES = "coordinate";
	private static final String LAT = "lat";
	private static final String LON = "lon";

	private static final String TAXI_APPS = "taxi_app_info";
	private static final String TAXI_APP_NAME = "name";
	private static final String TAXI_APP_ID = "app_id";

	private static final String TAXI_COMPANIES = "taxi_info";
	private static final String COMPANY_NAME = "name";
	private static final String BRANCH_NAME = "brch_name";
	private static final String TELEPHONE = "tel";

	private static final String FARE_DEFINITION = "fare_def";
	private static final String FIRST_DISTANCE = "first_distance";
	private static final String FIRST_FARE = "first_fare";
	private static final String ADDITIONAL_DISTANCE = "additional_distance";
	private static final String ADDITIONAL_FARE = "additional_fare";

	/**
	 * Status 0 (STATUS_SUCCESS) marks a full result. Any other status means only mErrorMessage is
	 * set, and the remaining fields keep their zero or null defaults.
	 */
	private int mStatusCode = -1;
	private String mErrorMessage;
	private String mDepart;
	private String mArrive;
	private int mCost = 0;
	private int mTime = 0;
	private int mDistance = 0;
	private ArrayList<LatLon> mCoordinates = null;
	private ArrayList<TaxiApp> mTaxiApps = null;
	private ArrayList<TaxiCompanyInfo> mTaxiCompanies = null;
	private FareDefinition mFareDefinition = null;

	/**
	 * jsonData must be non-null, because the equals call on it runs outside the try block.
	 */
	static TaxiSearchResult parse(final String jsonData) {
		if (jsonData.equals("")) {
			return null;
		}

		try {
			JSONObject jsonObject = new JSONObject(jsonData);

			JSONObject responseInfo = jsonObject.getJSONObject(RESPONSE_INFO);
			// getInt throws JSONException when the key is missing, so a response without a status
			// parses to null.
			int statusCode = responseInfo.getInt(STATUS);
			if (statusCode != STATUS_SUCCESS) {
				// Messages are joined with newlines and no trailing newline, so ["a","b"] gives
				// "a\nb" and an empty array gives an empty message.
				JSONArray messagesArray = responseInfo.getJSONArray(MESSAGES);

				StringBuilder stringBuilder = new StringBuilder();
				for (int index = 0; index < messagesArray.length(); index++) {
					stringBuilder.append(messagesArray.getString(index));

					if (index != messagesArray.length() - 1) {
						stringBuilder.append("\n");
					}
				}

				TaxiSearchResult result = new TaxiSearchResult();
				result.mStatusCode = statusCode;
				result.mErrorMessage = stringBuilder.toString();

				return result;
			}

			JSONObject results = jsonObject.getJSONObject(RESULTS);

			String depart = results.getString(DEPART);
			String arrive = results.getString(ARRIVE);
			int cost = results.getInt(COST);
			int time = results.getInt(TIME);
			int distance = results.getInt(DISTANCE);

			// A zero cost counts as a failure even when the server status is success. The fixed
			// message says the taxi fare search could not be performed.
			if (cost == 0) {
				TaxiSearchResult result = new TaxiSearchResult();
				result.mStatusCode = -1;
				result.mErrorMessage = "タクシー料金検索ができませんでした。";

				return result;
			}

			// The coordinate array is required, and each point needs integer lat and lon. An empty
			// array gives an empty list.
			JSONArray coordinatesArray = results.getJSONArray(COORDINATES);
			ArrayList<LatLon> coordinates = new ArrayList<LatLon>();
			for (int index = 0; index < coordinatesArray.length(); index++) {
				JSONObject point = coordinatesArray.getJSONObject(index);
				coordinates.add(new LatLon(point.getInt(LAT), point
						.getInt(LON)));
			}

			ArrayList<TaxiApp> taxiApps = new ArrayList<TaxiApp>();
			// taxi_app_info is optional. When it is absent, the result gets an empty list rather
			// than null.
			if (results.has(TAXI_APPS)) {
				JSONArray taxiApp = results.getJSONArray(TAXI_APPS);
				for (int index = 0; index < taxiApp.length(); index++) {
					JSONObject app = taxiApp.getJSONObject(index);
					String appName = app.getString(TAXI_APP_NAME);
					String appId = app.getString(TAXI_APP_ID);

					taxiApps.add(new TaxiApp(appName, appId));
				}
			}

			// Unlike the app list, taxi_info is required, and every entry needs name, brch_name
			// and tel.
			JSONArray taxiCompaniesArray = results.getJSONArray(TAXI_COMPANIES);
			ArrayList<TaxiCompanyInfo> taxiCompanies = new ArrayList<TaxiCompanyInfo>();
			for (int index = 0; index < taxiCompaniesArray.length(); index++) {
				JSONObject taxiInfo = taxiCompaniesArray.getJSONObject(index);

				String companyName = taxiInfo.getString(COMPANY_NAME);
				String branchName = taxiInfo.getString(BRANCH_NAME);
				String telephone = taxiInfo.getString(TELEPHONE);

				taxiCompanies.add(new TaxiCompanyInfo(companyName, branchName,
						telephone));
			}

			// fare_def and all four of its integers are required for a full result.
			JSONObject fareDefinition = results.getJSONObject(FARE_DEFINITION);

			int firstDistance = fareDefinition.getInt(FIRST_DISTANCE);
			int firstFare = fareDefinition.getInt(FIRST_FARE);
			int additionalDistance = fareDefinition
					.getInt(ADDITIONAL_DISTANCE);
			int additionalFare = fareDefinition.getInt(ADDITIONAL_FARE);

			// The result is built only after every key has been read, so a JSONException thrown
			// midway leaves no partly filled object.
			TaxiSearchResult result = new TaxiSearchResult();

			result.mStatusCode = statusCode;
			result.mDepart = depart;
			result.mArrive = arrive;
			result.mCost = cost;
			result.mTime = time;
			result.mDistance = distance;
			result.mCoordinates = coordinates;
			result.mTaxiApps = taxiApps;
			result.mTaxiCompanies = taxiCompanies;
			result.mFareDefinition = new FareDefinition(firstDistance,
					firstFare, additionalDistance, additionalFare);

			return result;
		} catch (JSONException exception) {
			return null;
		}
	}

	public int getStatusCode() {
		return mStatusCode;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	public String getDepart() {
		return mDepart;
	}

	public String getArrive() {
		return mArrive;
	}

	public int getCost() {
		return mCost;
	}

	public int getTime() {
		return mTime;
	}

	public int getDistance() {
		return mDistance;
	}

	/**
	 * This and the other list getters return the internal lists directly, and they are null on
	 * error results.
	 */
	public ArrayList<LatLon> getCoordinates() {
		return mCoordinates;
	}

	public ArrayList<TaxiApp> getTaxiApps() {
		return mTaxiApps;
	}

	public ArrayList<TaxiCompanyInfo> getTaxiCompanies() {
		return mTaxiCompanies;
	}

	public FareDefinition getFareDefinition() {
		return mFareDefinition;
	}

	/**
	 * Holds the four integers read from fare_def, as public fields that stay writable after
	 * parsing.
	 */
	public static class FareDefinition {
		public int firstDistance;
		public int firstFare;
		public int additionalDistance;
		public int additionalFare;

		private FareDefinition(int firstDistance, int firstFare,
				int additionalDistance, int additionalFare) {
			this.firstDistance = firstDistance;
			this.firstFare = firstFare;
			this.additionalDistance = additionalDistance;
			this.additionalFare = additionalFare;
		}
	}

	/**
	 * Holds the name and app_id of one taxi_app_info entry.
	 */
	public static class TaxiApp {
		private String mName;
		private String mAppId;

		TaxiApp(final String appName, final String appId) {
			mName = appName;
			mAppId = appId;
		}

		public String getName() {
			return mName;
		}

		public String getAppId() {
			return mAppId;
		}
	}

	/**
	 * Holds the name, branch name and telephone of one taxi_info entry.
	 */
	public static class TaxiCompanyInfo {
		private String mName;
		private String mBranchName;
		private String mTelephone;

		TaxiCompanyInfo(final String name, final String branchName,
				final String telephone) {
			mName = name;
			mBranchName = branchName;
			mTelephone = telephone;
		}

		public String getName() {
			return mName;
		}

		public String getBranchName() {
			return mBranchName;
		}

		public String getTelephone() {
			return mTelephone;
		}
	}

}
