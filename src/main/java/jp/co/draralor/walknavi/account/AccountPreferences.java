/*
 * Keeps account, subscription, promotion and feature-flag state in static fields, mirrored to one
 * named preference file through PrefUtils. init must run first: it sets the file name, loads every
 * value, derives the expiry status and obtains the JID manager. When a stored legacy account is
 * neither logged in nor known to that manager, init also starts an asynchronous import and logs
 * Firebase events for start, success and error. Setters change only memory until save writes the
 * fields back, and syncFrom and syncTo copy fields between this class and an AccountManager.
 * Several getters ask the JID manager instead of the stored fields, so they depend on init having
 * set it.
 */
package jp.co.draralor.walknavi.account;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

import jp.co.draralor.jid.JIDManager;
import jp.co.draralor.jid.Listener;
import jp.co.draralor.jid.error.JIDError;
import jp.co.draralor.libs.account.AccountManager;
import jp.co.draralor.libs.comm.CryptUtils;
import jp.co.draralor.libs.comm.PrefUtils;
import jp.co.draralor.walknavi.FirebaseManager;
import jp.co.draralor.walknavi.promotion.PrItemData;

public class AccountPreferences {
    private static final String TAG = "AccountPreferences";

    /**
     * Not final: init assigns it, and every PrefUtils read and write here uses it, so nothing can
     * be loaded or saved before init.
     */
    private static String PREF_FILE_NAME;

    private static final String PREF_KEY_CFG_VER = "PREF_KEY_CFG_VER";
    private static final String PREF_KEY_ACCOUNT_SYNC_DATE = "PREF_KEY_ACCOUNT_SYNC_DATE";
    private static final String PREF_KEY_UUID = "PREF_KEY_UUID";
    private static final String PREF_KEY_STORAGE_ID = "PREF_KEY_STORAGE_ID";
    private static final String PREF_KEY_DRARALOR_ID = "PREF_KEY_DRARALOR_ID";
    private static final String PREF_KEY_REGISTER_STATUS = "PREF_KEY_REGISTER_STATUS";
    private static final String PREF_KEY_EXPIRY_DATE = "PREF_KEY_EXPIRY_DATE";
    private static final String PREF_KEY_REMAINING_DAYS = "PREF_KEY_REMAINING_DAYS";
    private static final String PREF_KEY_AUTO = "PREF_KEY_AUTO";
    private static final String PREF_KEY_CYCLE = "PREF_KEY_CYCLE";
    private static final String PREF_KEY_PROMO_COVER_DATE = "PREF_KEY_PROMO_COVER_DATE";
    private static final String PREF_KEY_CONTENT_POPUP_DATE = "PREF_KEY_CONTENT_POPUP_DATE";
    private static final String PREF_KEY_BOARDING_POSITION = "PREF_KEY_BOARDING_POSITION";
    private static final String PREF_KEY_RESULT_SCREENSHOT = "PREF_KEY_RESULT_SCREENSHOT";
    private static final String PREF_KEY_TIMETABLE = "PREF_KEY_TIMETABLE";
    private static final String PREF_KEY_WEATHER = "PREF_KEY_WEATHER";
    private static final String PREF_KEY_BUS_LOCATION = "PREF_KEY_BUS_LOCATION";
    private static final String PREF_KEY_PREVIOUS_NEXT = "PREF_KEY_PREVIOUS_NEXT";
    /**
     * save always writes this value, while init only logs when the stored version is lower and
     * converts nothing.
     */
    private static final int CONFIG_FMT_VER = 1;

    /**
     * Shared by parsePrefDate, formatPrefDate and save, so every stored date uses this pattern,
     * with Locale.ROOT keeping the text independent of the device language.
     */
    private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
            Locale.ROOT);

    /**
     * Set only by syncFrom and written by save only when expiryDate is non-null; init reads the
     * stored sync date into accountChecked, not into this field.
     */
    private static Calendar lastAccountSyncDate = null;
    private static String uuid = null;
    private static String storageId = null;
    private static String draralorId = null;
    /**
     * isRegistered treats only the value 1 as registered.
     */
    private static int registerStatus = 0;
    private static Calendar expiryDate = null;
    private static int remainingDays = 0;

    /**
     * Stored under PREF_KEY_AUTO, with otherPayment under PREF_KEY_CYCLE; isSubscribed returns
     * true when either is set.
     */
    private static boolean subscribed = false;
    private static boolean otherPayment = false;
    private static Calendar lastPromotionCoverDate = null;
    private static Calendar lastContentPopupDate = null;
    private static boolean featureBoardingPositionActive = false;
    private static boolean featureResultScreenshotActive = false;
    private static boolean featureTimetableActive = false;
    private static boolean featureWeatherActive = false;
    private static boolean featureBusLocationActive = false;
    private static boolean featurePreviousNextActive = false;

    // JIDアカウントまわり
    private static JIDManager jidManager;
    /**
     * True only when the stored sync date parses and falls after the partly cleared current time
     * computed by checkAccountExpiry.
     */
    private static boolean accountChecked = false;
    /**
     * Both are recomputed by updateStatus; expired starts true so an account with no expiry date
     * counts as expired.
     */
    private static boolean validPaidUser = false;
    private static boolean expired = true;
    /**
     * Filled only by syncFrom and not written by save, so after a restart it stays false until the
     * next syncFrom.
     */
    private static boolean renewable = false;
    private static String errorMessage;
    /**
     * Kept only in memory, and syncTo passes it to the AccountManager.
     */
    private static Calendar debugDatetime;

    /**
     * Recounted from the six flags in init, raised by one for each newly activated item and zeroed
     * by resetPromotionFeatures.
     */
    private static int activatedFeatures = 0;

    /**
     * context is cast to Application for JIDManager.getInstance, so passing any other Context
     * raises ClassCastException, but only after all values have already been loaded.
     */
    public static void init(final Context context, String prefFileName) {
        PREF_FILE_NAME = prefFileName;

        Log.i(TAG, PrefUtils.getAllValues(context, PREF_FILE_NAME));

        int cfgVer = PrefUtils.getInt(context, PREF_FILE_NAME, PREF_KEY_CFG_VER, 0);

        // The sync-date key is read only here to derive accountChecked, so the stored date itself
        // is not kept.
        accountChecked = checkAccountExpiry(PrefUtils.getString(context, PREF_FILE_NAME,
                PREF_KEY_ACCOUNT_SYNC_DATE, ""));
        // A missing or malformed UUID is replaced by a random one, which stays in memory only
        // until the next save.
        uuid = checkUUID(PrefUtils.getString(context, PREF_FILE_NAME, PREF_KEY_UUID, ""));
        storageId = PrefUtils.getString(context, PREF_FILE_NAME, PREF_KEY_STORAGE_ID, "");
        draralorId = PrefUtils.getString(context, PREF_FILE_NAME, PREF_KEY_DRARALOR_ID, "");
        registerStatus = PrefUtils.getInt(context, PREF_FILE_NAME, PREF_KEY_REGISTER_STATUS, 0);
        expiryDate = parsePrefDate(PrefUtils.getString(context, PREF_FILE_NAME,
                PREF_KEY_EXPIRY_DATE, ""));
        remainingDays = PrefUtils.getInt(context, PREF_FILE_NAME, PREF_KEY_REMAINING_DAYS, 0);
        subscribed = PrefUtils.getBoolean(context, PREF_FILE_NAME, PREF_KEY_AUTO, false);
        otherPayment = PrefUtils.getBoolean(context, PREF_FILE_NAME, PREF_KEY_CYCLE, false);
        featureBoardingPositionActive = PrefUtils.getBoolean(context, PREF_FILE_NAME,
                PREF_KEY_BOARDING_POSITION, false);
        featureResultScreenshotActive = PrefUtils.getBoolean(context, PREF_FILE_NAME,
                PREF_KEY_RESULT_SCREENSHOT, false);
        featureTimetableActive = PrefUtils.getBoolean(context, PREF_FILE_NAME, PREF_KEY_TIMETABLE,
                false);
        featureWeatherActive = PrefUtils.getBoolean(context, PREF_FILE_NAME, PREF_KEY_WEATHER,
                false);
        featureBusLocationActive = PrefUtils.getBoolean(context, PREF_FILE_NAME,
                PREF_KEY_BUS_LOCATION, false);
        featurePreviousNextActive =  PrefUtils.getBoolean(context, PREF_FILE_NAME,
                PREF_KEY_PREVIOUS_NEXT, false);
        lastPromotionCoverDate = parsePrefDate(PrefUtils.getString(context, PREF_FILE_NAME,
                PREF_KEY_PROMO_COVER_DATE, ""));
        lastContentPopupDate = parsePrefDate(PrefUtils.getString(context, PREF_FILE_NAME,
                PREF_KEY_CONTENT_POPUP_DATE, ""));
        // Must follow the six flag loads, because it counts the flags just read.
        activatedFeatures = countActivatedFeatures();

        if (cfgVer < CONFIG_FMT_VER) {
            Log.i(TAG, String.format("Config Format: %s -> %s", cfgVer, CONFIG_FMT_VER));
        }

        // Runs after expiryDate and remainingDays are loaded, since both feed the derived status.
        updateStatus();

        jidManager = JIDManager.getInstance((Application)context);
        // The three early returns mean migration starts only for a legacy account that the JID
        // manager is not logged into and does not already hold under this Draralor ID.
        if (!hasAccount()) {
            return;
        }

        if (jidManager.isLoggedIn()) {
            return;
        }

        if (jidManager.hasAccount(draralorId)) {
            return;
        }

        // 旧アカウントをJIDへ移行する
        Log.i(TAG, "Start migration.");
        // The label starts with a comma so each event reads as "start,<uuid>,<environment>",
        // "success,..." or "error,...".
        String gaLabel = "," + uuid + "," + jidManager.getConfiguration().getEnvironment().name();
        FirebaseManager.logFAEvent(context, "migrate_jid", "start" + gaLabel);
        // The import runs asynchronously; its listener only logs, so neither outcome changes any
        // field here.
        jidManager.importAccount(storageId, uuid, new Listener<Boolean>() {
            @Override
            public void onResponse(Boolean response) {
                Log.i(TAG, "Migration succeeded.");
                FirebaseManager.logFAEvent(context, "migrate_jid", "success" + gaLabel);
            }

            @Override
            public void onError(JIDError error) {
                Log.i(TAG, "Migration failed.");
                FirebaseManager.logFAEvent(context, "migrate_jid", "error" + gaLabel);
            }
        });

    }

    /**
     * Clears Calendar.HOUR (the hour within AM or PM), minute and second, but not milliseconds; at
     * 15:40 that gives 12:00:00 the same day, and at 09:10 it gives 00:00:00.
     */
    private static boolean checkAccountExpiry(String syncDateString) {
        Calendar prefExpiryDate = parsePrefDate(syncDateString);
        if (prefExpiryDate == null) {
            return false;
        }
        Calendar now = Calendar.getInstance();
        now.set(Calendar.HOUR, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);

        return prefExpiryDate.after(now);
    }

    /**
     * Round-tripping through UUID normalizes valid input to the standard lower-case form, while
     * the empty string or any unparsable text yields a fresh random UUID.
     */
    private static String checkUUID(String uuidString) {
        String ret;
        try {
            UUID uuid = UUID.fromString(uuidString);
            ret = uuid.toString();
        } catch (IllegalArgumentException e) {
            UUID uuid = UUID.randomUUID();
            ret = uuid.toString();
        }
        return ret;
    }

    /**
     * Both the empty string and any parse failure give null, so callers cannot tell a missing date
     * from a corrupt one.
     */
    private static Calendar parsePrefDate(String dateString) {
        if (dateString.equals("")) {
            return null;
        }

        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(DATE_FORMAT.parse(dateString));
            return cal;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Maps null to "", which parsePrefDate turns back into null, so cleared dates round-trip
     * through the file.
     */
    private static String formatPrefDate(Calendar date) {
        if (date == null) {
            return "";
        }

        return DATE_FORMAT.format(date.getTime());
    }

    /**
     * Returns 0 to 6, one for each active flag.
     */
    private static int countActivatedFeatures(){
        int count = 0;
        if (featureBoardingPositionActive) {
            count++;
        }
        if (featureResultScreenshotActive) {
            count++;
        }
        if (featureTimetableActive) {
            count++;
        }
        if (featureWeatherActive) {
            count++;
        }
        if (featureBusLocationActive) {
            count++;
        }
        if (featurePreviousNextActive) {
            count++;
        }
        return count;
    }

    /**
     * Without an expiry date the user is both expired and unpaid. With one, remaining days can
     * keep the user paid after expiry; for example, an expiry date of yesterday with remainingDays
     * 3 gives expired true and validPaidUser true.
     */
    private static void updateStatus() {
        if (expiryDate == null) {
            validPaidUser = false;
            expired = true;
            return;
        }

        expired = Calendar.getInstance().after(expiryDate);
        validPaidUser = (remainingDays > 0 || !expired);
    }

    /**
     * Writes every persisted field and then recomputes the derived status, so callers do not need
     * to call updateStatus separately.
     */
    public static void save(Context context) {
        PrefUtils.setInt(context, PREF_FILE_NAME, PREF_KEY_CFG_VER, CONFIG_FMT_VER);
        PrefUtils.setString(context, PREF_FILE_NAME, PREF_KEY_UUID, uuid);
        PrefUtils.setString(context, PREF_FILE_NAME, PREF_KEY_STORAGE_ID, storageId);
        PrefUtils.setString(context, PREF_FILE_NAME, PREF_KEY_DRARALOR_ID, draralorId);

        // When expiryDate is null, the sync-date, register-status, expiry-date and remaining-days
        // keys are left untouched, so their previously stored values remain in the file.
        if (expiryDate != null) {
            if (lastAccountSyncDate != null) {
                String lastAccountSyncDateString = DATE_FORMAT.format(lastAccountSyncDate.getTime());
                PrefUtils.setString(context, PREF_FILE_NAME, PREF_KEY_ACCOUNT_SYNC_DATE,
                        lastAccountSyncDateString);
            }
            String expiryDateString = DATE_FORMAT.format(expiryDate.getTime());
            Log.i(TAG, "Save expiry date: " + expiryDateString);
            PrefUtils.setInt(context, PREF_FILE_NAME, PREF_KEY_REGISTER_STATUS, registerStatus);
            PrefUtils.setString(context, PREF_FILE_NAME, PREF_KEY_EXPIRY_DATE, expiryDateString);
            PrefUtils.setInt(context, PREF_FILE_NAME, PREF_KEY_REMAINING_DAYS, remainingDays);
        }
        PrefUtils.setBoolean(context, PREF_FILE_NAME, PREF_KEY_AUTO, subscribed);
        PrefUtils.setBoolean(context, PREF_FILE_NAME, PREF_KEY_CYCLE, otherPayment);
        String promoCoverDateString = formatPrefDate(lastPromotionCoverDate);
        PrefUtils.setString(context, PREF_FILE_NAME, PREF_KEY_PROMO_COVER_DATE, promoCoverDateString);
        String contentPopupDateString = formatPrefDate(lastContentPopupDate);
        PrefUtils.setString(context, PREF_FILE_NAME, PREF_KEY_CONTENT_POPUP_DATE, contentPopupDateString);
        PrefUtils.setBoolean(context, PREF_FILE_NAME, PREF_KEY_BOARDING_POSITION,
                featureBoardingPositionActive);
        PrefUtils.setBoolean(context, PREF_FILE_NAME, PREF_KEY_RESULT_SCREENSHOT,
                featureResultScreenshotActive);
        PrefUtils.setBoolean(context, PREF_FILE_NAME, PREF_KEY_TIMETABLE,
                featureTimetableActive);
        PrefUtils.setBoolean(context, PREF_FILE_NAME, PREF_KEY_WEATHER,
                featureWeatherActive);
        PrefUtils.setBoolean(context, PREF_FILE_NAME, PREF_KEY_BUS_LOCATION,
                featureBusLocationActive);
        PrefUtils.setBoolean(context, PREF_FILE_NAME, PREF_KEY_PREVIOUS_NEXT,
                featurePreviousNextActive);

        updateStatus();
    }

    /**
     * Stamps the sync time, copies the account fields, derives status from the new values and then
     * persists them, and the save also records the sync date because expiryDate is usually set by
     * then.
     */
    public static void syncFrom(AccountManager accountManager, Context context) {
        lastAccountSyncDate = Calendar.getInstance();
        storageId = accountManager.getStorageId();
        draralorId = accountManager.getDraralorId();
        registerStatus = accountManager.getRegisterStatus();
        expiryDate = accountManager.getExpiryDate();
        remainingDays = accountManager.getRemainingDays();
        subscribed = accountManager.isAutoSubscribed();
        otherPayment = accountManager.isCycleSubscribed();
        renewable = accountManager.isUserRenewable();
        updateStatus();

        save(context);
    }

    /**
     * Pushes the in-memory fields, including renewable and the debug time, but neither the UUID
     * nor the promotion and popup dates.
     */
    public static void syncTo(AccountManager accountManager, Context context) {
        accountManager.setStorageId(storageId);
        accountManager.setDraralorId(draralorId);
        accountManager.setRegisterStatus(registerStatus);
        accountManager.setExpiryDate(expiryDate);
        accountManager.setRemainingDays(remainingDays);
        accountManager.setAutoSubscription(subscribed);
        accountManager.setCycleSubscription(otherPayment);
        accountManager.setUserRenewable(renewable);
        accountManager.setDebugDatetime(debugDatetime);
    }

    /**
     * Clears only the account and payment fields; the UUID and the promotion feature flags
     * survive, and save keeps the earlier expiry keys because expiryDate is now null.
     */
    public static void logout(Context context) {
        storageId = "";
        draralorId = "";
        registerStatus = 0;
        expiryDate = null;
        remainingDays = 0;
        subscribed = false;
        otherPayment = false;
        updateStatus();

        save(context);
    }

    /**
     * After the file is wiped, init rereads the defaults, creates a new random UUID and finds no
     * account, so no migration starts.
     */
    public static void reset(Context context){
        PrefUtils.removeAllValues(context, PREF_FILE_NAME);
        init(context, PREF_FILE_NAME);
    }

    /**
     * The preference key only validates the item ID: IDs 1, 2, 3, 5, 6 and 7 are accepted and
     * anything else, such as 4, returns false. For example, item 5 with weather off sets the flag,
     * raises the count, saves and returns true, while a second item 5 returns false and changes
     * nothing.
     */
    public static boolean addPromotionItem(Context context, PrItemData itemData) {
        String key = getPreferenceKey(itemData.getItemKey());
        if (key == null) {
            return false;
        }
        if (!activateFeature(itemData.getItemKey())) {
            return false;
        }

        activatedFeatures++;
        AccountPreferences.save(context);

        return true;
    }

    /**
     * Clears all six flags and the count together, then persists them.
     */
    public static void resetPromotionFeatures(Context context) {
        featureBoardingPositionActive = false;
        featureResultScreenshotActive = false;
        featureTimetableActive = false;
        featureWeatherActive = false;
        featureBusLocationActive = false;
        featurePreviousNextActive = false;
        activatedFeatures = 0;
        AccountPreferences.save(context);
    }

    /**
     * Returns the in-memory UUID, which may not have been saved yet.
     */
    public static String getLegacyUUID() {
        return uuid;
    }

    /**
     * Rereads the file instead of the field, so before the first save each call returns a
     * different random UUID from the one held in memory.
     */
    public static String getLegacyUUID(Context context, boolean formatted) {
        String ret = checkUUID(PrefUtils.getString(context, PREF_FILE_NAME, PREF_KEY_UUID, ""));
        if (formatted) {
            ret = CryptUtils.formatUUID(ret);
        }
        return ret;
    }

    public static void setUUID(String uuid) {
        AccountPreferences.uuid = uuid;
    }

    /**
     * Delegates to the JID manager rather than to the stored UUID.
     */
    public static String getMaskedUUID() {
        return jidManager.getMaskedDeviceId();
    }

    public static String getLegacyStorageId() {
        return storageId;
    }

    /**
     * The JID account's EID while logged in, otherwise ""; the legacy value comes from
     * getLegacyStorageId.
     */
    public static String getStorageId() {
        return jidManager.isLoggedIn() ? jidManager.getAccount().getEid() : "";
    }

    public static void setStorageId(String storageId) {
        AccountPreferences.storageId = storageId;
    }

    public static String getLegacyDraralorId() {
        return draralorId;
    }

    /**
     * The JID account's JID while logged in, otherwise ""; the stored legacy value comes from
     * getLegacyDraralorId.
     */
    public static String getDraralorId() {
        return jidManager.isLoggedIn() ? jidManager.getAccount().getJid() : "";
    }

    public static void setDraralorId(String draralorId) {
        AccountPreferences.draralorId = draralorId;
    }

    public static void setRegisterStatus(int registerStatus) {
        AccountPreferences.registerStatus = registerStatus;
    }

    public static boolean isRegistered() {
        return registerStatus == 1;
    }

    public static Calendar getExpiryDate() {
        return expiryDate;
    }

    public static void setExpiryDate(Calendar expiryDate) {
        AccountPreferences.expiryDate = expiryDate;
    }

    public static int getRemainingDays() {
        return remainingDays;
    }

    public static void setRemainingDays(int remainingDays) {
        AccountPreferences.remainingDays = remainingDays;
    }

    public static boolean isSubscribed() {
        return subscribed || otherPayment;
    }

    /**
     * Shows the cover at most once per calendar day; shown at 23:50 and checked again at 00:05, it
     * returns true.
     */
    public static boolean showPromotionCover() {
        if (lastPromotionCoverDate == null) {
            return true;
        }

        return !isSameDay(Calendar.getInstance(), lastPromotionCoverDate);
    }

    /**
     * Passing false clears the date, so the cover shows again on the next check.
     */
    public static void setPromotionCoverShown(Context context, boolean b) {
        lastPromotionCoverDate = (b ? Calendar.getInstance() : null);
        AccountPreferences.save(context);
    }

    /**
     * Unlike the cover, the popup shows only until it is marked shown once, regardless of the day.
     */
    public static boolean showContentPopup() {
        return lastContentPopupDate == null;
    }

    public static void setContentPopupShown(Context context, boolean b) {
        lastContentPopupDate = (b ? Calendar.getInstance() : null);
        AccountPreferences.save(context);
    }

    /**
     * Requires both legacy IDs to be non-null and non-empty; init uses this to decide whether
     * migration is possible.
     */
    public static boolean hasAccount() {
        return !(draralorId == null || draralorId.equals("")) &&
                !(storageId == null || storageId.equals(""));
    }

    public static boolean isAccountChecked() {
        return accountChecked;
    }

    /**
     * Asks the JID account's payment status and ignores the validPaidUser field computed by
     * updateStatus.
     */
    public static boolean isValidPaidUser() {
        if (!jidManager.isLoggedIn()) {
            return false;
        }

        return !jidManager.getAccount().getPaymentStatus().isExpired();
    }

    public static boolean isExpired() {
        return expired;
    }

    public static boolean isRenewable() {
        return renewable;
    }

    /**
     * Expects at least 12 digits laid out as year (4), month (2), day (2), hour (2) and minute
     * (2); the month is reduced by one because Calendar months start at zero. Seconds and
     * milliseconds keep the current time's values, while shorter or non-numeric text throws.
     */
    public static void setDebugDatetime(String debugDatetimeString) {
        if (debugDatetimeString.isEmpty()) {
            debugDatetime = null;
            return;
        }

        int year = Integer.parseInt(debugDatetimeString.substring(0, 4));
        int month = Integer.parseInt(debugDatetimeString.substring(4, 6)) - 1;
        int day = Integer.parseInt(debugDatetimeString.substring(6, 8));
        int hour = Integer.parseInt(debugDatetimeString.substring(8, 10));
        int minute = Integer.parseInt(debugDatetimeString.substring(10, 12));

        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day, hour, minute);

        debugDatetime = calendar;
    }

    /**
     * Returns false only when the flag was already set; an unknown ID falls through and returns
     * true without changing anything, which is why addPromotionItem filters IDs through
     * getPreferenceKey first.
     */
    private static boolean activateFeature(int featureId) {
        switch(featureId) {
            case 1:
                if (featureBoardingPositionActive) {
                    return false;
                }
                featureBoardingPositionActive = true;
                break;

            case 2:
                if (featureResultScreenshotActive) {
                    return false;
                }
                featureResultScreenshotActive = true;
                break;

            case 3:
                if (featureTimetableActive) {
                    return false;
                }
                featureTimetableActive = true;
                break;

            case 5:
                if (featureWeatherActive) {
                    return false;
                }
                featureWeatherActive = true;
                break;

            case 6:
                if (featureBusLocationActive) {
                    return false;
                }
                featureBusLocationActive = true;
                break;

            case 7:
                if (featurePreviousNextActive) {
                    return false;
                }
                featurePreviousNextActive = true;
                break;
        }

        return true;
    }

    /**
     * Uses the same six IDs as activateFeature and isFeatureActivated; an ID added to one switch
     * must be added to all three.
     */
    private static String getPreferenceKey(int featureId) {
        switch(featureId) {
            case 1:
                return PREF_KEY_BOARDING_POSITION;
            case 2:
                return PREF_KEY_RESULT_SCREENSHOT;
            case 3:
                return PREF_KEY_TIMETABLE;
            case 5:
                return PREF_KEY_WEATHER;
            case 6:
                return PREF_KEY_BUS_LOCATION;
            case 7:
                return PREF_KEY_PREVIOUS_NEXT;
            default:
                return null;
        }
    }

    /**
     * Compares year, month and day in each Calendar's own time zone, ignoring the time of day.
     */
    private static boolean isSameDay(Calendar c1, Calendar c2) {
        return   c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH)
                && c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Unknown IDs, including 4, report not activated.
     */
    public static boolean isFeatureActivated(int featureId){
        switch(featureId) {
            case 1:
                return isBoardingPositionActive();
            case 2:
                return isScreenshotActive();
            case 3:
                return isTimetableActive();
            case 5:
                return isWeatherActive();
            case 6:
                return isBusLocationActive();
            case 7:
                return isFeaturePreviousNextActive();
            default:
                return false;
        }
    }

    public static boolean isBoardingPositionActive() {
        return featureBoardingPositionActive;
    }

    public static boolean isScreenshotActive() {
        return featureResultScreenshotActive;
    }

    public static boolean isTimetableActive() {
        return featureTimetableActive;
    }

    public static boolean isWeatherActive() {
        return featureWeatherActive;
    }

    public static boolean isBusLocationActive() {
        return featureBusLocationActive;
    }

    public static boolean isFeaturePreviousNextActive() {
        return featurePreviousNextActive;
    }

    /**
     * Stays equal to the number of set flags, because the count rises only when a flag changes
     * from false to true.
     */
    public static int getActivatedFeatures(){
        return activatedFeatures;
    }
}
