package de.syralio.assist.io.audio;

/**
 * Builds one 16-bit chirp: a linear frequency sweep with Gaussian fades at both ends, followed by
 * zero samples up to the requested length.
 */
public class ChirpWaveform {

    /**
     * Generates linear frequency chirp audio samples with a Gaussian envelope at start and end.
     *
     * The chirp occupies the first {@code sweepTime * sampleFreq} samples. If {@code fillTime} is
     * longer than {@code sweepTime}, silence is appended after the chirp so that the waveform
     * lasts {@code fillTime}.
     *
     * @param f1         start frequency (Hz)
     * @param f2         end frequency (Hz)
     * @param sweepTime  chirp duration (sec)
     * @param fillTime   total duration (sec)
     * @param sampleFreq sampling frequency (Hz)
     * @param minLength  minimum length for returned array, if the actual length is shorter, zeros
     *                   will be appended
     */
    public static short[] generateChirp(double f1, double f2, double sweepTime, double fillTime, int sampleFreq, int minLength) {

        // Chirp sample count, truncated. For example, 44100 Hz * 0.05 s = 2205 samples.
        int nst = (int) (sampleFreq * sweepTime);
        double fillDur = fillTime - sweepTime;
        if (fillDur < 0) {
            fillDur = 0;
        }
        double k = (f2 - f1) / sweepTime;
        double t = 0;
        double phase = 0;
        // Samples past the chirp keep Java's default of 0. For example, sweep 0.05 s, fill 0.1 s
        // at 44100 Hz gives 2205 + 2205 = 4410 samples, unless minLength is larger.
        short[] chirp = new short[Math.max((int) (fillDur * sampleFreq) + nst, minLength)];
        // Gaussian envelope, applied during the first and the last 100 samples
        double g = 1;
        for (int ii = 0; ii < nst; ++ii) {
            t = ii / (double) sampleFreq;
            // phase of the linear chirp at time t
            phase = 2 * Math.PI * (f1 + k * 0.5 * t) * t;
            if (ii < 100) {
                // Fade-in with its centre at sample 99.5 and sigma 19.9 samples. At ii = 0, g =
                // exp(-12.5), about 4e-6. Between the fades g keeps its value from ii = 99, about
                // 0.9997.
                g = Math.exp(-0.5 * (Math.pow((ii - 99.5) / (99.5 * 0.2), 2)));
            }
            // Mirror fade-out over the last 99 samples. If nst < 200 both windows overlap and the
            // fade-out value wins.
            if (ii > nst - 100){
                g = Math.exp(-0.5 * (Math.pow((ii - (nst - 99.5)) / (99.5 * 0.2), 2)));
            }
            double b = Math.sin(phase)*g;
            // |b| <= 1, so the product stays within the short range.
            chirp[ii] = (short) Math.round(b * Short.MAX_VALUE);
        }

        return chirp;
    }

}
