/*
 * Builds query strings for a transit route-search HTTP service, sends them and turns the text
 * replies into result objects. Setters store ready-made "&key=value" fragments in fields. Each
 * request method joins fixed fragments, those stored fragments and its own arguments, then hands
 * the string to a run task. The run task puts API_VERSION after "apv=", calls HttpReceiver.getText
 * with Shift-JIS and keeps the raw reply in a field that a parser and the getters read.
 * Route-based requests read their end points from the shared RouteSearch, so setRouteSearch and
 * setSearchParams come first. Each successful route search refreshes the searched datetime that
 * later previous/next, overview and door requests send.
 */
package jp.co.draralor.libs.norikae;

import android.net.Uri;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Calendar;

import jp.co.draralor.common.PointInfo;
import jp.co.draralor.common.utils.HttpReceiver;
import jp.co.draralor.libs.comm.Argv;

public class NextAPILib {
	/**
	 * Request methods return STATUS_OK or a negative code. Server-side failures found by
	 * checkResults arrive as the server's code minus 300, so a server code of -5 comes back as
	 * -305.
	 */
	public final static int STATUS_OK = 0;
	public final static int ERROR_NETWORK = -200;
	public final static int ERROR_INVALID_RESPONSE = -401;
	public final static int ERROR_SEARCH_UNDEFINED = -300;
	/**
	 * Appended as digits after the "&p=" that createFixedParamString ends with, so a plain route
	 * search sends "&p=0" and a path overview sends "&p=120".
	 */
	private final static int COMMAND_ROUTE_SEARCH = 0;
	private final static int COMMAND_ROUTE_OVERVIEW = 80;
	private final static int COMMAND_NEXT_ROUTE = 90;
	private final static int COMMAND_PREVIOUS_ROUTE = 100;
	private final static int COMMAND_PATH_OVERVIEW = 120;
	private final static int COMMAND_ALIGHTING_DOOR_DETAILS = 198;

	/**
	 * Precondition codes, returned before any request is sent. checkBasicParams yields the first
	 * four, getPreviousNextPathOverview yields ERROR_NO_SEARCHED_DATETIME and the user
	 * commuter-pass methods yield ERROR_NO_STORAGE_ID.
	 */
	public final static int ERROR_NO_FROM_POINT = -101;
	public final static int ERROR_NO_TO_POINT = -102;
	public final static int ERROR_NO_DATETIME = -103;
	public final static int ERROR_NO_USER_SETTINGS = -104;
	public final static int ERROR_NO_PLUS_PARAMS = -112;
	public final static int ERROR_NO_SEARCHED_DATETIME = -111;
	public final static int ERROR_NO_ROUTE_DIFFERENCE = -114;
	public final static int ERROR_NO_PATH_DIFFERENCE = -116;
	public final static int ERROR_NO_ROUTE_INDEX = -113;
	public final static int ERROR_NO_PATH_INDEX = -115;
	public final static int ERROR_NO_STORAGE_ID = -120;

	/**
	 * 新API対応バージョン
	 */
	public static final int API_VERSION = 60;

	/**
	 * Set by setURL. BASE_URL serves every request, and BASE_URL_DEBUG is chosen only by the
	 * my-routes and my-points calls and getMyPointsMyRoutesUrl.
	 */
	private String BASE_URL = null;
	private String BASE_URL_DEBUG = null;
    /**
     * Charset name passed to HttpReceiver.getText on every request.
     */
    private String SHIFT_JIS = "Shift-JIS";
	/**
	 * Holds either "" or "&strg=<id>". setStorageId keeps it in step with mPlusModeParam, and the
	 * user commuter-pass methods refuse to run while it is empty.
	 */
	private String mStorageId = "";
	/**
	 * Left without a number on purpose: every run task replaces "apv=" with "apv=" + API_VERSION,
	 * giving "apv=60".
	 */
	private String mVersionParam = "apv=";
	private String mPlusModeParam = "&plusmode=0";
	private String mEncodingParam = "&incs=utf8";
	private String mResultFormatParam = "&srme=3";
	private String mStopParam = "&stp=1";
	private String mFieldCountParam = "&fc=255";
	/**
	 * Null until set. checkBasicParams rejects a null from, to or datetime fragment.
	 */
	private String mFromPointParam = null;
	private String mToPointParam = null;
	/**
	 * mDatetimeParam is the time the user asked for and is sent only by requestRouteSearch.
	 * mSearchedDatetimeParam is rebuilt from the RouteSearch after each successful route search
	 * and anchors the follow-up requests.
	 */
	private String mDatetimeParam = null;
	private String mSearchedDatetimeParam = null;
	/**
	 * Null until one of the setSearchParams overloads runs, and checkBasicParams then reports
	 * ERROR_NO_USER_SETTINGS. mCommuterPass is not part of that check.
	 */
	private String mBusOnlyParam = null;
	private String mXpdParam = "&xpd=0";
	private String mExtraChargeParam = null;
	private String mPlaneParam = null;
	private String plusParam = null;
	private String mCommuterPass = null;
	private String mTT = "&tt=0";
	private String mUsParam = "&us=0";
	private String mIcParam = "&ic=1";
	/**
	 * Null until setRouteIndex / setPathIndex. The follow-up requests pass these to String.concat,
	 * which throws on null, so they must be set before those calls.
	 */
	private String mRouteIndexParam = null;
	private String mPathIndexParam = null;
	private String mTashaInfoParam = "&tashainfo=1";
	private String mGetStopsParam = "&getld=1";
    private String mKyushuShinkansenParam = "&kyushu=1";
    private String mKintetsuExpressParam = "&kintetsu=1";
    private String mDraralorTravelParam = "&jtravel=1";
    private String mDraralorLCCParam = "&lcc=1";
    private String mDraralorBusParam = "&busbook=3";
	private String mShinkansenParam = null;
	/**
	 * Empty by default, so door requests carry no "&sn" unless setSplitIndex was given a
	 * non-negative index.
	 */
	private String mSplitIndexParam = "";

	/**
	 * Shared search state: route-based requests read the from/to points and plus params from it,
	 * and addResults merges each route-search reply into it.
	 */
	private RouteSearch mRouteSearch;
	/**
	 * Each request writes only its own raw-text field and parsed field, so a network failure
	 * leaves the previous values in place for the getters.
	 */
	private ArrayList<PreviousNextItem> mPreviousNextResults;
	private AlightingDoor mAlightingDoorResult;
	private ArrayList<String> mRouteStopsResult;
	private String mAlightingDoorTextResult;
	private String mRouteStopsTextResult;
	private String mOverviewTextResult;
	private String mMyRoutesTextResult;
	private String mMyPointsTextResult;
	/**
	 * Parameters of the last successful route-type request, stored before the version is inserted
	 * so refreshRouteSearchWith can resend them.
	 */
	private String mLastSearchedURLParameters = "";
	/**
	 * Filled by checkResults only when the server reports a negative code.
	 */
	private String mResultMessage = "";
	private String mRouteSearchTextResult;
	private String mOperationDetailsTextResult;
	private String mLineDetailsTextResult;
	private String mTimetableTextResult;
	private Timetable mTimetableResult;
	private String mTrainInformationTextResult;
	private OperationDetails mOperationDetailsResult;
	private LineDetailsItem mLineDetailsResult;
	private CommuterPassResult mCommuterPassResult;

	/**
	 * A null or empty id gives plusmode 0 with no storage fragment. Any other id, for example
	 * "abc", makes the fixed prefix "apv=&plusmode=2&strg=abc".
	 */
	public void setStorageId(String storageId) {
		if (storageId == null || storageId.equals("")) {
			mStorageId = "";
			mPlusModeParam = "&plusmode=0";
		} else {
			mStorageId = "&strg=" + storageId;
			mPlusModeParam = "&plusmode=2";
		}
	}

	public void setURL(String baseUrl, String baseUrlDebug) {
		BASE_URL = baseUrl;
		BASE_URL_DEBUG = baseUrlDebug;
	}

	/**
	 * Route-based request methods overwrite both point fragments from mRouteSearch before sending,
	 * so these setters do not affect those calls.
	 */
	public void setFromPoint(PointInfo pi) {
		mFromPointParam = "&f=" + pi.toNodeString();
	}

	public void setToPoint(PointInfo pi) {
		mToPointParam = "&t=" + pi.toNodeString();
	}

	public void setPoints(PointInfo depart,	PointInfo arrival) {
		mFromPointParam = "&f=" + depart.toNodeString();
		mToPointParam = "&t=" + arrival.toNodeString();
	}

	/**
	 * Positional array: datetime, datetime type, bus only, extra charge, indirect flight,
	 * shinkansen priority, commuter pass. A wrong type throws ClassCastException, and a null in an
	 * unboxed slot throws NullPointerException.
	 */
	public void setSearchParams(Object[] params) {
		Calendar datetime = (Calendar)params[0];
		int datetimeType = (Integer)params[1];
		boolean busOnly = (Boolean)params[2];
		boolean useExtraCharge = (Boolean)params[3];
		boolean useIndirectFlight = (Boolean)params[4];
		int shinkansenPriority = (Integer)params[5];
		boolean useCommuterPass = (Boolean)params[6];

		mDatetimeParam = createDatetimeString(datetime, datetimeType);
		mBusOnlyParam = "&ob=" + (busOnly ? 1 : 0);
		// The two flags map inversely: true sends 0, while false sends 3 for "ut" and 2 for "up".
		mExtraChargeParam = "&ut=" + (useExtraCharge ? 0 : 3);
		mPlaneParam = "&up=" + (useIndirectFlight ? 0 : 2);
		mShinkansenParam = "&nzm=" + shinkansenPriority;
		mCommuterPass = "&utk=" + (useCommuterPass ? 1 : 0);
	}

	/**
	 * datetime needs at least 12 characters: the first 8 go to "&d" and the next 4 to "&tm". "D"
	 * selects ft=0 and any other type ft=1, and a short or null input sends "&bg=1" instead.
	 */
	public void setSearchParams(String datetime, String datetimeType, String options) {
		if (datetime == null || datetime.length() < 12 || datetimeType == null) {
			mDatetimeParam = "&bg=1";
		} else {
			mDatetimeParam =
				"&d=" + datetime.substring(0, 8) +
				"&tm=" + datetime.substring(8, 12) +
				"&ft=" + (datetimeType.equals("D") ? "0" : "1");
		}

		// The limit of -1 keeps trailing empty fields, which getVal turns into defaults. Index 0
		// of options is never read.
		String[] opts = (options == null) ? null : options.split(",", -1);

		// Example: options ",0,,1" gives ob=0, ut=0 (default), up=1, nzm=0 and utk=1 (defaults,
		// indices out of range). Note that ob defaults to 1 here, while the array overload sends 0
		// for false.
		mBusOnlyParam = "&ob=" + getVal(opts, 1, "1");
		mExtraChargeParam = "&ut=" + getVal(opts, 2, "0");
		mPlaneParam = "&up=" + getVal(opts, 3, "0");
		mShinkansenParam = "&nzm=" + getVal(opts, 4, "0");
		mCommuterPass = "&utk=" + getVal(opts, 5, "1");
	}

	/**
	 * Returns the default for a null array, an index past the end or an empty element.
	 */
	private String getVal(String[] array, int index, String defaultStr) {
		if (array == null || array.length <= index || array[index].equals(""))
			return defaultStr;
		return array[index];
	}

	public void setSearchedDatetimeParams(Calendar datetime, int datetimeType) {
		mSearchedDatetimeParam = createDatetimeString(datetime, datetimeType);
	}

	public void setRouteIndex(int index) {
		mRouteIndexParam = "&kn=" + index;
	}

	public void setPathIndex(int index) {
		mPathIndexParam = "&pn=" + index;
	}

	/**
	 * A negative index removes "&sn" from later door requests.
	 */
	public void setSplitIndex(int index) {
		if (index >= 0) {
			mSplitIndexParam = "&sn=" + index;
		} else {
			mSplitIndexParam = "";
		}
	}

	//
	// for Draralor search
	//
	public RouteSearch getRouteSearch() {
		return mRouteSearch;
	}

	public void setRouteSearch(RouteSearch r) {
		mRouteSearch = r;
	}

	/*
	 * 経路検索を実行する
	 * 検索に失敗した場合は負の値（0未満）でエラーを通知する
	 * 検索結果は RouteSearch クラスに追加される
	 * @return failed -> error (<0)
	 */
	public int requestRouteSearch() {
		// mRouteSearch must already be set. Both point fragments are rebuilt here, so
		// checkBasicParams can fail only on the datetime or settings fragments.
		PointInfo fromPoint = mRouteSearch.getFromPoint();
		PointInfo toPoint = mRouteSearch.getToPoint();

		mFromPointParam = "&f=" + fromPoint.toNodeString();
		mToPointParam = "&t=" + toPoint.toNodeString();

		int status = checkBasicParams();
		if (status < 0)
			return status;

		String cmd = createFixedParamString() + COMMAND_ROUTE_SEARCH;
		String nodes = mFromPointParam + mToPointParam;

		String param = "";
		param = param.concat(cmd).concat(nodes).concat(mStopParam);
		param = param.concat(mFieldCountParam).concat(mDatetimeParam);
		// The bus-only fragment is sent only when both ends are bus stops on the same bracketed
		// line; in every other case an empty string is appended.
		param = param.concat(createBusOnlyRouteString(mBusOnlyParam, fromPoint, toPoint)).concat(mXpdParam).concat(mExtraChargeParam);
		param = param.concat(mPlaneParam).concat(mShinkansenParam).concat(mCommuterPass).concat(mTT).concat(mUsParam);
		param = param.concat(mIcParam).concat(mTashaInfoParam).concat(mGetStopsParam).concat(createReservationParamString());

		status = runRouteSearchNetworkTask(param);

		if (status >= 0) {
			// The returned status comes from addResults, not from the network step.
			status = mRouteSearch.addResults(mRouteSearchTextResult);
			// The time the server actually searched is re-encoded here, so later previous/next
			// calls continue from that result, not from the requested time.
			mSearchedDatetimeParam = createDatetimeString(mRouteSearch.getSearchedDatetime(), mRouteSearch.getSearchedDatetimeType());
		}

		return status;
	}

	/*
	 * 履歴から読み込んで検索する
	 */
	public int requestRouteSearchFromHistory(String params) {
		// Same request as requestRouteSearch, except that params takes the datetime slot.
		// checkBasicParams still requires mDatetimeParam to be non-null even though it is not
		// sent.
		PointInfo fromPoint = mRouteSearch.getFromPoint();
		PointInfo toPoint = mRouteSearch.getToPoint();

		mFromPointParam = "&f=" + fromPoint.toNodeString();
		mToPointParam = "&t=" + toPoint.toNodeString();

		int status = checkBasicParams();
		if (status < 0)
			return status;

		String cmd = createFixedParamString() + COMMAND_ROUTE_SEARCH;

		String nodes = mFromPointParam + mToPointParam;

		String paramString = "";
		paramString = paramString.concat(cmd).concat(nodes).concat(mStopParam);
		paramString = paramString.concat(mFieldCountParam).concat(params);
		paramString = paramString.concat(createBusOnlyRouteString(mBusOnlyParam, fromPoint, toPoint)).concat(mXpdParam).concat(mExtraChargeParam);
		paramString = paramString.concat(mPlaneParam).concat(mShinkansenParam).concat(mCommuterPass).concat(mTT).concat(mUsParam);
		paramString = paramString.concat(mIcParam).concat(mTashaInfoParam).concat(mGetStopsParam).concat(createReservationParamString());

		status = runRouteSearchNetworkTask(paramString);

		if (status >= 0) {
			status = mRouteSearch.addResults(mRouteSearchTextResult);
			mSearchedDatetimeParam = createDatetimeString(mRouteSearch.getSearchedDatetime(), mRouteSearch.getSearchedDatetimeType());
		}

		return status;
	}

	/*
	 * 指定した条件で経路検索する
	 * @param params 検索パラメータ
	 * @return failed -> error (<0)
	 */
	public int refreshRouteSearchWith(String params) {
		// Sends params unchanged apart from the version, so it pairs with
		// getLastSearchedURLParameters. No precondition checks run, but mRouteSearch must be set
		// for addResults.
		int status = runRouteSearchNetworkTask(params);

		if (status >= 0) {
			status = mRouteSearch.addResults(mRouteSearchTextResult);
			mSearchedDatetimeParam = createDatetimeString(mRouteSearch.getSearchedDatetime(), mRouteSearch.getSearchedDatetimeType());
		}

		return status;
	}

	/*
	 * 指定定時点の検索経路前後の前後移動・路線違いサーチを行う
	 * @return success -> 0 or more(result), failed -> error (<0)
	 */
	public int getPreviousNextPathOverview() {
		PointInfo fromPoint = mRouteSearch.getFromPoint();
		PointInfo toPoint = mRouteSearch.getToPoint();

		mFromPointParam = "&f=" + fromPoint.toNodeString();
		mToPointParam = "&t=" + toPoint.toNodeString();

		int status = checkBasicParams();
		if (status < 0)
			return status;
		// This request depends on an earlier successful route search or setSearchedDatetimeParams.
		if (mSearchedDatetimeParam == null)
			return ERROR_NO_SEARCHED_DATETIME;

		String cmd = createFixedParamString() + COMMAND_PATH_OVERVIEW;
		String nodes = mFromPointParam + mToPointParam;
		String plusParams = createPlusParamString();

		String paramString = "";
		paramString = paramString.concat(cmd).concat(nodes).concat(mStopParam);
		paramString = paramString.concat(mFieldCountParam).concat(mSearchedDatetimeParam);
		paramString = paramString.concat(createBusOnlyRouteString(mBusOnlyParam, fromPoint, toPoint)).concat(mXpdParam).concat(mExtraChargeParam);
		paramString = paramString.concat(mPlaneParam).concat(mShinkansenParam).concat(mCommuterPass).concat(mTT).concat(mUsParam);
		paramString = paramString.concat(mIcParam).concat(mTashaInfoParam).concat(mGetStopsParam).concat(createReservationParamString());
		// Route and path index must both be set, because concat on a null fragment throws.
		paramString = paramString.concat(plusParams).concat(mRouteIndexParam).concat(mPathIndexParam);

		status = runOverviewNetworkTask(paramString);
		if (status < 0)
			return status;

		// checkResults returns 0 only when the reply's first code is positive, so success here is
		// always 0.
		status = checkResults(mOverviewTextResult);
		if (status < 0)
			return status;

		// A reply that is malformed or has a zero count is reported as ERROR_INVALID_RESPONSE, not
		// as a network error.
		mPreviousNextResults = createPreviousNextResults(mOverviewTextResult, COMMAND_PATH_OVERVIEW);
		if (mPreviousNextResults == null)
			return ERROR_INVALID_RESPONSE;

		return status;
	}

	/*
	 * 指定経路の前後移動を行う
	 * @return failed -> error (<0)
	 */
	public int getPreviousNextRoute(boolean isPreviousRoute) {
		PointInfo fromPoint = mRouteSearch.getFromPoint();
		PointInfo toPoint = mRouteSearch.getToPoint();

		mFromPointParam = "&f=" + fromPoint.toNodeString();
		mToPointParam = "&t=" + toPoint.toNodeString();

		int status = checkBasicParams();
		if (status < 0)
			return status;

		// Previous and next differ only in the command number sent after "&p=". The reply is
		// handled as a route search and merged into mRouteSearch.
		String cmd = createFixedParamString() + (isPreviousRoute ? COMMAND_PREVIOUS_ROUTE : COMMAND_NEXT_ROUTE);
		String nodes = mFromPointParam + mToPointParam;
		String plusParams = createPlusParamString();

		String paramString = "";
		paramString = paramString.concat(cmd).concat(nodes).concat(mStopParam);
		// Unlike the path overview, this method does not check mSearchedDatetimeParam for null, so
		// a route search must have run first.
		paramString = paramString.concat(mFieldCountParam).concat(mSearchedDatetimeParam);
		paramString = paramString.concat(createBusOnlyRouteString(mBusOnlyParam, fromPoint, toPoint)).concat(mXpdParam).concat(mExtraChargeParam);
		paramString = paramString.concat(mPlaneParam).concat(mShinkansenParam).concat(mCommuterPass).concat(mTT).concat(mUsParam);
		paramString = paramString.concat(mIcParam).concat(mTashaInfoParam).concat(mGetStopsParam).concat(createReservationParamString());
		paramString = paramString.concat(plusParams).concat(mRouteIndexParam);

		status = runRouteSearchNetworkTask(paramString);

		if (status >= 0) {
			status = mRouteSearch.addResults(mRouteSearchTextResult);
			mSearchedDatetimeParam = createDatetimeString(mRouteSearch.getSearchedDatetime(), mRouteSearch.getSearchedDatetimeType());
		}

		return status;
	}

	/*
	 * 指定定時点の前後移動検索を行う
	 * @return success -> 0 or more(result), failed -> error (<0)
	 */
	public int getPreviousNextOverview() {
		PointInfo fromPoint = mRouteSearch.getFromPoint();
		PointInfo toPoint = mRouteSearch.getToPoint();

		mFromPointParam = "&f=" + fromPoint.toNodeString();
		mToPointParam = "&t=" + toPoint.toNodeString();

		int status = checkBasicParams();
		if (status < 0)
			return status;

		String cmd = createFixedParamString() + COMMAND_ROUTE_OVERVIEW;
		String nodes = mFromPointParam + mToPointParam;
		String plusParams = createPlusParamString();

		String paramString = "";
		paramString = paramString.concat(cmd).concat(nodes).concat(mStopParam);
		paramString = paramString.concat(mFieldCountParam).concat(mSearchedDatetimeParam);
		paramString = paramString.concat(createBusOnlyRouteString(mBusOnlyParam, fromPoint, toPoint)).concat(mXpdParam).concat(mExtraChargeParam);
		paramString = paramString.concat(mPlaneParam).concat(mShinkansenParam).concat(mCommuterPass).concat(mTT).concat(mUsParam);
		paramString = paramString.concat(mIcParam).concat(mTashaInfoParam).concat(mGetStopsParam).concat(createReservationParamString());
		// "&zn=5&m=1" are fixed values that only this overview request sends.
		paramString = paramString.concat(plusParams).concat(mRouteIndexParam).concat("&zn=5").concat("&m=1");

		status = runOverviewNetworkTask(paramString);
		if (status < 0)
			return status;

		status = checkResults(mOverviewTextResult);
		if (status < 0)
			return status;

		mPreviousNextResults = createPreviousNextResults(mOverviewTextResult, COMMAND_ROUTE_OVERVIEW);
		if (mPreviousNextResults == null)
			return ERROR_INVALID_RESPONSE;

		return status;
	}

	/**
	 * Re-runs a route search shifted by seconds. For a departure shift, the path index and "&pd"
	 * are sent; otherwise only "&kd", without the path index.
	 */
	public int getPreviousNextWithAdjustment(int seconds, boolean isDepartureAdjustment) {
		PointInfo fromPoint = mRouteSearch.getFromPoint();
		PointInfo toPoint = mRouteSearch.getToPoint();

		mFromPointParam = "&f=" + fromPoint.toNodeString();
		mToPointParam = "&t=" + toPoint.toNodeString();

		int status = checkBasicParams();
		if (status < 0)
			return status;

		String cmd = createFixedParamString() + COMMAND_ROUTE_SEARCH;
		String nodes = mFromPointParam + mToPointParam;
		String plusParams = createPlusParamString();

		String paramString = "";
		paramString = paramString.concat(cmd).concat(nodes).concat(mStopParam);
		paramString = paramString.concat(mFieldCountParam).concat(mSearchedDatetimeParam);
		paramString = paramString.concat(createBusOnlyRouteString(mBusOnlyParam, fromPoint, toPoint)).concat(mXpdParam).concat(mExtraChargeParam);
		paramString = paramString.concat(mPlaneParam).concat(mShinkansenParam).concat(mCommuterPass).concat(mTT).concat(mUsParam);
		paramString = paramString.concat(mIcParam).concat(mTashaInfoParam).concat(mGetStopsParam).concat(createReservationParamString());
		paramString = paramString.concat(plusParams).concat(mRouteIndexParam);

		if (isDepartureAdjustment) {
			paramString = paramString.concat(mPathIndexParam).concat("&pd=" + seconds);
		} else {
			paramString = paramString.concat("&kd=" + seconds);
		}

		status = runRouteSearchNetworkTask(paramString);

		if (status >= 0) {
			status = mRouteSearch.addResults(mRouteSearchTextResult);
			mSearchedDatetimeParam = createDatetimeString(mRouteSearch.getSearchedDatetime(), mRouteSearch.getSearchedDatetimeType());
		}

		return status;
	}

	/*
	 * 運行情報を取得する
	 */
	public int requestOperationDetails(String routeId) {
		// A hard-coded prefix: it ignores setStorageId and always sends plusmode=0. routeId is
		// appended without URL encoding.
		String cmd = "apv=&plusmode=0&incs=utf8&srme=3&c=70";
		String paramString = "&r=" + routeId;
		int status = runOperationDetailsNetworkTask(cmd.concat(paramString));

		if (status >= 0) {
			// Parsed only after a successful network step, so a failure keeps the earlier
			// OperationDetails.
			mOperationDetailsResult = OperationDetails.parse(mOperationDetailsTextResult);
		}

		return (status);
	}

	public int requestOperationDetailsById(String id) {
		// Same as requestOperationDetails, but adds "&p=10" and identifies the route by "&rsc".
		String cmd = "apv=&plusmode=0&incs=utf8&srme=3&c=70&p=10";
		String paramString = "&rsc=" + id;
		int status = runOperationDetailsNetworkTask(cmd.concat(paramString));

		if (status >= 0) {
			mOperationDetailsResult = OperationDetails.parse(mOperationDetailsTextResult);
		}

		return (status);
	}

	public OperationDetails getOperationDetailsResult() {
		return (mOperationDetailsResult);
	}

	/*
	 * 路線情報を取得する
	 */
	public int requestLineDetails(String trainLine, String trainLineId, String upDown, String train) {
		// A non-empty trainLineId selects lookup by id and the other three are ignored. trainLineId must not
		// be null.
		return ( !trainLineId.equals("") ?
				requestLineDetailsById(trainLineId) :
					requestLineDetailsByLine(trainLine, upDown, train)
				);
	}

	/**
	 * Both line-details variants share this prefix and differ only in the identifying fields. The
	 * reply is parsed with the flag true.
	 */
	private int requestLineDetailsById(String trainLineId) {
		String cmd = "apv=&plusmode=0&incs=utf8&srme=3&c=75&ri=1";
		String paramString = "&ji=" + trainLineId;
		int status = runLineDetailsNetworkTask(cmd.concat(paramString));

		if (status >= 0) {
			mLineDetailsResult = LineDetailsItem.createFrom(mLineDetailsTextResult, true);
		}

		return (status);
	}

	private int requestLineDetailsByLine(String trainLine, String upDown, String train) {
		String cmd = "apv=&plusmode=0&incs=utf8&srme=3&c=75&ri=1";
		// trainLine, upDown and train are sent without URL encoding, as "&p", "&r" and "&d".
		String paramString = "&p=" + trainLine;
		paramString = paramString.concat("&r=").concat(upDown);
		paramString = paramString.concat("&d=").concat(train);
		int status = runLineDetailsNetworkTask(cmd.concat(paramString));

		if (status >= 0) {
			mLineDetailsResult = LineDetailsItem.createFrom(mLineDetailsTextResult, true);
		}

		return (status);
	}

	public LineDetailsItem getLineDetailsResult() {
		return (mLineDetailsResult);
	}

	/**
	 * 定期券区間を検索する
	 * @param routeSearch 経路検索クラス
	 * @param ttp 定期区間計算モード
	 */
	public int searchCommuterPass(RouteSearch routeSearch, int ttp) {
		// Uses the routeSearch argument, not mRouteSearch. The prefix includes the storage
		// fragment only when one is set.
		String cmd = createFixedParamWithCommand("&c=25&p=0");
		PointInfo fromPoint = routeSearch.getFromPoint();
		PointInfo toPoint = routeSearch.getToPoint();
    	String f = "&f=" + fromPoint.toNodeString();
    	String t = "&t=" + toPoint.toNodeString();
    	String k1 = "";
    	// Only the first pass point is sent, as k1. An empty list or a null first entry leaves it
    	// out.
    	if (routeSearch.getPassPoints().size() > 0 && routeSearch.getPassPoints().get(0) != null) {
        	k1 = "&k1=" + routeSearch.getPassPoints().get(0).toNodeString();
    	}
    	String d = "";
    	if (routeSearch.getSearchedDatetime() != null) {
        	// Sends the searched date only, as yyyyMMdd, with no time. A null datetime omits "&d".
        	d = String.format("&d=%1$tY%1$tm%1$td", routeSearch.getSearchedDatetime());
    	}
        String ob = createBusOnlyRouteString(mBusOnlyParam, fromPoint, toPoint);
        String ttpParam = "&ttp=" + ttp;

    	String param = "";
    	param = param.concat(cmd).concat(f).concat(t).concat(k1).concat(d).concat(ob).concat(ttpParam);

    	// getNetworkResult returns null on any non-zero HTTP status. Unlike the register call, the
    	// reply goes to parseSearch without checkResults.
    	String result = getNetworkResult(BASE_URL, param);
		if (result == null)
			return ERROR_NETWORK;

		mCommuterPassResult = CommuterPassResult.parseSearch(result);
		if (mCommuterPassResult == null)
			return ERROR_INVALID_RESPONSE;

		return STATUS_OK;
	}

	public CommuterPassResult getCommuterPassResult() {
		return mCommuterPassResult;
	}

	/**
	 * ユーザーの定期券を登録する
	 */
	public int registerUserCommuterPass(int kn, RouteSearch routeSearch) {
		// Registration needs the storage id, because the fixed prefix carries it as "&strg".
		if (mStorageId.isEmpty())
			return ERROR_NO_STORAGE_ID;

		String cmd = createFixedParamWithCommand("&c=110&p=140");
		PointInfo fromPoint = routeSearch.getFromPoint();
		PointInfo toPoint = routeSearch.getToPoint();
    	String f = "&f=" + fromPoint.toNodeString();
    	String t = "&t=" + toPoint.toNodeString();
    	String k1 = "";
    	if (routeSearch.getPassPoints().size() > 0 && routeSearch.getPassPoints().get(0) != null) {
        	k1 = "&k1=" + routeSearch.getPassPoints().get(0).toNodeString();
    	}
    	String d = "";
    	if (routeSearch.getSearchedDatetime() != null) {
        	d = String.format("&d=%1$tY%1$tm%1$td", routeSearch.getSearchedDatetime());
    	}
        String ob = createBusOnlyRouteString(mBusOnlyParam, fromPoint, toPoint);
        // kn selects which searched route is registered.
        String knParam = "&kn=" + kn;

    	String param = "";
    	param = param.concat(cmd).concat(f).concat(t).concat(k1).concat(d).concat(ob).concat(knParam);

    	String result = getNetworkResult(BASE_URL, param);
		if (result == null)
			return ERROR_NETWORK;

		// A server-side error is returned as code minus 300 before parsing is tried.
		int status = checkResults(result);
		if (status < 0)
			return status;

		mCommuterPassResult = CommuterPassResult.parseCommuter(result);
		if (mCommuterPassResult == null)
			return ERROR_INVALID_RESPONSE;

		return STATUS_OK;
	}

	/**
	 * ユーザーの定期券を取得する
	 */
	public int getUserCommuterPass() {
		if (mStorageId.isEmpty())
			return ERROR_NO_STORAGE_ID;

		// Only the fixed prefix and command are sent; the user is identified by the storage
		// fragment.
		String cmd = createFixedParamWithCommand("&c=110&p=150");

    	String result = getNetworkResult(BASE_URL, cmd);
		if (result == null)
			return ERROR_NETWORK;

		int status = checkResults(result);
		if (status < 0)
			return status;

		mCommuterPassResult = CommuterPassResult.parseCommuter(result);
		if (mCommuterPassResult == null)
			return ERROR_INVALID_RESPONSE;

		return STATUS_OK;
	}

	/**
	 * ユーザーの定期券を登録解除する
	 */
	public int unregisterUserCommuterPass() {
		if (mStorageId.isEmpty())
			return ERROR_NO_STORAGE_ID;

		String cmd = createFixedParamWithCommand("&c=110&p=160");

    	String result = getNetworkResult(BASE_URL, cmd);
		if (result == null)
			return ERROR_NETWORK;

		// Success is judged only by checkResults, and mCommuterPassResult is left unchanged.
		int status = checkResults(result);
		if (status < 0)
			return status;

		return STATUS_OK;
	}

	/**
	 * マイポイントマイルートの取得URLを返す
	 */
	public String getMyPointsMyRoutesUrl(boolean isDebug, String query) {
		// No run task is involved here, so the version number is inserted directly. query is
		// appended as is, with no separator added.
		String base = (isDebug ? BASE_URL_DEBUG : BASE_URL) + "apv=" + API_VERSION;
		String cmd = base + "&plusmode=2&incs=utf8";
		return cmd + query;
	}

	/**
     * マイルートを取得
     * @param isDebug デバッグかRELEASEか
     * @param storageId storageId
     */
	public int requestMyRoutes(boolean isDebug, String storageId) {
		// The storage id comes from the argument, not from mStorageId. The reply is kept as raw
		// text only.
		String cmd = "apv=&plusmode=2&incs=utf8&c=80";
		String paramString = "&strg=" + storageId;
		return runMyRoutesNetworkTask(isDebug, cmd.concat(paramString).concat("&sort=0"));
	}

	public String getMyRoutesTextResult() {
		return mMyRoutesTextResult;
	}

	/**
	 * マイポイントを取得
	 * @param isDebug デバッグかRELEASEか
     * @param storageId storageId
	 */
	public int requestMyPoints(boolean isDebug, String storageId) {
		// Same shape as requestMyRoutes, with a different command number.
		String cmd = "apv=&plusmode=2&incs=utf8&c=90";
		String paramString = "&strg=" + storageId;
		return runMyPointsNetworkTask(isDebug, cmd.concat(paramString).concat("&sort=0"));
	}

	public String getMyPointsTextResult() {
		return mMyPointsTextResult;
	}

	/**
	 * 時刻表情報を取得する
	 */
	public int requestTimetable(PointInfo fromPoint, PointInfo toPoint, String train, String details, int updown) {
		String cmd = "apv=&plusmode=0&incs=utf8&srme=3&c=31&p=0";

		String f = "&f=" + fromPoint.toNodeString();
		String t = "&t=" + toPoint.toNodeString();
    	String r = "&r=" + train;
    	String tor = "&tor=" + details;
    	// An updown of 0 leaves "&dir" out of the request.
    	String dir = updown != 0 ? "&dir=" + updown : "";

		int status = runTimetableNetworkTask(cmd.concat(f).concat(t).concat(r)
				.concat(tor).concat(dir).concat("&ti=1"));

		if (status >= 0) {
			// Parsed only on network success, so a failure keeps the previous Timetable.
			mTimetableResult = Timetable.create(mTimetableTextResult);
		}

		return status;
	}

	public int requestTimetableV2(PointInfo fromPoint, String train) {
		// Sends the origin as "&e" and keeps only the raw text. mTimetableResult is not updated,
		// so getTimetableResult still returns the last parse from requestTimetable.
		String cmd = "apv=&plusmode=0&incs=utf8&srme=3&c=30&p=0";

		String f = "&e=" + fromPoint.toNodeString();
    	String r = "&r=" + train;

		return runTimetableNetworkTask(cmd.concat(f).concat(r));
	}

	public String getTimetableTextResult() {
		return mTimetableTextResult;
	}

	public Timetable getTimetableResult() {
		return mTimetableResult;
	}

	/**
	 * 列車運行情報を取得する
	 * @param date
	 * @param fromPoint
	 * @param toPoint
	 * @param trainId
	 */
	public int requestTrainInformation(Calendar date, PointInfo fromPoint, PointInfo toPoint, String trainId) {
		String cmd = "apv=&plusmode=0&incs=utf8&srme=3&c=30&p=190";
		// The date is sent as yyyyMMdd, and the reply is kept only as raw text.
		String d = "&d=" + String.format("%1$tY%1$tm%1$td", date);
		String f = "&f=" + fromPoint.toNodeString();
		String t = "&t=" + toPoint.toNodeString();
    	String lid = "&lid=" + trainId;

		int status = runTrainInformationTask(cmd.concat(d).concat(f).concat(t).concat(lid));

		return status;
	}

	public String getTrainInformationTextResult() {
		return mTrainInformationTextResult;
	}

	//
	// from here for getting each single result
	//

	public int requestAlightingDoorDetails() {
		PointInfo fromPoint = mRouteSearch.getFromPoint();
		PointInfo toPoint = mRouteSearch.getToPoint();

		mFromPointParam = "&f=" + fromPoint.toNodeString();
		mToPointParam = "&t=" + toPoint.toNodeString();

		int status = checkBasicParams();
		if (status < 0)
			return status;

		// Sends the full route-search parameter set plus route, path and split indices, anchored
		// at mSearchedDatetimeParam.
		String cmd = createFixedParamString() + COMMAND_ALIGHTING_DOOR_DETAILS;
		String nodes = mFromPointParam + mToPointParam;
		String plusParams = createPlusParamString();

		String paramString = "";
		paramString = paramString.concat(cmd).concat(nodes).concat(mStopParam);
		paramString = paramString.concat(mFieldCountParam).concat(mSearchedDatetimeParam);
		paramString = paramString.concat(createBusOnlyRouteString(mBusOnlyParam, fromPoint, toPoint)).concat(mXpdParam).concat(mExtraChargeParam);
		paramString = paramString.concat(mPlaneParam).concat(mShinkansenParam).concat(mCommuterPass).concat(mTT).concat(mUsParam);
		paramString = paramString.concat(mIcParam).concat(mTashaInfoParam).concat(mGetStopsParam).concat(createReservationParamString());
		paramString = paramString.concat(plusParams).concat(mRouteIndexParam).concat(mPathIndexParam);
		paramString = paramString.concat(mSplitIndexParam);

		status = runAlightingDoorNetworkTask(paramString);
		if (status < 0)
			return status;

		status = checkResults(mAlightingDoorTextResult);
		if (status < 0)
			return status;

		mAlightingDoorResult = createAlightingDoorResult(mAlightingDoorTextResult);
		if (mAlightingDoorResult == null)
			return ERROR_INVALID_RESPONSE;

		return status;
	}

	public int requestRouteStops(String trainAreaId) {
		String cmd = "apv=&plusmode=0&incs=utf8&c=210&p=geteki";
		String r = "&r=" + trainAreaId;

		// "%3D" is the URL encoding of "=", so the server receives RailMode=BUS=ON. runNetworkTask
		// stores its reply in mRouteStopsTextResult.
		int status = runNetworkTask(cmd.concat(r).concat("&RailMode=BUS%3DON"));
		if (status < 0)
			return status;

		status = checkResults(mRouteStopsTextResult);
		if (status < 0)
			return status;

		mRouteStopsResult = createRouteStopsResult(mRouteStopsTextResult);
		if (mRouteStopsResult == null)
			return ERROR_INVALID_RESPONSE;

		return status;
	}

	public ArrayList<PreviousNextItem> getPreviousNextResults() {
		return mPreviousNextResults;
	}

	private ArrayList<PreviousNextItem> createPreviousNextResults(String textResult, int command) {
		String[] rettext = textResult.split("\\n");

		Argv argv = new Argv(rettext[0], ",", "");
		int count_p = argv.getInt(0, 0);
		int count_n = argv.getInt(1, 0);
		if (count_p <= 0 || count_n <= 0)
			return null;

		// The time line is at index 2 for the route overview and at index 3 for the path overview.
		// That same line is the current route item read below.
		int start = (command == COMMAND_ROUTE_OVERVIEW) ? 2 : 3;
		Argv time = new Argv(rettext[start], ",", "");
		int date1, time1, date2, time2;
		// Fields 2-5 are the start date, start time, end date and end time, as yyyyMMdd and HHmm
		// integers. A missing field reads as 0, which makes the whole parse return null.
		date1 = time.getInt(2, 0);
		time1 = time.getInt(3, 0);
		date2 = time.getInt(4, 0);
		time2 = time.getInt(5, 0);

		if (date1 == 0 || time1 == 0 || date2 == 0 || time2 == 0)
			return null;

		Calendar startTime = Calendar.getInstance();
		Calendar endTime = Calendar.getInstance();
		startTime.clear();
		endTime.clear();

		// The month is reduced by 1 because Calendar months start at 0. A time of 905 becomes hour
		// 9, minute 5.
		startTime.set(date1 / 10000, date1 % 10000 / 100 - 1, date1 % 100, time1 / 100, time1 % 100);
		endTime.set(date2 / 10000, date2 % 10000 / 100 - 1, date2 % 100, time2 / 100, time2 % 100);

		start += 2;
		int end_p = start + count_p;
		int start_n = end_p + 1;
		int end_n = start_n + count_n;

		// An index beyond the reply, an exception from an item, or any single invalid item turns
		// the whole result into null.
		try {
			ArrayList<PreviousNextItem> results = new ArrayList<>();

			// earlier routes, then the current route, then later routes
			for (int i = start; i < end_p; i++) {
				// Earlier items are built with the end time and -1, and later items with the start
				// time and 1.
				PreviousNextItem item = new PreviousNextItem(rettext[i], command, endTime, -1);
				if (!item.isValid()) return null;
				results.add(item);
			}

			PreviousNextItem item = new PreviousNextItem(rettext[start-2], command, null, 0);
			if (!item.isValid()) return null;
			results.add(item);

			for (int i = start_n; i < end_n; i++) {
				PreviousNextItem item1 = new PreviousNextItem(rettext[i], command, startTime, 1);
				if (!item1.isValid()) return null;
				results.add(item1);
			}

			return results;
		} catch (Exception e) {
			return null;
		}
	}

	public AlightingDoor getAlightingDoorResult() {
		return mAlightingDoorResult;
	}

	private AlightingDoor createAlightingDoorResult(String textResult) {
		String[] rettext = textResult.split("\\n", -1);
		if (rettext.length < 4)
			return null;

		return AlightingDoor.create(rettext[3]);
	}

	public String getRouteStopsTextResult() {
		return mRouteStopsTextResult;
	}

	public ArrayList<String> getRouteStopsResult() {
		return mRouteStopsResult;
	}

	private ArrayList<String> createRouteStopsResult(String textResult) {
		String[] rettext = textResult.split("\\n", -1);

		// The first line is the item count with ",x" removed. A non-numeric value throws
		// NumberFormatException, which is not caught here.
		int count = Integer.parseInt(rettext[0].replace(",x", ""));
		int end = count + 2;

		if (rettext.length < end)
			return null;

		ArrayList<String> routeStops = new ArrayList<>();

		for (int index=2; index < end; index++) {
			String item = rettext[index];
			if (item.startsWith("B,")) {
				// replace removes every "B,", not only the leading one. replaceAll then drops
				// everything from "※" to the end of the item.
				item = item.replace("B,", "");
				item = item.replaceAll("※.*", "");
			}
			routeStops.add(item);
		}

		return routeStops;
	}

	//
	// common methods
	//
	public String getLastSearchedURLParameters() {
		return mLastSearchedURLParameters;
	}

	public String getLastErrorMessage() {
		return mResultMessage;
	}

	public String getRouteSearchTextResult() {
		return mRouteSearchTextResult;
	}

	//
	// from here are internal methods
	//

	private int checkBasicParams() {
		if (mFromPointParam == null)
			return ERROR_NO_FROM_POINT;

		if (mToPointParam == null)
			return ERROR_NO_TO_POINT;

		if (mDatetimeParam == null)
			return ERROR_NO_DATETIME;

		if (mBusOnlyParam == null || mExtraChargeParam == null ||
			mPlaneParam == null || mShinkansenParam == null)
			return ERROR_NO_USER_SETTINGS;

		return STATUS_OK;
	}

	private int runRouteSearchNetworkTask(String params) {
		// The version is added only to the copy that is sent. The stored parameters keep the bare
		// "apv=".
		String requestParams = params.replace("apv=", "apv=" + API_VERSION);
		HttpReceiver.ResultText rt = HttpReceiver.getText(BASE_URL, requestParams, SHIFT_JIS);
		// Any non-zero status from HttpReceiver counts as a network failure, and neither stored
		// field changes.
		if (rt.statusCode != 0)
			return ERROR_NETWORK;

		// kept without the version so it can be passed to refreshRouteSearchWith
		mLastSearchedURLParameters = params;
		mRouteSearchTextResult = rt.stringResult;

		return STATUS_OK;
	}

	private int runOverviewNetworkTask(String params) {
		params = params.replace("apv=", "apv=" + API_VERSION);
		HttpReceiver.ResultText rt = HttpReceiver.getText(BASE_URL, params, SHIFT_JIS);
		if (rt.statusCode != 0)
			return ERROR_NETWORK;

		mOverviewTextResult = rt.stringResult;

		return STATUS_OK;
	}

	private int runMyRoutesNetworkTask(boolean isDebug, String params) {
		params = params.replace("apv=", "apv=" + API_VERSION);
		// This run task and runMyPointsNetworkTask are the only ones that can use the debug base
		// URL.
		HttpReceiver.ResultText rt = HttpReceiver.getText(isDebug ? BASE_URL_DEBUG : BASE_URL, params, SHIFT_JIS);
		if (rt.statusCode != 0)
			return ERROR_NETWORK;

		mMyRoutesTextResult = rt.stringResult;

		return STATUS_OK;
	}

	private int runOperationDetailsNetworkTask(String params) {
		params = params.replace("apv=", "apv=" + API_VERSION);
		HttpReceiver.ResultText rt = HttpReceiver.getText(BASE_URL, params, SHIFT_JIS);
		if (rt.statusCode != 0)
			return ERROR_NETWORK;

		mOperationDetailsTextResult = rt.stringResult;

		return STATUS_OK;
	}

	private int runLineDetailsNetworkTask(String params) {
		params = params.replace("apv=", "apv=" + API_VERSION);
		HttpReceiver.ResultText rt = HttpReceiver.getText(BASE_URL, params, SHIFT_JIS);
		if (rt.statusCode != 0)
			return ERROR_NETWORK;

		mLineDetailsTextResult = rt.stringResult;

		return STATUS_OK;
	}

	private int runMyPointsNetworkTask(boolean isDebug, String params) {
		params = params.replace("apv=", "apv=" + API_VERSION);
		HttpReceiver.ResultText rt = HttpReceiver.getText(isDebug ? BASE_URL_DEBUG : BASE_URL, params, SHIFT_JIS);
		if (rt.statusCode != 0)
			return ERROR_NETWORK;

		mMyPointsTextResult = rt.stringResult;

		return STATUS_OK;
	}

	private int runTimetableNetworkTask(String params) {
		params = params.replace("apv=", "apv=" + API_VERSION);
		HttpReceiver.ResultText rt = HttpReceiver.getText(BASE_URL, params, SHIFT_JIS);
		if (rt.statusCode != 0)
			return ERROR_NETWORK;

		mTimetableTextResult = rt.stringResult;

		return STATUS_OK;
	}

	private int runTrainInformationTask(String params) {
		params = params.replace("apv=", "apv=" + API_VERSION);
		HttpReceiver.ResultText rt = HttpReceiver.getText(BASE_URL, params, SHIFT_JIS);
		if (rt.statusCode != 0)
			return ERROR_NETWORK;

		mTrainInformationTextResult = rt.stringResult;

		return STATUS_OK;
	}

	// stores the raw text result
	private int runAlightingDoorNetworkTask(String params) {
		params = params.replace("apv=", "apv=" + API_VERSION);
		HttpReceiver.ResultText rt = HttpReceiver.getText(BASE_URL, params, SHIFT_JIS);
		if (rt.statusCode != 0)
			return ERROR_NETWORK;

		mAlightingDoorTextResult = rt.stringResult;

		return STATUS_OK;
	}

	// stores the raw text result
	private int runNetworkTask(String params) {
		// Despite its general name, this task stores its reply in the route-stops text field.
		params = params.replace("apv=", "apv=" + API_VERSION);
		HttpReceiver.ResultText rt = HttpReceiver.getText(BASE_URL, params, SHIFT_JIS);
		if (rt.statusCode != 0)
			return ERROR_NETWORK;

		mRouteStopsTextResult = rt.stringResult;

		return STATUS_OK;
	}

	//
	// common methods
	//

	private String getNetworkResult(String BASE_URL, String params) {
		params = params.replace("apv=", "apv=" + API_VERSION);
		HttpReceiver.ResultText rt = HttpReceiver.getText(BASE_URL, params, SHIFT_JIS);
		if (rt.statusCode != 0)
			return null;
		return rt.stringResult;
	}

	private String createFixedParamString() {
		// Example without a storage id: "apv=&plusmode=0&incs=utf8&srme=3&c=10&p=", to which the
		// caller appends a command number such as 120.
		String paramString = mVersionParam + mPlusModeParam;
		if (mStorageId != null)
			paramString = paramString.concat(mStorageId);
		paramString = paramString.concat(mEncodingParam).concat(mResultFormatParam).concat("&c=10").concat("&p=");
		return paramString;
	}

	private String createFixedParamWithCommand(String cmd) {
		// Same prefix as createFixedParamString, except that the caller supplies the whole
		// command, for example "&c=25&p=0".
		String paramString = mVersionParam + mPlusModeParam;
		if (!mStorageId.isEmpty())
			paramString = paramString.concat(mStorageId);
		paramString = paramString.concat(mEncodingParam).concat(mResultFormatParam).concat(cmd);
		return paramString;
	}

	// datetimeType 2 uses 04:00 departure, 3 uses 27:59 arrival
    private String createDatetimeString(Calendar datetime, int datetimeType) {
    	String datetimeString;
    	// A null datetime sends "&bg=1" instead of a date and time.
    	if (datetime == null) {
    		datetimeString = "&bg=1";
    	} else {
    		switch (datetimeType) {
    		case 2:
    			datetimeString = String.format("&d=%1$tY%1$tm%1$td&tm=0400&ft=0", datetime);
    			break;
    		case 3:
        		datetimeString = String.format("&d=%1$tY%1$tm%1$td&tm=2759&ft=1", datetime);
        		break;
    		default:
        		// Any other type is sent as ft itself. For example, type 0 at 08:30 gives
        		// "&tm=0830&ft=0".
        		datetimeString = String.format("&d=%1$tY%1$tm%1$td&tm=%1$tH%1$tM&ft=%2$d", datetime, datetimeType);
    		}
    	}
    	return datetimeString;
    }

    private String createBusOnlyRouteString(String obParam, PointInfo fromPoint, PointInfo toPoint) {
        // Only when both points are of type 4 is the line name in the full-width brackets
        // compared.
        if ((fromPoint.getType() == 4)&&
            (toPoint.getType() == 4)) {

            String start = fromPoint.getName();
            String end = toPoint.getName();

            boolean start_ok = (start.matches(".+〔.+〕"));
            boolean end_ok = (end.matches(".+〔.+〕"));

            if (start_ok && end_ok) {

                // For example, "A〔K〕" and "B〔K〕" share K, so obParam is returned; "A〔K〕" and
                // "B〔L〕" do not, so "" is returned.
                if (!(fromPoint.getName().split("〔")[1].replace("〕", "").equals(toPoint.getName().split("〔")[1].replace("〕", ""))))
                    return "";
                return obParam;
            } else {
                // A type-4 name without the bracketed part is logged to Crashlytics, and the
                // bus-only fragment is then dropped.
                Crashlytics.logException(new IllegalArgumentException("Invalid Bus Stops: depart=" + start + ", arrive=" + end));
            }
        }
        return "";
    }

    private String createPlusParamString() {
    	// An empty plus-param string sends nothing. Otherwise the text is URL-encoded, leaving the
    	// listed characters unescaped.
    	return mRouteSearch.getPlusParams().equals("") ? "" :
        	"&ph=" + Uri.encode(mRouteSearch.getPlusParams(), "@#*+-_.,:!?()/~'%");
    }

    private String createReservationParamString() {
        // The same fixed set of flags is appended to every route-type request.
        return (mKyushuShinkansenParam + mKintetsuExpressParam + mDraralorTravelParam + mDraralorLCCParam + mDraralorBusParam);
    }

    private int checkResults(String resultString) {
    	String[] lines = resultString.split("\n");
    	int status = 0;
    	int code = 0;

    	try {
    		// The code is the first comma field of the first line. An unparsable or missing value
    		// is treated as 0.
    		code = Integer.parseInt(lines[0].split(",")[0]);
    	} catch (Exception e) {
    		code = 0;
    	}

    	// Example: a code of -5 gives -305. The message lines start at index 2 and run up to the
    	// first empty line.
    	if (code < 0) {
    		status = code - 300;
    		mResultMessage = "";
			String s = "";
			for (int i = 2; i < lines.length && (s = lines[i]).isEmpty() == false; i++) {
				mResultMessage = mResultMessage + lines[i] + "\n";
			}
    	} else if (code == 0) {
    		// A code of 0 becomes ERROR_SEARCH_UNDEFINED, and any positive code is success (0).
    		status = ERROR_SEARCH_UNDEFINED;
    	}
    	return status;
    }
}
