/*
 * Holds a private int total and a package-visible array of point hits.
 */
package jp.co.draralor.libs.poi;

import jp.co.draralor.common.PointJsonObject;

class PoiSearchResult {
    private int all;
    PointJsonObject[] hits;
}
