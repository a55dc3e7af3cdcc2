/*
 * Holds app-wide mutable status flags, a password string and one BluetoothSettings object in a
 * lazily created singleton. Callers read and write the public fields directly on the instance
 * returned by getInstance.
 */
package de.syralio.assist;

import de.syralio.assist.sensor.BluetoothSettings;

/**
 * Process-wide holder of status flags and the shared BluetoothSettings instance.
 */
public class AppState {
    /**
     * Marked volatile so that a thread taking the unlocked fast path sees a fully constructed
     * object, not a half-initialised one.
     */
    private static volatile AppState instance = null;
    public boolean serverVerified = false;
    public boolean locationAvailable = false;
    public boolean imuEnabled = false;
    public boolean wifiScanEnabled = false;
    public boolean bluetoothEnabled = false;
    public boolean debugMode = false;
    public boolean vibrationEnabled = true;
    public String password = "";

    private  BluetoothSettings settings = new BluetoothSettings();

    private AppState() {
    }

    // lazily created singleton using double-checked locking
    public static AppState getInstance() {
        AppState res;
        if (instance != null) {
            res = instance;
        } else {
            synchronized (AppState.class) {
                if (instance == null) {
                    instance = new AppState();
                }
            }
            // The field is read again after the lock, so a thread that lost the creation race
            // returns the object that the winning thread built.
            res = instance;
        }
        return res;

    }

    public BluetoothSettings getSettings() {
       return settings;
    }
}
