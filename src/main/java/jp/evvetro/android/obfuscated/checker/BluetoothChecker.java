/*
 * Answers two Bluetooth questions for area checks: whether the app holds the BLUETOOTH permission,
 * and which outline coordinates a stored area has, read fresh from GeoAreaStore on every call.
 */
package jp.evvetro.android.obfuscated.checker;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import jp.evvetro.android.obfuscated.db.GeoAreaStore;
import jp.evvetro.android.obfuscated.model.GeoArea;
import jp.evvetro.android.obfuscated.model.GeoAreaCoordinate;

/**
 * Bluetooth side of geo-area detection: the Bluetooth permission, and an area's outline as stored.
 */
public class BluetoothChecker {
    public boolean isPermissionGranted(Context context) {
        return context.checkSelfPermission(Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED;
    }

    public List<GeoAreaCoordinate> getCoordinates(Context context, int areaId) {
        GeoArea area = GeoAreaStore.get(context, areaId);
        // An unknown id, or an area with no coordinate list, gives a new empty list, so callers
        // never get null.
        return area == null || area.coordinates == null ? new ArrayList<GeoAreaCoordinate>() : area.coordinates;
    }
}
