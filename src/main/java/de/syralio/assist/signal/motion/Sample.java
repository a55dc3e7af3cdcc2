/*
 * Built by MotionSensor for each event and read by PositionEngine, which chooses its handling by
 * type. Because values is cloned, the caller may reuse its own array.
 */
package de.syralio.assist.signal.motion;

/**
 * One reading of a motion sensor: its type (android.hardware.Sensor.TYPE_*), the event time in
 * nanoseconds and a copy of the values.
 */
public class Sample {
    public final int type;
    public final long timestamp;
    public final float[] values;

    public Sample(int type, long timestamp, float[] values) {
        this.type = type;
        this.timestamp = timestamp;
        this.values = values.clone();
    }
}
