/*
 * Asks a configured web service for a short form of a URL by posting "url=" plus the encoded URL.
 * It returns the original URL when no service is set or when statusCode is not 0.
 */
package jp.co.draralor.libs.comm;

import android.net.Uri;

import jp.co.draralor.common.utils.HttpReceiver;

public class UrlShortener {
    static String URL_ShortenUrl;

    public static void setEnv(String url) {
        URL_ShortenUrl = url;
    }

    /*
     * Short URLの作成.
     */
    public static String getShortenUrl(String url) {
        if(URL_ShortenUrl == null) return url;

        String postData = "url=" + Uri.encode(url);
        HttpReceiver.ResultText result = HttpReceiver.getText(URL_ShortenUrl, postData, "UTF-8");
        if(result.statusCode == 0) {
            return result.stringResult;
        } else {
            return url;
        }
    }

}
