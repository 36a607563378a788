/*
 * Runs a batch task every three hours that refreshes the geo-area, Wi-Fi and beacon lists.
 */
package jp.evvetro.android.tasks;

import android.content.Context;

import jp.evvetro.android.obfuscated.api.BeaconListFetcher;
import jp.evvetro.android.obfuscated.api.BeaconListSync;
import jp.evvetro.android.obfuscated.api.GeoAreaListRequest;
import jp.evvetro.android.obfuscated.api.WifiListSync;

/**
 * Every three hours: fetches the geo-area, Wi-Fi and beacon lists.
 */
public class ThreeHourBatchTask extends BatchTask {
    @Override
    public String getKey() {
        return "prepare.three.hour.batch.task";
    }

    @Override
    public long getIntervalDelay() {
        // A zero delay starts the first run as soon as the task is scheduled.
        return 0L;
    }

    @Override
    public long getInterval() {
        // 3 h × 3,600,000 ms = 10,800,000 ms.
        return 10800000L;
    }

    @Override
    public void run(Context context) {
        // The calls run one after another on the caller's thread, so an exception from one call
        // skips the calls after it.
        new GeoAreaListRequest(context).fetchGeoAreaList();
        new WifiListSync(context).syncWifiList();
        new BeaconListSync(context).syncBeaconList();
        new BeaconListFetcher(context).fetchBeaconList();
    }
}
