package jp.co.draralor.libs.account;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import jp.co.draralor.jid.PurchasableItem;
import jp.co.draralor.libs.comm.CryptUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state lives in plain instance fields shared by the request, parse and billing methods, so
 * one instance tracks one account; no method here synchronizes access to them.
 */
public class AccountManager {
    /**
     * REQUEST_SUCCESS has the same value 0 as Play's RESPONSE_OK, so Play codes and local results
     * share one int space. REQUEST_NETWORK_ERROR (-1) comes only from requestExpiryDate and
     * requestUpdateExpiryDate; the other requests that report transport failure use ERROR_NETWORK
     * (101).
     */
    public static final int REQUEST_SUCCESS = 0;
    private static final int REQUEST_NETWORK_ERROR = -1;

    /**
     * Of these, checkUserStatus returns STATUS_NON_USER or STATUS_NO_GOOGLE_RESPONSE,
     * requestBuyIntent returns STATUS_TEMP_USER or STATUS_USER_EXPIRED after creating a temporary
     * user, and the billing connection callback passes STATUS_NO_GOOGLE_RESPONSE to the listener.
     */
    public static final int STATUS_USER_NOT_CHECKED = 10;
    public static final int STATUS_USER_EXPIRED = 11;
    public static final int STATUS_USER_NOT_LOGGED_IN = 12;
    public static final int STATUS_TEMP_USER = 20;
    public static final int STATUS_NON_USER = 30;
    public static final int STATUS_NO_GOOGLE_RESPONSE = 40;

    /**
     * Returned by requestBuyIntent and the network requests in the same int as raw CGI status
     * codes and Play response codes, so callers compare against these exact values rather than
     * ranges.
     */
    private static final int ERROR_USER_NOT_CREATED = 501;
    private static final int ERROR_GOOGLE_PLAY_BILLING_NOT_SUPPORTED = 401;
    private static final int ERROR_NETWORK = 101;
    private static final int ERROR_UNEXPECTED = 999;

    private static final int CGI_CODE_OK = 0;
    /**
     * The CGI code that checkUserStatus looks for in requestExpiryDate's return to force expired
     * to true.
     */
    private static final int CGI_CODE_SERVICE_PERIOD_EXPIRED = 11;

    private static final String TAG = "AccountManager";

    private static final String HTTPS = "https";
    /**
     * The non-final path and address fields start with release values and are overwritten by
     * setTestMode; the host is the same in both modes.
     */
    private String HOST_NORIKAE_PLUS_CGI = "account.example";
    private String PATH_NORIKAE_PLUS_CGI = "nplusreg-android";
    private static final String PATH_NORIKAE_PLUS_CGI_TEST = "nplusreg-android_test";
    private String PATH_COMMON_INTERFACE = "comif";
    private String PATH_COMMON_INTERFACE_API = "comapi";
    private static final String PATH_COMMON_INTERFACE_RELEASE = "comif";
    private static final String PATH_COMMON_INTERFACE_TEST = "comif_test";
    private static final String PATH_COMMON_INTERFACE_API_RELEASE = "comapi";
    private static final String PATH_COMMON_INTERFACE_API_TEST = "comapi_test";
    private String PATH_SVC_LINK = "nrs/svclink.cgi";
    private static final String PATH_SVC_LINK_RELEASE = "nrs/svclink.cgi";
    private static final String PATH_SVC_LINK_TEST = "nrs/svclink_test.cgi";

    private String REGISTRATION_ADDRESS = "registration@mail.example";
    private static final String REGISTRATION_ADDRESS_RELEASE = "registration@mail.example";
    private static final String REGISTRATION_ADDRESS_TEST = "registration-test@mail.example";

    private Activity mActivity;
    private String mPackageName;
    /**
     * mUUID is encrypted into the uuid or uuidnew parameter of most server requests; mStorageId
     * goes out as edata.
     */
    private String mUUID;
    private String mStorageId;
    /**
     * Not sent by the requests here, but a non-empty value counts as logged in for checkLogin and
     * selects the expiry lookup in checkUserStatus.
     */
    private String mDraralorId;
    private String mPassword;
    /**
     * Pre-fills the login page through the initialjid parameter of generateLoginUrl when
     * non-empty.
     */
    private String mSharedDraralorId;
    /**
     * Raw purchase JSON from Play, stored by handleActivityResult and sent as the json parameter
     * by requestUpdateExpiryDate; mPurchaseToken comes from the same JSON and drives consumption.
     */
    private String mPurchaseData;
    private String mPurchaseToken;
    /**
     * When set, replaces the current time in checkExpired and is also sent as debug_date by
     * requestAuthorization and requestExpiryDate.
     */
    private Calendar mDebugDatetime;

    /**
     * Register flag from MailFlg or the third field of the expiry reply; isRegistered treats only
     * 1 as registered, and account deletion resets it to 0.
     */
    private int mRegisterStatus = 0;
    private String mErrorMessage;
    private Calendar mExpiryDate;
    /**
     * After requestBuyIntent creates a temporary user, a value above zero yields STATUS_TEMP_USER
     * and zero or less STATUS_USER_EXPIRED.
     */
    private int mRemainingDays;
    private boolean mAutoSubscription;
    private boolean mCycleSubscription;
    private boolean userRenewable;
    /**
     * expired starts true and checkExpired leaves it untouched while mExpiryDate is null, so an
     * account whose replies never carried a readable date keeps taking the non-user branch of
     * checkUserStatus.
     */
    private boolean loggedIn = false;
    private boolean expired = true;
    private boolean almostExpired = false;
    /**
     * almostExpired turns true once the current time plus this many days is after the expiry date,
     * which makes checkUserStatus load tickets again.
     */
    private static final int SHOW_TICKETS_DAYS = 3;

    /**
     * mRequestedProduct is set when the DigitalProduct purchase screen opens and is read by
     * requestUpdateExpiryDate and requestConsume; requestedPurchasableItem plays the same role for
     * the PurchasableItem path and consumePurchase.
     */
    private DigitalProduct mRequestedProduct;
    private PurchasableItem requestedPurchasableItem;
    /**
     * Supplied by the caller, then replaced by requestGoogleSKUs with only the items Play returned
     * details for, or emptied when none matched.
     */
    private List<PurchasableItem> purchasableItems;

    /**
     * Assigned on connect and nulled on disconnect; the billing calls dereference it directly, so
     * they need bindIabService to have connected first.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
            Log.i(TAG, "Google Play Billing service connection created...");
            Log.i(TAG, "But it doesn't guarantee that we can use it.");
            // checkBillingSupport runs first because it sets readyForBilling, which both
            // requestBuyIntent overloads check before calling Play; the listener stored by
            // bindIabService receives the outcome.
            checkBillingSupport();
            if(!readyForBilling) mListener.onFinish(STATUS_NO_GOOGLE_RESPONSE);
            // The query covers the ids in purchasableItems and any tickets already in
            // mDigitalProducts, so items set or loaded before binding are the ones that get Play
            // prices and titles.
            int responseCode = requestGoogleSKUs();
            if (responseCode != REQUEST_SUCCESS) {
                mListener.onFinish(STATUS_NO_GOOGLE_RESPONSE);
            }
            mListener.onFinish(REQUEST_SUCCESS);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Nulling the reference makes unbindIabService skip unbindService afterwards.
            mService = null;
        }
    };

    private static final String IN_APP_BILLING_SERVICE_BINDER = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String GOOGLE_PLAY_PACKAGE_NAME = "com.android.vending";
    /**
     * handleActivityResult accepts only this request code, which keeps other activity results from
     * being read as purchases.
     */
    private static final int REQUEST_CODE_BUY_INTENT = 42;
    private static final String ITEM_TYPE_MANAGED_PRODUCT = "inapp";
    /**
     * Also compared against an item's type in the consume methods, which skip consumption for
     * subscriptions.
     */
    private static final String ITEM_TYPE_SUBSCRIPTION = "subs";

    private static final int RESPONSE_OK = 0; // success
    private static final int RESPONSE_USER_CANCELED = 1; // user pressed back or canceled a dialog
    private static final int RESPONSE_SERVICE_UNAVAILABLE = 2; // The network connection is down
    private static final int RESPONSE_BILLING_UNAVAILABLE = 3; // This billing API version is not supported for the type requested
    private static final int RESPONSE_ITEM_UNAVAILABLE = 4; // Requested product is not available for purchase
    private static final int RESPONSE_DEVELOPER_ERROR = 5; // Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for in-app billing in Google Play, or does not have the necessary permissions in its manifest
    private static final int RESPONSE_ERROR = 6; // Fatal error during the API action
    private static final int RESPONSE_ITEM_ALREADY_OWNED = 7; // Failure to purchase since item is already owned
    private static final int RESPONSE_ITEM_NOT_OWNED = 8; // Failure to consume since item is not owned

    private static final String BUNDLE_RESPONSE_CODE = "RESPONSE_CODE";
    private static final String BUNDLE_IN_APP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String BUNDLE_IN_APP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String BUNDLE_BUY_INTENT = "BUY_INTENT";
    private static final String BUNDLE_IN_APP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    private static final String BUNDLE_IN_APP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";

    private static final String JSON_PURCHASE_TOKEN = "purchaseToken";
    private static final String JSON_DEVELOPER_PAYLOAD = "developerPayload";
    private static final String JSON_AUTO_RENEWING = "autoRenewing";

    /**
     * Remembered by getBuyIntentFor and compared with developerPayload in the purchase JSON; a
     * mismatch makes handleActivityResult return -1 without storing the token.
     */
    private String mLastPayload;
    /**
     * readyForBilling becomes true only when both inapp and subs report RESPONSE_OK, and nothing
     * here sets these flags back to false.
     */
    private boolean productsSupported = false;
    private boolean subscriptionsSupported = false;
    private boolean readyForBilling = false;

    /**
     * Ticket list from gettickets.cgi; parseTicketsResponse fills it and fillDigitalProduct adds
     * the Play type, price and texts to matching entries.
     */
    private ArrayList<DigitalProduct> mDigitalProducts;
    /**
     * Set by bindIabService and called from the connection callback and from
     * ConsumePurchaseTask.onPostExecute, which checks it for null first.
     */
    private OnActionFinishedListener mListener;

    /**
     * The activity is kept for opening the purchase screen, deriving the shared key from its
     * application context and saving the purchase token; the package name goes with every Play
     * billing call.
     */
    public AccountManager(Activity activity) {
        mActivity = activity;
        mPackageName = activity.getPackageName();
    }

    public String getPurchaseData() {
        return mPurchaseData;
    }

    public List<PurchasableItem> getPurchasableItems() {
        return purchasableItems;
    }

    public void setPurchasableItems(List<PurchasableItem> purchasableItems) {
        this.purchasableItems = purchasableItems;
    }

    public PurchasableItem getRequestedPurchasableItem() {
        return requestedPurchasableItem;
    }

    /**
     * Only swaps the paths and the registration address, so it must be called before any URL is
     * built; no call here switches back.
     */
    public void setTestMode() {
        PATH_NORIKAE_PLUS_CGI = PATH_NORIKAE_PLUS_CGI_TEST;
        PATH_COMMON_INTERFACE = PATH_COMMON_INTERFACE_TEST;
        PATH_COMMON_INTERFACE_API = PATH_COMMON_INTERFACE_API_TEST;
        PATH_SVC_LINK = PATH_SVC_LINK_TEST;
        REGISTRATION_ADDRESS = REGISTRATION_ADDRESS_TEST;
    }

    public String getUUID() {
        return mUUID;
    }

    public void setUUID(String uuid) {
        mUUID = uuid;
    }

    public String getStorageId() {
        return mStorageId;
    }

    public void setStorageId(String id) {
        mStorageId = id;
    }

    /**
     * Null and empty both count as absent; after handleDeleteAccountResponse sets the id to the
     * empty string this returns false.
     */
    public boolean hasStorageId() {
        return mStorageId != null && !mStorageId.equals("");
    }

    public String getDraralorId() {
        return mDraralorId;
    }

    public void setDraralorId(String id) {
        mDraralorId = id;
    }

    public boolean hasDraralorId() {
        return mDraralorId != null && !mDraralorId.equals("");
    }

    public void setSharedDraralorId(String id) {
        mSharedDraralorId = id;
    }

    public int getRegisterStatus() {
        return mRegisterStatus;
    }

    public void setRegisterStatus(int status) {
        mRegisterStatus = status;
    }

    /**
     * Only the exact value 1 counts; 0, 2 or any other flag the server sends reads as not
     * registered.
     */
    public boolean isRegistered() {
        return mRegisterStatus == 1;
    }

    public Calendar getExpiryDate() {
        return mExpiryDate;
    }

    public void setExpiryDate(Calendar date) {
        mExpiryDate = date;
    }

    public int getRemainingDays() {
        return mRemainingDays;
    }

    public void setRemainingDays(int remainingDays) {
        mRemainingDays = remainingDays;
    }

    public boolean isCycleSubscribed() {
        return mCycleSubscription;
    }

    public void setCycleSubscription(boolean cycleSubscription) {
        mCycleSubscription = cycleSubscription;
    }

    public boolean isAutoSubscribed() {
        return mAutoSubscription;
    }

    public void setAutoSubscription(boolean autoSubscription) {
        mAutoSubscription = autoSubscription;
    }

    public boolean isUserRenewable() {
        return userRenewable;
    }

    public void setUserRenewable(boolean userRenewable) {
        this.userRenewable = userRenewable;
    }

    public boolean isExpired() {
        return expired;
    }

    public boolean isAlmostExpired() {
        return almostExpired;
    }

    public void setDebugDatetime(Calendar calendar) {
        mDebugDatetime = calendar;
    }

    public String getRegistrationAddress() {
        return REGISTRATION_ADDRESS;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }


    public ArrayList<DigitalProduct> getProducts() {
        return mDigitalProducts;
    }

    /**
     * Picks the lookup by which id is known: a storage id leads to auth.cgi, an account id alone
     * to getenddate.cgi, and neither to no lookup. Afterwards a user who is not logged in, expired
     * or within SHOW_TICKETS_DAYS of expiry gets the device check, the ticket list and Play SKU
     * details loaded, and the call reports STATUS_NON_USER, or STATUS_NO_GOOGLE_RESPONSE when the
     * SKU query fails; otherwise it returns REQUEST_SUCCESS. The SKU step calls mService, so the
     * billing service must be bound.
     */
    public int checkUserStatus() {
        if (mStorageId != null && !mStorageId.equals("")) {
            // The return code is not checked here; a network failure leaves the previous fields,
            // and so the previous flags, in place.
            requestAuthorization();
        } else if (mDraralorId != null && !mDraralorId.equals("")) {
            int code = requestExpiryDate();
            if (code == CGI_CODE_SERVICE_PERIOD_EXPIRED) {
                expired = true;
            }
        }
        // Example: logged in with expiry ten days ahead gives REQUEST_SUCCESS; with expiry two
        // days ahead, now plus three days passes it, almostExpired is true and the ticket branch
        // runs.
        if (!loggedIn || expired || almostExpired) {
            requestCheckDeviceId();
            requestAvailableTickets();
            int code = requestGoogleSKUs();
            if (code != REQUEST_SUCCESS) return STATUS_NO_GOOGLE_RESPONSE;
            return STATUS_NON_USER;
        } else {
            return REQUEST_SUCCESS;
        }
    }

    /**
     * Calls auth.cgi with the storage id and encrypted device id and parses the XML reply into all
     * the account fields. It does not check cgiStatusCode; fields whose tag values come back null
     * or empty keep their values because each update helper skips such input.
     */
    public int requestAuthorization() {
        Uri.Builder builder = new Uri.Builder().scheme(HTTPS)
                .encodedAuthority(HOST_NORIKAE_PLUS_CGI)
                .path(PATH_COMMON_INTERFACE_API)
                .appendPath("auth.cgi")
                .appendQueryParameter("edata", mStorageId)
                .appendQueryParameter("uuid", encrypt(getSharedKey(), mUUID))
                .appendQueryParameter("cipher", getCipherText())
                .appendQueryParameter("serviceid", "navi-android")
                .appendQueryParameter("allpayflg", "1")
                .appendQueryParameter("navi", "1");
        if (mDebugDatetime != null) {
            // Locale.ROOT keeps the digits ASCII; the pattern gives a four-digit year followed by
            // two-digit month, day, hour and minute with no separators, twelve characters in all.
            builder.appendQueryParameter("debug_date", String.format(Locale.ROOT, "%1$tY%1$tm%1$td%1$tH%1$tM", mDebugDatetime));
        }

        Uri uri = builder.build();
        Log.i(TAG, uri.toString());

        HttpReceiver.ResultText rt = HttpReceiver.getText(uri, 5000);
        // Any nonzero transport status ends here with ERROR_NETWORK before anything is parsed, so
        // no field changes.
        if (rt.statusCode != 0) return ERROR_NETWORK;

        Log.i(TAG, rt.stringResult);
        parseAuthorization(rt.stringResult);
        updateAccountStatus();
        return REQUEST_SUCCESS;
    }

    /**
     * Each value goes through a helper that ignores null, empty or unparsable input.
     * updateAutoSubscription must run before updateOtherPayFlag: with AutoFlg 1 and OtherPayFlg 1
     * the auto flag is first set true and then turned into a cycle subscription, leaving
     * mAutoSubscription false and mCycleSubscription true.
     */
    private void parseAuthorization(String result) {
        String jid = Parse.getXMLValue(result, "Jid");
        String eid = Parse.getXMLValue(result, "Eid");
        String totime = Parse.getXMLValue(result, "Totime");
        String days = Parse.getXMLValue(result, "Days");
        String mailFlg =Parse.getXMLValue(result, "MailFlg");
        String cycleFlg = Parse.getXMLValue(result, "CycleFlg");
        String autoFlg = Parse.getXMLValue(result, "AutoFlg");
        String otherPayFlg = Parse.getXMLValue(result, "OtherPayFlg");
        updateDraralorId(jid);
        updateStorageId(eid);
        updateExpiryDate(totime);
        updateRemainingDays(days);
        updateRegisterStatus(mailFlg);
        updateCycleSubscription(cycleFlg);
        updateAutoSubscription(autoFlg);
        updateOtherPayFlag(otherPayFlg);
    }

    /**
     * Asks createuser.cgi for a free temporary account tied to the encrypted device id. A
     * transport failure returns ERROR_NETWORK; a CGI error keeps the body in mErrorMessage and
     * returns the raw CGI code, which requestBuyIntent turns into ERROR_USER_NOT_CREATED.
     */
    private int requestCreateTemporaryUser() {
        Uri uri = new Uri.Builder().scheme(HTTPS)
                .encodedAuthority(HOST_NORIKAE_PLUS_CGI)
                .path(PATH_NORIKAE_PLUS_CGI)
                .appendPath("createuser.cgi")
                .appendQueryParameter("uuid", encrypt(getSharedKey(), mUUID))
                .appendQueryParameter("cipher", getCipherText())
                .appendQueryParameter("free", "1")
                .appendQueryParameter("edataflg", "1")
                .appendQueryParameter("random", "1")
                .appendQueryParameter("allpayflg", "1")
                .appendQueryParameter("navi", "1")
                .build();
        Log.i(TAG, uri.toString());

        HttpReceiver.ResultText rt = HttpReceiver.getText(uri, 5000);
        if (rt.statusCode != 0) {
            Log.i(TAG, "Network failed with " + rt.statusCode + " on requesting:\n" + uri.toString());
            return ERROR_NETWORK;
        }
        if (rt.cgiStatusCode != CGI_CODE_OK) {
            Log.i(TAG, String.format("%s: %s", rt.cgiStatusCode, rt.stringResult));
            mErrorMessage = rt.stringResult;
            return rt.cgiStatusCode;
        }
        Log.i(TAG, rt.stringResult);
        parseTemporaryUser(rt.stringResult);
        updateAccountStatus();
        return REQUEST_SUCCESS;
    }

    /**
     * Reads only the first line and splits it on commas: field 0 is the expiry-and-days string, 1
     * the storage id, 2 the account id, 3 the password, and later fields are ignored. With fewer
     * than four fields nothing is stored. The loggedIn set here is recomputed by
     * updateAccountStatus right after in requestCreateTemporaryUser, so it stays true only if an
     * id was kept.
     */
    private void parseTemporaryUser(String result) {
        String[] json = result.split("\n");
        String[] values = json[0].split(",");
        if (values.length > 3) {
            updateExpiryDateDays(values[0]);
            updateStorageId(values[1]);
            updateDraralorId(values[2]);
            mPassword = values[3];
        }
        loggedIn = true;
        Log.i(TAG, "parseTemporaryUser: Successfully parsed " + result);
    }

    /**
     * Fetches the expiry data from getenddate.cgi. Transport failure returns REQUEST_NETWORK_ERROR
     * and a CGI error the raw code, which lets checkUserStatus spot
     * CGI_CODE_SERVICE_PERIOD_EXPIRED; only a successful reply is parsed and followed by
     * updateAccountStatus.
     */
    private int requestExpiryDate() {
        Uri.Builder builder = new Uri.Builder().scheme(HTTPS)
                .encodedAuthority(HOST_NORIKAE_PLUS_CGI)
                .path(PATH_NORIKAE_PLUS_CGI)
                .appendPath("getenddate.cgi")
                .appendQueryParameter("edata", mStorageId)
                .appendQueryParameter("uuid", encrypt(getSharedKey(), mUUID))
                .appendQueryParameter("cipher", getCipherText())
                .appendQueryParameter("mget", "1")
                .appendQueryParameter("edataflg", "1")
                .appendQueryParameter("allpayflg", "1")
                .appendQueryParameter("navi", "1");
        if (mDebugDatetime != null) {
            builder.appendQueryParameter("debug_date", String.format(Locale.ROOT, "%1$tY%1$tm%1$td%1$tH%1$tM", mDebugDatetime));
        }
        Uri uri = builder.build();
        Log.i(TAG, uri.toString());

        HttpReceiver.ResultText rt = HttpReceiver.getText(uri, 5000);
        if (rt.statusCode != 0) return REQUEST_NETWORK_ERROR;
        if (rt.cgiStatusCode != CGI_CODE_OK) {
            Log.i(TAG, String.format("%s: %s", rt.cgiStatusCode, rt.stringResult));
            mErrorMessage = rt.stringResult;
            return rt.cgiStatusCode;
        }
        Log.i(TAG, rt.stringResult);
        parseExpiryDate(rt.stringResult);
        updateAccountStatus();
        return REQUEST_SUCCESS;
    }

    /**
     * Expects at least five comma-separated fields: 0 the expiry-and-days string, 1 the storage
     * id, 2 the register status, 4 the renewable flag; field 3 is not read. Example: a reply whose
     * fields 2 and 4 are 1 and 0 sets mRegisterStatus to 1 and userRenewable to false. An empty or
     * unparsable value, or the value -1, leaves the old setting.
     */
    private void parseExpiryDate(String result) {
        String[] values = result.split(",");
        String totime = values[0];
        String eid = values[1];
        String registerStatus = values[2];
        String userRenewable = values[4];

        updateExpiryDateDays(totime);
        updateStorageId(eid);

        int status = -1;
        if (!registerStatus.isEmpty()) {
            try {
                status = Integer.parseInt(registerStatus);
            } catch (Exception e) {
            }
            if (status != -1) mRegisterStatus = status;
        }
        int iuserRenewable = -1;
        if (!userRenewable.isEmpty()) {
            try {
                iuserRenewable = Integer.parseInt(userRenewable);
            } catch (Exception e) {
            }
            if (iuserRenewable != -1) {
                // this is needed because the local string named userRenewable shadows the field;
                // only 1 means renewable.
                this.userRenewable = iuserRenewable == 1;
            }
        }
    }

    /**
     * Reports the completed purchase to addenddate.cgi along with the length bought. It needs
     * mRequestedProduct from requestBuyIntent(DigitalProduct) and mPurchaseData from
     * handleActivityResult. A unit of day sends the quantity under days, any other unit under
     * mons: unit day with quantity 30 gives days=30, another unit with quantity 1 gives mons=1.
     */
    public int requestUpdateExpiryDate() {
        String period = mRequestedProduct.unit.equals("day") ? "days" : "mons";
        String quantity = String.valueOf(mRequestedProduct.quantity);
        Uri uri = new Uri.Builder().scheme(HTTPS)
                .encodedAuthority(HOST_NORIKAE_PLUS_CGI)
                .path(PATH_NORIKAE_PLUS_CGI)
                .appendPath("addenddate.cgi")
                .appendQueryParameter("edata", mStorageId)
                .appendQueryParameter("uuid", encrypt(getSharedKey(), mUUID))
                .appendQueryParameter("cipher", getCipherText())
                .appendQueryParameter("json", mPurchaseData)
                .appendQueryParameter("inappv", "3")
                .appendQueryParameter(period, quantity)
                .appendQueryParameter("navi", "1")
                .build();
        Log.i(TAG, uri.toString());

        HttpReceiver.ResultText rt = HttpReceiver.getText(uri, 5000);
        if (rt.statusCode != 0) return REQUEST_NETWORK_ERROR;
        if (rt.cgiStatusCode != CGI_CODE_OK) {
            Log.i(TAG, String.format("%s: %s", rt.cgiStatusCode, rt.stringResult));
            mErrorMessage = rt.stringResult;
            return rt.cgiStatusCode;
        }
        Log.i(TAG, "UpdateExpiryDate: " + rt.stringResult);
        parseUpdateExpiryDate(rt.stringResult);
        updateAccountStatus();
        return REQUEST_SUCCESS;
    }

    /**
     * The whole reply body is treated as one expiry-and-days string.
     */
    private void parseUpdateExpiryDate(String result) {
        updateExpiryDateDays(result);
    }

    /**
     * Loads the ticket list without sending any user or device data. It always returns
     * REQUEST_SUCCESS; the body is parsed whenever transport succeeded, whatever the CGI code, and
     * a transport failure leaves mDigitalProducts as it was.
     */
    private int requestAvailableTickets() {
        Uri uri = new Uri.Builder().scheme(HTTPS)
                .authority(HOST_NORIKAE_PLUS_CGI)
                .path(PATH_NORIKAE_PLUS_CGI)
                .appendPath("gettickets.cgi")
                .appendQueryParameter("auto", "1")
                .appendQueryParameter("trialmon", "1")
                .appendQueryParameter("navi", "1")
                .build();
        Log.i(TAG, uri.toString());

        HttpReceiver.ResultText rt = HttpReceiver.getText(uri, 5000);
        if (rt.statusCode == 0) {
            if (rt.cgiStatusCode != CGI_CODE_OK) {
                Log.i(TAG, String.format("%s: %s", rt.cgiStatusCode, rt.stringResult));
            }
            Log.i(TAG, "Tickets [JID Server]:\n" + rt.stringResult);
            parseTicketsResponse(rt.stringResult);
        }

        return REQUEST_SUCCESS;
    }

    private void parseTicketsResponse(String response) {
        String[] lines = response.split("\\n");
        int count = Integer.parseInt(lines[0].replace(",x", ""));
        if (count > 0) {
            if (mDigitalProducts == null) mDigitalProducts = new ArrayList<>();
            mDigitalProducts.clear();
            for (int i = 2; i < count + 2; ++i) {
                DigitalProduct product = DigitalProduct.createFrom(lines[i]);
                if (product != null) mDigitalProducts.add(product);
            }
        }
    }

    /**
     * Sends the encrypted device id to checkdid.cgi and only logs the outcome; it returns -1 when
     * no UUID is set and REQUEST_SUCCESS otherwise, even when the server reports an error.
     */
    private int requestCheckDeviceId() {
        if (mUUID == null) {
            Log.e(TAG, "requestCheckDeviceId: UUID not set.");
            return -1;
        }
        Uri uri = new Uri.Builder().scheme(HTTPS)
                .authority(HOST_NORIKAE_PLUS_CGI)
                .path(PATH_NORIKAE_PLUS_CGI)
                .appendPath("checkdid.cgi")
                .appendQueryParameter("uuid", encrypt(getSharedKey(), mUUID))
                .appendQueryParameter("cipher", getCipherText())
                .appendQueryParameter("navi", "1")
                .build();
        Log.i(TAG, uri.toString());

        HttpReceiver.ResultText rt = HttpReceiver.getText(uri, 5000);
        if (rt.statusCode == 0) {
            if (rt.cgiStatusCode != CGI_CODE_OK) {
                Log.i(TAG, String.format("%s: %s", rt.cgiStatusCode, rt.stringResult));
            }
            if (rt.cgiStatusCode == CGI_CODE_OK) {
                Log.i(TAG, rt.stringResult);
            }
        }
        return REQUEST_SUCCESS;
    }

    /**
     * Requests sign-in with an account ID.
     * @param jid mail address or account ID
     * @param pass Password
     */
    public int requestLogin(String jid, String pass) {
        // Signs in directly against login.cgi. A CGI error returns the raw code; on success the
        // storage id is cut from between the Eid tags, the passed id becomes mDraralorId and
        // loggedIn is set. updateAccountStatus is not called, so the expiry flags stay as before.
        Uri uri = new Uri.Builder().scheme(HTTPS)
                .authority(HOST_NORIKAE_PLUS_CGI)
                .path(PATH_COMMON_INTERFACE_API)
                .appendPath("login.cgi")
                .appendQueryParameter("jid", jid)
                .appendQueryParameter("passwd", pass)
                .appendQueryParameter("ServiceId", "android")
                .build();
        // The query holds the password, so only the path is logged
        Log.i(TAG, "requestLogin: " + uri.getPath());
        HttpReceiver.ResultText rt = HttpReceiver.getText(uri, 5000);
        if (rt.statusCode != 0) return ERROR_NETWORK;
        if (rt.statusCode == 0) {
            if (rt.cgiStatusCode != CGI_CODE_OK) {
                Log.e(TAG, String.format("%s: %s", rt.cgiStatusCode, rt.stringResult));
                return rt.cgiStatusCode;
            }
            Log.i(TAG, rt.stringResult);
            int start = rt.stringResult.indexOf("<Eid>");
            int end = rt.stringResult.indexOf("</Eid>");
            // start + 5 skips the five characters of the opening Eid tag; updateStorageId keeps
            // the value only if it is exactly 96 characters long, while loggedIn is set either
            // way.
            String id = rt.stringResult.substring(start + 5, end);
            Log.i(TAG, "requestLogin: Received StorageId: " + id);
            updateStorageId(id);
            updateDraralorId(jid);
            loggedIn = true;
        }
        return REQUEST_SUCCESS;
    }

    /**
     * Generates the login URL.
     * @return URL string to be followed
     */
    public String generateLoginUrl() {
        Uri.Builder builder = new Uri.Builder().scheme(HTTPS)
                .authority(HOST_NORIKAE_PLUS_CGI)
                .path(PATH_COMMON_INTERFACE)
                .appendPath("login.cgi")
                .appendQueryParameter("serviceid", "navi-android")
                .appendQueryParameter("nexturl", "walknavi://")
                .appendQueryParameter("uuid", encrypt(getSharedKey(), mUUID))
                .appendQueryParameter("cipher", getCipherText())
                .appendQueryParameter("charcode", "utf8")
                .appendQueryParameter("navi", "1");

        if(mSharedDraralorId != null && !mSharedDraralorId.equals("")) {
            builder.appendQueryParameter("initialjid", mSharedDraralorId);
        }
        Uri uri = builder.build();
        Log.i(TAG, uri.toString());
        return uri.toString();
    }

    /**
     * Handles url passed from browser app
     * @param url URL string passed from browser app
     * @return Uidnum parsed from url, -1 if error
     */
    public int handleLoginResponse(String url) {
        // Accepts only a walknavi URL carrying both Eid and a numeric Uidnum; any other shape
        // returns -1 without changing state. Example: a walknavi URL with Uidnum=42 and an Eid
        // stores the Eid through updateStorageId, sets loggedIn and returns 42.
        Uri uri = Uri.parse(url);
        if (!uri.getScheme().equals("walknavi")) {
            Log.e(TAG, "handleLoginResponse: Malformed URL: " + url);
            return -1;
        }
        String eid = uri.getQueryParameter("Eid");
        String uidnum = uri.getQueryParameter("Uidnum");

        if (eid == null || uidnum == null) {
            Log.e(TAG, "handleLoginResponse: Malformed URL: " + url);
            return -1;
        }
        int uid;
        try {
            uid = Integer.parseInt(uidnum);
        } catch (Exception e) {
            Log.e(TAG, "handleLoginResponse: Malformed URL: " + url);
            return -1;
        }
        updateStorageId(eid);
        loggedIn = true;
        return uid;
    }

    /**
     * Generates the account update URL.
     * @param fg sets the passup flag
     * @return URL string to be followed
     */
    public String generateUpdateUrl(boolean fg) {
        Uri uri = new Uri.Builder().scheme(HTTPS)
                .authority(HOST_NORIKAE_PLUS_CGI)
                .path(PATH_COMMON_INTERFACE)
                .appendPath("update.cgi")
                .appendQueryParameter("serviceid", "navi-android")
                .appendQueryParameter("nexturl", "walknavi://")
                .appendQueryParameter("charcode", "utf8")
                .appendQueryParameter("edata", mStorageId)
                .appendQueryParameter("passup", fg ? "1" : "0")
                .appendQueryParameter("navi", "1")
                .build();
        Log.i(TAG, uri.toString());
        return uri.toString();
    }

    public String generateUnifyUrl() {
        Uri uri = new Uri.Builder().scheme(HTTPS)
                .authority(HOST_NORIKAE_PLUS_CGI)
                .path(PATH_COMMON_INTERFACE)
                .appendPath("unify.cgi")
                .appendQueryParameter("serviceid", "navi-android")
                .appendQueryParameter("nexturl", "walknavi://")
                .appendQueryParameter("charcode", "utf8")
                .appendQueryParameter("edata", mStorageId)
                .appendQueryParameter("navi", "1")
                .build();
        Log.i(TAG, uri.toString());
        return uri.toString();
    }

    /**
     * Handles url passed from browser app.<br/>
     * Only the storage id is taken from the url.
     * @return 0 on success, -1 if the url is malformed
     */
    public int handleUnifyResponse(String url) {
        // Unlike handleLoginResponse no Uidnum is needed; a missing Eid returns -1, and an Eid of
        // the wrong length is ignored by updateStorageId though loggedIn is still set.
        Uri uri = Uri.parse(url);
        if (!uri.getScheme().equals("walknavi")) {
            Log.e(TAG, "handleUnifyResponse: Malformed URL: " + url);
            return -1;
        }
        String eid = uri.getQueryParameter("Eid");

        if (eid == null) {
            Log.e(TAG, "handleUnifyResponse: Malformed URL: " + url);
            return -1;
        }
        updateStorageId(eid);
        loggedIn = true;

        return REQUEST_SUCCESS;
    }

    public String generateDeleteAccountUrl() {
        Uri uri = new Uri.Builder().scheme(HTTPS)
                .authority(HOST_NORIKAE_PLUS_CGI)
                .path(PATH_COMMON_INTERFACE)
                .appendPath("delete.cgi")
                .appendQueryParameter("serviceid", "navi-android")
                .appendQueryParameter("nexturl", "deletejid://")
                .build();
        Log.i(TAG, uri.toString());
        return uri.toString();
    }

    public int handleDeleteAccountResponse(String url) {
        // Checks only the scheme, reads no query parameters and resets the account fields locally;
        // expired, almostExpired, the device id and the purchase data keep their values.
        Uri uri = Uri.parse(url);
        if (!uri.getScheme().equals("deletejid")) {
            Log.e(TAG, "handleDeleteAccountResponse: Malformed URL: " + url);
            return -1;
        }
        mStorageId = "";
        mDraralorId = "";
        mRegisterStatus = 0;
        mExpiryDate = null;
        mRemainingDays = 0;
        mCycleSubscription = false;
        mAutoSubscription = false;
        userRenewable = false;
        loggedIn = false;
        return REQUEST_SUCCESS;
    }

    public String generateServiceStatusUrl() {
        // Uses the full svclink path with ServiceId plus-android and the storage id as Eid; no
        // device id or cipher text is attached.
        Uri uri = new Uri.Builder().scheme(HTTPS)
                .authority(HOST_NORIKAE_PLUS_CGI)
                .path(PATH_SVC_LINK)
                .appendQueryParameter("ServiceId", "plus-android")
                .appendQueryParameter("Eid", mStorageId)
                .build();
        Log.i(TAG, uri.toString());
        return uri.toString();
    }

    public int requestAddDevice() {
        // Links the current device to the account of the stored storage id by sending the
        // encrypted UUID as uuidnew. A CGI error returns the raw code and a transport failure
        // ERROR_NETWORK; success only sets loggedIn and parses nothing.
        Uri uri = new Uri.Builder().scheme(HTTPS)
                .authority(HOST_NORIKAE_PLUS_CGI)
                .path(PATH_NORIKAE_PLUS_CGI)
                .appendPath("addnewdid.cgi")
                .appendQueryParameter("edata", mStorageId)
                .appendQueryParameter("uuidnew", encrypt(getSharedKey(), mUUID))
                .appendQueryParameter("cipher", getCipherText())
                .appendQueryParameter("navi", "1")
                .build();
        Log.i(TAG, uri.toString());

        HttpReceiver.ResultText rt = HttpReceiver.getText(uri, 5000);
        if (rt.statusCode == 0) {
            if (rt.cgiStatusCode != CGI_CODE_OK) {
                Log.i(TAG, String.format("%s: %s", rt.cgiStatusCode, rt.stringResult));
                return rt.cgiStatusCode;
            }

            if (rt.cgiStatusCode == CGI_CODE_OK) {
                Log.i(TAG, rt.stringResult);
                loggedIn = true;
            }
        } else {
            return ERROR_NETWORK;
        }

        return REQUEST_SUCCESS;
    }

    private void updateDraralorId(String id) {
        // Skipping null or empty input keeps a reply without an account id from wiping the stored
        // one.
        if(id != null && !id.isEmpty()) {
            mDraralorId = id;
        }
    }

    private void updateStorageId(String id) {
        // Only ids of exactly 96 characters are kept, so a 95-character or empty value leaves
        // mStorageId unchanged; setStorageId stores without this check.
        if(id != null && !id.isEmpty() && id.length() == 96) {
            mStorageId = id;
        }
    }

    /**
     * @param days String holding the expiry date and the remaining days
     */
    private void updateExpiryDateDays(String days) {
        // Parse.expiryDate returns element 0, the date passed to updateExpiryDate, and element 1,
        // the remaining days; a null result changes nothing.
        if(days == null || days.isEmpty()) return;
        String[] d = Parse.expiryDate(days);
        if(d == null) return;
        updateExpiryDate(d[0]);
        updateRemainingDays(d[1]);
    }

    private void updateExpiryDate(String date) {
        if(date == null || date.isEmpty()) return;
        Calendar c = Parse.date(date);
        // A date Parse.date cannot read comes back null and keeps the previous expiry date.
        if(c == null) return;
        mExpiryDate = c;
    }

    private void updateRemainingDays(String days) {
        if(days == null || days.isEmpty()) return;
        // -1 marks a failed parse, so abc and a literal -1 from the server are both ignored while
        // 12 stores 12; other negative numbers are stored.
        int d = -1;
        try {
            d = Integer.parseInt(days);
        } catch (Exception e) {
        }
        if(d == -1) return;
        mRemainingDays = d;
    }

    private void updateRegisterStatus(String x) {
        if(x == null || x.isEmpty()) return;
        int status = -1;
        try {
            status = Integer.parseInt(x);
        } catch (Exception e) {
        }
        if(status == -1) return;
        mRegisterStatus = status;
    }

    private void updateCycleSubscription(String x) {
        if(x == null || x.isEmpty()) return;
        int status = -1;
        try {
            status = Integer.parseInt(x);
        } catch (Exception e) {
        }
        if(status == -1) return;
        // Only 1 sets the flag; 0 or 2 clear it, and unparsable text or -1 leaves it unchanged.
        mCycleSubscription = status == 1;
    }

    private void updateAutoSubscription(String x) {
        if(x == null || x.isEmpty()) return;
        int status = -1;
        try {
            status = Integer.parseInt(x);
        } catch (Exception e) {
        }
        if(status == -1) return;
        // Same rule as the cycle flag; updateOtherPayFlag may still override the result
        // afterwards.
        mAutoSubscription = status == 1;
    }

    private void updateOtherPayFlag(String x) {
        if(x == null || x.isEmpty()) return;
        int status = -1;
        try {
            status = Integer.parseInt(x);
        } catch (Exception e) {
        }
        if(status == -1) return;
        // Acts only when auto-renewal is already on and the flag is 1, moving the account from
        // auto to cycle subscription; a flag of 0 changes nothing, and a cycle subscription is
        // never turned back into auto here.
        if(mAutoSubscription && status == 1) {
            mAutoSubscription = false;
            mCycleSubscription = true;
        }
    }

    private void updateAccountStatus() {
        // checkLogin and checkExpired read different fields, so their order does not change the
        // result.
        checkLogin();
        checkExpired();
    }

    private void checkLogin() {
        // Either a non-empty account id or a non-empty storage id counts as logged in, so a
        // storage id alone is enough.
        loggedIn = (mDraralorId != null && !mDraralorId.isEmpty()) || (mStorageId != null && !mStorageId.isEmpty());
    }

    private void checkExpired() {
        // Compares the current time, or mDebugDatetime, against the expiry date. Example: expiry
        // two days ahead gives expired false, and now plus three days passes it, so almostExpired
        // is true; expiry five days ahead leaves both false. Equal instants do not count as after.
        if(mExpiryDate == null) return;
        Calendar c = Calendar.getInstance();
        // Cloning keeps the add call below from shifting the stored debug time.
        if(mDebugDatetime != null) c = (Calendar) mDebugDatetime.clone();
        expired = c.after(mExpiryDate);

        c.add(Calendar.DATE, SHOW_TICKETS_DAYS);
        almostExpired = c.after(mExpiryDate);
    }

    /**
     * Notifies the caller when an action has finished
     */
    public interface OnActionFinishedListener {
        void onFinish(int status);
    }

    /**
     * Binds Google Play IN-APP billing service
     * @param activity Parents activity
     */
    public void bindIabService(Context activity, OnActionFinishedListener listener) {
        // The listener is stored before binding because onServiceConnected calls it.
        mListener = listener;
        Log.i(TAG, "[InAppBillingService] BIND");
        Intent intent = new Intent(IN_APP_BILLING_SERVICE_BINDER);
        //only action is not enough, to be sure that the intent will be processed by Google Play, set also the package
        intent.setPackage(GOOGLE_PLAY_PACKAGE_NAME);
        activity.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbinds Google Play IN-APP billing service.
     * <br>Remember to call this during onDestroy.
     * @param activity Parents activity
     */
    public void unbindIabService(Context activity) {
        // Skipped when never connected or after a disconnect, since mService is then null.
        if(mService != null) {
            Log.i(TAG, "[InAppBillingService] UNBIND");
            activity.unbindService(mServiceConnection);
        }
    }

    private void checkBillingSupport() {
        try {
            // Version 3 of the billing API is asked about both item types; any exception is logged
            // and leaves the flags as they were, so readyForBilling stays false unless an earlier
            // check set it.
            if(mService.isBillingSupported(3, mPackageName, ITEM_TYPE_MANAGED_PRODUCT) == RESPONSE_OK) {
                productsSupported = true;
            }
            if(mService.isBillingSupported(3, mPackageName, ITEM_TYPE_SUBSCRIPTION) == RESPONSE_OK) {
                subscriptionsSupported = true;
            }
            if(productsSupported && subscriptionsSupported) {
                readyForBilling = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to check billing supported.\n" + e.toString());
        }
    }

    /**
     * Request for ticket purchase.<br/>
     * Creates a temporary user first when not logged in.
     * @param product Product object created from the ticket list
     * @return Account statuses, error statuses(network, payment)
     */
    public int requestBuyIntent(DigitalProduct product) {
        // Nothing is sent to the account server when billing is not ready. A user who is not
        // logged in gets a temporary account first; if that fails, no purchase screen opens.
        if(!readyForBilling) return ERROR_GOOGLE_PLAY_BILLING_NOT_SUPPORTED;

        boolean crRequiresUpdate = !loggedIn;
        if (crRequiresUpdate) {
            int code = requestCreateTemporaryUser();
            if (code != REQUEST_SUCCESS) return ERROR_USER_NOT_CREATED;
        }

        try {
            Bundle buyIntentBundle = getBuyIntentFor(product);
            // A Play response other than RESPONSE_OK is returned as is, for example 7 when the
            // item is already owned.
            int response = getResponseCodeFromBundle(buyIntentBundle);
            if (response != RESPONSE_OK) return response;
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(BUNDLE_BUY_INTENT);
            if(pendingIntent == null) return ERROR_UNEXPECTED;
            // Set only once a PendingIntent exists, so a failed request leaves the previous
            // product in place.
            mRequestedProduct = product;
            // The result comes back to mActivity with REQUEST_CODE_BUY_INTENT, the code
            // handleActivityResult expects.
            mActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_CODE_BUY_INTENT, new Intent(), 0, 0, 0);
            if (crRequiresUpdate) {
                // Example: a temporary user created with 3 remaining days yields STATUS_TEMP_USER;
                // with 0 days it yields STATUS_USER_EXPIRED.
                int result = mRemainingDays > 0 ? STATUS_TEMP_USER : STATUS_USER_EXPIRED;
                return result;
            }
        } catch (Exception e) {
            Log.e(TAG, "requestBuyIntent: Failed " + e.toString());
            return ERROR_UNEXPECTED;
        }
        return REQUEST_SUCCESS;
    }

    public int requestBuyIntent(PurchasableItem item) {
        // Same flow as the DigitalProduct overload without creating a temporary user; it records
        // requestedPurchasableItem for consumePurchase.
        if(!readyForBilling) return ERROR_GOOGLE_PLAY_BILLING_NOT_SUPPORTED;
        try {
            Bundle buyIntentBundle = getBuyIntentFor(item);
            int response = getResponseCodeFromBundle(buyIntentBundle);
            if (response != RESPONSE_OK) return response;
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(BUNDLE_BUY_INTENT);
            if(pendingIntent == null) return ERROR_UNEXPECTED;
            requestedPurchasableItem = item;
            mActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_CODE_BUY_INTENT, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            Log.e(TAG, "requestBuyIntent: Failed " + e.toString());
            return ERROR_UNEXPECTED;
        }
        return REQUEST_SUCCESS;
    }

    private Bundle getBuyIntentFor(PurchasableItem item) throws RemoteException {
        // The payload is remembered for the developerPayload comparison in handleActivityResult.
        mLastPayload = "randomStringAsToken";
        return mService.getBuyIntent(
                3,
                mPackageName,
                item.getId(),
                item.getPlayStoreType(),
                mLastPayload
        );
    }

    private Bundle getBuyIntentFor(DigitalProduct product) throws RemoteException {
        mLastPayload = "randomStringAsToken";
        return mService.getBuyIntent(
                3,
                mPackageName,
                product.getProductId(),
                product.getType(),
                mLastPayload
        );
    }

    /**
     * Handles purchase intent result passed from google play app.<br/>
     * This will NOT consume item.<br/>
     * Obtained purchase data stored internally for requestUpdateExpiryDate to push onto JID server.<br/>
     * Check for developerPayload here, should be the same as the one contained in getBuyIntent.
     */
    public int handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code returns -1 without reading data.
        if(requestCode != REQUEST_CODE_BUY_INTENT) {
            Log.e(TAG, "handleActivityResult: " + requestCode);
            return -1;
        }

        // A missing RESPONSE_CODE extra defaults to 0 and so counts as RESPONSE_OK; resultCode is
        // not consulted.
        int responseCode = data.getIntExtra(BUNDLE_RESPONSE_CODE, 0);
        String purchaseData = data.getStringExtra(BUNDLE_IN_APP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(BUNDLE_IN_APP_DATA_SIGNATURE);
        if(responseCode != RESPONSE_OK) {
            Log.e(TAG, "handleActivityResult: " + responseCode);
            return responseCode;
        }
        try {
            // The raw JSON is kept before validation, so it remains set even when the payload
            // check fails.
            mPurchaseData = purchaseData;
            JSONObject receivedData = new JSONObject(mPurchaseData);
            Log.i(TAG, "Purchase completed:\n" + receivedData.toString(4));
            String payload = receivedData.getString(JSON_DEVELOPER_PAYLOAD);
            if(!payload.equals(mLastPayload)) {
                Log.e(TAG, "handleActivityResult: Payload is incorrect: " + payload);
                return -1;
            }
            mPurchaseToken = receivedData.getString(JSON_PURCHASE_TOKEN);
            // autoRenewing is read only when present; otherwise mAutoSubscription keeps its value.
            if(receivedData.has(JSON_AUTO_RENEWING)) mAutoSubscription = receivedData.getBoolean(JSON_AUTO_RENEWING);
            Utils.savePreferences(mActivity, mPurchaseToken);
        } catch (Exception e) {
            Log.e(TAG, "handleActivityResult: JSON parsing failed: " + e.toString());
            return -1;
        }
        return REQUEST_SUCCESS;
    }

    public int requestConsume() {
        // Returns -1 without a token, REQUEST_SUCCESS for subscriptions, which are not consumed,
        // Play's response code after consumption, or -2 if the call throws. mRequestedProduct must
        // have been set by the DigitalProduct purchase path.
        if(mPurchaseToken == null || mPurchaseToken.equals("")) return -1;
        if(mRequestedProduct.getType().equals(ITEM_TYPE_SUBSCRIPTION)) return REQUEST_SUCCESS;
        try {
            return mService.consumePurchase(3, mPackageName, mPurchaseToken);
        } catch (Exception e) {
            return -2;
        }
    }

    public int consumePurchase() {
        // Same rules as requestConsume, reading the type from requestedPurchasableItem instead.
        if(mPurchaseToken == null || mPurchaseToken.equals("")) return -1;
        if(requestedPurchasableItem.getPlayStoreType().equals(ITEM_TYPE_SUBSCRIPTION)) return REQUEST_SUCCESS;
        try {
            return mService.consumePurchase(3, mPackageName, mPurchaseToken);
        } catch (Exception e) {
            return -2;
        }
    }

    /**
     * Consumes the given token on the AsyncTask worker thread and then reports the purchase to the
     * server; the consume result is only logged and then replaced by requestUpdateExpiryDate's
     * result.
     */
    private class ConsumePurchaseTask extends AsyncTask<String, Void, Integer> {
        @Override
        protected Integer doInBackground(String... params) {
            int r = -1;
            try {
                r = mService.consumePurchase(3, mPackageName, params[0]);
                Log.i(TAG, "requestConsume: " + r);
                r = requestUpdateExpiryDate();
            } catch (Exception e) {
                Log.e(TAG, "doInBackground: " + e.toString());
            }
            return r;
        }

        @Override
        protected void onPostExecute(Integer response) {
            // -1 comes from a transport failure in requestUpdateExpiryDate or from an exception,
            // and leaves mPurchaseToken set; any other result, including CGI error codes, clears
            // it and goes to the listener.
            if(response == -1) return;
            mPurchaseToken = null;
            if(mListener != null) mListener.onFinish(response);
        }
    }

    /**
     * Asks Play for subscription details, then managed-product details, with the same id list
     * built from purchasableItems and mDigitalProducts. Each returned entry fills matching tickets
     * and collects the first matching PurchasableItem. A non-zero Play code is returned at once;
     * an empty subs list clears purchasableItems and an empty inapp list clears mDigitalProducts,
     * both returning -1 on the spot. RemoteException and JSONException are logged and the last
     * Play code is returned.
     */
    private int requestGoogleSKUs() {
        if(purchasableItems == null) purchasableItems = new ArrayList<>();
        ArrayList<String> skuList = new ArrayList<>();
        for (PurchasableItem i : purchasableItems) {
            skuList.add(i.getId());
        }
        if(mDigitalProducts != null) for (DigitalProduct p : mDigitalProducts) skuList.add(p.productId);
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        int r = -1;
        String logString = "Tickets [Google Play]:\n";
        try {
            List<PurchasableItem> validItems = new ArrayList<>();

            Bundle subsDetails = mService.getSkuDetails(3, mPackageName, "subs", querySkus);
            r = subsDetails.getInt("RESPONSE_CODE");
            if(r != 0) return r;
            if(r == 0) {
                ArrayList<String> detailsList = subsDetails.getStringArrayList("DETAILS_LIST");
                if(detailsList == null || detailsList.size() == 0) {
                    purchasableItems.clear();
                    return -1;
                }
                for (String i : detailsList) {
                    JSONObject o = new JSONObject(i);
                    String id = o.getString("productId");
                    String type = o.getString("type");
                    String price = o.getString("price");
                    String title = o.getString("title");
                    String description = o.getString("description");
                    logString += id + ",90," + type + ",0,0," + price + "\n";
                    fillDigitalProduct(id, type, price, title, description);
                    for (PurchasableItem j : purchasableItems) {
                        if(!j.getId().equals(id)) continue;
                        j.setPlayStoreType(type);
                        j.setPlayStorePrice(price);
                        j.setPlayStoreTitle(title);
                        j.setPlayStoreDescription(description);
                        validItems.add(j);
                        break;
                    }
                }
            }

            Bundle inappDetails = mService.getSkuDetails(3, mPackageName, "inapp", querySkus);
            r = inappDetails.getInt("RESPONSE_CODE");
            if(r != 0) return r;
            if(r == 0) {
                ArrayList<String> detailsList = inappDetails.getStringArrayList("DETAILS_LIST");
                if(detailsList == null || detailsList.size() == 0) {
                    if(mDigitalProducts != null) mDigitalProducts.clear();
                    return -1;
                }
                for (String i : detailsList) {
                    JSONObject o = new JSONObject(i);
                    String id = o.getString("productId");
                    String type = o.getString("type");
                    String price = o.getString("price");
                    String title = o.getString("title");
                    String description = o.getString("description");
                    logString += id + ",90," + type + ",0,0," + price + "\n";
                    fillDigitalProduct(id, type, price, title, description);
                    for (PurchasableItem j : purchasableItems) {
                        if(!j.getId().equals(id)) continue;
                        j.setPlayStoreType(type);
                        j.setPlayStorePrice(price);
                        j.setPlayStoreTitle(title);
                        j.setPlayStoreDescription(description);
                        validItems.add(j);
                        break;
                    }
                }
            }

            // Only allow update when valid
            if(validItems.size() > 0) {
                // Example: three items set and Play knowing two of them leaves purchasableItems
                // holding those two with Play type, price and texts filled in.
                purchasableItems = validItems;
                Log.i(TAG, logString);
            } else {
                purchasableItems.clear();
            }
        } catch (RemoteException e) {
            Log.e(TAG, "requestGoogleSKUs: Request failed: " + e.toString());
        } catch (JSONException e) {
            Log.e(TAG, "requestGoogleSKUs: JSON parsing failed: " + e.toString());
        }
        return r;
    }

    /** Gives the ticket from the JID server the type, price and texts Google Play sells it with. */
    private void fillDigitalProduct(String id, String type, String price, String title, String description) {
        // Unlike the PurchasableItem loop there is no break, so every ticket that compareWith
        // matches gets the details.
        if(mDigitalProducts == null) return;
        for (DigitalProduct p : mDigitalProducts) {
            if(!p.compareWith(id)) continue;
            p.type = type;
            p.price = price;
            p.title = title;
            p.description = description;
        }
    }

    private void handleError(int errorId) {
    }

    private int getResponseCodeFromBundle(Bundle bundle) {
        // Bundle.getInt returns 0 for a missing key, so a bundle without a response code reads as
        // RESPONSE_OK.
        Log.i(TAG, "Got " + bundle.getInt(BUNDLE_RESPONSE_CODE) + " from Google Play.");
        return bundle.getInt(BUNDLE_RESPONSE_CODE);
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }


    private String encrypt(String key, String uuid) {
        // Appends a fixed suffix to the UUID before CryptUtils.encrypt, then turns the returned
        // bytes into a String with the platform default charset.
        uuid += "_NaViUUID";
        return new String(CryptUtils.encrypt(key, uuid.getBytes()));
    }

    private String getSharedKey() {
        // Regenerated on every call; each request that sends both uuid and cipher derives it
        // twice, once for encrypt and once inside getCipherText.
        return CryptUtils.generateSharedKey(mActivity.getApplicationContext());
    }

    private String getCipherText() {
        return CryptUtils.generateCipherText(getSharedKey());
    }
}
