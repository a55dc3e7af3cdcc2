package de.syralio.assist.io.audio;

/**
 * A custom audio factory that LocatingService.createAudioListener may hand to the signal; the
 * service hands none.
 */
public interface AudioFactory {
}
