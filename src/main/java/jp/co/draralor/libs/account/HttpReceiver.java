/*
 * Performs blocking HTTP GET requests with HttpURLConnection and returns the body as bytes or
 * decoded text, together with a compact status code. 200 becomes STATUS_OK and 404 becomes
 * STATUS_NOT_FOUND; other HTTP codes are kept as they are, and any exception before a response
 * leaves STATUS_ERROR. getText wraps getBytes and decodes the body only on STATUS_OK. The
 * String-based pair URI-encodes a parameter string and appends it to a base URL, while the
 * Uri-based pair uses the Uri as given and also reads an X-CGI-Status header. The log id and the
 * default timeout are static state shared by all callers.
 */
package jp.co.draralor.libs.account;

import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.draralor.common.utils.LogEx;
import jp.co.draralor.common.utils.TextUtils;

class HttpReceiver {

    public static final int STATUS_OK = 0;                  //==200
    public static final int STATUS_NOT_FOUND = -1;          //==404
    public static final int STATUS_TIMEOUT = -2;
    public static final int STATUS_ERROR = -3;
    /**
     * Passed to the LogEx calls of the String-based methods; setLogId changes it for all later
     * requests.
     */
    private static int logId = 0;                           // ログ識別用

    /**
     * Default in milliseconds, used whenever a caller passes a timeout of zero or less;
     * setConnectionTimeout changes it for every caller.
     */
    private static int CONNECTION_TIMEOUT = 5000;           // 接続タイムアウト(5秒)
    /**
     * Characters Uri.encode leaves unescaped, so query separators survive: "a=1&b=x y" becomes
     * "a=1&b=x%20y", and because '%' is kept, sequences that are already escaped pass through
     * unchanged.
     */
    private static final String ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~'%";

    public static void setLogId(int id) {
        logId = id;
    }

    public static void setConnectionTimeout(int msec) {
        CONNECTION_TIMEOUT = msec;
    }

    //=================================================================================================

    public static class ResultText {
        public int statusCode;
        public String stringResult;
        /**
         * Only the Uri-based getText fills this; the String-based path leaves it at 0.
         */
        public int cgiStatusCode;
    }

    public static ResultText getText(String cgiUri, String param, String encoding) {
        return getText(cgiUri, param,encoding, CONNECTION_TIMEOUT);
    }

    public static ResultText getText(String cgiUri, String param, String encoding, int timeoutMs) {
        ResultText result = new ResultText();
        ResultBytes resultBytes = getBytes(cgiUri, param, timeoutMs);
        result.statusCode = resultBytes.statusCode;
        result.stringResult = "";
        // On any status other than STATUS_OK, stringResult stays empty, so callers must check
        // statusCode rather than the text.
        if (result.statusCode == STATUS_OK) {
            result.stringResult = TextUtils.bytesToString(resultBytes.bytesResult, encoding);
            LogEx.putVerboseLogF(logId, "stringResult: " + result.stringResult);
        }
        return result;
    }

    //=================================================================================================

    public static class ResultBytes {
        public int statusCode;
        public byte[] bytesResult;
        public int cgiStatusCode;
    }

    public static ResultBytes getBytes(String cgiUri, String param, int timeoutMs) {
        try {
            param = Uri.encode(param, ALLOWED_URI_CHARS);
        } catch (Exception e) {
            LogEx.putAppErrorLogF("URLEncode: %s", e.toString());
        }

        LogEx.putLogF(logId, "Requesting %s%s", cgiUri,param);

        if(timeoutMs <= 0) timeoutMs = CONNECTION_TIMEOUT;  // 時間が設定されていない場合常数を取る
        ResultBytes result = new ResultBytes();
        result.statusCode = STATUS_ERROR;
        result.bytesResult = null;
        // cgiUri and the encoded param are joined with no separator, so cgiUri must already end
        // with whatever comes before the parameters.
        String url = cgiUri + param;
        HttpURLConnection httpRequest = null;
        try {
            long requestTime = System.currentTimeMillis();
            httpRequest = (HttpURLConnection)new URL(url).openConnection();

            // HTTP Request
            httpRequest.setReadTimeout(timeoutMs);
            // The same timeout covers connecting and each read; if either runs out before a
            // response arrives, the catch leaves statusCode at STATUS_ERROR.
            httpRequest.setConnectTimeout(timeoutMs);
            httpRequest.connect();
            result.statusCode = httpRequest.getResponseCode();
            long resultTime = System.currentTimeMillis();

            // Elapsed time is logged in seconds: 1234 ms prints as 1.234.
            LogEx.putLogF(logId, "Received status=%d time=%.3f %s", result.statusCode, (float) (resultTime - requestTime) / 1000, url);

            // A 500 response, for example, comes back as 500, kept apart from the negative
            // internal codes.
            switch (result.statusCode) {
                case HttpURLConnection.HTTP_OK:
                    result.statusCode = STATUS_OK;
                    // bytesResult can be null alongside STATUS_OK, because streamToBytes returns
                    // null when reading the body fails.
                    result.bytesResult = streamToBytes(httpRequest.getInputStream());
                    break;
                case HttpURLConnection.HTTP_NOT_FOUND:
                    result.statusCode = STATUS_NOT_FOUND;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            LogEx.putErrorLogF(logId, "error: %s", e.toString());
        } finally {
            // Runs on success and on failure alike, so the connection is released either way.
            if (httpRequest != null) httpRequest.disconnect();
        }
        return result;
    }

    //=================================================================================================

    public static ResultText getText(Uri uri, int timeoutMs) {
        ResultText result = new ResultText();
        ResultBytes resultBytes = getBytes(uri, timeoutMs);
        result.statusCode = resultBytes.statusCode;
        result.stringResult = "";
        if (result.statusCode == STATUS_OK) {
            result.stringResult = TextUtils.bytesToString(resultBytes.bytesResult);
            result.cgiStatusCode = resultBytes.cgiStatusCode;
        }
        return result;
    }

    //=================================================================================================

    public static ResultBytes getBytes(Uri uri, int timeoutMs) {
        if(timeoutMs <= 0) timeoutMs = CONNECTION_TIMEOUT;
        ResultBytes result = new ResultBytes();
        result.statusCode = STATUS_ERROR;
        result.bytesResult = null;
        HttpURLConnection httpRequest = null;
        try {
            httpRequest = (HttpURLConnection)new URL(uri.toString()).openConnection();

            // HTTP Request
            httpRequest.setReadTimeout(timeoutMs);
            httpRequest.setConnectTimeout(timeoutMs);
            httpRequest.connect();
            result.statusCode = httpRequest.getResponseCode();

            switch (result.statusCode) {
                case HttpURLConnection.HTTP_OK:
                    result.statusCode = STATUS_OK;
                    result.bytesResult = streamToBytes(httpRequest.getInputStream());
                    // The header is read only on a 200 response; 99999 is used when it is absent
                    // or is not an integer.
                    result.cgiStatusCode = httpRequest.getHeaderFieldInt("X-CGI-Status", 99999);
                    break;
                case HttpURLConnection.HTTP_NOT_FOUND:
                    result.statusCode = STATUS_NOT_FOUND;
                    break;
            }
        } catch (Exception e) {
            // Failures here go to the platform log rather than LogEx and leave statusCode at
            // STATUS_ERROR.
            Log.i("HTTP", "Something went wrong.\n" + e.toString());
        } finally {
            if (httpRequest != null) httpRequest.disconnect();
        }
        return result;
    }

    //=================================================================================================

    // InputStream => byte[] 変換
    private static byte[] streamToBytes(InputStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buff = new byte[1024 * 64];
            int st;
            while ((st = in.read(buff, 0, buff.length)) != -1) {
                out.write(buff, 0, st);
            }
            out.flush();
            out.close();
        } catch (Exception e) {
            return null;
        }
        return out.toByteArray();
    }

}
