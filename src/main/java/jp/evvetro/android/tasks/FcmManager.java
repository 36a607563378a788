/*
 * Sends notice-list, beacon-auth and user-info requests to the server as upstream FCM messages and
 * matches the FCM data messages that come back to them by message ID. Each send stores a record
 * with the send time, a send count and the sent message in pendingRequests, then starts a daemon
 * timer. onMessageReceived joins paged responses in partialResponses, takes the matching record
 * out of pendingRequests and queues a handler task on RequestDispatcher. The timer task resends a
 * request that gets no reply within about ten seconds, and stops the timer once nothing is
 * pending. Sending, receiving and the timer task all synchronize on the manager instance;
 * registerDevice and unregisterDevice manage the cached device token separately.
 */
package jp.evvetro.android.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import jp.evvetro.android.PPTagInf;
import jp.evvetro.android.constants.FcmConfig;
import jp.evvetro.android.notification.PushNotification;
import jp.evvetro.android.obfuscated.exception.ExceptionFormatter;
import jp.evvetro.android.obfuscated.firebase.FirebaseHelper;
import jp.evvetro.android.obfuscated.log.ErrorLogger;
import jp.evvetro.android.obfuscated.prefs.DeviceToken;
import jp.evvetro.android.obfuscated.prefs.NotificationPreference;
import jp.evvetro.android.obfuscated.prefs.PreferenceUtil;
import jp.evvetro.android.obfuscated.push.ServerPushHandler;
import jp.evvetro.android.obfuscated.util.AppStatus;
import jp.evvetro.android.obfuscated.util.DateUtil;
import jp.evvetro.android.obfuscated.util.SafeSplit;
import jp.evvetro.android.obfuscated.work.RegistrationWork;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONObject;

public final class FcmManager {
    /**
     * シングルトンインスタンス。
     */
    private static FcmManager instance = null;
    /**
     * 送信先ID
     */
    private static final String senderId = FcmConfig.getSenderId() + "@gcm.googleapis.com";
    /**
     * Prefix for topic senders. onMessageReceived accepts a message whose sender equals the sender
     * ID or starts with this prefix. For example, a sender ID of 123 gives "/topics/123_".
     */
    private static final String topicPrefix = "/topics/" + FcmConfig.getSenderId() + "_";
    /**
     * Applicationコンテキスト
     */
    private Context context;
    /**
     * 排他制約用マスターオブジェクト。
     */
    private static final Object lock = new Object();
    /**
     * Endpoint通信要求を管理するHashMap
     */
    protected HashMap<String, HashMap<String, Object>> pendingRequests = new HashMap<String, HashMap<String, Object>>();
    /**
     * Endpoint通信応答を管理するHashMap
     */
    protected HashMap<String, HashMap<Integer, String>> partialResponses = new HashMap<String, HashMap<Integer, String>>();
    /**
     * 定期処理用スレッド
     */
    private Timer timer;
    /**
     * Set together with timer in startTimer and cleared together with it in stopTimer, so it is
     * non-null exactly while a timer is running.
     */
    private RequestTimeoutTask timeoutTask = null;

    /**
     * プライベートコンストラクタ。
     */
    private FcmManager(Context context) {
        this.context = context;
        // The constructor is private and is only called from getInstance, so these maps hold all
        // pending request and partial response state for the single manager.
        pendingRequests = new HashMap<String, HashMap<String, Object>>();
        partialResponses = new HashMap<String, HashMap<Integer, String>>();
    }

    /**
     * 半角英数字の組み合わせから32桁のランダムな文字列を生成します。
     *
     * @param len 未使用
     * @return ランダム文字列
     */
    private static String generateRandomId(int len) {
        // 半角英数字のリスト
        char[] chars = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'z', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z'};
        // Always builds 32 characters, whatever the argument. Each character is drawn on its own
        // from chars with a new SecureRandom. The result serves as the FCM message ID and as the
        // key into pendingRequests and partialResponses.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            // 乱数を生成
            int num = new SecureRandom().nextInt(chars.length);
            sb.append(chars[num]);
        }
        return sb.toString();
    }

    /**
     * シングルトンインスタンスを取得します。<br>
     * インスタンスがまだ未生成の場合はインスタンスを生成します。
     *
     * @param context Applicationコンテキスト
     * @return シングルトンインスタンス
     */
    public static synchronized FcmManager getInstance(Context context) {
        // When the instance already exists, its context is replaced by the caller's, so later
        // sends and handlers use the most recently passed context.
        synchronized (lock) {
            if (instance == null) {
                instance = new FcmManager(context);
            } else {
                instance.context = context;
            }
            return instance;
        }
    }

    /**
     * 定期ループリクエストタイムアウト判定を開始します。
     */
    private void startTimer() {
        // The guard keeps repeated sends from creating extra timers while requests are pending. A
        // daemon Timer with delay 0 and period 3000 runs the timeout check at once and then every
        // 3 seconds.
        if (this.timer == null) {
            this.timeoutTask = new RequestTimeoutTask(this);
            this.timer = new Timer(true);
            this.timer.schedule(timeoutTask, 0, 3000);
        }
    }

    /**
     * 定期ループリクエストタイムアウト判定を停止します。
     */
    private void stopTimer() {
        // A cancelled java.util.Timer cannot be scheduled again, so both fields are cleared and
        // the next startTimer builds a new Timer and task.
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
            this.timeoutTask = null;
        }
    }

    /**
     * デバイストークンを取得し、必要に応じてサーバへの登録処理を実行します。
     */
    public final void registerDevice() {

        // When the app status is disabled, no token is fetched and no registration runs.
        if (AppStatus.isDisabled(context)) {
            return;
        }

        try {
            FirebaseInstanceId instance = FirebaseInstanceId.getInstance(FirebaseHelper.getInstance().getFirebaseApp(context));
            String appId = FcmConfig.getSenderId();
            // Fetches the token for the sender ID under the "FCM" scope. An IOException here skips
            // the rest and goes to the catch below.
            String token = instance.getToken(appId, "FCM");
            new ServerPushHandler();
            // キャッシュのトークンと異なる場合は保存
            boolean isRefresh = false;
            // A token that differs from the cached one is saved and forces registration, whatever
            // the time since the last request.
            if (!token.equals(DeviceToken.getToken(context))) {
                isRefresh = true;
                DeviceToken.saveToken(context, token);
            }
            long now = DateUtil.toTimeMillis(new Date());
            // Time of the last registration request as kept in preferences, compared with now
            // below.
            long requestDate = PreferenceUtil.getLong(context, "pp_common_data", "request_user_input");
            new StringBuilder("##### [handleEvveTroRegistration] now: ").append(now).append(", requestDate: ")
                    .append(requestDate).append(", isRefresh:").append(isRefresh);
            // トークンが変わっておらず、前回の要求から86100秒未満なら登録しない
            if (!isRefresh) {
                long elapsed = now - requestDate;
                // 86,100,000 ms is 23 h 55 min. If the last request was at 10:00 yesterday and now
                // is 09:50, elapsed is 23 h 50 min and registration is skipped; at 09:56 it runs.
                // A negative elapsed, where the stored time is later than now, also lets
                // registration run.
                if (elapsed < 86100000L && elapsed >= 0L) {
                    return;
                }
            }
            new RegistrationWork(context).execute();
        } catch (IOException e) {
            ErrorLogger.log(context, ExceptionFormatter.format(e));
            // Clearing the cached token makes the next successful fetch count as changed, so
            // registration runs then with no throttling.
            DeviceToken.saveToken(context, null);
        }
    }

    /**
     * FCMで受信したメッセージを処理します。<br>
     * 分割されたレスポンスは全パーツが揃ってから連結して処理します。<br>
     *
     * @param remoteMessage リモートメッセージ
     */
    public final synchronized void onMessageReceived(RemoteMessage remoteMessage) {

        // Filters the incoming message and hands serverPush messages to their handler. For the
        // three response types, it joins the pages and queues a task that passes the body and the
        // matching request record to a handler.
        final String from = remoteMessage.getFrom();

        // 通知設定が無効なら無視
        if (!NotificationPreference.isNotificationEnabled(context))
            return;
        // 対象となる送信元からのものでなければ無視
        if (TextUtils.isEmpty(from) || (!from.equals(FcmConfig.getSenderId()) && !from.startsWith(topicPrefix)))
            return;

        // Only these request types count as responses to requests sent by this class.
        String[] targetCategories = {"noticeList", "beaconAuth", "userInfo"};
        // データがなければ無視
        if (!(remoteMessage.getData().size() > 0))
            return;

        final Map<String, String> data = remoteMessage.getData();
        final String requestType = data.get("request_type");
        final String messageId = data.get("message_id");
        // プロトコル項目不足、またはレスポンスのプロトコルでない場合
        if (messageId == null || requestType == null || !ArrayUtils.contains(targetCategories, requestType)) {
            // serverPush通信を処理
            if ("serverPush".equals(requestType)) {
                ServerPushHandler serverPushHandler = new ServerPushHandler();
                serverPushHandler.handleServerPush(context, data);
            }
            // Every message that lacks message_id or request_type, or has another type, ends here.
            // A serverPush message is handled above whether or not it has a message_id.
            return;
        }

        final String responsePage = data.get("response_page");
        // response_page has the form "max-number". For example, "3-2" is page 2 of 3.
        String[] pagination = SafeSplit.split(responsePage, "-");

        // A missing value, or one that does not split into exactly two parts, drops the message.
        if (pagination == null || 2 != pagination.length)
            return;

        //ページング
        int pageMax;
        int pageNumber;
        try {
            // Non-numeric page values drop the message.
            pageMax = Integer.parseInt(pagination[0]);
            pageNumber = Integer.parseInt(pagination[1]);
        } catch (NumberFormatException e) {
            return;
        }

        final String dataPart = data.get("response_data");
        final StringBuilder body = new StringBuilder();

        // "1-1" means a single-page response, which skips the partial buffer.
        if (1 == pageMax && 1 == pageNumber) {
            //単独データ存在時の処理
            body.append(dataPart);
        } else {
            HashMap<Integer, String> pageRecords = null;
            int pageSize = 0;
            // Pages are buffered per message ID. An existing buffer is taken out and is put back
            // below only while pages are still missing.
            if (!partialResponses.containsKey(messageId)) {
                //未格納時はデータパーツ格納用のマップを新規生成
                pageRecords = new HashMap<Integer, String>();
            } else {
                //格納済みのデータパーツを取り出して一時削除
                pageRecords = partialResponses.get(messageId);
                partialResponses.remove(messageId);
            }
            //データパーツ格納
            pageRecords.put(pageNumber, dataPart);
            // The count is of distinct page numbers. A repeated page overwrites the earlier one
            // and does not raise the count.
            pageSize = pageRecords.size();

            //全パーツ取得できていない場合は格納して終了
            boolean isCollectTarget = (pageMax != pageSize);
            // For a three-page response, "3-1" and then "3-3" leave the count at 2, so the buffer
            // is stored again. When "3-2" arrives the count is 3 and the pages are joined.
            if (isCollectTarget) {
                partialResponses.put(messageId, pageRecords);
                return;
            }
            //全パーツ取得できている場合は全パーツを連結
            for (int i = 0; i < pageRecords.size(); i++) {
                // Pages are joined in order from 1 to the count. A number missing from that range
                // gives null, which the emptiness check skips.
                String record = pageRecords.get(i + 1);
                if (!TextUtils.isEmpty(record))
                    body.append(record);
            }
        }

        //有効なメッセージ処理
        HashMap<String, Object> tmpRequestMap = null;
        // The timeout task removes and re-keys records, so a reply carrying an ID that is no
        // longer pending finds no record here. Its task then does nothing.
        if (pendingRequests.containsKey(messageId)) {
            //リクエストスタックからパラメータ取得
            tmpRequestMap = pendingRequests.get(messageId);
            //リクエストスタックから削除
            pendingRequests.remove(messageId);
            //待ち状態の通信が残っていなければタイマーを停止
            if (pendingRequests.size() == 0)
                stopTimer();
        }
        final HashMap<String, Object> requestMap = tmpRequestMap;

        // Runs later on the dispatcher with the body and record captured now. With no matching
        // record, the task does nothing.
        Runnable task = new Runnable() {
            @Override
            public final void run() {
                if (requestMap != null) {
                    ResponseHandler responseHandler = new ResponseHandler();
                    new BeaconAuthHandler();
                    // Only the three types accepted by the filter above can reach this switch.
                    switch (requestType) {
                        case "noticeList":
                            // 通知リスト処理を実行
                            responseHandler.handleNoticeList(context, body.toString(), requestMap);
                            break;
                        case "beaconAuth":
                            // ビーコン検知判定用処理を実行
                            BeaconAuthHandler.handleBeaconAuth(context, body.toString(), requestMap);
                            break;
                        case "userInfo":
                            // ユーザ情報詳細取得を実行
                            responseHandler.handleUserInfo(context, body.toString(), requestMap);
                            break;
                        default:
                            break;
                    }
                }
            }
        };
        //ビーコン関係はタスク分離
        if ("beaconAuth".equals(requestType)) {
            // Beacon-auth responses go to a separate dispatcher queue from the other response
            // types.
            RequestDispatcher.getInstance(context).enqueueBeacon(task);
        } else {
            RequestDispatcher.getInstance(context).enqueue(task);
        }
    }

    /**
     * ビーコン反応用Endpoint要求をFCM送信します。
     *
     * @param param 要求パラメータ(JSON)
     * @param rssi  信号強度
     */
    public final synchronized void sendBeaconAuthRequest(JSONObject param, int rssi) {
        //リクエスト送信時刻
        Date sendNow = new Date();
        //Firebase初期化
        FirebaseHelper.getInstance().initialize(context);
        //FCM送信設定
        FirebaseMessaging fm = FirebaseMessaging.getInstance();
        // The same ID is the FCM message ID and the pendingRequests key. The response has to
        // return it as message_id to be matched.
        String messageId = generateRandomId(32);
        // The upstream message is addressed to senderId. A TTL of 10 seconds matches the timeout
        // task's resend after at least 10 seconds.
        RemoteMessage remoteMessage = new RemoteMessage.Builder(senderId)
                .setMessageId(messageId)
                .addData("request_params", param.toString())
                .addData("request_type", "beaconAuth")
                .setTtl(10).build();

        //送信実行
        fm.send(remoteMessage);

        Integer rssiVal = Integer.valueOf(rssi);
        //送信経路管理HashMap生成
        HashMap<String, Object> sendRecord = new HashMap<String, Object>();
        // The whole record is later passed to the response handler. The timeout task reads
        // timestamp and sendCount, and it rebuilds the message from requestMessage when it
        // resends.
        sendRecord.put("rssi", rssiVal);
        sendRecord.put("timestamp", sendNow);
        sendRecord.put("requestMessage", remoteMessage);
        sendRecord.put("sendCount", 0);

        //スタックに通信記録
        pendingRequests.put(messageId, sendRecord);
        //タイマー未起動時は開始
        startTimer();
    }

    /**
     * ユーザ情報取得用Endpoint要求をFCM送信します。
     *
     * @param param            要求パラメータ(JSON)
     * @param notificationList 通知リスト
     * @param tagInfo          タグ情報
     */
    public final synchronized void sendUserInfoRequest(JSONObject param, List<PushNotification> notificationList, PPTagInf tagInfo) {
        //リクエスト送信時刻
        Date sendNow = new Date();
        //Firebase初期化
        FirebaseHelper.getInstance().initialize(context);
        //FCM送信設定
        FirebaseMessaging fm = FirebaseMessaging.getInstance();
        // Same send-and-track flow as the beacon request. The record carries the notification list
        // and tag info for the user-info handler.
        String messageId = generateRandomId(32);
        RemoteMessage remoteMessage = new RemoteMessage.Builder(senderId)
                .setMessageId(messageId)
                .addData("request_params", param.toString())
                .addData("request_type", "userInfo")
                .setTtl(10).build();

        //送信実行
        fm.send(remoteMessage);

        //送信経路管理HashMap生成
        HashMap<String, Object> sendRecord = new HashMap<String, Object>();
        sendRecord.put("notificationList", notificationList);
        sendRecord.put("tagInfo", tagInfo);
        sendRecord.put("timestamp", sendNow);
        sendRecord.put("requestMessage", remoteMessage);
        sendRecord.put("sendCount", 0);

        //スタックに通信記録
        pendingRequests.put(messageId, sendRecord);
        //タイマー未起動時は開始
        startTimer();
    }

    /**
     * 通知リスト取得用Endpoint要求をFCM送信します。
     *
     * @param param   要求パラメータ(JSON)
     * @param tagInfo タグ情報
     */
    public final synchronized void sendNoticeListRequest(JSONObject param, PPTagInf tagInfo) {
        //リクエスト送信時刻
        Date sendNow = new Date();
        //Firebase初期化
        FirebaseHelper.getInstance().initialize(context);
        //FCM送信設定
        FirebaseMessaging fm = FirebaseMessaging.getInstance();
        // Same send-and-track flow. The record carries the tag info for the notice-list handler.
        String messageId = generateRandomId(32);
        RemoteMessage remoteMessage = new RemoteMessage.Builder(senderId)
                .setMessageId(messageId)
                .addData("request_params", param.toString())
                .addData("request_type", "noticeList")
                .setTtl(10)
                .build();
        //送信実行
        fm.send(remoteMessage);

        //送信経路管理HashMap生成
        HashMap<String, Object> sendRecord = new HashMap<String, Object>();
        sendRecord.put("tagInfo", tagInfo);
        sendRecord.put("timestamp", sendNow);
        sendRecord.put("requestMessage", remoteMessage);
        sendRecord.put("sendCount", 0);

        //スタックに通信記録
        pendingRequests.put(messageId, sendRecord);
        //タイマー未起動時は開始
        startTimer();
    }

    /**
     * FCM送信待ち応答を定期的に検査しタイムアウト判定を行う<br>
     * タイマークラスです。<br>
     */
    private static final class RequestTimeoutTask extends TimerTask {
        /**
         * 処理対象のFcmManager
         */
        private FcmManager manager;

        /**
         * コンストラクタ
         *
         * @param manager 親のプッシュ通信管理マネージャ
         */
        RequestTimeoutTask(FcmManager manager) {
            // Holds the manager whose maps and timer it reads and changes on each run.
            this.manager = manager;
        }

        @Override
        public final void run() {
            // The maps and the timer are shared with the send and receive calls, which hold
            // the manager's lock as well.
            synchronized (manager) {
                // The keys are copied into a list because the loop removes entries and adds new
                // ones. Iterating keySet directly would throw ConcurrentModificationException. IDs
                // added by resends here are not visited until the next run.
                if (manager.pendingRequests.size() > 0) {
                    //全送信要求を検索対象とする
                    ArrayList<String> messageIds = new ArrayList<String>(manager.pendingRequests.keySet());
                    //ループ処理
                    for (String messageId : messageIds) {
                        //対象キーが消されていなければ処理継続
                        if (manager.pendingRequests.containsKey(messageId)) {
                            //通信要求記録を取得
                            HashMap<String, Object> requestRecord = manager.pendingRequests.get(messageId);
                            //現在時刻
                            Date now = new Date();
                            //送信時刻を通信記録から取得
                            Date timestamp = (Date) requestRecord.get("timestamp");
                            //送信時刻と現在時刻から送信から経過した時間を算出
                            long elapsedTime = (now.getTime() - timestamp.getTime()) / 1000;
                            //送信経過時間が送信から指定秒数たっていれば処理開始
                            //TTL10秒
                            if (9 < elapsedTime) {
                                //カウントを取得
                                int sendCount = (Integer) requestRecord.get("sendCount");
                                //一旦リクエストを削除
                                manager.pendingRequests.remove(messageId);
                                // Pages already buffered for the old ID are dropped with its
                                // record.
                                manager.partialResponses.remove(messageId);
                                //リクエスト送信回数が2回以上であれば、処理終了
                                if (2 <= sendCount) {
                                    // Reached once a record has been resent twice. The count is 0
                                    // after the first send and 1 and 2 after each resend, so a
                                    // request is sent at most three times.
                                    new StringBuilder("###### [PPFcmManager]\u30bf\u30a4\u30e0\u30a2\u30a6\u30c8MessageID:")
                                            .append(messageId);
                                    // When the last pending record is dropped, the timer cancels
                                    // itself from inside its own task and this run ends.
                                    if (manager.pendingRequests.size() == 0) {
                                        manager.stopTimer();
                                        return;
                                    }
                                    // Other records are still pending, so the loop goes on to the
                                    // next ID.
                                    continue;
                                }
                                // 再送処理
                                sendCount++;

                                //リクエスト送信時刻
                                Date sendNow = new Date();
                                //Firebase初期化
                                FirebaseHelper.getInstance().initialize(manager.context);
                                //FCM送信設定
                                FirebaseMessaging fm = FirebaseMessaging.getInstance();

                                // A fresh ID is used, so only a reply to the resent message
                                // matches. The old ID was already removed above.
                                String newMessageId = generateRandomId(32);
                                RemoteMessage orgMessage = (RemoteMessage) requestRecord.get("requestMessage");
                                // Parameters and type are copied from the data of the message last
                                // sent for this record.
                                String param = (String) orgMessage.getData().get("request_params");
                                String type = (String) orgMessage.getData().get("request_type");

                                RemoteMessage req = new RemoteMessage.Builder(senderId)
                                        .setMessageId(newMessageId)
                                        .addData("request_params", param)
                                        .addData("request_type", type)
                                        .setTtl(10).build();
                                //送信実行
                                fm.send(req);

                                // The same record map is reused, so fields such as rssi, tagInfo
                                // or notificationList carry over to the response handler.
                                requestRecord.put("timestamp", sendNow);
                                requestRecord.put("sendCount", sendCount);
                                requestRecord.put("requestMessage", req);
                                // Stored under the new ID. This run does not revisit it, because
                                // the ID list was taken before the loop.
                                manager.pendingRequests.put(newMessageId, requestRecord);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * FCMサーバ登録解除時の処理を行います。
     */
    public final void unregisterDevice() {
        try {
            // FCMインスタンス取得
            FirebaseInstanceId instance = FirebaseInstanceId.getInstance(FirebaseHelper.getInstance().getFirebaseApp(context));

            String fcmAppId = FcmConfig.getSenderId();
            // An IOException skips the step that clears the cached token, so the cache is kept
            // when deletion fails.
            instance.deleteToken(fcmAppId, "FCM");

            // キャッシュのデバイストークン消去
            DeviceToken.saveToken(context, null);
        } catch (IOException e) {
            // 例外は無視
        }
    }

    /**
     * FCMサーバ再登録時の処理をおこないます。
     */
    public final void refreshRegistration() {
        // 通知設定が有効ならトークンを更新
        if (NotificationPreference.isNotificationEnabled(context)) {
            // registerDevice still applies its own disabled check and its roughly daily throttle.
            registerDevice();
        }
    }
}
