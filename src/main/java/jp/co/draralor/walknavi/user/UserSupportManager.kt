/*
 * Decides when to prompt the user for a review, holds support-alert settings from Firebase Remote
 * Config, builds a support mail and logs analytics events. The search count and the last review
 * date and version live in the private "support" preferences file. addSearchCount raises the
 * count, setReviewDate stores the current time and a fixed version value, and
 * isShowExperienceDialog reads all three to decide. Remote Config is fetched when the object is
 * first used.
 */
package jp.co.draralor.walknavi.user

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.Log
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import jp.co.draralor.libs.comm.AppUtils
import jp.co.draralor.libs.comm.ShareAppUtils
import jp.co.draralor.walknavi.Cfg
import jp.co.draralor.walknavi.account.AccountPreferences
import jp.co.draralor.walknavi.vmap.R
import kotlin.jvm.JvmStatic

object UserSupportManager {

  // 検索回数
  private const val KEY_SEARCH_COUNT = "KEY_SEARCH_COUNT"
  // レビュー最終実行日時
  private const val KEY_LAST_REVIEW_DATE = "KEY_LAST_REVIEW_DATE"
  // レビュー最終実行アプリバージョン
  private const val KEY_LAST_REVIEW_VERSION = "KEY_LAST_REVIEW_VERSION"
  // レビュー実施開始までの検索回数(30回)
  private const val SHOW_REVIEW_DIALOG_LIMIT = 30
  // 前回レビュー日時からの経過日数の閾値(120日)
  private const val LAST_REVIEW_PERIOD_DAYS = 120

  /**
   * Dividing a Long difference by this truncates, so 119.9 elapsed days counts as 119.
   */
  private const val DAY_IN_MILLISECONDS = 86400000  // 1日のミリ秒数(= 1000*60*60*24)

  private const val USER_SUPPORT_PREF_FILE_NAME = "support"
  private const val KEY_SHOW_SUPPORT_ALERT = "SUPPORT_ALERT_FLG"
  private const val KEY_SUPPORT_TITLE = "SUPPORT_ALERT_TITLE"
  private const val KEY_SUPPORT_BODY = "SUPPORT_ALERT_BODY"

  /**
   * These three fields are set only by the successful fetch callback in init; until then readers
   * see false and empty strings.
   */
  var showSupportAlert: Boolean = false
  var supportTitle:String = ""
  var supportBody:String = ""

  init {
    val configSettings = FirebaseRemoteConfigSettings.Builder()
      .setDeveloperModeEnabled(false)
      .build()
    FirebaseRemoteConfig.getInstance().also {
      it.setConfigSettings(configSettings)
      it.setDefaults(R.xml.rc_defaults)
      // A cache age of 0 asks for fresh values on each fetch; on failure the fields stay
      // unchanged.
      it.fetch(0).addOnCompleteListener { task ->
        if (task.isSuccessful) {
          it.activateFetched()
          showSupportAlert = it.getBoolean(KEY_SHOW_SUPPORT_ALERT)
          supportTitle = it.getString(KEY_SUPPORT_TITLE)
          // Turns literal backslash-n sequences in the config text into real line breaks.
          supportBody = it.getString(KEY_SUPPORT_BODY).replace("\\n", "\n")
        }
      }
    }
  }

  /**
   * Locale.ROOT keeps the stored date text independent of the device locale, so what setReviewDate
   * writes parses back in isInLastReviewPeriod.
   */
  private val DATE_FORMAT = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)

  @JvmStatic
  fun isShowExperienceDialog(context: Context): Boolean {
    val pref = context.getSharedPreferences(USER_SUPPORT_PREF_FILE_NAME, Context.MODE_PRIVATE)
    val searchCount = pref.getInt(KEY_SEARCH_COUNT, 0)
    val lastReviewDate = pref.getString(KEY_LAST_REVIEW_DATE, "") ?: ""
    val lastReviewVersion = pref.getInt(KEY_LAST_REVIEW_VERSION, 0)
    Log.i(USER_SUPPORT_PREF_FILE_NAME,"lastReviewDate=${lastReviewDate}, lastReviewVersion=${lastReviewVersion}, searchCount=${searchCount}")
    // Example: 30 searches and a review 130 days ago with a stored version other than 40901000
    // gives true; the same date with 40901000 stored gives false.
    if (searchCount < SHOW_REVIEW_DIALOG_LIMIT) { return false } // 検索回数が規定に達していなければダイアログ表示しない
    if (lastReviewDate == "" || lastReviewVersion == 0) { return true } // 初回表示
    return isInLastReviewPeriod(lastReviewDate) && lastReviewVersion != 40901000
  }

  /**
   * Returns true when at least 120 whole days have passed since the parsed date; an unparsable
   * string returns false, which keeps the dialog hidden.
   */
  private fun isInLastReviewPeriod(targetDateStr:String): Boolean{
    val start = Calendar.getInstance()
    try {
      start.time = DATE_FORMAT.parse(targetDateStr)
    } catch (e: Exception) {
      return false
    }
    val end = Calendar.getInstance()
    val diffDays = (end.timeInMillis - start.timeInMillis) / DAY_IN_MILLISECONDS
    return diffDays>=LAST_REVIEW_PERIOD_DAYS
  }

  @JvmStatic
  fun addSearchCount(context: Context) {
    val pref = context.getSharedPreferences(USER_SUPPORT_PREF_FILE_NAME, Context.MODE_PRIVATE)
    // The count keeps rising past 30 until resetSearchCount sets it to 0.
    val searchCount = pref.getInt(KEY_SEARCH_COUNT, 0) + 1
    pref.edit().also {
      it.putInt(KEY_SEARCH_COUNT, searchCount)
      it.apply()
    }
  }

  @JvmStatic
  fun resetSearchCount(context: Context) {
    val pref = context.getSharedPreferences(USER_SUPPORT_PREF_FILE_NAME, Context.MODE_PRIVATE)
    pref.edit().also {
      it.putInt(KEY_SEARCH_COUNT, 0)
      it.apply()
    }
  }

  // 評価ダイアログの表示日を更新
  @JvmStatic
  fun setReviewDate(context: Context) {
    val pref = context.getSharedPreferences(USER_SUPPORT_PREF_FILE_NAME, Context.MODE_PRIVATE)
    pref.edit().also {
      // While this value stays stored, isShowExperienceDialog returns false even after 120 days.
      it.putInt(KEY_LAST_REVIEW_VERSION, 40901000)
      it.putString(KEY_LAST_REVIEW_DATE, DATE_FORMAT.format(Calendar.getInstance().time))
      it.apply()
    }
  }
  @JvmStatic
  fun sendSupportMail(context: Context, type: Int): Boolean {
    val account = if (AccountPreferences.hasAccount()) "ユーザーID：" + AccountPreferences.getStorageId() + "\n" else ""
    // R.raw.privacy selects the inquiry subject and header; any other type gives the feedback
    // variant.
    val subject = if (type == R.raw.privacy)
              "行き方案内（Android）お問合せ" else "行き方案内（Android）ご意見（返信不要）"
    val header  = if (type == R.raw.privacy)
              "＜お問合わせ内容＞\n（ここにお問合わせ内容をご記入ください）\n\n" else
              "＜ご意見など＞\n（ここにご意見などをご記入ください）\n\n"
    // trimMargin strips everything up to each '|' and drops the blank first and last lines; the
    // user ID line is empty when there is no account.
    val eof =
      """
            |バージョン：行き方案内 v${AppUtils.getAppVersionName(context)}
            |${account}デバイス：${Build.MODEL}（Android OS ${Build.VERSION.RELEASE}）
            |デバイスID：${AccountPreferences.getMaskedUUID()}
            |----------------------------------------------------------------
            |${header}
            """
    // Returns true only when the selector returns 0.
    return ShareAppUtils.showShareMailAppSelector(context, subject, eof.trimMargin(), Cfg.MAIL_SUPPORT) == 0
  }

  fun logFAEvent(context: Context, event: String, value: String? = null) {
    // Without a value, a null bundle is passed, so the event is logged with no parameters.
    val bundle = if(value == null){ null } else { Bundle() }
    bundle?.putString("value", value)
    val analytics = FirebaseAnalytics.getInstance(context)
    analytics.logEvent(event, bundle)
  }
}
