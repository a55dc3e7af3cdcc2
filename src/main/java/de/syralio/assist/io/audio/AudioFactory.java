package de.syralio.assist.io.audio;

import android.media.AudioTrack;

/**
 * Creates the track a signal is played on: 16-bit mono PCM in static mode, holding
 * bufferSizeInBytes, so it can be looped.
 */
public interface AudioFactory {

    AudioTrack createTrack(int sampleRate, int bufferSizeInBytes);

}
