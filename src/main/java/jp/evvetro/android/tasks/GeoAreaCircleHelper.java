/*
 * Builds enter and leave results for circular geo areas given by string IDs, writes event logs and
 * notifications for them, and keeps each area's session in GeoAreaStore. handleEnter creates a
 * session, notifies and counts the detection with DetectLimitScheduler only on the first entry; a
 * repeat entry just refreshes the stored session. handleLeave notifies with the session's start
 * time and ID when one exists, then removes that session. buildCircle assembles the area from the
 * GPS, Wi-Fi and Bluetooth checkers and returns null when any part is missing. A null area
 * suppresses both the log and the notification.
 */
package jp.evvetro.android.tasks;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import jp.evvetro.android.PPGeoAreaCircle;
import jp.evvetro.android.PPGeoAreaResult;
import jp.evvetro.android.obfuscated.checker.BluetoothChecker;
import jp.evvetro.android.obfuscated.checker.GpsChecker;
import jp.evvetro.android.obfuscated.checker.WifiChecker;
import jp.evvetro.android.obfuscated.eventlog.GeoAreaEventLog;
import jp.evvetro.android.obfuscated.exception.ExceptionFormatter;
import jp.evvetro.android.obfuscated.geoarea.GeoAreaSession;
import jp.evvetro.android.obfuscated.geoarea.GeoAreaStore;
import jp.evvetro.android.obfuscated.log.ErrorLogger;
import jp.evvetro.android.obfuscated.model.GeoArea;
import jp.evvetro.android.obfuscated.provider.CheckerProvider;
import jp.evvetro.android.obfuscated.util.DateUtil;

public final class GeoAreaCircleHelper extends GeoAreaBase {
    /**
     * 「在圏」のPPGeoAreaResultを作成します。
     *
     * @param context     Applicationコンテキスト
     * @param areaId      エリアID
     * @param areaSession エリアセッション情報
     * @return エリアイベント検知結果情報
     */
    private static PPGeoAreaResult createEnterResult(
            Context context,
            String areaId,
            GeoAreaSession areaSession) {

        // イベント発生日時は現在日時
        Date eventDate = new Date();

        Date startTime = null;
        long elapsed = 0;
        String sessionId = null;

        // With no stored session, this is a new entry: the start is now, elapsed stays 0 and a new
        // UUID becomes the session ID.
        if (areaSession == null) {
            // セッション情報がない場合はエリアイベント新規発生と判断
            startTime = new Date();
            sessionId = UUID.randomUUID().toString();
        } else {
            // セッションテーブルに該当エリアのレコードがある場合
            try {
                // Start times are stored as text in this format. If parsing fails, the error is
                // logged and startTime stays null when passed on.
                startTime = DateUtil.parseDate(areaSession.getStartTimeText(), "yyyy/MM/dd HH:mm:ss.SSS");
            } catch (Exception e) {
                ErrorLogger.log(context, ExceptionFormatter.format(e));
            }
            elapsed = DateUtil.elapsedMillis(eventDate, startTime);
            // Reusing the stored session ID gives the enter and later leave results of one stay
            // the same ID.
            sessionId = areaSession.getSessionId();
        }

        // PPGeoAreaCircleを作成
        PPGeoAreaCircle circle = buildCircle(context, areaId);

        // The circle may be null. Callers check getPpGeoArea before they log or notify.
        return new PPGeoAreaResult(
                sessionId,
                startTime,
                eventDate,
                elapsed,
                PPGeoAreaResult.PPGeoAreaResultStatus.PP_GEO_AREA_RESULT_STATUS_AT,
                circle);
    }

    /**
     * エリアイベント「在圏」を検知時、コンテキストへの通知とイベントログ出力をします。
     *
     * @param context Applicationコンテキスト
     * @param areaId  エリアID
     * @return 通知を出したかどうか
     */
    public static boolean handleEnter(Context context, String areaId) {

        // スケジューラの許可が出ない場合はエリアイベント処理を実行しない
        if (DetectLimitScheduler.getInstance(context).isGeoAreaLimitReached()) return false;
        // Stays false unless a new session is created and notified. A blocked limit, an unknown
        // area or an existing session all return false.
        boolean result = false;
        // セッション情報を取得
        GeoAreaSession areaSession = GeoAreaStore.getSession(context, areaId);
        // 「在圏」イベント情報を生成
        PPGeoAreaResult areaResult = createEnterResult(context, areaId, areaSession);
        if (areaResult != null) {
            // ユーザーから渡されたエリアIDに該当するエリアが存在しなかった場合は何もしない
            if (areaResult.getPpGeoArea() != null) {
                // セッション情報有無で分岐
                if (areaSession == null) {
                    // セッションなし、新規セッション情報をDBに登録
                    // イベントログの作成
                    GeoAreaEventLog.logEnter(context, areaResult);
                    // 「在圏」通知の作成
                    notifyEnter(context, areaId, areaResult);

                    // DBに「在圏」セッション情報を登録
                    GeoAreaStore.saveSession(context,
                            areaId,
                            areaResult.getGeoAreaSessionID(),
                            areaResult.getStartTime());

                    // Only a first entry counts toward the detection limit checked at the top of
                    // this method.
                    result = true;
                    // スケジューラの検知回数を更新
                    DetectLimitScheduler.getInstance(context).incrementGeoAreaCount();
                } else {
                    // セッション有り、イベントセッションDBを更新
                    GeoAreaStore.refreshSession(context, areaSession);
                }
            }
        }
        return result;
    }

    /**
     * 「エリア退圏」のPPGeoAreaResultを作成します。
     *
     * @param context     Applicationコンテキスト
     * @param areaId      エリアID
     * @param areaSession エリアセッション情報
     * @return エリアイベント検知結果情報
     */
    private static PPGeoAreaResult createLeaveResult(
            Context context,
            String areaId,
            GeoAreaSession areaSession) {

        // イベント発生日時は現在日時
        Date eventDate = new Date();

        Date startTime = null;
        long elapsed = 0;
        String sessionId = null;

        if (areaSession == null) {
            // セッションがない場合、新規にイベント開始日時とセッションIDを生成
            startTime = new Date();
            sessionId = UUID.randomUUID().toString();
        } else {
            try {
                // 該当するエリアイベントセッションが存在するので、前回の状態を読み込み
                startTime = DateUtil.parseDate(areaSession.getStartTimeText(), "yyyy/MM/dd HH:mm:ss.SSS");
            } catch (Exception e) {
                // A parse failure here is not logged and leaves startTime null.
                e.getLocalizedMessage();
            }
            elapsed = DateUtil.elapsedMillis(eventDate, startTime);
            sessionId = areaSession.getSessionId();
        }

        PPGeoAreaCircle circle = buildCircle(context, areaId);

        return new PPGeoAreaResult(sessionId,
                startTime,
                eventDate,
                elapsed,
                PPGeoAreaResult.PPGeoAreaResultStatus.PP_GEO_AREA_RESULT_STATUS_LEFT,
                circle);
    }

    /**
     * エリアイベント「退圏」を検知時、コンテキストへの通知とイベントログ出力をします。<br>
     *
     * @param context Applicationコンテキスト
     * @param areaId  エリアID
     */
    public static void handleLeave(Context context, String areaId) {

        GeoAreaSession areaSession = GeoAreaStore.getSession(context, areaId);
        // 「エリア退場」イベント情報を生成
        PPGeoAreaResult leaveArea = createLeaveResult(context, areaId, areaSession);
        // Logging and notification need a buildable area. The session below is removed even when
        // the area cannot be built.
        if (leaveArea.getPpGeoArea() != null) {
            // イベントログ出力
            GeoAreaEventLog.logLeave(context, leaveArea);
            // 「エリア退場」通知の作成
            notifyLeave(context, areaId, leaveArea);
        }
        if (areaSession != null) {
            // DBから該当するエリアイベントセッションを削除
            GeoAreaStore.removeSession(context, areaSession.getSessionId());
        }
    }

    /**
     * エリア情報を収集します。
     *
     * @param context Applicationコンテキスト
     * @param areaId  エリアID
     * @return 取得したエリア情報 (取得出来ない場合はnull)
     */
    private static PPGeoAreaCircle buildCircle(Context context, String areaId) {
        // An empty ID or a missing context gives no circle, which makes callers skip the
        // notification.
        if (TextUtils.isEmpty(areaId) || (context == null)) {
            return null;
        }

        // エリアIDをint型に変換
        int id;
        try {
            // A non-numeric area ID also gives null.
            id = Integer.valueOf(areaId);
        } catch (NumberFormatException e) {
            return null;
        }

        // 外部公開用のエリア情報作成のため、内部処理で使用しているエリア情報取得処理を使用
        GpsChecker gpsChecker = CheckerProvider.getGpsChecker(context);
        GeoArea area = null;
        WifiChecker wifiChecker = null;
        BluetoothChecker bluetoothChecker = null;
        // Each lookup depends on the one before it: GPS checker, then area, then Wi-Fi checker and
        // Wi-Fi list, then Bluetooth checker and coordinates.
        if ((context != null) && (gpsChecker != null)) {
            // エリア情報取得
            area = gpsChecker.getGeoArea(context, id);
        }
        if ((context != null) && (area != null)) {
            // Wi-Fi情報は別で取得
            wifiChecker = CheckerProvider.getWifiChecker(context);
        }
        if ((context != null) && (wifiChecker != null) && (area != null)) {

            area.wifis = wifiChecker.getWifis(context, id);

            // 座標情報は別で取得
            bluetoothChecker = CheckerProvider.getBluetoothChecker(context);
        }
        // If any checker or the area itself is missing, the area is discarded, so a circle is
        // built only when all three sources are present.
        if ((context != null) && (bluetoothChecker != null) && (area != null)) {
            area.coordinates = bluetoothChecker.getCoordinates(context, id);
        } else {
            area = null;
        }

        // 取得出来なかった場合はnullを返す
        if (area == null) {
            return null;
        }

        // 作成したエリア情報から外部公開用エリアのインスタンス生成
        String areaName = null;
        Location center = null;
        int radius = 0;

        areaName = area.name;
        // エリア座標からLocationに外部公開用エリア情報を作成
        List<Location> coordinates = GeoAreaBase.toLocations(areaId, area.coordinates);
        // 外部公開用のエリア座標からcenterとRadiusを取得設定
        if ((coordinates != null) && (coordinates.size() > 0)) {
            // The center is the first converted location and the radius comes from the first
            // stored coordinate. An empty coordinate list leaves a null center and radius 0.
            center = coordinates.get(0);
            radius = area.coordinates.get(0).radius;
        }

        return new PPGeoAreaCircle(
                areaId,
                areaName,
                GeoAreaBase.convertWifiList(area.wifis),
                center,
                radius);
    }
}
