/*
 * Gson target for a suggest API response: metadata fields plus, under "hits", one group per result
 * type.
 */
package jp.co.draralor.libs.poisearch;

import com.google.gson.annotations.SerializedName;

import jp.co.draralor.common.PointJsonObject;

public class SuggestResult {
    public int timestamp;
    @SerializedName("mod_poi")
    private String poiModuleVersion;
    @SerializedName("poi_update")
    private String poiLastUpdate;
    @SerializedName("api_version")
    private String apiVersion;
    @SerializedName("took")
    private Double timeRequired;

    @SerializedName("hits")
    SuggestTypeResult[] types;

    /**
     * Each group pairs a type key with its parsed points.
     */
    static class SuggestTypeResult {
        String key;
        PointJsonObject[] hits;
    }
}
