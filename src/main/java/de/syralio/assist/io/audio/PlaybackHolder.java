/*
 * Ties one AudioSignalImpl to the ChirpParams it currently plays. setParams regenerates and loads
 * the chirp only when the parameters change, and that load releases the old track. run then plays
 * with whatever listener and repeat count were set last. A parameter change clears the listener,
 * so setPositionListener must be called again after it.
 */
package de.syralio.assist.io.audio;

import android.media.AudioTrack;

import de.syralio.assist.data.ChirpParams;

/**
 * Holds the player, the chirp parameters it plays and the position listener of the next plays.
 */
public class PlaybackHolder {

    private final AudioSignalImpl player;
    private ChirpParams params;
    private AudioTrack.OnPlaybackPositionUpdateListener listener;

    public PlaybackHolder(AudioSignalImpl player, ChirpParams params) {
        this.player = player;
        setParams(params);
    }

    /**
     * New parameters load their chirp (ChirpWaveform, minFreq to maxFreq over duration) and their
     * amplitude into the player and drop the listener. Null and equal parameters keep the current
     * signal.
     */
    public void setParams(ChirpParams params) {
        // isEqual compares against the current params, which are still null on the first call from
        // the constructor.
        if (params == null || params.isEqual(this.params)) {
            return;
        }
        this.params = params;
        listener = null;
        player.amplitude = params.getAmplitude();
        player.load(ChirpWaveform.generateChirp(params.getMinFreq(), params.getMaxFreq(),
                params.getDuration(), params.getDuration(), player.frequency, 0));
    }

    public void run() {
        player.play(listener);
    }

    public void stop() {
        player.stop();
    }

    /**
     * Plays after the first one; -1 repeats until stopped.
     */
    public void setRepeatCount(int count) {
        // Writes straight into the player, so it also changes the loop count of later plays
        // started elsewhere on the same player.
        player.loopCount = count;
    }

    public void setPositionListener(AudioTrack.OnPlaybackPositionUpdateListener listener) {
        this.listener = listener;
    }

    public AudioSignalImpl getPlayer() {
        return player;
    }

}
