package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the servers of the beacon / geo-area SDK (jp/evvetro): the token API
 * (POST api.sdk-platform.example/api/gettoken/), the device registration API
 * (POST asns-api.example/asns/user/input) and the storage bucket that holds each app's gzipped
 * lists (GET and HEAD s3-ap-northeast-1.amazonaws.com/manager-v2-s3/manager_v2/app_key/&lt;key&gt;/...),
 * which checks the AWS-style signature made with the keys the token API issued. The geo areas,
 * Wi-Fi access points and beacons are made from the stand-in's places (Places): a circle around
 * each spot, a square around each station, an access point at each spot, a beacon at each station
 * and a PP beacon at each bus stop.
 */
final class SdkPlatform {
    private static final String BUCKET = "/manager-v2-s3/manager_v2/app_key/";
    /** When the lists were made: their "created" time and Last-Modified. */
    private static final long CREATED = System.currentTimeMillis() / 1000 * 1000;
    /** Issued keys: access key id → {secret, session token, app key, expiry millis}. */
    private static final Map<String, String[]> KEYS = new ConcurrentHashMap<>();

    static Server.Reply handle(Server.Request q) throws Exception {
        if (q.path.startsWith("/api/gettoken")) return token(q);
        if (q.path.startsWith("/asns/user/input")) return userInput(q);
        if (q.path.startsWith(BUCKET)) return bucket(q);
        return new Server.Reply(404, "text/plain", new byte[0]);
    }

    private static String time(long millis, String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    private static String hash(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static Server.Reply status(int httpStatus, String message) {
        return new Server.Reply(httpStatus, "text/plain; charset=UTF-8", message.getBytes(StandardCharsets.UTF_8));
    }

    // Body {"os","app","app_key","uuid"} → temporary keys valid for one hour.
    private static Server.Reply token(Server.Request q) throws Exception {
        JSONObject body = new JSONObject(q.bodyText());
        String appKey = body.optString("app_key", "");
        String uuid = body.optString("uuid", "");
        if (!"POST".equals(q.method) || appKey.isEmpty() || uuid.isEmpty()) return status(400, "app_key and uuid are required");
        long now = System.currentTimeMillis();
        String seed = hash(appKey + "|" + uuid + "|" + now);
        String accessKey = "ASIA" + seed.substring(0, 16).toUpperCase(Locale.ROOT);
        String secret = Base64.getEncoder().encodeToString(hash("secret|" + seed).getBytes(StandardCharsets.US_ASCII)).substring(0, 40);
        String sessionToken = Base64.getEncoder().encodeToString(hash("token|" + seed).getBytes(StandardCharsets.US_ASCII));
        long expiry = now / 1000 * 1000 + 3600 * 1000L;
        KEYS.put(accessKey, new String[] {secret, sessionToken, appKey, String.valueOf(expiry)});
        return Server.Reply.json(new JSONObject().put("status_code", 2000).put("access_key_id", accessKey)
                .put("secret_access_key", secret).put("session_token", sessionToken)
                .put("expiration", time(expiry, "yyyy-MM-dd'T'HH:mm:ss'Z'")).toString());
    }

    // Device registration: accepted when it names the app and the device.
    private static Server.Reply userInput(Server.Request q) throws Exception {
        JSONObject body = new JSONObject(q.bodyText());
        if (body.optString("app_id").isEmpty() || body.optString("uuid").isEmpty()) return status(400, "app_id and uuid are required");
        return Server.Reply.json(new JSONObject().put("status_code", 2000).put("uuid", body.getString("uuid")).toString());
    }

    private static Server.Reply s3Error(int httpStatus, String code, boolean head) {
        // Real S3 error bodies also carry Message, RequestId and HostId elements, while this stub
        // sends only the Code element; a HEAD error has no body in either.
        byte[] body = head ? new byte[0] : ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code></Error>")
                .getBytes(StandardCharsets.UTF_8);
        return new Server.Reply(httpStatus, "application/xml", body);
    }

    private static Server.Reply bucket(Server.Request q) throws Exception {
        boolean head = "HEAD".equals(q.method);
        String rest = q.path.substring(BUCKET.length());
        int slash = rest.indexOf('/');
        if (slash < 0) return s3Error(404, "NoSuchKey", head);
        String appKey = rest.substring(0, slash);
        String file = rest.substring(slash + 1);

        // Authorization: AWS <access key>:<Base64 HMAC-SHA1 of method, date, token and path>
        String auth = String.valueOf(q.header("Authorization"));
        int colon = auth.lastIndexOf(':');
        // An access key this stub did not issue ends in 403 AccessDenied here, where S3 answers an
        // unknown access key with 403 InvalidAccessKeyId.
        String[] key = auth.startsWith("AWS ") && colon > 4 ? KEYS.get(auth.substring(4, colon)) : null;
        if (key == null || !key[1].equals(q.header("x-amz-security-token")) || !key[2].equals(appKey)) {
            return s3Error(403, "AccessDenied", head);
        }
        if (Long.parseLong(key[3]) < System.currentTimeMillis()) return s3Error(400, "ExpiredToken", head);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key[0].getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        // S3's version 2 string to sign also holds the request's Content-MD5 and Content-Type
        // values and every x-amz- header, and leaves the Date line blank when x-amz-date is sent;
        // this stub always signs blank Content-MD5 and Content-Type lines, the Date header and
        // only the security token. A request that sends any of those other values is signed
        // differently by S3 than here.
        String toSign = q.method + "\n\n\n" + q.header("Date") + "\nx-amz-security-token:" + key[1] + "\n" + q.path;
        String expected = Base64.getEncoder().encodeToString(mac.doFinal(toSign.getBytes(StandardCharsets.UTF_8)));
        if (!expected.equals(auth.substring(colon + 1).trim())) return s3Error(403, "SignatureDoesNotMatch", head);

        JSONObject list;
        switch (file) {
            case "app_config.json.gz": list = appConfig(); break;
            case "geoarea/geoarea_list.json.gz": list = geoAreas(); break;
            case "wifi/wifi_list.json.gz": list = wifis(); break;
            case "beacon/beacon_list.json.gz": list = beacons(appKey); break;
            case "beacon/ppbeacon_list.json.gz": list = ppBeacons(appKey); break;
            default: return s3Error(404, "NoSuchKey", head);
        }
        byte[] body = new byte[0];
        if (!head) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
                gz.write(list.put("status_code", 2000).put("created", time(CREATED, "yyyy-MM-dd HH:mm:ss"))
                        .toString().getBytes(StandardCharsets.UTF_8));
            }
            body = out.toByteArray();
        }
        return new Server.Reply(200, "application/x-gzip", body)
                .header("Last-Modified", time(CREATED, "EEE, dd MMM yyyy HH:mm:ss 'GMT'"));
    }

    private static JSONObject appConfig() throws Exception {
        return new JSONObject().put("geoarea_detect_limit", 100).put("beacon_detect_limit", 100).put("geoarea_polygon_enable", 1);
    }

    /** WGS84 degrees {lat, lon} of a place (inverse of the Tokyo-datum conversion in Places). */
    private static double[] wgs(Places.Place p) {
        double tLat = p.lat / 3600000.0, tLon = p.lon / 3600000.0, lat = tLat, lon = tLon;
        for (int i = 0; i < 3; i++) {
            double nLat = tLat - (0.00010695 * lat - 0.000017464 * lon - 0.0046017);
            lon = tLon - (0.000046038 * lat + 0.000083043 * lon - 0.010040);
            lat = nLat;
        }
        return new double[] {lat, lon};
    }

    private static JSONObject point(double lat, double lon) throws Exception {
        return new JSONObject().put("latitude", String.format(Locale.US, "%.6f", lat)).put("longitude", String.format(Locale.US, "%.6f", lon));
    }

    private static JSONArray tags() throws Exception {
        return new JSONArray().put(new JSONObject().put("id", "spot").put("name", "スポット"))
                .put(new JSONObject().put("id", "station").put("name", "駅"))
                .put(new JSONObject().put("id", "bus_stop").put("name", "バス停"));
    }

    // Shape 1: a 150 m circle around each spot; shape 2: a square of about 400 m around each station.
    private static JSONObject geoAreas() throws Exception {
        JSONArray data = new JSONArray();
        for (Places.Place p : Places.SPOTS) {
            double[] c = wgs(p);
            data.put(new JSONObject().put("geoarea_id", String.valueOf(10000 + Integer.parseInt(p.code))).put("name", p.name)
                    .put("area_type", 1).put("shape_type", 1).put("geoarea_tags", new JSONArray().put("spot"))
                    .put("geoarea_detail", new JSONObject().put("radius", "150")
                            .put("coordinate_list", new JSONArray().put(point(c[0], c[1]).put("num", 1)))));
        }
        double d = 0.0018;
        for (Places.Place p : Places.STATIONS) {
            double[] c = wgs(p);
            JSONArray corners = new JSONArray();
            double[][] offsets = {{d, -d}, {d, d}, {-d, d}, {-d, -d}};
            for (int i = 0; i < offsets.length; i++) {
                corners.put(point(c[0] + offsets[i][0], c[1] + offsets[i][1]).put("num", i + 1));
            }
            data.put(new JSONObject().put("geoarea_id", p.code).put("name", p.name + "駅")
                    .put("area_type", 1).put("shape_type", 2).put("geoarea_tags", new JSONArray().put("station"))
                    .put("geoarea_detail", new JSONObject().put("radius", "0").put("coordinate_list", corners)
                            .put("outline_top_coordinate", new JSONObject().put("north_east", point(c[0] + d, c[1] + d))
                                    .put("south_west", point(c[0] - d, c[1] - d)))));
        }
        return new JSONObject().put("tags", tags()).put("data", data);
    }

    private static JSONObject wifis() throws Exception {
        JSONArray data = new JSONArray();
        for (Places.Place p : Places.SPOTS) {
            double[] c = wgs(p);
            int n = Integer.parseInt(p.code);
            data.put(point(c[0], c[1]).put("id", "w" + p.code).put("wifi_uuid", UUID.nameUUIDFromBytes(("wifi" + p.code).getBytes(StandardCharsets.UTF_8)))
                    .put("bssid", String.format("02:00:00:00:%02x:%02x", n / 256, n % 256)).put("name", p.name + " Wi-Fi")
                    .put("visibility", "1").put("wifi_tags", new JSONArray().put("spot")));
        }
        return new JSONObject().put("tags", tags()).put("data", data);
    }

    private static JSONObject beacons(String appKey) throws Exception {
        JSONArray data = new JSONArray();
        String uuid = UUID.nameUUIDFromBytes(("beacon|" + appKey).getBytes(StandardCharsets.UTF_8)).toString();
        for (Places.Place p : Places.STATIONS) {
            double[] c = wgs(p);
            data.put(point(c[0], c[1]).put("name", p.name).put("beacon_uuid", uuid).put("beacon_major", "1")
                    .put("beacon_minor", String.valueOf(Integer.parseInt(p.code))).put("property", "station")
                    .put("beacon_tags", new JSONArray().put("station")));
        }
        return new JSONObject().put("tags", tags()).put("data", data);
    }

    private static JSONObject ppBeacons(String appKey) throws Exception {
        JSONArray data = new JSONArray();
        String now = time(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
        for (Places.Place p : Places.BUS_STOPS) {
            double[] c = wgs(p);
            String keys = hash(appKey + "|" + p.code);
            data.put(point(c[0], c[1]).put("product_no", "PP" + p.code).put("name", p.name).put("property", "bus_stop")
                    .put("beaconkey", keys.substring(0, 32)).put("hashkey", keys.substring(32))
                    .put("beacon_date", now).put("server_date", now).put("beacon_tags", new JSONArray().put("bus_stop")));
        }
        return new JSONObject().put("tags", tags()).put("data", data);
    }
}
