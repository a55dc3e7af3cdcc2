/*
 * Applies a float volume to an AudioManager stream, given a Context and a flag.
 */
package de.syralio.assist.io.device;

import android.content.Context;
import android.media.AudioManager;

public interface VolumeApplier {
    void apply(float volume, AudioManager audioManager, int streamType, Context context, boolean cheatOnVolume0);
}
