/*
 * Holds a favourite point of interest as flat public fields copied from a PointInfo, and rebuilds
 * a PointInfo from them on request. setPointInfo is the one place that fills the fields and
 * derives nodeKey. getPointInfo builds a fresh PointInfo from those fields. The fields are public,
 * so callers may also change them directly between the two calls.
 */
package jp.co.draralor.common.models;

import jp.co.draralor.common.LatLon;
import jp.co.draralor.common.PointInfo;

/**
 * お気に入りのPOI情報.
 */
public class FavoriteInfo {
    public String nodeKey;
    public int poiType;
    public LatLon poiLatLon;
    public String poiName;
    public String poiNameOrg;
    public String poiAddr;
    public String poiCode;
    public int poiCategoryCode;

    public int cloudId;

    public FavoriteInfo(PointInfo poi) {
        setPointInfo(poi);
    }

    /**
     * Builds a PointInfo from the given values, passes zero for its three trailing arguments, and
     * then copies it like the other constructor.
     */
    public FavoriteInfo(int type, LatLon latLon, String name, String nameOrg, String addr) {
        setPointInfo(new PointInfo(name, type, latLon, nameOrg, addr, 0, 0, 0));
    }

    /////////////////////////////////////////////////
    // オブジェクトの設定・取得.
    /////////////////////////////////////////////////
    public void setPointInfo(PointInfo poi) {
        // A null poi leaves every field as it was: zero or null when called from a constructor, or
        // the earlier values otherwise.
        if (poi != null) {
            poiType = poi.getType();
            poiLatLon = poi.getLatLon();
            poiName = poi.getName();
            poiNameOrg = poi.getNameOrg();
            poiAddr = poi.getAddress();
            poiCode = poi.getPoiCode();
            poiCategoryCode = poi.getPoiCategoryCode();

            cloudId = poi.getCloudId();

            try {
                // The key is the node string with its first character upper-cased; for example
                // "abc" becomes "Abc".
                String key = poi.toNodeString();
                String fc = key.substring(0, 1);
                nodeKey = fc.toUpperCase() + key.substring(1);
            } catch(Exception e) {
                // An empty or null node string makes the substring or call throw, so the key falls
                // back to "X-" plus the name.
                nodeKey = "X-" + poiName;
            }
        }
    }

    public PointInfo getPointInfo() {
        PointInfo info = new PointInfo();
        // The name is restored from poiNameOrg, and poiName is not passed back.
        info.setTypeAndName(poiType, poiNameOrg);
        info.setLatLon(poiLatLon);
        info.setAddress(poiAddr);
        info.setPoiCode(poiCode);
        info.setPoiCategoryCode(poiCategoryCode);

        info.setCloudId(cloudId);

        return info;
    }
}
