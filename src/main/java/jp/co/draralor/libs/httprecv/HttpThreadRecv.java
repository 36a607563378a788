/*
 * Downloads a list of request names under one base URL and writes each body to dirOutput/name plus
 * outFileExt, with at most MAX_RECV_THREAD AsyncGet workers at once. run() is a dispatch loop: it
 * polls the queue, starts a worker per request, and sleeps when the limit is reached or the queue
 * is empty. Workers report back through onAsyncRecvCompleted and onAsyncError, which run on the
 * worker threads and update the shared queue and counters under this object's monitor. A 408 puts
 * the request back in the queue for another try. Every other outcome marks the request as done,
 * and when remainCnt reaches zero onReceiveCompleted reports the error total and run() leaves its
 * loop.
 */
package jp.co.draralor.libs.httprecv;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.LinkedList;

import jp.co.draralor.common.utils.LogEx;

public class HttpThreadRecv extends Thread implements Runnable  {
    /**
     * These negative codes are the status passed to Callback.onError; they are not HTTP statuses.
     */
    public static final int ERR_ASYNC_GET_START	= -1;	// AsyncGetのスタートに失敗
    public static final int ERR_FILE_NOT_FOUND	= -2;	// 404
    public static final int ERR_OUTPUT_FILE		= -90;	// ファイル出力に失敗
    public static final int ERR_OTHER			= -99;	// その他エラー

    /**
     * Compared with threadCnt in run() before each new worker is started.
     */
    private static final int MAX_RECV_THREAD = 6; // スレッド同時起動数

    /**
     * Static, so setLogId changes the log id for every instance and for every later log call.
     */
    private static int logId = 253;
    public static void setLogId(int id) { logId = id; }

    /**
     * Not thread-safe by itself. Every access goes through the this monitor, because worker
     * callbacks re-add 408 requests while run() polls.
     */
    private LinkedList<String> reqQueue = new LinkedList<>();
    private String urlBase, dirOutput, outFileExt;

    // 起動中スレッド数・残りリクエスト数・エラー数
    private volatile int threadCnt;
    private volatile int remainCnt;
    /**
     * Counts requests that ended in a 404, another error status, a failed thread start or a failed
     * file write.
     */
    private int errorCnt;

    public interface Callback
    {
        void onReceiveCompleted(int errorCnt);
        void onError(int status, String msg, String fileName);
    }
    private Callback	_callback = null;

    /**
     * The requests are copied into the queue in order; a null array makes Collections.addAll
     * throw.
     */
    public HttpThreadRecv(String urlBase, String[] requests, String dirOutput, String outFileExt, Callback callback) {
        this.urlBase = urlBase;
        this.dirOutput = dirOutput;
        this.outFileExt = outFileExt;
        Collections.addAll(reqQueue, requests);
        _callback = callback;
    }

    @Override
    public void run() {
        threadCnt = 0;
        // remainCnt counts requests not yet finished, and the loop ends only when it reaches 0.
        // With an empty request array completion is reported at once, before the loop.
        remainCnt = reqQueue.size();
        errorCnt = 0;
        if (remainCnt <= 0 && _callback != null) {
            _callback.onReceiveCompleted(errorCnt);
        }

        for (;;) {
            if (remainCnt <= 0) {
                break;
            }
            else if (threadCnt >= MAX_RECV_THREAD || isQueueEmpty()){
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // An interrupt ends dispatching; requests still queued are not started.
                    break;
                }
                continue;
            }

            String request = "";
            try
            {
                synchronized (this) {
                    request = reqQueue.poll();
                }
            }
            catch (Exception e)
            {
                continue;
            }

            LogEx.putLogF(logId, "request url=%s%s", urlBase, request);

            // Both methods forward to this instance, so the counters are updated on the worker's
            // thread under this monitor.
            AsyncGet.AsyncCallback onRecvCallback = new AsyncGet.AsyncCallback() {
                @Override
                public void onReceiveCompleted(String url, String fileName, byte[] bytesResult) {
                    onAsyncRecvCompleted(url, fileName, bytesResult);
                }

                @Override
                public void onError(int status, String msg, String url, String fileName) {
                    onAsyncError(status, msg, url, fileName);
                }
            };
            AsyncGet asyncGet = new AsyncGet(onRecvCallback, urlBase, request);
            try {
                // Counted before start() so the worker's decrement never comes first. It is undone
                // below if start() throws, and the request then counts as finished with an error.
                synchronized (this) {
                    threadCnt ++;
                }
                asyncGet.start();
            } catch (Exception e) {
                boolean last;
                synchronized (this) {
                    threadCnt --;
                    // Decided inside the lock, so only the call that brings remainCnt to zero sees
                    // last as true.
                    last = --remainCnt == 0;
                    errorCnt ++;
                }
                if (_callback != null)
                {
                    // The callbacks are invoked outside the lock on this path, unlike in the
                    // worker callbacks.
                    _callback.onError(ERR_ASYNC_GET_START, "", request);
                    if (last) {
                        _callback.onReceiveCompleted(errorCnt);
                    }
                }

                continue;
            }
        }
    }

    /**
     * Runs on the worker thread. The whole body holds the monitor, so file writes from different
     * workers happen one at a time. bytesResult must not be null because its length is logged.
     */
    public void onAsyncRecvCompleted(String url, final String request, byte[] bytesResult) {
        synchronized (this) {
            threadCnt--;
            remainCnt--;
            LogEx.putLogF(logId, "recved url=%s%s size=%d", url, request, bytesResult.length);

            try {
                // For example, dirOutput "/out", request "a1" and outFileExt ".png" give
                // "/out/a1.png" where the separator is '/'.
                String fileName = dirOutput + File.separator + request + outFileExt;
                // try-with-resources closes the stream even when write throws.
                try (FileOutputStream out = new FileOutputStream(fileName)) {
                    out.write(bytesResult);
                }

            } catch (Exception e) {
                // remainCnt has already been decremented, so a failed write is counted as an error
                // and is not retried.
                errorCnt ++;
                if (_callback != null) {
                    _callback.onError(ERR_OUTPUT_FILE, dirOutput, request);
                }
            }

            // Completion is reported once the last remaining request is handled, whether or not
            // its write succeeded.
            if (_callback != null && remainCnt == 0) {
                _callback.onReceiveCompleted(errorCnt);
            }
        }
    }

    /**
     * status is the non-zero status from AsyncGet, or 0 when AsyncGet caught an exception.
     */
    public void onAsyncError(int status, String msg, String url, final String request) {
        synchronized (this) {
            threadCnt--;
            LogEx.putErrorLogF(logId, "recv error status=%d msg=%s", status, msg);
            switch (status)
            {
                case 404:	// リソースなし
                    remainCnt --;
                    errorCnt ++;
                    if (_callback != null) {
                        _callback.onError(ERR_FILE_NOT_FOUND, msg, request);
                    }
                    break;
                case 408:	// Timeout＝タイムアウト(リトライ)
                    // remainCnt is left unchanged, so run() keeps looping and dispatches this
                    // request again; nothing counts the attempts.
                    reqQueue.add(request);
                    break;
                default:	// それ以外＝エラー
                    remainCnt --;
                    errorCnt ++;
                    if (_callback != null) {
                        _callback.onError(ERR_OTHER, msg, request);
                    }
                    break;
            }
            if (_callback != null && remainCnt == 0) {
                _callback.onReceiveCompleted(errorCnt);
            }
        }
    }

    /**
     * Drops only the requests not yet started; workers already running still call back.
     */
    public void abort()
    {
        synchronized (this) {
            reqQueue.clear();
        }
    }

    /**
     * A synchronized method locks the same monitor as the synchronized(this) blocks.
     */
    private synchronized boolean isQueueEmpty() {
        return reqQueue.size() <= 0;
    }

}
