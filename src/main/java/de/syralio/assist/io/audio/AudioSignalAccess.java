package de.syralio.assist.io.audio;

/**
 * Reads and writes AudioSignalImpl's package-private fields for parcel code in other packages,
 * in field order: x, y, z, w, amplitude (doubles 1-5), frequency (int 1), enabled (flag 1),
 * loopCount (int 2), label (text), delay (double 6), active (flag 2), gain (int 3).
 */
public class AudioSignalAccess {

    public static double getFirstDouble(AudioSignalImpl signal) {
        return signal.x;
    }

    public static double getSecondDouble(AudioSignalImpl signal) {
        return signal.y;
    }

    public static double getThirdDouble(AudioSignalImpl signal) {
        return signal.z;
    }

    public static double getFourthDouble(AudioSignalImpl signal) {
        return signal.w;
    }

    public static double getFifthDouble(AudioSignalImpl signal) {
        return signal.amplitude;
    }

    public static void setFifthDouble(AudioSignalImpl signal, double value) {
        signal.amplitude = value;
    }

    public static int getFirstInt(AudioSignalImpl signal) {
        return signal.frequency;
    }

    public static void setFirstInt(AudioSignalImpl signal, int value) {
        signal.frequency = value;
    }

    public static boolean isFirstFlag(AudioSignalImpl signal) {
        return signal.enabled;
    }

    public static void setFirstFlag(AudioSignalImpl signal, boolean value) {
        signal.enabled = value;
    }

    public static int getSecondInt(AudioSignalImpl signal) {
        return signal.loopCount;
    }

    public static void setSecondInt(AudioSignalImpl signal, int value) {
        signal.loopCount = value;
    }

    public static String getText(AudioSignalImpl signal) {
        return signal.label;
    }

    public static void setText(AudioSignalImpl signal, String value) {
        signal.label = value;
    }

    public static double getSixthDouble(AudioSignalImpl signal) {
        return signal.delay;
    }

    public static void setSixthDouble(AudioSignalImpl signal, double value) {
        signal.delay = value;
    }

    public static boolean isSecondFlag(AudioSignalImpl signal) {
        return signal.active;
    }

    public static void setSecondFlag(AudioSignalImpl signal, boolean value) {
        signal.active = value;
    }

    public static int getThirdInt(AudioSignalImpl signal) {
        return signal.gain;
    }

    public static void setThirdInt(AudioSignalImpl signal, int value) {
        signal.gain = value;
    }

}
