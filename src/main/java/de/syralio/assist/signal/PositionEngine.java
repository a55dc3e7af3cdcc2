/*
 * Keeps a short history of accelerometer readings in parallel circular arrays indexed by slot,
 * hands them to PeakTracker after every accelerometer sample, and turns each detected step into an
 * IMU position. processSamples must see samples in arrival order, because a rotation-vector sample
 * only updates heading, which the following accelerometer samples then record. onContext and
 * addAcceleration share lastTimestamp and baseTimestamp so that step times count from the latest
 * server fix. No step is applied until a first server context has set base.
 */
package de.syralio.assist.signal;

import android.app.Application;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.util.Log;

import de.syralio.assist.data.DeviceContext;
import de.syralio.assist.data.Position;
import de.syralio.assist.io.net.rpc.result.PositionImpl;
import de.syralio.assist.signal.motion.Sample;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Step-based dead reckoning from the last server position. Every server context goes on to
 * onPosition; while the engine runs, it also becomes the point the IMU position starts from. The
 * accelerometer magnitude in g, averaged over SMOOTHING samples, feeds PeakTracker with 1 g as
 * threshold; each step it finds moves the IMU position by the step length it computes from the
 * step duration, along the rotation-vector azimuth at the step (x east, y north), and the new
 * position goes to onImuPosition with score 1. PeakTracker's 50-slot rings expect about 50
 * accelerometer samples per second.
 */
public class PositionEngine {
    /**
     * Every ring array has this length and slot wraps at it.
     */
    private static final int SLOTS = 50;
    /**
     * The newest raw magnitudes are averaged over this many samples; during the first samples
     * count limits the average to the ones already filled.
     */
    private static final int SMOOTHING = 5;
    private static final float THRESHOLD = 1.0f;

    public interface PositionCallback {
        void onPosition(Position position);

        void onImuPosition(Position position, int score);
    }

    private PositionCallback callback;
    private PeakTracker tracker = new PeakTracker();
    // PeakTracker's rings: magnitude, azimuth, seconds since the base, step durations
    private float[] raw = new float[SLOTS];
    private float[] magnitudes = new float[SLOTS];
    private float[] headings = new float[SLOTS];
    private float[] times = new float[SLOTS];
    private float[] intervals = new float[SLOTS];
    /**
     * The same intervals as in intervals, truncated to whole milliseconds.
     */
    private int[] intervalsMs = new int[SLOTS];
    private float[] result = new float[4];
    private float[] rotation = new float[9];
    private float[] orientation = new float[3];
    /**
     * Starts at -1 so the first sample is written to slot 0.
     */
    private int slot = -1;
    private int count = 0;
    private float heading = 0f;
    /**
     * -1 means that no accelerometer sample has arrived yet, which gives the first sample an
     * interval of 0.
     */
    private long lastTimestamp = -1;
    /**
     * The nanosecond time that times[] counts from: set by the first sample, and while running
     * reset to the newest sample time whenever a server context arrives.
     */
    private long baseTimestamp = -1;

    /**
     * Starts true, so contexts reset the IMU position even if start() is never called.
     */
    private boolean running = true;
    private Position base = null;
    private double x;
    private double y;
    private float distance = 0f;

    public PositionEngine(Application application, PositionCallback callback) {
        this.callback = callback;
    }

    /**
     * The context's position is reported; while the engine runs, the IMU position also restarts
     * from it.
     */
    public void onContext(DeviceContext context) {
        Position position = context.getPosition();
        // A context without a position changes nothing and reports nothing.
        if (position == null) {
            return;
        }
        if (running) {
            base = position;
            x = position.getLatitude();
            y = position.getLongitude();
            distance = 0f;
            // If no accelerometer sample has arrived yet, this copies -1 and the next sample then
            // sets the base itself.
            baseTimestamp = lastTimestamp;
        }
        callback.onPosition(position);
    }

    public void processSamples(Sample[] samples) {
        for (Sample sample : samples) {
            // The azimuth is orientation[0] in radians; it stays in heading and is recorded for
            // every accelerometer sample until the next rotation vector arrives.
            if (sample.type == Sensor.TYPE_ROTATION_VECTOR) {
                SensorManager.getRotationMatrixFromVector(rotation, sample.values);
                SensorManager.getOrientation(rotation, orientation);
                heading = orientation[0];
            } else if (sample.type == Sensor.TYPE_ACCELEROMETER) {
                addAcceleration(sample);
            }
        }
    }

    private void addAcceleration(Sample sample) {
        float[] v = sample.values;
        // Nanoseconds since the previous accelerometer sample, or 0 for the very first one.
        long interval = lastTimestamp < 0 ? 0 : sample.timestamp - lastTimestamp;
        lastTimestamp = sample.timestamp;
        if (baseTimestamp < 0) {
            baseTimestamp = sample.timestamp;
        }
        // Moves the write position around the ring, so slot 49 is followed by slot 0.
        slot = (slot + 1) % SLOTS;
        // count goes 1, 2, 3, 4, 5 and then stays at 5, so the first sample's average is over
        // itself alone.
        count = Math.min(count + 1, SMOOTHING);
        // Converts the magnitude to units of g: a phone at rest reads about 9.81 m/s², which gives
        // about 1.0.
        raw[slot] = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]) / SensorManager.GRAVITY_EARTH;
        float sum = 0f;
        for (int i = 0; i < count; i++) {
            // Adding SLOTS before the modulo keeps the index non-negative: at slot 2, i = 4 reads
            // slot 48.
            sum += raw[(slot - i + SLOTS) % SLOTS];
        }
        magnitudes[slot] = sum / count;
        headings[slot] = heading;
        // Seconds since the base, e.g. 1.5e9 ns after baseTimestamp gives 1.5.
        times[slot] = (sample.timestamp - baseTimestamp) / 1e9f;
        intervals[slot] = interval / 1e9f;
        // Integer division truncates: 19,999,999 ns becomes 19 ms.
        intervalsMs[slot] = (int) (interval / 1000000L);
        // Cleared before every call so a flag left over from the last step cannot report the same
        // step again; only a tracker that sets it to 1 triggers step.
        result[3] = 0f;
        // result: azimuth at the step, step length in metres, seconds since the base, new-step flag
        tracker.analyze(magnitudes, slot, 0, intervalsMs, headings, times, times, intervals, THRESHOLD, result);
        // Steps found before the first server context are dropped, because there is no position
        // yet to move.
        if (result[3] == 1f && base != null) {
            step(result[0], result[1], result[2]);
        }
    }

    /**
     * x grows with the sine and y with the cosine of the azimuth: azimuth 0 moves only y, and a
     * 0.7 m step at π/2 adds 0.7 to x.
     */
    private void step(float azimuth, float length, float seconds) {
        // Only onContext, and only while running, sets this back to 0, so getScore sums every step
        // since the last reset.
        distance += length;
        x += length * Math.sin(azimuth);
        y += length * Math.cos(azimuth);
        try {
            JSONObject json = new JSONObject();
            json.put("x", x);
            json.put("y", y);
            json.put("z", base.getAltitude());
            json.put("sigma", base.getSpeed());
            json.put("t", base.getAccuracy() + seconds);
            callback.onImuPosition(new PositionImpl(json), 1);
        } catch (JSONException e) {
            // A JSON failure drops only this report: x, y and distance have already moved, so the
            // next step still starts from the moved position.
            Log.e(getClass().getSimpleName(), "Could not build the IMU position", e);
        }
    }

    /**
     * Server contexts reach onPosition and reset the IMU position again.
     */
    public void start() {
        running = true;
    }

    /**
     * Server contexts are still reported, but the IMU position keeps moving from the last base.
     */
    public void stop() {
        running = false;
    }

    /**
     * The metres walked since the last server position.
     */
    public float getScore() {
        return distance;
    }
}
