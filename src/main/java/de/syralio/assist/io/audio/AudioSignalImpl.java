/*
 * Holds one device's signal samples and plays them through a static-mode AudioTrack. load stores
 * new samples and drops the track. play pads the samples with silence up to delay seconds, builds
 * the track only when none exists or the padded length changed, then loops it. setChirp and
 * setModulatedChirp set the shape fields, and the latter also loads modulated samples, before both
 * start endless looping through playEvery. load, play, stop and isPlaying are synchronized on the
 * instance, so track and frames always change together.
 */
package de.syralio.assist.io.audio;

import android.media.AudioFormat;
import android.media.AudioTrack;

/**
 * The audio signal of a device and its player. x, y, z and w are the chirp's frequency difference,
 * minimum and maximum frequency (Hz) and period (s), label the bits of a modulated chirp. The
 * samples are padded with silence to the interval (delay, seconds), written to a static AudioTrack
 * as 16-bit mono PCM at frequency Hz and looped loopCount more times (-1 = endless). amplitude is
 * the track volume, enabled marks a modulated signal, active a started one; lastLoops and
 * lastLoopsDelay (ms) record the last play. gain only travels with the parcel.
 */
public class AudioSignalImpl implements Signal {

    double x;
    double y;
    double z;
    double w;
    double amplitude = 1;
    int frequency = 44100;
    boolean enabled;
    private int lastLoops;
    int loopCount;
    private int lastLoopsDelay;
    String label = "";
    double delay;
    boolean active;
    int gain;

    private short[] samples;
    private AudioTrack track;
    private int frames;

    public AudioSignalImpl() {
        this(0, 0, 0, 0);
    }

    public AudioSignalImpl(double x, double y, double z, double w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    @Override
    public AudioSignalImpl createAudio(AudioFactory factory) {
        // The signal is its own player, so the factory argument is ignored.
        return this;
    }

    public void setModulated(boolean modulated) {
        enabled = modulated;
    }

    /**
     * Plays the loaded chirp every seconds, endlessly.
     */
    public void setChirp(double freqDiff, double minFreq, double maxFreq, double seconds) {
        x = freqDiff;
        y = minFreq;
        z = maxFreq;
        w = seconds;
        // Only records the chirp fields; the samples already loaded are what plays. If none are
        // loaded, play returns without sound.
        playEvery(seconds);
    }

    /**
     * Loads the phase-modulated tone for bits (ChirpModulator) and plays it every seconds, endlessly.
     */
    public void setModulatedChirp(double freqDiff, double minFreq, double maxFreq, double seconds,
                                  double samplingRate, int symbolLength, int rampLength,
                                  double maxFreqDiff, String bits) {
        x = freqDiff;
        y = minFreq;
        z = maxFreq;
        w = seconds;
        label = bits;
        load(new ChirpModulator().modulate(frequency, samplingRate, symbolLength, rampLength, maxFreqDiff, bits));
        playEvery(seconds);
    }

    /**
     * Order matters: delay and loopCount must be set before play, because play reads both to size
     * the track and set its loop points.
     */
    private void playEvery(double seconds) {
        setInterval(seconds);
        loopCount = -1;
        play(null);
    }

    /**
     * Seconds from one start of the signal to the next; the next play pads the signal to it.
     */
    public void setInterval(double seconds) {
        delay = seconds;
    }

    /**
     * Replaces the signal. A track holding the old one is released, which stops it.
     */
    synchronized void load(short[] samples) {
        this.samples = samples;
        releaseTrack();
    }

    /**
     * Plays the signal from its start, loopCount more times. The listener gets a periodic
     * notification at the end of every period.
     */
    synchronized void play(AudioTrack.OnPlaybackPositionUpdateListener listener) {
        // The length in frames is the longer of the samples and one interval. For example, delay
        // 0.5 s at 44100 Hz gives 22050 frames, so a 4410-sample chirp is followed by 17640 silent
        // frames. With no samples or a zero length, play returns without touching an existing
        // track.
        int length = samples == null ? 0 : Math.max(samples.length, (int) (delay * frequency));
        if (length == 0) {
            return;
        }
        if (track == null || length != frames) {
            writeTrack(length);
        }
        // The track is stopped before reloadStaticData, which needs a stopped static track, so
        // every play restarts from frame 0.
        stop();
        track.reloadStaticData();
        track.setLoopPoints(0, frames, loopCount);
        track.setPlaybackPositionUpdateListener(listener);
        // A period of 0 turns off periodic notifications when no listener is given.
        track.setPositionNotificationPeriod(listener == null ? 0 : frames);
        track.setVolume((float) amplitude);
        track.play();
        active = true;
        lastLoops = loopCount;
        lastLoopsDelay = (int) (delay * 1000);
    }

    private void writeTrack(int length) {
        byte[] pcm = new byte[2 * length];
        // Writes each sample little-endian, low byte first, as 16-bit PCM expects. Bytes beyond
        // samples.length stay zero and form the silent padding.
        for (int i = 0; i < samples.length; i++) {
            pcm[2 * i] = (byte) samples[i];
            pcm[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        releaseTrack();
        track = new AudioTrack(AudioConfig.streamType, frequency, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, pcm.length, AudioTrack.MODE_STATIC);
        track.write(pcm, 0, pcm.length);
        frames = length;
    }

    private void releaseTrack() {
        if (track != null) {
            stop();
            track.release();
            track = null;
            frames = 0;
        }
    }

    public synchronized void stop() {
        if (track != null && track.getState() == AudioTrack.STATE_INITIALIZED) {
            track.stop();
        }
        active = false;
    }

    public synchronized boolean isPlaying() {
        return track != null && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
    }

    /**
     * The end of one period in frames.
     */
    public int getMarkerPosition() {
        return frames;
    }

}
