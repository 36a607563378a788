/*
 * Gson mapping for one place record in a JSON response, renaming short JSON keys to readable
 * fields through SerializedName. Fields are package-private so PointInfo.createFromJson can read
 * them directly; any key missing from the JSON leaves its field null, or zero for primitives.
 */
package jp.co.draralor.common;

import com.google.gson.annotations.SerializedName;

/**
 * 地点 JSON スキーマクラス
 */
public class PointJsonObject {
    /**
     * The JSON key in each annotation must match the response exactly, or Gson leaves the field
     * unset.
     */
    @SerializedName("poiid")
    String poiId;
    @SerializedName("nodetype")
    String nodeType;
    String name;
    Location location;
    Double distance;
    @SerializedName("spotrank")
    Integer spotRank;

    @SerializedName("genres")
    Genre genre;
    Area area;
    @SerializedName("addr")
    String address;
    String kana;
    @SerializedName("postcode")
    String postalCode;
    @SerializedName("tel")
    String[] phoneNumbers;
    @SerializedName("img")
    String[] imageUrls;
    @SerializedName("url")
    String[] urls;
    @SerializedName("catch")
    String catchPhrase;
    @SerializedName("descript")
    String description;
    @SerializedName("gate")
    Exit[] exits;
    Provider provider;
    @SerializedName("reservation_url")
    String reservationUrl;

    @Override
    public String toString() {
        return name + " (" + nodeType + ") - " + poiId;
    }

    /**
     * Coordinates use the same integer units that LatLon takes in PointInfo.
     */
    static class Location {
        int lat;    // 緯度（ミリ秒）
        int lon;    // 経度（ミリ秒）
    }

    static class Genre {
        /**
         * smallId becomes the category code for places that are not bus stops.
         */
        @SerializedName("smallid")
        int smallId;
        String small;
        @SerializedName("middleid")
        int middleId;
        String middle;
    }

    static class Area {
        @SerializedName("pref")
        String prefecture;
        @SerializedName("prefcode")
        int prefectureCode;
        String city;
        @SerializedName("citycode")
        int cityCode;
        String[] region;
    }

    static class Exit {
        String label;
        Location location;
    }

    /**
     * source becomes PointInfo's providerId, which toNodeString checks to pick how a spot is
     * keyed.
     */
    static class Provider {
        @SerializedName("identity")
        String source;
        String label;
        @SerializedName("logo")
        String logoUrl;
    }
}
