/*
 * Keeps one process-wide static list of search result points. Package code adds, reads, searches
 * and clears it, and also flattens it into an int array of coordinates, ids and categories. All
 * callers share this list.
 */
package jp.co.draralor.libs.poi;

import java.util.ArrayList;
import java.util.List;

import jp.co.draralor.common.LatLon;
import jp.co.draralor.common.PointInfo;

public class SearchDataMgr {

    private static final List<PointInfo> poiInfoList = new ArrayList<>();

    protected static void add(PointInfo point) {
        poiInfoList.add(point);
    }

    protected static int getCount() {
        return poiInfoList.size();
    }

    protected static void clear() {
        poiInfoList.clear();
    }

    protected static PointInfo get(int position) {
        // A position outside the list returns null instead of throwing.
        if (position >= 0 && position < poiInfoList.size()) {
            return poiInfoList.get(position);
        }
        return null;
    }

    /**
     * Scans the list in order and returns the first position whose point index equals id, or -1 if
     * there is none.
     */
    protected static int findIndexById(int id) {
        for (int i = 0; i < poiInfoList.size(); i++) {
            PointInfo poiInfo = poiInfoList.get(i);
            if (poiInfo.getIndex() == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a flat array with four ints per point: latitude, longitude, index and category code.
     * A non-null placeLatlon adds a leading group with id 0 and category 10. With two points and a
     * place, the result has 12 ints.
     */
    protected static int[] getSpotInfoIntArray(LatLon placeLatlon) {
        int index = 0;
        int[] spotInfoIntArray;
        if (placeLatlon != null) {
            spotInfoIntArray = new int[(poiInfoList.size() + 1) * 4];
            spotInfoIntArray[index++] = placeLatlon.mslat();
            spotInfoIntArray[index++] = placeLatlon.mslon();
            spotInfoIntArray[index++] = 0;
            spotInfoIntArray[index++] = 10;
        } else {
            spotInfoIntArray = new int[poiInfoList.size() * 4];
        }
        for (PointInfo poiInfo : poiInfoList) {
            spotInfoIntArray[index++] = poiInfo.getLatLon().mslat();
            spotInfoIntArray[index++] = poiInfo.getLatLon().mslon();
            spotInfoIntArray[index++] = poiInfo.getIndex();
            spotInfoIntArray[index++] = poiInfo.getPoiCategoryCode();
        }
        return spotInfoIntArray;
    }

}
