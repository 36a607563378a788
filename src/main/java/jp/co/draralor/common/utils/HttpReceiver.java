/*
 * Sends a GET or POST with HttpURLConnection and returns the body as bytes or decoded text
 * together with a status value. Every public overload funnels into request: the string form
 * encodes the whole query itself, and the map forms build "?k=v&..." for the URL and "k=v&..." for
 * the POST body. An empty POST string selects GET and a non-empty one selects POST. logId and
 * CONNECTION_TIMEOUT are static, so setLogId and setConnectionTimeout affect every later call from
 * any caller.
 */
package jp.co.draralor.common.utils;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;

/**
 * HTTPによるデータの受信.
 * - アプリ共通処理のため，プロジェクト固有のIFは含まない
 * - 本クラスではGET/POSTのリクエストのみ処理する
 * -- GET: 引数がそのままクエリ文字列となる
 * -- POST: POSTパラメータの一覧（HashMap）を渡す
 * - 応答データはバイト列またはテキストのみ．
 */

public class HttpReceiver {
    // URLエンコード：文字列の送受信の場合URLエンコードが必要．その場合除外文字を指定必要．
    private final static String ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~'%";

    /**
     * Log ID passed to LogEx for all request logging, including the verbose text dump in
     * ResultText.set.
     */
    private static int logId = 0;    // ログ管理用ID.
    /**
     * Default timeout in ms, used for both connect and read whenever the caller gives 0 or less.
     */
    private static int CONNECTION_TIMEOUT = 5000;
    /**
     * statusCode holds one of these values, or the raw HTTP code for responses other than 200 and
     * 404; for example, 500 stays 500 with no body.
     */
    public static final int STATUS_OK = 0;
    public static final int STATUS_NOT_FOUND = -1;
    public static final int STATUS_TIMEOUT = -2;
    public static final int STATUS_ERROR = -3;

    public static class ResultBytes {       // 検索結果（バイト列 + ステータス）.
        public int statusCode;              // HTTPステータスコード.
        public byte[] bytesResult;          // レスポンス（バイト列）.
    }

    public static class ResultText {        // 検索結果（テキスト + ステータス）.
        public int statusCode;              // HTTPステータスコード.
        public String stringResult;         // レスポンス（テキスト）.
        /**
         * The text stays "" unless the status is STATUS_OK; the bytes are decoded up to the first
         * zero byte, if any.
         */
        public void set(ResultBytes r, String charsetName) {
            statusCode = r.statusCode;
            stringResult = "";
            if (statusCode == STATUS_OK) {
                stringResult = TextUtils.bytesToString(r.bytesResult, charsetName);
                LogEx.putVerboseLogF(logId, "stringResult: " + stringResult);
            }
        }
    }

    public static void setLogId(int id) {
        logId = id;
    }

    public static void setConnectionTimeout(int ms) {
        CONNECTION_TIMEOUT = ms;
    }

    public static ResultText getText(String addr, String query, String charsetName) {
        return getText(addr, query, charsetName, CONNECTION_TIMEOUT);
    }

    public static ResultText getText(String addr, String query, String charsetName, int readTimeoutMs) {
        ResultBytes r = getBytes(addr, query, readTimeoutMs);
        ResultText result = new ResultText();
        result.set(r, charsetName);
        return result;
    }

    public static ResultBytes getBytes(String addr, String query, int readTimeoutMs) {
        // The whole query string is encoded, but the characters in ALLOWED_URI_CHARS are kept, so
        // "?", "&" and "=" still structure it; for example, "?q=a b" becomes "?q=a%20b".
        return request(addr, toUriEncodedString(query), null, readTimeoutMs);
    }

    public static ResultText getText(String addr, HashMap<String, String> paramHash, String charsetName) {
        return getText(addr, paramHash, null, charsetName);
    }

    public static ResultText getText(String addr, HashMap<String, String> paramHash, String charsetName, int readTimeoutMs) {
        return getText(addr, paramHash, null, charsetName, readTimeoutMs);
    }

    public static ResultBytes getBytes(String addr, HashMap<String, String> paramHash, int readTimeoutMs) {
        return getBytes(addr, paramHash, null, readTimeoutMs);
    }

    public static ResultText getText(String addr, HashMap<String, String> paramHash, HashMap<String, String> postHash, String charsetName) {
        return getText(addr, paramHash, postHash, charsetName, CONNECTION_TIMEOUT);
    }

    public static ResultText getText(String addr, HashMap<String, String> paramHash, HashMap<String, String> postHash, String charsetName, int readTimeoutMs) {
        ResultBytes r = getBytes(addr, paramHash, postHash, readTimeoutMs);
        ResultText result = new ResultText();
        result.set(r, charsetName);
        return result;
    }

    public static ResultBytes getBytes(String addr, HashMap<String, String> paramHash, HashMap<String, String> postHash, int readTimeoutMs) {
        // Map parameters become a URL query starting with "?"; a null map adds nothing, so addr is
        // requested as given.
        return request(addr, toUriEncodedString(paramHash, "?"), postHash, readTimeoutMs);
    }

    private static String toUriEncodedString(String string) {
        String sRet;
        try {
            // A failure yields null, which request treats as a reason to skip the network call.
            sRet = Uri.encode(string, ALLOWED_URI_CHARS);
        } catch(Exception e) {
            LogEx.putAppErrorLogF("URIEncode: %s", e.toString());
            sRet = null;
        }
        return sRet;
    }

    /**
     * Keys are sent unencoded, and only values go through Uri.encode with no allowed characters,
     * so for example {"k":"a&b"} with "?" gives "?k=a%26b". Pair order follows HashMap iteration
     * and is not fixed. A null or empty map gives "".
     */
    private static String toUriEncodedString(HashMap<String, String> paramHash, String firstDelim) {
        String sRet = "";
        if (paramHash != null) {
            String sDelim = firstDelim;
            try {
                for (String sKey : paramHash.keySet()) {
                    String val = paramHash.get(sKey);
                    String enc = Uri.encode(val);
                    sRet += sDelim + sKey + "=" + enc;
                    sDelim = "&";
                }
            } catch (Exception e) {
                LogEx.putAppErrorLogF("URIEncode: %s", e.toString());
                sRet = null;
            }
        }
        return sRet;
    }

    // 通信リクエスト作成～処理結果取得.
    private static ResultBytes request(String addr, String query, HashMap<String, String> postHash, int readTimeoutMs) {
        ResultBytes result = new ResultBytes();
        // This stays STATUS_ERROR when encoding fails or any exception other than a timeout is
        // thrown during the request.
        result.statusCode = STATUS_ERROR;
        result.bytesResult = null;

        // POSTパラメータの作成
        String postStr = toUriEncodedString(postHash, "");

        // A null query or POST string skips the network entirely, and the result keeps
        // STATUS_ERROR with no body.
        if (query != null && postStr != null) {
            String str = addr + query;

            int timeout = CONNECTION_TIMEOUT;
            // Any positive per-call value overrides the default; 0 or a negative value falls back
            // to CONNECTION_TIMEOUT.
            if (readTimeoutMs > 0) {
                timeout = readTimeoutMs;
            }

            // HTTP通信.
            // - streamから情報を読み取るクラス.
            InputStream inputStream = null;
            HttpURLConnection httpConnection = null;
            try {
                LogEx.putLogF(logId, "Requesting %s", str);
                long time1 = System.currentTimeMillis();
                // - streamへの変換を行うクラス.
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                // - url.
                URL url = new URL(str);
                // - 接続.
                httpConnection = (HttpURLConnection)url.openConnection();

                // - タイムアウトの設定（0以下の場合は既定値）.
                httpConnection.setReadTimeout(timeout);
                httpConnection.setConnectTimeout(timeout);

                // - HTTPヘッダ情報の設定.
                httpConnection.setRequestProperty("Connection", "close");

                // GET/POST設定.
                if (postStr.equals("")) {
                    // A null or empty postHash encodes to "", which selects GET.
                    httpConnection.setRequestMethod("GET");
                } else {
                    httpConnection.setRequestMethod("POST");
                    // setDoOutput must be set before getOutputStream, and the body must be written
                    // before the response code is read.
                    httpConnection.setDoOutput(true);

                    OutputStream os = httpConnection.getOutputStream();
                    os.write(postStr.getBytes());
                    os.flush();
                    os.close();
                }

                // - サーバへの接続.
                httpConnection.connect();

                // - ステータスコードを格納.
                result.statusCode = httpConnection.getResponseCode();
                long time2 = System.currentTimeMillis();

                // 標準のHTTPステータスコードをみて，正しければ正常処理を続ける.
                switch(result.statusCode) {
                    // Only a 200 response has its body read; the raw 200 is replaced by STATUS_OK
                    // before reading starts.
                    case 200: //HTTP_OK
                        // 解析
                        //  - サーバからの応答をストリームで取得.
                        inputStream = httpConnection.getInputStream();

                        result.statusCode = STATUS_OK;

                        // 読み込み.
                        int bytesRead;
                        // The body is copied in chunks of up to 64 KiB into the in-memory stream
                        // until read returns -1.
                        byte[] byteBuffer = new byte[65536];

                        // - バイトごとに出力ストリームに書き込む．読み込み終了はbytesRead==-1.
                        while ((bytesRead = inputStream.read(byteBuffer, 0, byteBuffer.length)) != -1) {
                            outputStream.write(byteBuffer, 0, bytesRead);
                        }

                        // - flush・最終結果の取得.
                        outputStream.flush();
                        outputStream.close();
                        result.bytesResult = outputStream.toByteArray();

                        break;
                    // A 404 maps to STATUS_NOT_FOUND and leaves bytesResult null.
                    case 404:
                        result.statusCode = STATUS_NOT_FOUND;
                        break;
                }

                // 通信接続を切断.
                httpConnection.disconnect();

                // - 性能測定.
                LogEx.putLogF(logId, "Received status=%d time=%.3f size=%d %s", result.statusCode, (time2 - time1) / 1000f,
                        result.bytesResult != null ? result.bytesResult.length : 0, str);
            } catch (Exception e) {
                // 例外が発生した場合.
                LogEx.putErrorLogF(logId, "error: %s", e.toString());
                // Only a SocketTimeoutException, from either the connect or the read timeout,
                // rewrites the status here. Other exceptions leave whatever value statusCode last
                // held.
                if (e instanceof SocketTimeoutException) {
                    result.statusCode = STATUS_TIMEOUT;
                }
            } finally {
                // This cleanup runs on success and on failure alike, so the stream is closed and
                // the connection released even when an exception skipped the earlier disconnect.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                        LogEx.putErrorLogF(logId, "error: %s", e.toString());
                    }
                }
                if (httpConnection != null) {
                    httpConnection.disconnect();
                }
            }
        }

        return result;
    }
}
