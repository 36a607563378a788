/*
 * Holds one place, such as a station, bus stop, spot, address or the user's location, with its
 * name, position, address, contact and provider details, and converts it to and from several
 * string forms. A place is built from a saved comma-separated preference string, from a
 * transfer-search result string, or from a Gson-parsed PointJsonObject. toPreferenceString writes
 * the same field order that createFromPreferenceString reads back. Constructors and factories pass
 * type and name through setTypeAndName, which derives the display name and the extended type. The
 * static staExtFlag is shared by every instance and only affects names set after it changes.
 */
package jp.co.draralor.common;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * 地点クラス<br>
 */
public class PointInfo implements Cloneable {
    // 基本地点
    public static final int GENERAL = 1;    // 一般
    public static final int STATION = 2;    // 駅
    public static final int EXIT = 3;    // 駅出口
    /**
     * These three share numeric values with GENERAL, STATION and EXIT, so an int holding one of
     * them cannot be told apart from those types.
     */
    public static final int BUS_SINGLE = 0;
    public static final int BUS_PARENT = 1;
    public static final int BUS_CHILD = 2;
    public static final int BUS_STOP = 4;   // バス停
    public static final int HOME = 8;     // 自宅
    public static final int OFFICE = 9;     // 会社
    // ＧＰＳ
    public static final int USERLOC = 7;    // 現在地（種別フラグとしても使う）
    /**
     * Used as a bit mask on the options field of a transfer-result string, not as a point type,
     * even though its value equals BUS_STOP.
     */
    private static final int FLAG_PINCH = 4;    // 施設詳細情報ありを示すビット
    // 基本地点(POI)
    public static final int ADDRESS = 6;    // 住所
    public static final int POI_SPOT = 5;    // スポット
    // 拡張種別
    public static final int AIRPORT = 101;    // 空港
    public static final int FERRY = 102;    // 航路
    /**
     * Read by setTypeAndName when a station name is set; changing it does not rename stations
     * already built.
     */
    private static boolean staExtFlag = true;
    /**
     * Display name, which may carry an added 駅 suffix, while nameOrg keeps the name exactly as
     * given.
     */
    private String name = "";
    private String nameOrg = "";
    private int type = GENERAL;    // 地点種別
    private int typeEx = GENERAL;    // 拡張種別
    private LatLon latlon = null;    // 緯度経度

    private String postalCode = "";    // 郵便番号
    private String address = "";    // 住所
    private int cloudId = 0;
    private String yomi = "";    // 名前の読み仮名
    private String prefName = "";    // 都道府県名
    private String cityName = "";    // 市区町村名
    private int cityCode = 0;    // 市区町村コード
    private int addressTag = 0;    // ゾーンレベル
    private int tag = 0;    // 地点タグ
    private int sortKey = 0;    // ソート番号
    private int sortSubKey = 0;    // ソート番号(サブ)
    private String poiCode = "";    // 地点コード
    private int poiCategoryCode = GENERAL;    // POI表示(アイコン種別)コード
    private int index = 0;    // 連番
    private String telNo = "";    // 電話番号
    private String url = "";    // URL
    private String imageUrl = "";    // 画像URL
    private Bitmap image = null;    // イメージ
    private String description = "";    // 説明
    private String details = "";    // 詳細情報
    private int currentDistance = 0;    // 現在地からの距離(m)
    private String exitName = null;    // 出口名
    private LatLon exitLatLon = null;    // 出口位置
    private String exitCourseStr = null;    // 出口移動経路
    private String exitValues = null;    // 出口情報tsv文字列
    private boolean exitCheckDone = false;    // 出口チェック完了の有無
    private String lineName = "";    // 路線名(次の駅までの路線名)
    private boolean facilityDetails = false;
    private String reservationUrl = "";
    private String providerId = "";
    private String providerLabel = "";
    private String providerLogoUrl = "";

    private int groupFlag = 0; // 表示用グループ情報
    /**
     * Each instance starts with its own empty list, which clone shares with the copy instead of
     * duplicating.
     */
    private ArrayList<PointInfo> nestedPoints = new ArrayList<>(); // 入れ子の中身

    public PointInfo() {

    }

    /**
     * Position is set before type and name; setTypeAndName does not read it, so this order carries
     * no dependency.
     */
    public PointInfo(String lname, int ltype, LatLon latlon, int index) {
        this.setLatLon(latlon);
        this.setTypeAndName(ltype, lname);
        this.setIndex(index);
    }

    public PointInfo(String lname, int type, LatLon latlon, String address, String poiCode, int poiCategoryCode, int currentDistance, int index) {
        this.setLatLon(latlon);
        this.setAddress(address);
        this.setTypeAndName(type, lname);
        this.setPoiCode(poiCode);
        this.setPoiCategoryCode(poiCategoryCode);
        this.setCurrentDistance(currentDistance);
        this.setIndex(index);
    }

    public PointInfo(String lname, int type, LatLon latlon, String address, String poiCode, int poiCategoryCode, String telNo, String url,
                     String imageUrl, String description, String details, int currentDistance, int index) {
        this.setLatLon(latlon);
        this.setAddress(address);
        this.setTypeAndName(type, lname);
        this.setPoiCode(poiCode);
        this.setPoiCategoryCode(poiCategoryCode);
        this.setTelNo(telNo);
        this.setUrl(url);
        this.setImageUrl(imageUrl);
        this.setDescription(description);
        this.setDetails(details);
        this.setCurrentDistance(currentDistance);
        this.setIndex(index);
    }

    public static void setStationNameExt(boolean staExtFlag) {
        PointInfo.staExtFlag = staExtFlag;
    }

    /**
     * super.clone copies fields shallowly; only latlon gets its own copy, so image and
     * nestedPoints stay shared with the source. Returns null only if cloning is refused.
     */
    @Override
    public PointInfo clone() {
        PointInfo ppNpc = null;
        try {
            ppNpc = (PointInfo) super.clone();
            if (latlon != null) ppNpc.latlon = latlon.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return ppNpc;
    }

    /**
     * Reads poiCode, category, escaped name, type, mslat, mslon, escaped address and an optional
     * "id|label|logo" provider field. Any missing field or bad number ends in null rather than an
     * exception. Example: "S1,12,Cafe%2C Ltd,5,100,200,Tokyo" gives a spot named "Cafe, Ltd" at
     * 100/200.
     */
    public static PointInfo createFromPreferenceString(String pstring) {
        // The -1 limit keeps trailing empty fields, so an empty address still exists as index 6.
        String[] items = pstring.split(",", -1);
        try {
            String poiCode = items[0];
            int poiCategoryCode = Integer.parseInt(items[1]);
            String name = unescapeField(items[2]);
            int type = Integer.parseInt(items[3]);
            int mslat = Integer.parseInt(items[4]);
            int mslon = Integer.parseInt(items[5]);
            LatLon latlon = new LatLon(mslat, mslon);
            String address = unescapeField(items[6]);
            PointInfo ppNpc = new PointInfo(name, type, latlon, address, poiCode, poiCategoryCode, 0, 0);
            // A provider field that is present must hold three '|'-separated parts; fewer throws
            // and the whole parse returns null.
            if (items.length > 7 && !items[7].isEmpty()) {
                String[] provider_params = items[7].split("\\|", -1);
                ppNpc.providerId = provider_params[0];
                ppNpc.providerLabel = provider_params[1];
                ppNpc.providerLogoUrl = provider_params[2];
            }
            return ppNpc;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Expects "name[:lineName],mslat,mslon,options". The result is always GENERAL, so a station
     * name here gets no 駅 suffix.
     */
    public static PointInfo createFromNorikaeResultString(String result) {
        String[] items = result.split(",", -1);
        try {
            String[] names = items[0].split(":", -1);
            String name = names[0];
            String lineName = "";
            if (names.length > 1) {
                lineName = names[1];
            }
            int mslat = Integer.parseInt(items[1]);
            int mslon = Integer.parseInt(items[2]);
            LatLon latlon = new LatLon(mslat, mslon);
            int rosenidooptions = Integer.parseInt(items[3]);
            // Example: options 6 gives 6 & 4 = 4, so the place has facility details; options 3
            // gives 0, so it does not.
            boolean faci = (rosenidooptions & FLAG_PINCH) > 0;

            PointInfo ppNpc = new PointInfo(name, GENERAL, latlon, 0);
            ppNpc.lineName = lineName;
            ppNpc.facilityDetails = faci;
            return ppNpc;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Every field is copied from the JSON object as is, so absent JSON values leave nulls where
     * the defaults were empty strings.
     */
    public static PointInfo createFromJson(PointJsonObject jsonPlace) {
        PointInfo place = new PointInfo();

        // jsonPlace.nodeType must be non-null, because a switch on a null String throws.
        int pointType = convertToPointType(jsonPlace.nodeType);
        place.setTypeAndName(pointType, jsonPlace.name);

        if (pointType == POI_SPOT) {
            place.poiCode = jsonPlace.poiId;
        } else if (pointType == BUS_STOP) {
            // Bus stops have no poiId of their own, so one is built; nodeType "B" and name "Ueno"
            // give "B-Ueno", which toNodeString later returns as the node.
            place.poiCode = jsonPlace.nodeType + "-" + jsonPlace.name;
        }

        if (jsonPlace.location != null)
            place.latlon = new LatLon(jsonPlace.location.lat, jsonPlace.location.lon);

        // Bus stops get a fixed category code of 3 whatever genre the JSON holds.
        if (pointType == BUS_STOP) {
            place.poiCategoryCode = 3;
        } else if (jsonPlace.genre != null) {
            place.poiCategoryCode = jsonPlace.genre.smallId;
        }

        place.postalCode = jsonPlace.postalCode;
        place.address = jsonPlace.address;
        if (jsonPlace.area != null) {
            place.prefName = jsonPlace.area.prefecture;
            place.cityName = jsonPlace.area.city;
        }

        place.yomi = jsonPlace.kana;

        // A missing phone list yields an empty string, but missing image or URL lists yield null.
        place.telNo = (jsonPlace.phoneNumbers != null && jsonPlace.phoneNumbers.length > 0) ? jsonPlace.phoneNumbers[0] : "";
        place.imageUrl = (jsonPlace.imageUrls != null && jsonPlace.imageUrls.length > 0) ? jsonPlace.imageUrls[0] : null;
        place.url = (jsonPlace.urls != null && jsonPlace.urls.length > 0) ? jsonPlace.urls[0] : null;
        place.description = jsonPlace.catchPhrase;
        place.details = jsonPlace.description;
        if (jsonPlace.provider != null) {
            place.providerLabel = jsonPlace.provider.label;
            place.providerId = jsonPlace.provider.source;
            place.providerLogoUrl = jsonPlace.provider.logoUrl;
        }
        place.reservationUrl = jsonPlace.reservationUrl;

        return place;
    }

    /**
     * Node types B, H and P all count as bus stops, S is a spot, R is a station, and any other
     * letter falls back to GENERAL.
     */
    private static int convertToPointType(String nodeType) {
        switch (nodeType) {
            case "B":
            case "H":
            case "P":
                return BUS_STOP;
            case "S":
                return POI_SPOT;
            case "R":
                return STATION;
            default:
                return GENERAL;
        }
    }

    public static PointInfo copy(PointInfo src) {
        return (src == null) ? null : src.clone();
    }

    /**
     * Falls back from name to address to the coordinates' text, and to an empty string only when
     * all three are null.
     */
    public String getName() {
        String res = "";
        if (name != null) {
            res = name;
        } else if (address != null) {
            res = address;
        } else if (latlon != null) {
            res = latlon.toString();
        }
        return res;
    }

    /**
     * Returns the name without the 駅 suffix when one was added; falls back to getName only if
     * nameOrg is null.
     */
    public String getNameOrg() {
        String res;
        if (nameOrg != null) {
            res = nameOrg;
        } else {
            res = getName();
        }
        return res;
    }

    /**
     * Resets both type and typeEx before the switch, so a previous AIRPORT or FERRY mark never
     * survives a rename. lname must be non-null for STATION and BUS_STOP, since endsWith and
     * contains are called on it.
     */
    public void setTypeAndName(int ltype, String lname) {
        typeEx = ltype;
        type = ltype;
        nameOrg = lname;
        name = lname;

        switch (ltype) {
            case STATION:
                // Airport names keep their name unchanged and only become AIRPORT in typeEx.
                if (lname.endsWith("空港") || lname.endsWith("飛行場")) {
                    typeEx = AIRPORT;
                } else {
                    // 「駅」を含まない駅名には「駅」を付ける
                    if (staExtFlag && !lname.contains("駅")) {
                        name += "駅";
                    }
                }
                break;
            case BUS_STOP:
                // A bus-stop entry whose name contains 航路 is marked as a ferry route in typeEx
                // only.
                if (lname.contains("航路")) {
                    typeEx = FERRY;
                }
                break;
            default:
                break;
        }
    }

    public boolean isUserLoc() {
        return (type == USERLOC);
    }

    /**
     * Only type changes; typeEx keeps its earlier value.
     */
    public void setUserLocFlag() {
        type = USERLOC;
    }

    public int getType() {
        return type;
    }

    /**
     * Overwrites typeEx too, so an AIRPORT or FERRY mark is dropped when the type changes; the
     * name is not recomputed.
     */
    public void setType(int ltype) {
        if (type != ltype) {
            typeEx = ltype;
            type = ltype;
        }
    }

    public int getTypeEx() {
        return typeEx;
    }

    public LatLon getLatLon() {
        return latlon;
    }

    public void setLatLon(LatLon latlon) {
        this.latlon = latlon;
    }

    public void setLatLon(int mslat, int mslon) {
        this.latlon = new LatLon(mslat, mslon);
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    /**
     * Never returns null, which lets toPreferenceString escape it directly.
     */
    public String getAddress() {
        return (address == null) ? "" : address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getYomi() {
        return yomi;
    }

    public void setYomi(String yomi) {
        this.yomi = yomi;
    }

    public String getPrefName() {
        return prefName;
    }

    public void setPrefName(String prefName) {
        this.prefName = prefName;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public int getCityCode() {
        return cityCode;
    }

    public void setCityCode(int cityCode) {
        this.cityCode = cityCode;
    }

    public int getAddressTag() {
        return addressTag;
    }

    public void setAddressTag(int ztag) {
        this.addressTag = ztag;
    }

    public int getTag() {
        return tag;
    }

    public void setTag(int ltag) {
        tag = ltag;
    }

    public int getSortKey() {
        return sortKey;
    }

    public int getSortSubKey() {
        return sortSubKey;
    }

    public void setSortKey(int lkey) {
        sortKey = lkey;
    }

    public void setSortKey(int lkey, int subKey) {
        sortKey = lkey;
        sortSubKey = subKey;
    }

    /**
     * Always yields a non-empty key: the stored code, otherwise one built from the coordinates,
     * otherwise "x-" plus the name.
     */
    public String getPoiCode() {
        String res = "";
        if (poiCode != null && !poiCode.equals("")) {
            res = poiCode;
        } else if (latlon != null) {
            res = getPoiCodeX(latlon);
        } else {
            // Commas, tabs and spaces are stripped so the key can sit inside comma- or
            // tab-separated strings.
            String name = getName().replace(",", "").replace("\t", "").replace(" ", "");
            res = "x-" + name;
        }
        return res;
    }

    public static String getPoiCodeX(LatLon latLon) {
        // Example: mslat 1000 and mslon 2000 give "x-@1000_2000".
        return String.format("x-@%d_%d", latLon.mslat(), latLon.mslon());
    }

    public void setPoiCode(String poiCode) {
        this.poiCode = poiCode;
    }

    /**
     * Unlike getPoiCode, this reports only an explicitly stored code, not the fallbacks.
     */
    public boolean hasPoiCode() {
        return !(poiCode == null || poiCode.equals(""));
    }

    public int getPoiCategoryCode() {
        return poiCategoryCode;
    }

    public void setPoiCategoryCode(int poiCategoryCode) {
        this.poiCategoryCode = poiCategoryCode;
    }

    /**
     * An address, phone number or URL counts as detail, and so does a known exit position.
     */
    public boolean hasDetails() {
        if ((address != null && !address.equals("")) || (telNo != null && !telNo.equals("")) || (url != null && !url.equals(""))) {
            return true;
        } else {
            return exitLatLon != null;
        }
    }

    // 電話番号の取得
    public String getTelNo() {
        return telNo;
    }

    // 電話番号のセット
    public void setTelNo(String telno) {
        this.telNo = telno;
    }

    // ＵＲＬの取得
    public String getUrl() {
        return url;
    }

    // ＵＲＬのセット
    public void setUrl(String url) {
        this.url = url;
    }

    // 画像ＵＲＬの取得
    public String getImageUrl() {
        return imageUrl;
    }

    // 画像ＵＲＬのセット
    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    // イメージの取得
    public Bitmap getImage() {
        return image;
    }

    // イメージのセット
    public void setImage(Bitmap image) {
        this.image = image;
    }

    // 説明の取得
    public String getDescription() {
        return description;
    }

    // 説明のセット
    public void setDescription(String description) {
        this.description = description;
    }

    // 詳細の取得
    public String getDetails() {
        return details;
    }

    // 詳細のセット
    public void setDetails(String details) {
        this.details = details;
    }

    // 現在地からの直線距離の取得
    public int getCurrentDistance() {
        return currentDistance;
    }

    // 現在地から距離のセット
    public void setCurrentDistance(int v) {
        currentDistance = v;
    }

    // 出口チェックが完了しているか判定
    public boolean exitChecked() {
        return exitCheckDone;
    }

    // 出口名の取得
    public String getExitName() {
        return exitName;
    }

    public LatLon getExitLatLon() {
        return exitLatLon;
    }

    public String getExitCourseStr() {
        return exitCourseStr;
    }

    public String getExitValues() {
        return exitValues;
    }

    // 出口名のセット
    public void setExitName(String exitName) {
        this.exitName = exitName;
    }

    public void setExitCourseStr(String exitCourseStr) {
        this.exitCourseStr = exitCourseStr;
    }

    /**
     * Marks the exit check done even when the values passed in are null.
     */
    public void setExitInfo(LatLon exitLatLon, String exitName, String exitCourseStr) {
        this.exitLatLon = exitLatLon;
        this.exitName = exitName;
        this.exitCourseStr = exitCourseStr;
        exitCheckDone = true;
    }

    /**
     * Also marks the exit check done, without touching exitName, exitLatLon or exitCourseStr.
     */
    public void setExitValues(String exitValues) {
        this.exitValues = exitValues;
        exitCheckDone = true;
    }

    public String getBusStopName() {
        return getName();
    }

    // 路線名の取得
    public String getLineName() {
        return this.lineName;
    }

    // 路線名のセット
    public void setLineName(String lineName) {
        this.lineName = lineName;
    }

    // 施設詳細情報があるか
    public boolean hasFacilityDetails() {
        return facilityDetails;
    }

    // 施設詳細情報をセット
    public void setFacilityDetails(boolean v) {
        this.facilityDetails = v;
    }

    // 予約URLがあるか
    public boolean isReservable() {
        return reservationUrl != null && !reservationUrl.isEmpty();
    }

    // 予約URLの取得
    public String getReservationUrl() {
        return this.reservationUrl;
    }

    public String getProviderId() {
        return providerId;
    }

    public String getProviderLabel() {
        return providerLabel;
    }

    /**
     * providerLogoUrl must be non-null here; createFromJson can leave it null when the provider
     * object lacks a logo.
     */
    public boolean hasProviderLogoUrl() {
        return !providerLogoUrl.isEmpty();
    }

    public String getProviderLogoUrl() {
        return providerLogoUrl;
    }

    public int getGroupFlag() {
        return this.groupFlag;
    }

    public void setGroupFlag(int v) {
        this.groupFlag = v;
    }

    public ArrayList<PointInfo> getNestedPoints() {
        return this.nestedPoints;
    }

    /**
     * Adds the same instance, so later changes to p show up in this list.
     */
    public void addNestedPoint(PointInfo p) {
        this.nestedPoints.add(p);
    }

    // 距離の丸め処理
    public int getRoundDistance() {
        // Rounds to the nearest step, with steps of 100 from 1000 m, 50 from 500 m, 20 from 300 m,
        // 10 from 50 m, 5 from 20 m and 1 below.
        int roundBase = 20; // default（300m以上500m未満）
        if (currentDistance >= 1000) {
            roundBase = 100;
        } else if (currentDistance >= 500) {
            roundBase = 50;
        } else if (currentDistance < 300) {
            if (currentDistance >= 50) {
                roundBase = 10;
            } else if (currentDistance >= 20) {
                roundBase = 5;
            } else {
                roundBase = 1;
            }
        }
        // Integer division rounds half up: 437 uses step 20, (437 + 10) / 20 = 22, giving 440;
        // 1250 uses step 100, (1250 + 50) / 100 = 13, giving 1300.
        return ((currentDistance + roundBase / 2) / roundBase) * roundBase;
    }

    // 連番の取得
    public int getIndex() {
        return index;
    }

    // 連番のセット
    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * latlon must be set, because its values are written without a null check. The name saved is
     * nameOrg, so reading it back through setTypeAndName re-adds any station suffix instead of
     * doubling it.
     */
    public String toPreferenceString() {
        // Uses the fallback code, so a place without a stored code is saved with a
        // coordinate-based key that later loads as its real code.
        String poiCode = getPoiCode();

        String pstring = poiCode + ","
                + poiCategoryCode + ","
                + escapeField(getNameOrg()) + ","
                + type + ","
                + latlon.mslat() + ","
                + latlon.mslon() + ","
                + escapeField(getAddress());
        // The provider part is written only when an id exists, matching the optional eighth field
        // the reader checks.
        if (!providerId.isEmpty()) {
            pstring += "," + providerId + "|" + providerLabel + "|" + providerLogoUrl;
        }
        return pstring;
    }

    /**
     * A stored name or address keeps a comma as "%2C" and a "%" as "%25", so that it does not
     * split the comma-separated fields. For example, "A, B" is stored as "A%2C B".
     */
    public static String escapeField(String text) {
        return (text == null) ? null : text.replace("%", "%25").replace(",", "%2C");
    }

    /**
     * Reverses escapeField in the opposite order; decoding "%25" first would turn a stored "%252C"
     * into "%2C" and then wrongly into a comma.
     */
    public static String unescapeField(String text) {
        return (text == null) ? null : text.replace("%2C", ",").replace("%25", "%");
    }

    // 地点のノード文字列の生成
    public String toNodeString() {
        String nstring;
        // Builds the node key used for routing: "R-" for stations, the stored code for bus stops,
        // "S-" for spots, and "x-" with the name and position for everything else.
        switch (type) {
            case STATION:    //駅
                // Uses the raw name, so "新宿" gives "R-新宿" even when the display name is "新宿駅".
                nstring = "R-" + getNameOrg();
                break;

            case BUS_STOP:    //バス
                nstring = poiCode;
                break;
            case POI_SPOT:
                // Spots without a provider, or whose provider id ends with the one suffix checked
                // here, use their code; other providers' spots are identified by name and position
                // instead.
                if (providerId.isEmpty() || providerId.endsWith("transit-app.example")) {
                    nstring = "S-" + poiCode;
                } else {
                    // Each ASCII or full-width hyphen becomes ー, and each coordinate is
                    // zero-padded to nine digits, so mslat 12345 appears as "000012345".
                    nstring = "x-" + getName().replaceAll("[－-]", "ー")
                            + String.format("@POS%09d%09d", latlon.mslat(), latlon.mslon());
                }
                break;
            default:   //残り
                String name = getName();
                if (name.contains("－") || name.contains("-")) {
                    name = name.replaceAll("[－-]", "ー");
                }
                nstring = String.format("x-%s", name);
                if (latlon != null) {
                    // The position is appended only when known, so a place without coordinates
                    // gives just "x-" and its name.
                    nstring += String.format("@POS%09d%09d", latlon.mslat(), latlon.mslon());
                }
                break;
        }
        return nstring;
    }

    public int getCloudId() {
        return cloudId;
    }

    public void setCloudId(int cloudId) {
        this.cloudId = cloudId;
    }

    public String toInvokeURLString(String key) {
        // Produces "&selpoi=key,code,name,mslat,mslon"; latlon must be non-null.
        return "&selpoi=" + key + "," + getPoiCode() + "," + getName()
                + "," + latlon.mslat() + "," + latlon.mslon();
    }
}
