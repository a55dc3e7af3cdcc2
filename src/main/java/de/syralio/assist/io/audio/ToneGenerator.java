/*
 * Tracks the linear phase of a constant-frequency tone from one reset point.
 */
package de.syralio.assist.io.audio;

/**
 * A tone of constant frequency. Phases are in cycles.
 */
public class ToneGenerator {

    private double startTime;
    private double startPhase;
    private double frequency;

    /**
     * The tone has the given phase at time t (seconds) and runs on at freq (Hz).
     */
    public void reset(double t, double phase, double freq) {
        startTime = t;
        startPhase = phase;
        frequency = freq;
    }

    public double phaseAt(double t) {
        // For example, reset(1.0, 0.25, 100) gives phaseAt(1.01) = 0.25 + 100 * 0.01 = 1.25
        // cycles; the result is not wrapped into [0, 1).
        return startPhase + frequency * (t - startTime);
    }

}
