/*
 * Reacts to wired headset plugging by installing a listener on a HeadsetReceiver. Below Android M,
 * the listener toggles the music stream mute through AudioManager. From M on, it sends
 * HEADSET_PLUGGED or HEADSET_UNPLUGGED to the locating service through the given connection.
 */
package de.syralio.assist.io.device;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import de.syralio.assist.LocatingService;
import de.syralio.assist.LocatingServiceConnection;

public class HeadsetMuteController {
    private AudioManager audioManager;
    private HeadsetReceiver headsetReceiver;

    public HeadsetMuteController(Application application, final LocatingServiceConnection connection) {
        audioManager = (AudioManager) application.getSystemService(Context.AUDIO_SERVICE);
        headsetReceiver = new HeadsetReceiver(application);
        // Replaces the receiver's default toast listener for headset events.
        headsetReceiver.setHeadsetListener(new HeadsetReceiver.HeadsetListener() {
            @Override
            public void onPlugged() {
                // below M mute the music stream directly, from M on let the service handle it
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                    audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    connection.sendAction(LocatingService.Command.HEADSET_PLUGGED);
            }

            @Override
            public void onUnplugged() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                    audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    connection.sendAction(LocatingService.Command.HEADSET_UNPLUGGED);
            }
        });
        // Registering replays the current sticky headset state, so the matching branch runs once
        // right away.
        headsetReceiver.register();
    }
}
