/*
 * Checks Bluetooth LE scanning at two levels: through a full AppHost, where injected scan results
 * must reach the stub server averaged per device address, and through RssiAggregator alone. The
 * aggregator collects samples by address, delivers them as a batch to its listener on each
 * interval and starts afresh, and these tests check the RSSI bounds it accepts, that each batch is
 * emptied and that no sample is lost while samples and batches overlap. The settings singleton's
 * enabled flag and intervalMs are changed and then restored in finally blocks.
 */
package de.syralio.assist.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;

import de.syralio.assist.AppHost;
import de.syralio.assist.AppState;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BleScanTest {

    @Test
    public void scanResultsReachServerAveragedPerAddress() throws Exception {
        // BLE must be reported as a system feature and the adapter enabled, or the service starts
        // no scan.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        AppState.getInstance().getSettings().enabled = true;
        final AppHost host = new AppHost(new File("stubs/server/sample-site.json"), 0);
        try {
            // the service starts the scan once its session is up
            assertTrue(host.runUntil(() -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty(), 15000));
            // inject just after an interval's batch reached the server, so all go into the next one
            final int sent = host.server.getBluetoothReadings().size();
            // Waiting for the next batch to reach the server means the injected results fall
            // inside one fresh interval.
            assertTrue(host.runUntil(() -> host.server.getBluetoothReadings().size() > sent, 5000));
            Set<ScanCallback> callbacks = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks();
            for (ScanCallback callback : callbacks) {
                // Each registered callback gets all three results, so every address has the same
                // share of samples and the averages stay the same.
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), null, -70, 0));
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), null, -73, 0));
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(adapter.getRemoteDevice("66:77:88:99:AA:BB"), null, -60, 0));
            }
            final JSONObject[] bt = new JSONObject[1];
            // Readings are searched until one has the first address under its bt object, and that
            // object is kept for the checks.
            assertTrue(host.runUntil(() -> {
                for (JSONObject reading : host.server.getBluetoothReadings()) {
                    if (reading.getJSONObject("bt").has("00:11:22:33:44:55")) bt[0] = reading.getJSONObject("bt");
                }
                return bt[0] != null;
            }, 10000));
            // -70 and -73 average to -71 (integer division truncates -71.5)
            assertEquals(-71, bt[0].getInt("00:11:22:33:44:55"));
            // The second address was seen once, so its value is its one reading.
            assertEquals(-60, bt[0].getInt("66:77:88:99:AA:BB"));
        } finally {
            AppState.getInstance().getSettings().enabled = false;
            host.stop();
        }
    }

    @Test
    public void aggregatorKeepsRssiWithinBoundsAndClearsEachInterval() throws Exception {
        final ArrayList<HashMap<String, ArrayList<Short>>> batches = new ArrayList<>();
        final CountDownLatch two = new CountDownLatch(2);
        RssiAggregator aggregator = new RssiAggregator();
        aggregator.setListener(new RssiAggregator.BatchListener() {
            @Override
            public void onBatch(HashMap<String, ArrayList<Short>> rssiByAddress) {
                // The batch is stored as a copy, so the checks see it as delivered whatever the
                // aggregator does with its map afterwards.
                batches.add(new HashMap<>(rssiByAddress));
                two.countDown();
            }
        });
        // Of -128, -127, 20 and 21, the first batch keeps only -127 and 20, so the accepted range
        // runs from -127 to 20.
        for (int rssi : new int[]{-128, -127, 20, 21}) {
            aggregator.addSample("a" + rssi, rssi);
        }
        // A second sample for the same address is appended to that address's list in order, giving
        // [20, 19].
        aggregator.addSample("a20", 19);
        aggregator.start();
        assertTrue(two.await(3, TimeUnit.SECONDS));
        aggregator.stop();
        HashMap<String, ArrayList<Short>> first = batches.get(0);
        assertEquals(2, first.size());
        assertEquals("[-127]", first.get("a-127").toString());
        assertEquals("[20, 19]", first.get("a20").toString());
        // Nothing was added after start, so the second batch must be empty, which shows the
        // samples are cleared once delivered.
        assertTrue(batches.get(1).isEmpty());
    }

    /** Scan results keep arriving while the executor takes the batches: none is lost. */
    @Test
    public void aggregatorLosesNoSampleWhileBatchesAreTaken() throws Exception {
        final int[] received = {0};
        final CountDownLatch after = new CountDownLatch(1);
        final AtomicBoolean done = new AtomicBoolean();
        RssiAggregator aggregator = new RssiAggregator();
        aggregator.setListener(new RssiAggregator.BatchListener() {
            @Override
            public void onBatch(HashMap<String, ArrayList<Short>> rssiByAddress) {
                // The flag is read before the batch is counted: if it is already set, every sample
                // was added before this batch was taken, so this batch is the last one needed.
                boolean last = done.get();
                for (ArrayList<Short> samples : rssiByAddress.values()) {
                    received[0] += samples.size();
                }
                if (last) after.countDown();
            }
        });
        // An interval of 1 makes batches get taken all the time while the loop below adds samples.
        AppState.getInstance().getSettings().intervalMs = 1;
        try {
            aggregator.start();
            for (int i = 0; i < 200000; i++) {
                aggregator.addSample("a" + (i % 7), -60);
            }
            done.set(true);
            // The latch also makes the count written on the batch thread visible here before it is
            // checked.
            assertTrue(after.await(3, TimeUnit.SECONDS));
            aggregator.stop();
        } finally {
            // Restored to 1000 even on failure, since the settings are shared by later tests.
            AppState.getInstance().getSettings().intervalMs = 1000;
        }
        assertEquals(200000, received[0]);
    }
}
