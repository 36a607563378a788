/*
 * Shared base for the signed HTTP requests: subclasses supply the URL, body and signing steps, and
 * the base holds the credential-derived fields and builds the headers. The context and the HTTP
 * client are static, so every request instance shares them. The latest non-null context passed to
 * any constructor replaces the earlier one. hasValidCredentials checks the cached credentials and
 * their expiry. addSignedHeaders turns those credentials into a GET header list, and optionally a
 * HEAD list, which the subclasses hand to the client.
 */
package jp.evvetro.android.obfuscated.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import jp.evvetro.android.obfuscated.util.DateUtil;
import jp.evvetro.android.obfuscated.config.AppCredentials;
import jp.evvetro.android.obfuscated.network.RequestManager;
import jp.evvetro.android.obfuscated.network.UrlBuilder;

public abstract class BaseRequest {

    /**
     * アプリケーションコンテキスト
     */
    protected static Context appContext;
    /**
     * Copied from AppCredentials at construction. The storage subclasses skip URL building when it
     * is null.
     */
    public String appKey;
    protected String uuid;
    /**
     * 本処理で使用する http リクエストオブジェクト
     */
    protected static RequestManager httpClient;
    /**
     * 本処理で使用するHTTPヘッダ
     */
    protected ArrayList<Pair<String, String>> headers;
    /**
     * HEADメソッド用のヘッダ(HEAD対応リクエストのみ使用)
     */
    protected ArrayList<Pair<String, String>> headHeaders;
    /**
     * 本処理で使用する http リクエスト API のURL
     */
    public String requestUrl;

    /**
     * request body
     */
    protected ArrayList<String> requestBodies;

    /**
     * Sets requestUrl. The subclass fetch methods call it before the HTTP call.
     */
    protected abstract void buildUrl();

    protected abstract void buildRequestBody();

    /**
     * Implementations call addSignedHeaders, which appends to the headers list rather than
     * replacing it.
     */
    protected abstract void signHeaders();

    /**
     * A free-form label that subclasses can set and read; the base class never reads it.
     */
    private String tag;
    protected final void setTag(String tag) {
        this.tag = tag;
    }
    protected final String getTag() {
        return tag;
    }

    public BaseRequest(Context context) {
        // A null argument keeps the static context set by an earlier instance.
        if (null != context) {
            this.appContext = context;
        }
        AppCredentials credentials = AppCredentials.getInstance(appContext);
        appKey = credentials.appKey;

        requestBodies = new ArrayList<>();
        headers = new ArrayList<>();
        uuid = AppCredentials.getInstance(appContext).getUuid();

        // The client is created once, from the context current at the first construction, and
        // every later request reuses it.
        if (null == httpClient) {
            httpClient = RequestManager.getInstance(appContext);
        }
    }

    /**
     * 既存の認証情報が正常かどうかチェックする
     *
     * @return boolean true:正常　false:異常
     */
    protected static boolean hasValidCredentials() {
        AppCredentials credentials = AppCredentials.getInstance(appContext);
        String accessKey = credentials.accessKeyId;
        String secretKey = credentials.secretAccessKey;
        String token = credentials.sessionToken;
        String expiration = credentials.expiration;
        // A missing key, secret or token fails the check before the expiry is looked at.
        if (TextUtils.isEmpty(accessKey) || TextUtils.isEmpty(secretKey) || TextUtils.isEmpty(token)) {
            return false;
        }

        // If parsing fails, expirationTime stays 0, so the remaining time is negative and the
        // check fails.
        long expirationTime = 0L;
        try {
            expirationTime = DateUtil.parseTime(expiration, "yyyy-MM-dd'T'HH:mm:ss'Z'");
            // 終了前に10分前には更新
        } catch (Exception e) {
            e.getLocalizedMessage();
        }

        long now = 0L;
        try {
            now = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime().getTime();
        } catch (Exception e) {
            e.getLocalizedMessage();
        }
        // For example, an expiry 15 minutes ahead leaves 900000 ms, which is at least 600000, so
        // the result is true. An expiry 5 minutes ahead leaves 300000 ms, so the result is false.
        if (0 < expirationTime - now) {
            if (10 * 60 * 1000 <= expirationTime - now) {
                return true;
            }
        }
        return false;
    }

    /**
     * ヘッダ追加
     *
     * @param path           ディレクトリ
     * @param uri            ファイル名
     * @param isHeadRequired HEADリクエスト用のヘッダも作成するか
     */
    protected final void addSignedHeaders(String path, String uri, boolean isHeadRequired) {
        String method = "GET";
        AppCredentials credentials = AppCredentials.getInstance(appContext);
        String accessKey = credentials.accessKeyId;
        String secretKey = credentials.secretAccessKey;
        String sessionToken = credentials.sessionToken;
        // The GET and HEAD header sets share this one date value.
        String date = DateUtil.getCurrentDate();

        String signature = UrlBuilder.createSignature(appContext, appKey, path, uri, accessKey, secretKey, sessionToken, method);

        // The Authorization value is "AWS ", then the access key id, a colon and the signature
        // computed for this method, path and file name.
        headers.add(new Pair<>("Authorization", "AWS " + accessKey + ":" + signature));
        headers.add(new Pair<>("x-amz-security-token", sessionToken));
        headers.add(new Pair<>("Date", date));
        headers.add(new Pair<>("Cache-Control", "no-cache, no-store"));

        if (isHeadRequired) {
            // The HEAD list is replaced each time, not appended to. It is signed separately
            // because the signature takes the method as input.
            headHeaders = new ArrayList<Pair<String, String>>();
            String method_head = "HEAD";
            signature = UrlBuilder.createSignature(appContext, appKey, path, uri, accessKey, secretKey, sessionToken, method_head);
            headHeaders.add(new Pair<>("Authorization", "AWS " + accessKey + ":" + signature));
            headHeaders.add(new Pair<>("x-amz-security-token", sessionToken));
            headHeaders.add(new Pair<>("Date", date));
            headHeaders.add(new Pair<>("Cache-Control", "no-cache, no-store"));
        }
    }
}
