/*
 * Keeps package-visible Bluetooth defaults (a 1000 ms interval, disabled, two retries) that code
 * in the same package may set directly.
 */
package de.syralio.assist.sensor;

public class BluetoothSettings {
    // Ms
    int intervalMs = 1000;

    boolean enabled = false;

    int retryCount = 2;

    /**
     * Read by RssiAggregator.start() as the fixed period, in milliseconds, between batch
     * deliveries.
     */
    public int getIntervalMs() {
        return intervalMs;
    }

    public boolean isBluetoothEnabled() {
        return enabled;
    }
}
