/*
 * Switches the device speakerphone for playback, restores it later and holds transient audio
 * focus. enable may be called several times, but only the first call after a disable records the
 * prior speaker state. disable therefore restores what was set before routing began, not an
 * intermediate setting. release abandons the focus separately from disable, so both are needed to
 * undo enable.
 */
package de.syralio.assist.io.audio;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

/**
 * Routes the signal to the loudspeaker while locating runs and holds the audio focus for its
 * stream (AudioConfig.streamType), letting other apps duck.
 */
public class AudioRouter {

    /**
     * True between the first enable and the next disable. It keeps speakerBefore from being
     * overwritten by later enable calls.
     */
    private boolean routed = false;
    private boolean speakerBefore;
    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Focus changes are only logged; playback is neither paused nor lowered in response.
            Log.v(AudioRouter.class.getSimpleName(), "Audio focus change " + focusChange);
        }
    };

    /**
     * Turns the loudspeaker on or off and requests the focus. The speaker state found at the first
     * call is restored by disable.
     */
    public void enable(Context context, boolean speaker) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (!routed) {
            speakerBefore = audioManager.isSpeakerphoneOn();
            routed = true;
        }
        audioManager.setSpeakerphoneOn(speaker);
        audioManager.requestAudioFocus(focusListener, AudioConfig.streamType, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
    }

    public void disable(Context context) {
        if (routed) {
            ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(speakerBefore);
            routed = false;
        }
    }

    public void release(Context context) {
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(focusListener);
    }

}
