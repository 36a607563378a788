/*
 * Builds request URLs for the API and for a storage bucket path, plus an HMAC-SHA1 signature over
 * that same bucket path. createSignature and getS3Url assemble the identical
 * app_key/appKey/[fid/]pathName path after the bucket prefix. A signature made for a path
 * therefore matches the URL getS3Url produces for it, apart from the uuid query. Each method picks
 * its prefix from an environment value, and either value it can take leads to the first prefix
 * listed.
 */
package jp.evvetro.android.obfuscated.network;

import android.content.Context;
import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import jp.evvetro.android.obfuscated.util.DateUtil;
import jp.evvetro.android.obfuscated.exception.ExceptionFormatter;
import jp.evvetro.android.obfuscated.log.ErrorLogger;

public final class UrlBuilder {

    /**
     * <p>AWS署名認証が必要なURLに対する処理</p>
     *
     * @return 生成された署名文字列
     */
    public static String createSignature(Context context, String appKey, String fid,
                                         String pathName, String accessKey, String secretKey,
                                         String securityToken, String method) {

        //ハッシュ生成用パーツ作成
        String httpMethod = method + "\n\n" +
                "\n" +
                DateUtil.getCurrentDate() + "\n" +
                "x-amz-security-token:" + securityToken + "\n";

        // The signed text is the method, two empty lines, the current date, the security-token
        // line, then this path. For example, appKey abc, fid null and pathName x.json give
        // /manager-v2-s3/manager_v2/app_key/abc/x.json.
        StringBuffer subPath = new StringBuffer();
        // ビルド環境に応じたバケットのパスを選択
        int hashCode = "PRO".hashCode();
        int environment;
        // environment ends up as 2 or -1, never 0 or 1, so the nested ternary below always yields
        // its first prefix.
        if (hashCode != 67573 && hashCode == 79501) {
            environment = 2;
        } else {
            environment = -1;
        }
        subPath.append(environment != 0 ? environment != 1 ? "/manager-v2-s3/manager_v2/" : "/pp-dev-s3-test/manager_v2/"
                : "/dev-manager-v2-s3/manager_v2/");
        subPath.append("app_key");
        subPath.append("/");
        subPath.append(appKey);
        subPath.append("/");
        // A null fid drops the segment and its slash; with fid f1 the example path becomes
        // /manager-v2-s3/manager_v2/app_key/abc/f1/x.json.
        if (fid != null) {
            subPath.append(fid);
            subPath.append("/");
        }
        subPath.append(pathName);
        String generateTarget = httpMethod + subPath.toString();

        //ハッシュ生成用パーツが作成出来ない場合は空文字を返す
        if (securityToken == null || secretKey == null || accessKey == null) {
            // The credentials are checked only after the text is built, so a null token
            // concatenated as "null" never reaches the MAC; any missing credential returns "".
            return "";
        } else {
            //Auth Keyを作成
            try {
                //ハッシュ生成
                Mac mac = Mac.getInstance("HmacSHA1");
                // The key is the secret's bytes in the platform default charset, tagged with the
                // algorithm name taken from the Mac.
                SecretKeySpec secretKeySpec
                        = new SecretKeySpec(secretKey.getBytes(), mac.getAlgorithm());
                mac.init(secretKeySpec);
                // NO_WRAP: the 20-byte SHA-1 MAC becomes 28 characters with no trailing newline,
                // which a header value may not carry.
                return Base64.encodeToString(mac.doFinal(generateTarget.getBytes()), Base64.NO_WRAP);
            } catch (NoSuchAlgorithmException e) {
                e.getMessage();
                // Every failure is logged and then falls through to return "", the same result as
                // missing credentials.
                ErrorLogger.log(context, ExceptionFormatter.format(e));
            } catch (InvalidKeyException e) {
                e.getMessage();
                ErrorLogger.log(context, ExceptionFormatter.format(e));
            } catch (Exception e) {
                ErrorLogger.log(context, ExceptionFormatter.format(e));
            }
        }
        return "";
    }

    /**
     * <p>API用URLの生成</p>
     *
     * @return url
     */
    public static String getApiUrl(String pathName) {
        StringBuffer url = new StringBuffer();
        // ビルド環境に応じたAPIのURLを選択
        int hashCode = "PRO".hashCode();
        int environment;
        // As in createSignature, environment is 2 or -1, so the first URL below is always chosen.
        if (hashCode != 67573 && hashCode == 79501) {
            environment = 2;
        } else {
            environment = -1;
        }
        url.append(environment != 0
                ? environment != 1 ? "https://api.sdk-platform.example/api/" : "https://staging-api.sdk-platform.example/api/"
                : "https://api.dev.sdk-platform.example/api/");
        // pathName follows the prefix's trailing slash directly, so a leading slash in pathName
        // produces a double slash.
        url.append(pathName);
        return url.toString();
    }

    /**
     * <p>s3用URLの生成</p>
     *
     * @return url
     */
    public static String getS3Url(String appKey, String fid, String pathName, String nonce) {
        StringBuffer subPath = new StringBuffer();
        // ビルド環境に応じたバケットのURLを選択
        int hashCode = "PRO".hashCode();
        int environment;
        // Same fixed choice as above: the first bucket URL is always used.
        if (hashCode != 67573 && hashCode == 79501) {
            environment = 2;
        } else {
            environment = -1;
        }
        subPath.append(environment != 0
                ? environment != 1 ? "https://s3-ap-northeast-1.amazonaws.com/manager-v2-s3/manager_v2/"
                : "https://s3-ap-northeast-1.amazonaws.com/pp-dev-s3-test/manager_v2/"
                : "https://s3-ap-northeast-1.amazonaws.com/dev-manager-v2-s3/manager_v2/");
        subPath.append("app_key");
        subPath.append("/");
        subPath.append(appKey);
        subPath.append("/");
        if (fid != null) {
            subPath.append(fid);
            subPath.append("/");
        }
        subPath.append(pathName);
        // nonce is appended without URL encoding as the uuid query parameter, which is not part of
        // the path createSignature signs.
        subPath.append("?uuid=");
        subPath.append(nonce);
        return subPath.toString();
    }
}
