/*
 * Shared by MotionSensor, which registers for each listed type and sends batches to
 * SampleCallback, and PositionEngine, which handles exactly these two types and skips any other.
 */
package de.syralio.assist.signal.motion;

import android.hardware.Sensor;

/**
 * The motion sensors read for the position engine, and the callback their samples go to.
 */
public final class Sensors {
    /**
     * The accelerometer gives the steps, the rotation vector the heading.
     */
    public static final int[] TYPES = {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_ROTATION_VECTOR};

    public interface SampleCallback {
        void onSamples(Sample[] samples);
    }
}
