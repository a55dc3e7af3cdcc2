/*
 * Collects RSSI samples per address and hands them to a listener in periodic batches, on a
 * scheduled executor with one thread. The interval is read from the app settings on each start.
 * addSample and the flush task both lock the aggregator, so no sample is added between a batch
 * being delivered and the map being cleared.
 */
package de.syralio.assist.sensor;

import android.util.Log;

import de.syralio.assist.AppState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RssiAggregator {
    private ScheduledThreadPoolExecutor executor;
    private ScheduledFuture<?> flushFuture = null;
    private BatchListener listener;
    private long windowStartMs = -1;
    private HashMap<String, ArrayList<Short>> rssiByAddress = new HashMap<>();

    public interface BatchListener {
        void onBatch(HashMap<String, ArrayList<Short>> rssiByAddress);
    }

    public void start() {
        if (executor == null) {
            executor = new ScheduledThreadPoolExecutor(1);
        }
        // The first flush runs at once, then one runs every interval. Because the interval is read
        // here, restart picks up a changed setting.
        flushFuture = executor.scheduleAtFixedRate(createFlushTask(), 0, AppState.getInstance().getSettings().getIntervalMs(), TimeUnit.MILLISECONDS);
    }

    public void stop() {
        // Cancels any pending flush. Samples that were not yet flushed stay in the map and go out
        // with the first batch after the next start.
        executor.shutdownNow();
        executor = null;
    }

    /**
     * Cancels the running periodic task so that only the new schedule from start keeps flushing.
     */
    public void restart() {
        if (flushFuture != null) {
            flushFuture.cancel(true);
        }
        start();
    }

    private Runnable createFlushTask() {
        return new Runnable() {
            @Override
            public void run() {
                // Samples accumulate until a listener is set. The listener receives the live map,
                // which is cleared as soon as onBatch returns; addSample waits meanwhile.
                synchronized (RssiAggregator.this) {
                    if (listener != null) {
                        listener.onBatch(rssiByAddress);
                        rssiByAddress.clear();
                    }
                }
            }
        };
    }

    public void setListener(BatchListener batchListener) {
        listener = batchListener;
    }

    public synchronized void addSample(String address, int rssi) {
        // Values below -127 or above 20 are dropped, which keeps the cast to short below within
        // range.
        if (rssi < -127 || rssi > 20) {
            return;
        }
        ArrayList<Short> rssis = null;
        if (rssiByAddress.containsKey(address)) {
            // Taking the list out and putting it back means a sample is simply appended to its
            // address's list.
            rssis = rssiByAddress.remove(address);
        }
        if (rssis == null) {
            rssis = new ArrayList<>();
        }
        rssis.add((short) rssi);

        rssiByAddress.put(address, rssis);

        // The first sample opens a window. Once 1000 ms or more have passed, a line is logged and
        // a new window starts. For example, samples at 0, 600 and 1100 ms log once, at 1100 ms.
        long now = System.currentTimeMillis();
        if (windowStartMs == -1) {
            windowStartMs = now;
        }

        long windowSize = now - windowStartMs;
        if (windowSize >= 1000) {
            Log.v("FC11 BLE", "Send data");

            windowStartMs = now;
        }
    }

}
