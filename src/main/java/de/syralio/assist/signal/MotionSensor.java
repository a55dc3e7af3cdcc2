/*
 * Turns raw motion sensor events into Sample objects and passes them on in fixed-size groups.
 * setEnabled registers one shared listener for each available sensor type. Every event lands in
 * the same batch list whatever its type, so a batch may mix accelerometer and rotation-vector
 * readings in arrival order. The batch list is the state shared between the listener and
 * setEnabled: the listener fills and empties it, and disabling throws its contents away.
 */
package de.syralio.assist.signal;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import de.syralio.assist.signal.motion.Sample;
import de.syralio.assist.signal.motion.Sensors;

import java.util.ArrayList;

/**
 * Reads the sensors of Sensors.TYPES at SENSOR_DELAY_GAME (about 50 Hz) while enabled and hands
 * their readings to the callback in batches of BATCH_SIZE samples, in the order they arrived.
 */
public class MotionSensor {
    private static final int BATCH_SIZE = 10;

    private SensorManager sensorManager;
    private Sensors.SampleCallback callback;
    private ArrayList<Sample> batch = new ArrayList<>(BATCH_SIZE);
    private boolean enabled = false;

    private SensorEventListener listener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Sample copies the values array, so later events cannot change a reading already
            // stored in the batch.
            batch.add(new Sample(event.sensor.getType(), event.timestamp, event.values));
            if (batch.size() >= BATCH_SIZE) {
                // A new array is handed over and the list cleared before the callback runs, so the
                // callback owns its array while the list fills again; with BATCH_SIZE 10, the
                // tenth event triggers the call.
                Sample[] samples = batch.toArray(new Sample[batch.size()]);
                batch.clear();
                callback.onSamples(samples);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public MotionSensor(Application application, Sensors.SampleCallback callback) {
        this.sensorManager = (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);
        this.callback = callback;
    }

    /**
     * Registers for every sensor of Sensors.TYPES the device has, or unregisters and drops the
     * samples of an unfinished batch.
     */
    public void setEnabled(boolean enabled) {
        // A repeated call with the same value does nothing, so the listener is never registered a
        // second time for the same sensor.
        if (enabled == this.enabled) {
            return;
        }
        this.enabled = enabled;
        if (enabled) {
            for (int type : Sensors.TYPES) {
                Sensor sensor = sensorManager.getDefaultSensor(type);
                // A type the device lacks just contributes no samples; nothing reports its
                // absence.
                if (sensor != null) {
                    sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_GAME);
                }
            }
        } else {
            // One call removes the listener from every sensor it was registered for.
            sensorManager.unregisterListener(listener);
            batch.clear();
        }
    }
}
