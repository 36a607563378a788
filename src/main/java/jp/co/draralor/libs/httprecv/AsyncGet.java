/*
 * Downloads one resource on its own thread. run() asks HttpReceiver.getBytes for urlBase plus
 * fileName, using CONNECT_TIMEOUT, and passes the result to the callback given at construction. A
 * status of 0 delivers the bytes; any other status, or a thrown exception, goes to onError
 * instead.
 */
package jp.co.draralor.libs.httprecv;

import jp.co.draralor.common.utils.HttpReceiver;

public class AsyncGet extends Thread implements Runnable {
    public static final int CONNECT_TIMEOUT = 5000;

    public interface AsyncCallback
    {
        /**
         * Both methods are called on the AsyncGet thread, not the thread that created it.
         */
        void onReceiveCompleted(String url, String fileName, byte[] bytesResult);
        void onError(int status, String msg, String url, String fileName);
    }

    /**
     * Used without a null check, so a callback must be supplied.
     */
    private AsyncCallback	_asyncCallback = null;
    private String urlBase;
    private String fileName;

    public AsyncGet(AsyncCallback callback, String urlBase, String fileName) {
        _asyncCallback = callback;
        this.urlBase = urlBase;
        this.fileName = fileName;
    }
    @Override
    public void run() {
        HttpReceiver.ResultBytes result = new HttpReceiver.ResultBytes();
        result.statusCode = -3;
        result.bytesResult = null;

        try {
            result = HttpReceiver.getBytes(urlBase, fileName, CONNECT_TIMEOUT);
            if (result.statusCode == 0) {
                _asyncCallback.onReceiveCompleted(urlBase, fileName, result.bytesResult);
            }
            else {
                // エラー
                String message = "Status: "+ result.statusCode;
                _asyncCallback.onError(result.statusCode, message, urlBase, fileName);
            }

        } catch (Exception e) {
            final String message = "Exception: "+ e.getMessage();
            // Exceptions are reported with status 0; HttpThreadRecv has no case for it and counts
            // it as an other error.
            _asyncCallback.onError(0, message, urlBase, fileName);
        }
    }
}
