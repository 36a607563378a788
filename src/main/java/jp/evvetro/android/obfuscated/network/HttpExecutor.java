/*
 * Performs one blocking HTTP request over HttpURLConnection and returns the response body. When
 * the server answers with anything but 200, it returns a small JSON object carrying status_code
 * and message instead. A GET given a Last-Modified key first sends a HEAD request; if the server's
 * Last-Modified matches the value stored under that key, the download is skipped and 204 is
 * reported. A successful GET then stores the new Last-Modified value for the next call. post and
 * get only fix the method and decide which arguments reach execute, and each 200 response's Date
 * header is kept for getServerTime.
 */
package jp.evvetro.android.obfuscated.network;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import jp.evvetro.android.obfuscated.prefs.PreferenceStore;
import jp.evvetro.android.obfuscated.prefs.PreferenceWriter;

import org.json.JSONException;
import org.json.JSONObject;

public final class HttpExecutor {

    /**
     * Date header of the last 200 response, in epoch milliseconds. It stays unchanged when a
     * response has no positive Date, so a new instance reports 0 until one arrives.
     */
    private long serverTime = 0;

    /**
     * <p>HTTP通信処理</p>
     *
     * @param context      {@link Context}
     * @param headers      Header情報
     * @param params       Parameter情報
     * @param url          リクエストURL
     * @param method       リクエスト種別
     * @param lastModified Last-Modifiedのキー名
     * @return リクエストの実行結果
     */
    private String execute(Context context, ArrayList<Pair<String, String>> headers, ArrayList<String> params, String url, String method, String lastModified, ArrayList<Pair<String, String>> cookieHeaders) throws IOException {

        // Returned as-is when the host is unknown or a JSON step fails before resp is set, so
        // those failures yield an empty string rather than an exception.
        String resp = "";
        InputStream is = null;
        BufferedReader bufferedReader = null;
        HttpURLConnection httpConnection = null;

        try {
            URL objUrl = new URL(url);
            // Only a GET with a non-empty key probes the server with HEAD first. The HEAD carries
            // only cookieHeaders, while the later GET carries only headers.
            if ("GET".equalsIgnoreCase(method) && !TextUtils.isEmpty(lastModified)) {
                httpConnection = (HttpURLConnection) objUrl.openConnection();
                httpConnection.setRequestMethod("HEAD");
                // 60 * 1000 = 60000 ms for both connecting and reading, the same limits as the
                // main request below.
                httpConnection.setConnectTimeout(60 * 1000);
                httpConnection.setReadTimeout(60 * 1000);

                if (cookieHeaders != null) {
                    for (Pair<String, String> pair : cookieHeaders) {
                        httpConnection.setRequestProperty(pair.first, pair.second);
                    }
                }
                //Connect
                httpConnection.connect();
                if (HttpURLConnection.HTTP_OK == httpConnection.getResponseCode()) {
                    long responseLastModified = httpConnection.getLastModified();
                    // HttpURLConnection reports 0 when Last-Modified is absent, and the 0 < check
                    // keeps that from matching a stored 0. A positive server value equal to the
                    // stored one means the data held locally is current.
                    if (0 < responseLastModified && responseLastModified
                            == PreferenceStore.getLong(context, "pp_logs_data", lastModified)) {
                        long serverDateHeader = httpConnection.getDate();
                        new StringBuilder("#### [HEAD] PPRequestExecutor startExecute mHeaderServerTime:").append(serverDateHeader);
                        if (0 < serverDateHeader) {
                            this.serverTime = serverDateHeader;
                        }
                        JSONObject contentJson = new JSONObject();
                        // The synthetic 204 tells the caller nothing new was downloaded; the
                        // finally block still disconnects before this value is returned.
                        contentJson.put("status_code", HttpURLConnection.HTTP_NO_CONTENT);
                        return contentJson.toString();
                    } else {
                        // On a stale or missing match, the HEAD connection is dropped and control
                        // falls through to the full GET. Nulling it keeps finally from
                        // disconnecting it a second time if reopening fails.
                        httpConnection.disconnect();
                        httpConnection = null;
                    }
                } else {
                    // A non-200 HEAD ends the call without any GET, returning its status and error
                    // body as JSON.
                    JSONObject contentJson = new JSONObject();
                    StringBuilder stringBuilder = new StringBuilder();
                    bufferedReader = null;
                    if (httpConnection.getErrorStream() != null) {
                        bufferedReader = new BufferedReader(
                                new InputStreamReader(httpConnection.getErrorStream(), "utf-8"));

                        String line = null;
                        while ((line = bufferedReader.readLine()) != null) {
                            stringBuilder.append(line);
                        }
                    }
                    contentJson.put("status_code", httpConnection.getResponseCode());
                    contentJson.put("message", stringBuilder.toString());
                    return contentJson.toString();
                }
            }

            // Main request, reached for POST, for a GET without a key, and for a GET whose HEAD
            // found changed data.
            httpConnection = (HttpURLConnection) objUrl.openConnection();
            httpConnection.setRequestMethod(method);
            httpConnection.setConnectTimeout(60 * 1000);
            httpConnection.setReadTimeout(60 * 1000);

            if (headers != null) {
                for (Pair<String, String> pair : headers) {
                    httpConnection.setRequestProperty(pair.first, pair.second);
                }
            }

            //POSTの場合はSet Parameter
            if (params != null) {
                // Each string is written in list order with no separator, so any delimiters must
                // already be inside the strings. Closing the stream completes the body before
                // connect.
                httpConnection.setDoOutput(true);
                PrintStream ps = new PrintStream(httpConnection.getOutputStream());
                for (String log : params) {
                    ps.print(log);
                }
                ps.close();
            }

            //Connect
            httpConnection.connect();

            //HTTPレスポンスコード
            if (HttpURLConnection.HTTP_OK == httpConnection.getResponseCode()) {
                long serverDateHeader = httpConnection.getDate();
                new StringBuilder("#### PPRequestExecutor startExecute mHeaderServerTime:").append(serverDateHeader);
                if (0 < serverDateHeader) {
                    this.serverTime = serverDateHeader;
                }
                is = httpConnection.getInputStream();
                // GET bodies are always read through GZIPInputStream whatever the
                // Content-Encoding. A GET body not in gzip format throws ZipException, an
                // IOException that is rethrown to the caller.
                if (httpConnection.getRequestMethod().equalsIgnoreCase("GET")) {
                    GZIPInputStream gzipInputStream = new GZIPInputStream(is);
                    bufferedReader = new BufferedReader(
                            new InputStreamReader(gzipInputStream, "utf-8"));

                } else {
                    bufferedReader = new BufferedReader(
                            new InputStreamReader(is, "utf-8"));
                }
                StringBuffer sb = new StringBuffer();
                String line = null;
                // readLine strips line terminators, so a body made of lines a and b comes back as
                // ab.
                while ((line = bufferedReader.readLine()) != null) {
                    sb.append(line);
                }
                resp = sb.toString();

                // The new Last-Modified is stored only after the whole body has been read. A
                // missing header stores 0, which the HEAD check above never treats as a match.
                if (!TextUtils.isEmpty(lastModified)) {
                    PreferenceWriter.saveLastModified(context, lastModified, httpConnection.getLastModified());
                }
            } else {
                // Non-200 replies become JSON with the numeric status_code and the concatenated
                // error body as message, which is empty when there is no error stream.
                JSONObject contentJson = new JSONObject();
                StringBuffer stringBuffer = new StringBuffer();
                if (httpConnection.getErrorStream() != null) {
                    bufferedReader = new BufferedReader(
                            new InputStreamReader(httpConnection.getErrorStream(), "utf-8"));
                    String line = null;
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuffer.append(line);
                    }
                }

                contentJson.put("status_code", httpConnection.getResponseCode());
                contentJson.put("message", stringBuffer.toString());
                resp = contentJson.toString();
            }
        } catch (UnknownHostException e) {
            e.getMessage();
        } catch (IOException e) {
            // Other I/O failures, including timeouts, propagate to the caller.
            throw e;
        } catch (JSONException e) {
            // JSON生成に失敗した場合はそれまでのレスポンスを返す
        } finally {
            // Cleanup runs on every exit, including the early returns. Close failures are
            // swallowed so they cannot replace the result or an exception already in flight.
            try {
                if (httpConnection != null) {
                    httpConnection.disconnect();
                }
                if (is != null) {
                    is.close();
                }
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException e) {
                e.getMessage();
            } catch (NullPointerException ne){
                ne.getMessage();
            }
        }
        return resp;
    }

    /**
     * <p>Response時のServerTime取得</p>
     *
     * @return Response時のServerTime
     */
    public final long getServerTime() {
        return serverTime;
    }

    /**
     * POSTリクエスト処理
     *
     * @param context {@link Context}
     * @param params  Parameter情報
     * @param url     リクエストURL
     * @return レスポンス文字列
     */
    public final String post(Context context, ArrayList<String> params, String url) throws IOException {
        // POST sends no custom headers and never takes the Last-Modified path.
        return execute(context, null, params, url, "POST", null, null);
    }

    /**
     * GETリクエスト処理
     *
     * @param context      {@link Context}
     * @param headers      Header情報
     * @param url          リクエストURL
     * @param lastModified Last-Modifiedのキー名
     * @return レスポンス文字列
     */
    public final String get(Context context, ArrayList<Pair<String, String>> headers,
                            String url, String lastModified, ArrayList<Pair<String, String>> cookieHeaders) throws IOException {
        // A null params list makes execute send no request body.
        return execute(context, headers, null, url, "GET", lastModified, cookieHeaders);
    }
}
