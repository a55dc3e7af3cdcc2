package de.syralio.assist.io.audio;

/**
 * A signal a device sends. createAudio hands out the player that sends it.
 */
public interface Signal {

    /**
     * @param factory the custom audio processing, if any; the player plays on the AudioConfig.streamType
     *                stream
     */
    AudioSignalImpl createAudio(AudioFactory factory);

}
