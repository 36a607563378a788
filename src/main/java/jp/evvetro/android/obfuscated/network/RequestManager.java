/*
 * Runs each request on a single-threaded executor and blocks the calling thread until it finishes,
 * so requests from several threads are carried out one at a time. A non-null params list selects
 * POST; otherwise a GET is sent with the optional Last-Modified key and cookie headers. When
 * NetworkUtils reports no connection, a JSON error is returned without any HTTP call. Each request
 * uses a fresh HttpExecutor and copies its server time into serverTime, and any failure is logged
 * through ErrorLogger and becomes an empty string.
 */
package jp.evvetro.android.obfuscated.network;

import android.content.Context;
import android.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import jp.evvetro.android.obfuscated.util.DateUtil;
import jp.evvetro.android.obfuscated.util.NetworkUtils;
import jp.evvetro.android.obfuscated.exception.ExceptionFormatter;
import jp.evvetro.android.obfuscated.log.ErrorLogger;

import org.json.JSONObject;

public final class RequestManager {

    /**
     * Guards both the singleton and the shared static executor.
     */
    private static final Object instanceLock = new Object();
    private static RequestManager instance = null;
    private Context context;
    private static ExecutorService executor = null;
    private long serverTime = 0;

    /**
     * Reached only once, under instanceLock, from getInstance.
     */
    private RequestManager(Context context) {
        this.context = context;
        executor = Executors.newFixedThreadPool(1);
    }

    /**
     * <p>インスタンス初期化処理</p>
     *
     * @param context {@link Context}
     * @return インスタンス
     */
    public static RequestManager getInstance(Context context) {
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new RequestManager(context);
            } else {
                // Later calls replace the stored context, so subsequent requests use the most
                // recent caller's context.
                instance.context = context;
            }
            return instance;
        }
    }

    public static void shutdown() {
        executor.shutdown();
        executor.shutdownNow();
    }

    /**
     * Response時のServerTime取得
     *
     * @return Response時のServerTime
     */
    public final long getServerTime() {
        return serverTime;
    }

    /**
     * <p>リクエスト処理を実行し、その結果を返す</p>
     *
     * @param headers        ヘッダー
     * @param params         パラメータ
     * @param requestUrl     リクエストURL
     * @param keyLastModify  Last-Modifiedのキー名
     * @return レスポンス文字列
     */
    public final String request(ArrayList<Pair<String, String>> headers, ArrayList<String> params, String requestUrl, String keyLastModify,
                                ArrayList<Pair<String, String>> cookieHeaders) throws IOException {

        ExecutorService current;
        synchronized (instanceLock) {
            // Recreates the pool after shutdown so request keeps working. Doing it under the lock
            // stops two racing callers from each creating a pool.
            if (executor == null || executor.isShutdown()) {
                executor = Executors.newFixedThreadPool(1);
            }
            current = executor;
        }
        Future<String> future = current.submit(new Callable<String>() {
            @Override
            public String call() throws Exception {
                String res_ = "";
                if (NetworkUtils.isConnected(context)) {
                    HttpExecutor httpExecutor = new HttpExecutor();
                    // The POST branch ignores headers, keyLastModify and cookieHeaders.
                    if(params == null) {
                        res_ = httpExecutor.get(context, headers, requestUrl, keyLastModify, cookieHeaders);
                    } else {
                        res_ = httpExecutor.post(context, params, requestUrl);
                    }

                    // A fresh HttpExecutor starts at 0, so a response without a positive Date
                    // header resets this value to 0.
                    serverTime = httpExecutor.getServerTime();

                    new StringBuilder("PPNetworkManager requestWithURL serverTime:").append(serverTime).append(" serverdate:").append(DateUtil.formatCurrentDate("yyyy/MM/dd HH:mm:ss"));
                } else {
                    // ネットワークに接続されていない時のエラーレスポンスを生成
                    JSONObject offlineRes = new JSONObject();
                    // Unlike HTTP results, this status_code is a string rather than a number.
                    offlineRes.put("status_code", "10001");
                    offlineRes.put("message", "network is disconnected");
                    res_ = offlineRes.toString();
                }

                return res_;
            }
        });
        try {
            // Blocks until the worker finishes. An IOException from execute arrives wrapped in
            // ExecutionException and is only logged, so callers get "" instead of an exception.
            return future.get();
        } catch (InterruptedException | ExecutionException e) {
            ErrorLogger.log(context, ExceptionFormatter.format(e));
        } catch (Exception e) {
            ErrorLogger.log(context, ExceptionFormatter.format(e));
        }
        // Reached only after a logged failure.
        return "";
    }
}
