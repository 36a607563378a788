/*
 * Downloads the geoarea list, turns its JSON into GeoArea models with outline coordinates and
 * tags, and replaces the stored areas when the list has changed. fetchGeoAreaList gets credentials
 * through TokenRequest if needed, then signs GET and HEAD headers for the "geoarea" path. It
 * requests the file and reads status_code from the flattened response map. For status 2000 it
 * compares the response's created time with the one kept in preferences, and calls storeGeoAreas
 * only when they differ. storeGeoAreas builds a tag-id-to-name map, parses the areas, checks the
 * device checkers and saves through GeoAreaStore.
 */
package jp.evvetro.android.obfuscated.api;

import android.content.Context;
import android.net.ParseException;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.evvetro.android.obfuscated.util.AppStatus;
import jp.evvetro.android.obfuscated.util.CoordinateParser;
import jp.evvetro.android.obfuscated.util.DateUtil;
import jp.evvetro.android.obfuscated.storage.BoolPrefs;
import jp.evvetro.android.obfuscated.prefs.PreferenceStore;
import jp.evvetro.android.obfuscated.prefs.PreferenceWriter;
import jp.evvetro.android.obfuscated.checker.BluetoothChecker;
import jp.evvetro.android.obfuscated.checker.GpsChecker;
import jp.evvetro.android.obfuscated.checker.WifiChecker;
import jp.evvetro.android.obfuscated.model.GeoArea;
import jp.evvetro.android.obfuscated.model.GeoAreaCoordinate;
import jp.evvetro.android.obfuscated.geoarea.GeoAreaTag;
import jp.evvetro.android.obfuscated.provider.CheckerProvider;
import jp.evvetro.android.obfuscated.db.GeoAreaStore;
import jp.evvetro.android.obfuscated.network.UrlBuilder;
import jp.evvetro.android.obfuscated.exception.ExceptionFormatter;
import jp.evvetro.android.obfuscated.log.ErrorLogger;
import jp.evvetro.android.obfuscated.json.JsonMapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GeoAreaListRequest extends BaseRequest {
    public GeoAreaListRequest(Context context) {
        super(context);
    }

    // geoareaタグ情報リストパラメータ解析
    private static List<GeoAreaTag> parseTags(int areaId, JSONArray tags, HashMap<String,
            String> tagMap) throws JSONException {
        // Creates one GeoAreaTag per tag id, in array order. An id absent from tagMap gets a null
        // name. A non-string element makes the cast throw, and the caller's per-area catch then
        // drops that area.
        List<GeoAreaTag> results = new ArrayList<GeoAreaTag>();

        for (int t = 0, tagsLen = tags.length(); t < tagsLen; t++) {
            GeoAreaTag tagLocationTag = new GeoAreaTag();
            tagLocationTag.geoAreaId = areaId;
            tagLocationTag.tagId = (String)tags.get(t);
            tagLocationTag.tagName = tagMap.get(tags.get(t));
            results.add(tagLocationTag);
        }
        return results;
    }

    // geoarea解析
    private List<GeoArea> parseGeoAreas(String data, HashMap<String, String> tagMap)
            throws JSONException {
        // Text that is not a JSON array throws here, out of the loop and up to storeGeoAreas.
        // Failures inside a single element only drop that element.
        JSONArray root = new JSONArray(data);
        List<GeoArea> results = new ArrayList<GeoArea>();

        for (int i = 0, rootLen = root.length(); i < rootLen; i++) {
            try {
                JSONObject areaObject = root.getJSONObject(i);
                JSONObject detail = areaObject.getJSONObject("geoarea_detail");

                // A missing, non-numeric or zero id gives 0 or throws, and either way the area is
                // skipped.
                int areaId = parseIntOrZero(areaObject.getString("geoarea_id"));
                if (0 == areaId) continue;

                // 半径
                List<GeoAreaCoordinate> outline = parseOutline(detail, areaId);
                // A null outline means the radius was not a number, or was literally -1.
                if (null == outline) continue;

                // タグ
                JSONArray tags = areaObject.getJSONArray("geoarea_tags");
                // Areas without any tag are dropped, even when their outline is valid.
                if (0 == tags.length()) continue;

                GeoArea result = new GeoArea();
                result.coordinates = outline;
                result.tags = parseTags(areaId, tags, tagMap);

                result.id = areaId;
                result.areaType = areaObject.getInt("area_type");
                result.name = areaObject.getString("name");
                result.shapeType = areaObject.getInt("shape_type");

                // Shape type 2 also reads the north-east and south-west corners of
                // outline_top_coordinate. Other shapes leave those fields unset here.
                if (2 == result.shapeType) {
                    JSONObject topCoords = detail.getJSONObject("outline_top_coordinate");
                    JSONObject worldTop = topCoords.getJSONObject("north_east");
                    result.northEastLatitude = CoordinateParser.parse(worldTop.getString("latitude"));
                    result.northEastLongitude = CoordinateParser.parse(worldTop.getString("longitude"));
                    JSONObject worldBottom = topCoords.getJSONObject("south_west");
                    result.southWestLatitude = CoordinateParser.parse(worldBottom.getString("latitude"));
                    result.southWestLongitude = CoordinateParser.parse(worldBottom.getString("longitude"));
                }
                // This line is reached only when every read above succeeded. A missing field such
                // as name therefore drops the whole area instead of adding a partial one.
                results.add(result);
            } catch (Exception e) {
            }
        }
        return results;
    }

    // geoarea範囲情報リストパラメータ解析
    private List<GeoAreaCoordinate> parseOutline(JSONObject source, int geoAreaId) throws JSONException {
        // -1 is the failure marker, so a radius string of "-1" is treated the same as an
        // unparseable one.
        int radius = parseIntOrMinusOne(source.getString("radius"));
        if (-1 == radius) return null;

        List<GeoAreaCoordinate> results = new ArrayList<GeoAreaCoordinate>();
        JSONArray coordinates = source.getJSONArray("coordinate_list");
        for (int c = 0, coordinatesLen = coordinates.length(); c < coordinatesLen; c++) {
            JSONObject coordinate = coordinates.getJSONObject(c);
            GeoAreaCoordinate result = new GeoAreaCoordinate();
            result.geoAreaId = geoAreaId;
            // A coordinate without num or latitude throws out to parseGeoAreas, which then skips
            // the whole area.
            result.num = coordinate.getInt("num");
            result.latitude = CoordinateParser.parse(coordinate.getString("latitude"));
            result.longitude = CoordinateParser.parse(coordinate.getString("longitude"));
            // Every point of an outline carries the area's single radius.
            result.radius = radius;

            results.add(result);
        }
        return results;
    }

    /**
     * @param map GeoAreaの内容がJSON文字列で含まれるMap
     * @return true:解析、保存に成功 false:解析、保存に失敗
     */
    private boolean storeGeoAreas(HashMap<String, String> map) {
        boolean result = false;
        try {
            // Both map values are JSON text: "tags" holds an array of records with id and name,
            // and "data" holds the area array.
            String tags = map.get("tags");
            JSONArray tagArray = new JSONArray(tags);
            HashMap<String, String> tagMap = new HashMap<>();
            for (int t = 0, tlen = tagArray.length(); t < tlen; t++) {
                JSONObject tRecord = tagArray.getJSONObject(t);
                // If an id appears twice, the later record's name overwrites the earlier one.
                tagMap.put(tRecord.getString("id"), tRecord.getString("name"));
            }

            String data = map.get("data");

            //
            // Geoareaをすべて登録する
            //

            List<GeoArea> geoAreas = parseGeoAreas(data, tagMap);

            Context context = appContext;
            GpsChecker gpsCheckerTemp = CheckerProvider.getDetectionChecker(context);
            // Geoarea登録時にも一応チェックする
            if (gpsCheckerTemp != null && gpsCheckerTemp.isCheckRequired(context)) {
                // The checks run only when the detection checker says they are required. GPS and
                // Wi-Fi must be enabled and the Bluetooth permission granted. Each checker is
                // consulted only if the one before it exists. A missing checker leaves its flag
                // and the later flags false, so the save is refused.
                boolean isGpsEnable = false;
                boolean isWiFiEnable = false;
                boolean isBtPermissionGranted = false;
                if (null != context) {
                    GpsChecker gpsChecker = CheckerProvider.getGpsChecker(context);
                    if (null != gpsChecker) {
                        isGpsEnable = gpsChecker.isEnabled(context);

                        WifiChecker wifiChecker = CheckerProvider.getWifiChecker(context);
                        if (null != wifiChecker) {
                            isWiFiEnable = wifiChecker.isEnabled(context);

                            BluetoothChecker btChecker = CheckerProvider.getBluetoothChecker(context);
                            if (null != btChecker) isBtPermissionGranted = btChecker.isPermissionGranted(context);
                        }
                    }
                }
                // Returning here leaves the stored areas and BoolPrefs untouched.
                if ( !isGpsEnable || !isWiFiEnable || !isBtPermissionGranted) {
                    return false;
                }
            }

            // The save result is returned and also recorded through BoolPrefs.
            result = GeoAreaStore.saveAll(appContext, geoAreas);
            BoolPrefs.put(appContext, result);
        } catch (JSONException e) {
        } catch (ParseException e) {
        } catch (Exception e) {
            e.getLocalizedMessage();
        }
        // Any exception before the save leaves the result false.
        return result;
    }

    /**
     * Returns 0 for null or non-numeric text, so 0 doubles as the failure value.
     */
    private static int parseIntOrZero(String part) {
        int result = 0;
        try {
            result = Integer.parseInt(part);
        } catch (NumberFormatException e) {
        }
        return result;
    }

    /**
     * Returns -1 for null or non-numeric text, which lets a radius of 0 count as valid.
     */
    private static int parseIntOrMinusOne(String part) {
        int result = -1;
        try {
            result = Integer.parseInt(part);
        } catch (NumberFormatException e) {
        }
        return result;
    }

    @Override
    protected final void buildUrl() {
        if (appKey == null) return;
        // The "geoarea" region and the file name here correspond to the path and uri that
        // signHeaders signs.
        String region = "geoarea";
        this.requestUrl = UrlBuilder.getS3Url(appKey, region, "geoarea_list.json.gz",
                uuid);
    }

    @Override
    protected final void buildRequestBody() {
    }

    @Override
    protected final void signHeaders() {
        // Passing true also builds headHeaders, which fetchGeoAreaList hands to the client next to
        // the GET headers.
        addSignedHeaders("geoarea", "geoarea_list.json.gz", true);
    }

    public final boolean fetchGeoAreaList() {
        boolean result = false;

        // Token fetching and signing happen only when isOnApp is false. A failed token fetch
        // returns false before any request is made.
        boolean isOnApp = AppStatus.isOnApp(appContext);
        if (!isOnApp) {
            if (!hasValidCredentials()) {
                TokenRequest tokenRequest = new TokenRequest(appContext);
                if (!tokenRequest.fetchToken()) return false;
            }
            signHeaders();
        }
        buildUrl();

        HashMap<String, String> map = new HashMap<>();
        try {
            String response = httpClient.request(headers, null,
                    this.requestUrl, "geoarea_list_last_modified", headHeaders);
            //JSONパースする
            map = new HashMap<>();
            // An empty response leaves the map empty, so the status stays 0 and the method returns
            // false.
            if (!TextUtils.isEmpty(response)) {
                JSONObject jsonObj = new JSONObject(response);
                map = JsonMapper.toMap(jsonObj);
            }

            //ステータスに応じた処理をする
            int statusCode = 0;
            // A missing or non-numeric status_code is treated as 0.
            if (!TextUtils.isEmpty(map.get("status_code"))) {
                try {
                    statusCode = Integer.parseInt(map.get("status_code"));
                } catch (NumberFormatException e) {

                }
            }

            // Status 2000 carries data. Status 204 is accepted as success with nothing to store.
            // Any other value returns false.
            if (2000 == statusCode) {
                // 以前と同じかどうか
                long latestCreated = PreferenceStore.getLong(
                        appContext, "pp_logs_data", "geoarea_list_created_date");
                // The created value uses a space-separated format, unlike the expiry time parsed
                // in BaseRequest.
                long newCreated = DateUtil.parseTime(map.get("created"), "yyyy-MM-dd HH:mm:ss");
                // Equal created times mean the list is unchanged, so success is reported without
                // touching the database. The new time is written only after storeGeoAreas
                // succeeds, so after a failed store the times still differ on the next fetch.
                if (latestCreated == newCreated) {
                    result = true;
                } else {
                    // データの内容をデータベースに入れ直し
                    if (storeGeoAreas(map)) {
                        // 今のモデルの最新を保存
                        PreferenceWriter.putLong(appContext, "geoarea_list_created_date", DateUtil.parseTime(map.get("created"), "yyyy-MM-dd HH:mm:ss"));
                        result = true;
                    }
                }
            } else if (204 == statusCode) {
                result = true;
            }
        } catch (ParseException e) {
        } catch (JSONException e) {
        } catch (NullPointerException e) {
            ErrorLogger.log(appContext, ExceptionFormatter.format(e));
        } catch (IOException e) {
            ErrorLogger.log(appContext, ExceptionFormatter.format(e));
        } catch (Exception e) {
            ErrorLogger.log(appContext, ExceptionFormatter.format(e));
        }
        // Parse and JSON errors return false without logging. Null-pointer, I/O and other failures
        // are logged before returning false.
        return result;
    }

}
