/*
 * Runs at most one BLE scan and acts as its own ScanCallback. start begins the scan and keeps the
 * application context; stop ends the scan and clears it. That stored context doubles as the
 * scanning flag. Each advertisement of 31 bytes or more is passed, with its signal strength, to a
 * new BeaconAuthFetcher.
 */
package jp.evvetro.android.obfuscated.detect;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import jp.evvetro.android.obfuscated.api.BeaconAuthFetcher;

/**
 * Scans for beacon advertisements and sends each one for authentication.
 */
public final class BeaconDetector extends ScanCallback {
    private static final BeaconDetector instance = new BeaconDetector();
    private Context context;

    public static BeaconDetector getInstance() {
        return instance;
    }

    /**
     * Reads the flag under the same lock that start and stop use.
     */
    public synchronized boolean isScanning() {
        return context != null;
    }

    public synchronized void start(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        // With no adapter, no LE scanner (as when Bluetooth is off) or a scan already running,
        // start does nothing. Repeated calls therefore never start a second scan.
        if (scanner == null || this.context != null) return;
        this.context = context.getApplicationContext();
        scanner.startScan(this);
    }

    public synchronized void stop(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        // If the scanner is gone, stopScan is skipped, but the context is still cleared so
        // isScanning reports false.
        if (this.context == null) return;
        if (scanner != null) scanner.stopScan(this);
        this.context = null;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        // The field is copied to a local, so the null check and the use see the same value even if
        // stop clears the field meanwhile.
        Context ctx = context;
        byte[] bytes = result.getScanRecord() == null ? null : result.getScanRecord().getBytes();
        // sendBeaconAuth reads bytes 11 to 30 of the advertisement.
        if (ctx == null || bytes == null || bytes.length < 31) return;
        // A new fetcher is made for each result; nothing is shared between results.
        new BeaconAuthFetcher(ctx).sendBeaconAuth(bytes, result.getRssi());
    }
}
