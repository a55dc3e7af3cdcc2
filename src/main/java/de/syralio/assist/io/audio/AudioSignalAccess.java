/*
 * Static getters and setters that let code outside the io.audio package read and write
 * AudioSignalImpl's package-private fields, one pair per field. x, y, z and w have only getters,
 * so the chirp shape cannot be changed through this class. The other fields can be set freely with
 * no range checks. Every method dereferences the given signal, so a null argument throws
 * NullPointerException.
 */
package de.syralio.assist.io.audio;

/**
 * Reads and writes AudioSignalImpl's package-private fields for parcel code in other packages,
 * in field order: x, y, z, w, amplitude, frequency, enabled, loopCount, label, delay, active, gain.
 */
public class AudioSignalAccess {

    public static double getX(AudioSignalImpl signal) {
        return signal.x;
    }

    public static double getY(AudioSignalImpl signal) {
        return signal.y;
    }

    public static double getZ(AudioSignalImpl signal) {
        return signal.z;
    }

    public static double getW(AudioSignalImpl signal) {
        return signal.w;
    }

    public static double getAmplitude(AudioSignalImpl signal) {
        return signal.amplitude;
    }

    /**
     * Takes effect on the next AudioSignalImpl.play, which passes amplitude to the track volume; a
     * track that is already playing keeps its volume.
     */
    public static void setAmplitude(AudioSignalImpl signal, double value) {
        signal.amplitude = value;
    }

    public static int getFrequency(AudioSignalImpl signal) {
        return signal.frequency;
    }

    /**
     * A new rate does not by itself rebuild an existing track. play rewrites the track only when
     * the padded length max(samples.length, delay * frequency) differs from frames.
     */
    public static void setFrequency(AudioSignalImpl signal, int value) {
        signal.frequency = value;
    }

    public static boolean isEnabled(AudioSignalImpl signal) {
        return signal.enabled;
    }

    public static void setEnabled(AudioSignalImpl signal, boolean value) {
        signal.enabled = value;
    }

    public static int getLoopCount(AudioSignalImpl signal) {
        return signal.loopCount;
    }

    public static void setLoopCount(AudioSignalImpl signal, int value) {
        signal.loopCount = value;
    }

    public static String getLabel(AudioSignalImpl signal) {
        return signal.label;
    }

    public static void setLabel(AudioSignalImpl signal, String value) {
        signal.label = value;
    }

    public static double getDelay(AudioSignalImpl signal) {
        return signal.delay;
    }

    public static void setDelay(AudioSignalImpl signal, double value) {
        signal.delay = value;
    }

    public static boolean isActive(AudioSignalImpl signal) {
        return signal.active;
    }

    public static void setActive(AudioSignalImpl signal, boolean value) {
        signal.active = value;
    }

    public static int getGain(AudioSignalImpl signal) {
        return signal.gain;
    }

    public static void setGain(AudioSignalImpl signal, int value) {
        signal.gain = value;
    }

}
