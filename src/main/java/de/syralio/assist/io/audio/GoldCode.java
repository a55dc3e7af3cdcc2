/*
 * Plain holder for the parameters of a Gold code sequence. Its fields are package-private and have
 * no accessors, so only code in io.audio can read them.
 */
package de.syralio.assist.io.audio;

/**
 * A Gold code sequence: carrier frequency (Hz), length in chips, start phase, the seed of its
 * generator and a label.
 */
public class GoldCode {

    double frequency;
    int length;
    double phase;
    long seed;
    String label;

    public GoldCode(double frequency, int length, double phase, long seed, String label) {
        this.frequency = frequency;
        this.length = length;
        this.phase = phase;
        this.seed = seed;
        this.label = label;
    }

}
