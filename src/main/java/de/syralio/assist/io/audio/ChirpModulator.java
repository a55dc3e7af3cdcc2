/*
 * Turns a bit string into 16-bit samples. modulate stores maxFreqDiff as duration, configures the
 * ramps and renders a phase track in cycles with renderEnvelope. It then takes sin(2π·phase) of
 * that track and fades the first and last ten cycles in and out. ToneGenerator supplies the phase
 * of a steady tone, rampIn shapes the frequency bump at each bit change, and rampOut shapes the
 * amplitude fades. Bits must be set and configure called before renderEnvelope.
 */
package de.syralio.assist.io.audio;

/**
 * Produces a phase-modulated tone for a bit string: each change between consecutive bits
 * shifts the phase by half a cycle through a smooth frequency ramp.
 */
public class ChirpModulator {

    private double samplingFreq;
    private double symbolLength;
    private double rampTime;
    private double fadeEnd;
    private double duration;
    private char[] bits;
    private ToneGenerator tone;
    private CubicSegment rampIn;
    private CubicSegment rampOut;

    public void configure(double sampleFreq, double symbolLen, double rampLen) {
        samplingFreq = sampleFreq;
        symbolLength = symbolLen;
        rampTime = rampLen;
        // This is the peak frequency of a bump. The rising half adds Δ·dt/2 cycles, with Δ=f/(2R)
        // and dt=R/f, which gives 1/4; rising and falling together give half a cycle.
        fadeEnd = samplingFreq + samplingFreq / (2 * rampTime);

        rampIn = new CubicSegment();
        rampIn.setEndpoints(samplingFreq, fadeEnd);
        rampOut = new CubicSegment();

        tone = new ToneGenerator();

    }


    double[] renderEnvelope(double samplingRate) {
        // The value stored as samplingFreq is both the tone frequency and the rate that turns the
        // rampTime and symbolLength counts into seconds.
        double rampTimeSec = rampTime / samplingFreq;
        double measTime = 10.0 / samplingFreq;  // overhead at start and end of signal
        double symbolTime = symbolLength / samplingFreq;

        // Room for a ten-cycle lead and tail plus every symbol; an empty bit string fails at
        // bits[0].
        double[] env = new double[(int) Math.ceil((measTime * 2 + bits.length * symbolLength / samplingFreq)*samplingRate)];
        double ts = 1.0 / samplingRate;     // sampled time

        // A leading '0' starts half a cycle out of phase with a leading '1'.
        double firstFreqDiff = bits[0] == '0' ? 0.5 : 0;

        tone.reset(0 * ts, firstFreqDiff, samplingFreq);

        int calcBits = 0;

        // The first transition window opens rampTime before the first symbol ends, so each bump is
        // centered on a symbol boundary.
        double lastSymbolStart = measTime + (symbolLength - rampTime) / samplingFreq;

        while (calcBits * ts < lastSymbolStart) {
            env[calcBits] = tone.phaseAt(calcBits * ts);
            calcBits++;
        }
        for (int n = 1; n < bits.length; ++n) {
            double currentSymbolStart = lastSymbolStart + (n - 1) * symbolTime;
            double currentSymbolPreEnd = currentSymbolStart + rampTimeSec * 2;

            // Equal bits need no shift, so the steady tone runs through the window.
            if (bits[n] == bits[n - 1]) {
                while (calcBits * ts < currentSymbolPreEnd) {
                    env[calcBits] = tone.phaseAt(calcBits * ts);
                    calcBits++;
                }
            } else {
                // bit changed:
                rampIn.setOffset(tone.phaseAt(currentSymbolStart));

                // The endpoints are reset each time because the falling half below reverses them.
                rampIn.setEndpoints(samplingFreq, fadeEnd);
                rampIn.setInterval(currentSymbolStart, currentSymbolStart + rampTimeSec);

                while (calcBits * ts < currentSymbolStart + rampTimeSec) {
                    env[calcBits] = rampIn.integrate(calcBits * ts);
                    calcBits++;
                }

                // The falling half starts from the phase reached at the end of the rising half.
                rampIn.setOffset(rampIn.integrate(currentSymbolStart + rampTimeSec));

                rampIn.setEndpoints(fadeEnd, samplingFreq);
                rampIn.setInterval(currentSymbolStart + rampTimeSec, currentSymbolPreEnd);


                while (calcBits * ts < currentSymbolPreEnd) {
                    env[calcBits] = rampIn.integrate(calcBits * ts);
                    calcBits++;
                }

                // The steady tone restarts at the integrated phase, so the track stays continuous
                // after the shift.
                tone.reset(currentSymbolPreEnd, rampIn.integrate(currentSymbolPreEnd), samplingFreq);
            }

            double currentSymbolEnd = currentSymbolPreEnd + symbolTime - 2 * rampTimeSec;

            while (calcBits * ts < currentSymbolEnd) {
                env[calcBits] = tone.phaseAt(calcBits * ts);
                calcBits++;
            }

        }

        // Fills the tail after the last symbol with the steady tone.
        while (calcBits < env.length){
            env[calcBits] = tone.phaseAt(calcBits * ts);
            calcBits++;
        }

        return env;
    }


    public short[] modulate(int sampleFreq, double samplingRate, int symbolLen, int rampLen, double maxFreqDiff, String bits) {
        setDuration(maxFreqDiff);
        setBits(bits);
        configure(samplingRate, symbolLen, rampLen);
        double[] env = renderEnvelope(sampleFreq);
        double ts = 1.0 / sampleFreq;
        short[] mod = new short[env.length];
        for (int nn = 0; nn < mod.length; nn++) {
            // Scaled a little below Short.MAX_VALUE.
            mod[nn] = (short) Math.round(32111.66 * Math.sin(2 * Math.PI * env[nn]));
        }

        // The fade lasts as long as the ten-cycle lead in renderEnvelope.
        double rampDuration = 10.0 / samplingRate;
        int start = (int) Math.ceil(rampDuration * sampleFreq);

        rampOut.setInterval(0, rampDuration);
        rampOut.setOffset(0);
        rampOut.setEndpoints(0, 1);
        for (int n = 0; n < start; ++n) {
            // The compound *= narrows the product back to short.
            mod[n] *= rampOut.evaluate(n * ts);
        }
        rampOut.setInterval(rampDuration + this.bits.length * symbolLength / samplingRate, 2 * rampDuration + this.bits.length * symbolLength / samplingRate);
        rampOut.setEndpoints(1, 0);
        for (int n = mod.length - start - 1; n < mod.length; ++n) {
            mod[n] = (short)(mod[n]*rampOut.evaluate(n * ts));
        }
        return mod;
    }


    public void setBits(String bits) {
        this.bits = bits.toCharArray();
    }

    /**
     * Holds the maxFreqDiff of the last modulate call; rendering does not read it.
     */
    public void setDuration(double duration) {
        this.duration = duration;
    }

    public double getDuration(){return this.duration;}


}
