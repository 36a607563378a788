/*
 * Handles a geofencing event for polygon areas in two passes. First, every stored area record is
 * checked again: a record whose polygon still contains the triggering location is refreshed, and
 * any other one raises a leave event and is removed. Second, nearby areas come from the GPS
 * checker, and their Wi-Fi lists and coordinates are filled in from the Wi-Fi and Bluetooth
 * checkers. The first nearby area that contains the location and has no record yet ends the scan
 * with true; if the detection limit allows, it also raises an enter event, saves a session
 * together with the area and counts the detection. Leave results carry the stored start time,
 * while enter results have the same start and event time and zero elapsed.
 */
package jp.evvetro.android.tasks;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.google.android.gms.location.GeofencingEvent;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import jp.evvetro.android.PPGeoAreaPolygon;
import jp.evvetro.android.PPGeoAreaResult;
import jp.evvetro.android.obfuscated.checker.BluetoothChecker;
import jp.evvetro.android.obfuscated.checker.GpsChecker;
import jp.evvetro.android.obfuscated.checker.WifiChecker;
import jp.evvetro.android.obfuscated.eventlog.GeoAreaEventLog;
import jp.evvetro.android.obfuscated.geoarea.GeoAreaMath;
import jp.evvetro.android.obfuscated.geoarea.GeoAreaRecord;
import jp.evvetro.android.obfuscated.geoarea.GeoAreaSession;
import jp.evvetro.android.obfuscated.geoarea.GeoAreaStore;
import jp.evvetro.android.obfuscated.model.GeoArea;
import jp.evvetro.android.obfuscated.model.GeoAreaCoordinate;
import jp.evvetro.android.obfuscated.prefs.LocationSettings;
import jp.evvetro.android.obfuscated.provider.CheckerProvider;
import jp.evvetro.android.obfuscated.util.DateUtil;

public final class GeoAreaEventHandler extends GeoAreaBase {
    /**
     * エリア情報を収集します。
     *
     * @param context Applicationコンテキスト
     * @param areaId  エリアID
     * @param area    エリア
     * @return 取得したエリア情報 (取得出来ない場合はnull)
     */
    private static PPGeoAreaPolygon buildPolygon(Context context, String areaId, GeoArea area) {

        // Any missing input gives no polygon. The result then has a null area, so callers skip
        // logging and notification.
        if (TextUtils.isEmpty(areaId)) {
            return null;
        }

        // 引数がnullの場合、処理中断
        if (context == null) {
            return null;
        }

        if (area == null) return null;

        //変換処理
        String areaName = area.name;
        // The area's vertex list is converted to Locations for the polygon.
        List<Location> coordinates = GeoAreaBase.toLocations(areaId, area.coordinates);
        // 作成したエリア情報から外部公開用エリアのインスタンス生成
        PPGeoAreaPolygon areaPolygon = new PPGeoAreaPolygon(
                areaId,
                areaName,
                GeoAreaBase.convertWifiList(area.wifis),
                coordinates);
        return areaPolygon;
    }

    /**
     * 「エリア退場」のエリアイベント結果を作成します。
     *
     * @param context     Applicationコンテキスト
     * @param areaId      エリアID
     * @param area        エリア情報
     * @param areaSession エリアセッション情報
     * @return 「エリア退場」のエリアイベント結果
     */
    private static PPGeoAreaResult createLeftResult(
            Context context,
            String areaId,
            GeoArea area,
            GeoAreaSession areaSession) {

        // イベント発生日時は現在日時
        Date eventDate = new Date();
        Date startTime = null;
        long elapsed = 0;
        String sessionId = null;

        // With no stored session, the start is now, elapsed stays 0 and a new UUID is used.
        if (areaSession == null) {
            // セッションがない場合、新規にイベント開始日時とセッションIDを生成
            startTime = new Date();
            sessionId = UUID.randomUUID().toString();
        } else {
            try {
                // 該当するエリアイベントセッションが存在するので、前回の状態を読み込み
                startTime = DateUtil.parseDate(areaSession.getStartTimeText(), "yyyy/MM/dd HH:mm:ss.SSS");
            } catch (Exception e) {
                // A parse failure is swallowed and leaves startTime null.
                e.getLocalizedMessage();
            }
            elapsed = DateUtil.elapsedMillis(eventDate, startTime);
            sessionId = areaSession.getSessionId();
        }

        // The polygon may be null, which callers check before they notify.
        return new PPGeoAreaResult(sessionId,
                startTime,
                eventDate,
                elapsed,
                PPGeoAreaResult.PPGeoAreaResultStatus.PP_GEO_AREA_RESULT_STATUS_LEFT,
                buildPolygon(context, areaId, area));
    }

    /**
     * エリア退場イベントをハンドリングします。
     *
     * @param context     Applicationコンテキスト
     * @param area        エリア
     * @param areaSession エリアセッション情報
     */
    private static void handleLeftArea(Context context,
                                       GeoArea area,
                                       GeoAreaSession areaSession) {
        // 「エリア退場」イベント情報を生成
        PPGeoAreaResult leftArea = createLeftResult(context, areaSession.getAreaId(), area, areaSession);
        // Logging and notification need a buildable polygon. The stored record below is removed in
        // either case.
        if (leftArea.getPpGeoArea() != null) {
            // イベントログ出力
            GeoAreaEventLog.logLeave(context, leftArea);
            // 「エリア退場」通知
            notifyLeave(context, areaSession.getAreaId(), leftArea);
        }
        // DBから該当するエリアイベントセッションを削除
        GeoAreaStore.removeRecord(context, areaSession.getSessionId());
    }

    /**
     * ジオフェンスイベントをハンドリングし、エリアイベント検知ロジックを実行します。<br>
     * ①セッションDBを参照しエリアからの退場を判定します。<br>
     * ②新しく入ったエリアがないかアプリのエリアリストとロケーションのエリアを参照して判定します。<br>
     *
     * @param context         Applicationコンテキスト
     * @param geofencingEvent ジオフェンスイベント
     * @return 在圏エリアのフェンスイベントがあったかどうか
     */
    public static boolean onGeofenceEvent(Context context, GeofencingEvent geofencingEvent) {

        boolean result = false;
        // With location services disabled, no records are touched and the method returns false.
        if(!LocationSettings.isLocationEnabled(context))
            return result;
        Location location = geofencingEvent.getTriggeringLocation();

        //　セッションDBを参照しエリアからの退場を判定
        List<GeoAreaRecord> records = GeoAreaStore.getAllRecords(context);
        // First pass: each area that has a stored record is either confirmed or closed.
        if (!((records == null) || (context == null) || records == null)) {
            // 判定実行
            for (GeoAreaRecord areaRecord : records) {

                // 在圏エリアを取得
                GeoArea area = areaRecord.getGeoArea();
                // 在圏エリアを取得出来ない場合は退場判定処理外
                if (area == null) {
                    continue;
                }

                // The record is fetched again by area ID, and that copy is refreshed or passed to
                // the leave handling.
                GeoAreaRecord appRecord = GeoAreaStore.getRecord(context, String.valueOf(area.id));

                // 現在のジオフェンスのイベント発生場所が在圏エリア内かどうかで処理判定
                if (GeoAreaMath.isInside(area.coordinates, location)) {
                    // 在圏エリア内の場合、エリアイベントセッションDBの更新処理
                    GeoAreaStore.refreshRecord(context, appRecord);
                } else {
                    // 「エリア退場」イベントの処理
                    handleLeftArea(context, area, appRecord);
                }
            }
        }
        //全てのエリア情報からエリア範囲内判定を行う
        GpsChecker gpsChecker = CheckerProvider.getGpsChecker(context);
        List<GeoArea> areas = null;
        if (gpsChecker != null) {
            // Nearby areas are found around the triggering location.
            areas = gpsChecker.findNearby(context, location);
            if (!((areas == null) || (areas.size() == 0))) {
                //有効なエリア情報リストの取得
                WifiChecker wifiChecker = CheckerProvider.getWifiChecker(context);
                BluetoothChecker bleChecker = CheckerProvider.getBluetoothChecker(context);
                // Both checkers are needed to fill in area details. Otherwise no nearby area is
                // considered.
                if (!((wifiChecker == null) || (bleChecker == null))) {
                    // 有効なエリアのWi-Fi情報と座標情報を取得
                    for (GeoArea area : areas) {

                        // The area's Wi-Fi list and coordinates are replaced with fresh data from
                        // the checkers.
                        area.wifis = wifiChecker.getWifis(context, area.id);
                        area.coordinates = bleChecker.getCoordinates(context, area.id);
                    }
                } else {
                    areas = null;
                }
            } else {
                areas = null;
            }
        }

        // 有効なエリア情報から、在圏位置がエリア内部に存在するか判定
        if ((areas != null) && (areas.size() > 0)) {

            for (GeoArea area : areas) {
                List<GeoAreaCoordinate> coordinates = area.coordinates;
                // An area with no vertices cannot contain the location and is skipped.
                if ((coordinates == null) || (coordinates.size() == 0)) {
                    continue;
                }
                GeoAreaRecord areaRecord = GeoAreaStore.getRecord(context, String.valueOf(area.id));
                // 始点を末尾に追加して多角形を閉じる
                coordinates.add(coordinates.get(0));

                // Inside an area that already has a record, only the record is refreshed. Inside
                // an area with no record, the scan ends below. Outside an area that has a record,
                // a leave event is raised.
                if (GeoAreaMath.isInside(coordinates, location)) {
                    // エリア内の場合
                    if (areaRecord != null) {
                        //  既にデータが存在する場合はデータ更新のみ行う
                        GeoAreaStore.refreshRecord(context, areaRecord);
                    } else {
                        // データが存在しない場合は在圏イベント発行＋データ保持
                        if (!DetectLimitScheduler.getInstance(context).isGeoAreaLimitReached()) {
                            // A new stay starts now with a fresh session ID and zero elapsed time.
                            String areaId = String.valueOf(area.id);
                            String sessionId = UUID.randomUUID().toString();
                            Date eventDate = new Date();
                            PPGeoAreaResult.PPGeoAreaResultStatus resultStatus =
                                    PPGeoAreaResult.PPGeoAreaResultStatus.PP_GEO_AREA_RESULT_STATUS_AT;

                            PPGeoAreaResult areaResult = new PPGeoAreaResult(
                                    sessionId,
                                    eventDate, eventDate, 0,
                                    resultStatus,
                                    buildPolygon(context, areaId, area));

                            // ユーザーから渡されたエリアIDに該当するエリアが存在しなかった場合は何もしない
                            if (areaResult.getPpGeoArea() != null) {
                                // イベントログの作成
                                GeoAreaEventLog.logEnter(context, areaResult);
                                // 「在圏」通知の作成
                                notifyEnter(context, areaId, areaResult);
                                // DBに「在圏」セッション、またエリアの情報を登録
                                GeoAreaStore.saveSessionWithArea(context,
                                        areaId,
                                        areaResult.getGeoAreaSessionID(),
                                        areaResult.getStartTime(), area);
                                // スケジューラの検知回数を更新
                                DetectLimitScheduler.getInstance(context).incrementGeoAreaCount();
                            }
                        }
                        // Returns true whether or not the limit allowed the event. Any remaining
                        // nearby areas are not checked.
                        return true;
                    }
                } else {
                    // 在圏エリア外
                    if (areaRecord != null) {
                        // 在圏イベントがあるのに範囲外の場合は退場イベント
                        handleLeftArea(context, area, areaRecord);
                    }
                }
            }
        }
        // Still false here, because only the early return above yields true.
        return result;
    }
}
