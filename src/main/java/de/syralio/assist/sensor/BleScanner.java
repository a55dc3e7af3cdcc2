/*
 * Scans for Bluetooth LE devices, using the platform LE scanner when it is available and the older
 * adapter callback otherwise. Both callbacks lead into onDeviceFound, which passes each RSSI
 * sample to an RssiAggregator and adds a tab-separated line to results the first time an address
 * is seen. setResultCallback turns the aggregator's periodic batches into one average RSSI per
 * address. start and stop post the scan tasks to the main thread after their delays and also start
 * and stop the aggregator.
 */
package de.syralio.assist.sensor;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

@TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
public class BleScanner {
    private HashSet<String> uniqueAddresses = new HashSet<>(20);
    private ArrayList<ScanFilter> filters = new ArrayList<>(20);
    private boolean scanning = false;
    private boolean verbose = false;
    long startDelayMs = 0;
    long stopDelayMs = 0;
    private int scanMode;
    ScanSettings settings;
    private RssiAggregator aggregator;
    /**
     * Addresses that already have a line in results, so each address gets only one line there.
     */
    HashSet<String> reportedAddresses = new HashSet<>();
    public ArrayList<String> results = new ArrayList<>();

    /**
     * Uses filters and settings as they are when the task runs. The filters list stays empty in
     * this class, so the LE scanner reports every device it sees.
     */
    private Runnable startScanTask = new Runnable() {
        @Override
        public void run() {
            if (adapter != null) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && adapter.getBluetoothLeScanner() != null) {
                    adapter.getBluetoothLeScanner().startScan(filters, settings, scanCallback);
                } else {
                    adapter.startLeScan(legacyCallback);
                }
            }
        }
    };
    /**
     * Stops whichever callback the current branch uses, matching the branches of startScanTask.
     */
    private Runnable stopScanTask = new Runnable() {
        @Override
        public void run() {
            if (adapter != null) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && adapter.getBluetoothLeScanner() != null) {
                    adapter.getBluetoothLeScanner().stopScan(scanCallback);
                } else {
                    adapter.stopLeScan(legacyCallback);
                }
            }
        }
    };

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            // Results without an address are dropped. A missing scan record becomes null, so
            // getMajor and getMinor report "-1".
            if (result.getDevice().getAddress() != null) {
                onDeviceFound(result.getDevice(), result.getRssi(),
                        result.getScanRecord() != null ? result.getScanRecord().getBytes() : null);
            }
        }
    };

    private BluetoothAdapter.LeScanCallback legacyCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            onDeviceFound(device, rssi, scanRecord);
        }
    };
    /**
     * Scans start and stop on the main thread, after startDelayMs and stopDelayMs.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    public BleScanner() {
        setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);

        settings = new ScanSettings.Builder()
                .setScanMode(scanMode)
                .build();
        aggregator = new RssiAggregator();
    }

    public interface AveragedCallback {
        void onAveraged(Map<String, Short> values);
    }

    /**
     * Rebuilds settings each time. startScanTask reads the field when it runs, so a mode set
     * before start is used.
     */
    public void setScanMode(int mode) {
        scanMode = mode;
        settings = new ScanSettings.Builder()
                .setScanMode(scanMode)
                .build();
    }

    /**
     * A null callback still installs a listener. Batches are then taken from the aggregator and
     * thrown away.
     */
    public void setResultCallback(AveragedCallback callback) {
        if (aggregator != null) {
            aggregator.setListener(new RssiAggregator.BatchListener() {
                @Override
                public void onBatch(HashMap<String, ArrayList<Short>> batch) {
                    // Sums the samples of each address and divides by their count with integer
                    // division, which rounds toward zero. For example, -60 and -71 give -131 / 2 =
                    // -65.
                    if (callback != null) {
                        HashMap<String, Short> results = new HashMap<>();
                        for (String address : batch.keySet()) {
                            short sum = 0;
                            for (Short rssi : batch.get(address)) {
                                sum += rssi;
                            }
                            results.put(address, (short) (sum / batch.get(address).size()));
                        }

                        callback.onAveraged(results);
                    }
                }
            });
        }
    }

    public void start() {
        // Without the permission, only a warning is logged and the scan still starts.
        if (!PermissionChecker.isGranted(Manifest.permission.BLUETOOTH_ADMIN)) {
            Log.w("Bluetooth", "Permission required");
        }
        // The flag is set before the start task runs, so a second call within startDelayMs is also
        // rejected.
        if (scanning) {
            Log.v("BTController", "BLE Start was called, but it is already started... Aborting this call");
            return;
        }
        scanning = true;
        handler.postDelayed(startScanTask, startDelayMs);
        aggregator.start();
    }

    /**
     * The flag clears at once, so start may be called again before the delayed stop task has run.
     */
    public void stop() {
        aggregator.stop();
        scanning = false;
        handler.postDelayed(stopScanTask, stopDelayMs);
    }

    public void restartAggregator() {
        aggregator.restart();
    }

    private void onDeviceFound(BluetoothDevice device, int rssi, byte[] bytes) {
        if (verbose) {
            Log.v("onScanResult", " " + device.getName() + " " + device.getAddress() + " " + rssi);
        }
        recordRssi(device.getAddress(), rssi);
        // Each later sighting of an address only adds an RSSI sample.
        if (!reportedAddresses.contains(device.getAddress())) {
            reportedAddresses.add(device.getAddress());
            results.add(device.getAddress() + "\t" + getMajor(bytes) + "/" + getMinor(bytes) + "\t" + device.getName() + "\n");
        }
    }

    /**
     * Reads bytes 25 and 26 as an unsigned big-endian number, so 0x01 and 0x02 give 1 * 256 + 2 =
     * 258. Returns "-1" for a null record or one shorter than 27 bytes.
     */
    public String getMajor(byte[] scanRecord) {
        if (scanRecord == null || scanRecord.length < 27) {
            return "-1";
        }
        int rec = (scanRecord[25] & 0xff) * 256 + (scanRecord[26] & 0xff);
        return String.valueOf(rec);
    }

    /**
     * Same as getMajor, but for bytes 27 and 28, so it needs at least 29 bytes.
     */
    public String getMinor(byte[] scanRecord) {
        if (scanRecord == null || scanRecord.length < 29) {
            return "-1";
        }
        int rec = (scanRecord[27] & 0xff) * 256 + (scanRecord[28] & 0xff);
        return String.valueOf(rec);
    }

    private void recordRssi(String address, int rssi) {
        if (aggregator != null) {
            aggregator.addSample(address, rssi);
        }
    }

}
