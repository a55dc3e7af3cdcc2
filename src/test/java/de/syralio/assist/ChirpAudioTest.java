/*
 * Checks the chirp the locating service plays through AudioTrack, using Robolectric's audio
 * shadows to capture every PCM buffer written. Before each test a listener stores the track and
 * its samples; playing() reads the newest track's state, and crossings() counts sign changes to
 * estimate a frequency. The audio tests build an AppHost, wait on these observations with runUntil
 * and stop the host in finally. The last test instead sends a Configuration through a Bundle and a
 * Parcel.
 */
package de.syralio.assist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Parcel;
import android.widget.TextView;

import de.syralio.assist.demo.R;
import de.syralio.assist.io.audio.AudioSignalAccess;
import de.syralio.assist.io.audio.AudioSignalImpl;
import de.syralio.assist.io.audio.Chirp;
import de.syralio.assist.io.audio.ChirpWaveform;
import de.syralio.assist.standin.LocatingServer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

/** The service plays the server's chirp after a login or on a stored cookie, a plugged headset mutes it, the config parcel. */
@RunWith(RobolectricTestRunner.class)
public class ChirpAudioTest {

    static final File SITE = new File("stubs/server/sample-site.json");
    /**
     * Filled by the audio listener and read by the test's polls; copy-on-write lists let both
     * sides use them without locking. Entries pair by index: written[i] went to tracks[i].
     */
    final List<AudioTrack> tracks = new CopyOnWriteArrayList<>();
    final List<short[]> written = new CopyOnWriteArrayList<>();

    @Before
    public void recordTracks() {
        ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> {
            // The listener gets raw bytes, and each two little-endian bytes make one 16-bit
            // sample, so a 4410-byte buffer gives 2205 samples.
            short[] s = new short[pcm.length / 2];
            ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
            tracks.add(track);
            written.add(s);
        });
    }

    /**
     * True only when some buffer was written and the track of the newest one is in
     * PLAYSTATE_PLAYING; earlier tracks are ignored.
     */
    boolean playing() {
        return !tracks.isEmpty() && tracks.get(tracks.size() - 1).getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
    }

    /**
     * Counts sign changes between neighbouring samples in [from, to). A sine of f Hz sampled at
     * 44100 Hz crosses zero about 2·f·n/44100 times in n samples.
     */
    static int crossings(short[] s, int from, int to) {
        int n = 0;
        for (int i = from + 1; i < to; i++) {
            if ((s[i - 1] < 0) != (s[i] < 0)) n++;
        }
        return n;
    }

    @Test
    public void loginPlaysServerChirpAndShowsItsParams() throws Exception {
        AppHost host = new AppHost(SITE, 0);
        try {
            TextView muted = host.activity.findViewById(R.id.muted_text);
            assertTrue(host.runUntil(() -> playing() && muted.getText().length() > 0, 15000));
            // One write only, so the 1 s repeat does not come from writing the buffer again.
            assertEquals(1, written.size());
            short[] s = written.get(0);
            // 18 -> 20 kHz over 0.05 s (2205 samples), padded with silence to the 1 s repeat
            assertEquals(44100, s.length);
            // The window 100–700 centres on sample 400, about 0.00907 s into the 0.05 s sweep. The
            // frequency there is about 18000 + 2000·0.181 ≈ 18364 Hz, which gives about 500
            // crossings in 600 samples, with a tolerance of 4.
            assertEquals(2 * 18364 * 600 / 44100.0, crossings(s, 100, 700), 4);
            // Centre 1805 is 0.0409 s in, about 19637 Hz, so the sweep rises as it should.
            assertEquals(2 * 19637 * 600 / 44100.0, crossings(s, 1505, 2105), 4);
            for (int i = 2205; i < s.length; i++) assertEquals(0, s[i]);
            assertEquals("18000.0 20000.0 0.05 0.8",
                    ((TextView) host.activity.findViewById(R.id.params_text)).getText().toString());
            assertEquals("false", muted.getText().toString());
            assertEquals("0.3 s", ((TextView) host.activity.findViewById(R.id.poll_text)).getText().toString());
            // the parameters' amplitude is the track's volume
            assertEquals(0.8f, (float) ReflectionHelpers.getField(tracks.get(0), "mLeftVolume"), 1e-6f);
            // the system destroys the service: its chirp stops
            host.service.onDestroy();
            assertFalse(playing());
        } finally {
            host.stop();
        }
    }

    @Test
    public void startWithAStoredCookieTheServerKnowsPlaysItsChirp() throws Exception {
        LocatingServer server = LocatingServer.start(0, SITE);
        String cookie = ((JSONObject) org.a.a.b.a(server.getUrl(), org.a.a.e.a.VERSION_2, null)
                .b("login", new JSONObject())).getString("userId");
        // Committed before the host starts so that the service finds the cookie at start-up; the
        // last check shows no second login replaced it.
        RuntimeEnvironment.getApplication().getSharedPreferences("pref", 0).edit().putString("Cookie", cookie).commit();
        AppHost host = new AppHost(server);
        try {
            assertTrue(host.runUntil(() -> playing() && host.text(R.id.status_text).contains("Connected"), 15000));
            // The first 2205 samples, 0.05 s at 44100 Hz, equal generateChirp's output for the
            // same sweep, sample for sample.
            assertArrayEquals(ChirpWaveform.generateChirp(18000, 20000, 0.05, 0.05, 44100, 0), Arrays.copyOf(written.get(0), 2205));
            assertTrue(host.runUntil(() -> host.text(R.id.params_text).equals("18000.0 20000.0 0.05 0.8"), 3000));
            assertEquals(cookie, host.app.getSharedPreferences("pref", 0).getString("Cookie", null)); // no new login
        } finally {
            host.stop();
        }
    }

    @Test
    public void headsetMutesChirpAndRouteFollowsLocating() throws Exception {
        AudioManager audio = (AudioManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.AUDIO_SERVICE);
        AppHost host = new AppHost(SITE, 0);
        try {
            // Starting locating has already turned the speakerphone on and requested transient,
            // duck-allowing audio focus; the request is kept so its listener can be compared at
            // the end.
            assertTrue(audio.isSpeakerphoneOn());
            ShadowAudioManager.AudioFocusRequest focus = shadowOf(audio).getLastAudioFocusRequest();
            assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, focus.durationHint);
            assertTrue(host.runUntil(this::playing, 15000));
            // A sticky ACTION_HEADSET_PLUG with state 1 reports a plugged headset; state 0 below
            // reports it unplugged.
            host.app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
            assertTrue(host.runUntil(() -> !playing() && host.text(R.id.muted_text).equals("true"), 5000));
            host.run(2500); // longer than the 2 s check interval: stays silent
            assertFalse(playing());
            host.app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
            assertTrue(host.runUntil(() -> playing() && host.text(R.id.muted_text).equals("false"), 5000));
            // Unmuting plays the track again without a second write.
            assertEquals(1, written.size());
            host.activity.getLocatingController().stop(); // as the start/stop switch does
            assertTrue(host.runUntil(() -> !playing(), 5000));
            // Stopping locating undoes the set-up: the speakerphone goes off, and focus is
            // released with the same listener that requested it.
            assertFalse(audio.isSpeakerphoneOn());
            assertSame(focus.listener, shadowOf(audio).getLastAbandonedAudioFocusListener());
        } finally {
            host.stop();
        }
    }

    @Test
    public void configurationSurvivesParcelToService() throws Exception {
        Configuration c = new Configuration("http://localhost:8383", "cookie1");
        AudioSignalImpl r = (AudioSignalImpl) c.getRecorder();
        r.setModulated(true);
        r.setModulatedChirp(2000, 18000, 20000, 0.7, 18000, 360, 36, 500, "1011");
        AudioSignalAccess.setLoopCount(r, 2);
        AudioSignalAccess.setGain(r, 5);
        c.location = new Chirp(1.5, 2.5, 3.5, 99L);
        // Without marshalling, Parceler hands back the very instance, so this line checks no
        // fields; the Bundle round trip below does.
        assertSame(c, Parcels.unwrap(Parcels.wrap(c)));

        // The configuration is put in a Bundle and written through a real Parcel, the way an extra
        // reaches the service.
        Bundle out = new Bundle();
        out.putParcelable("Config", Parcels.wrap(c));
        Parcel p = Parcel.obtain();
        p.writeBundle(out);
        p.setDataPosition(0);
        Bundle in = p.readBundle();
        // Needed so that getParcelable can resolve the Parceler wrapper class when the bundle is
        // read back.
        in.setClassLoader(Configuration.class.getClassLoader());
        Configuration d = Parcels.unwrap(in.getParcelable("Config"));
        assertEquals("http://localhost:8383", d.getServerUrl());
        assertEquals("cookie1", d.getCookie());
        assertEquals(44100, AudioSignalAccess.getFrequency((AudioSignalImpl) d.getRecorder()));
        // Comparing the marshalled bytes covers everything set above (the modulated chirp, loop
        // count, gain and location) without a getter for each.
        assertArrayEquals(marshall(c), marshall(d));
    }

    /**
     * Writes a Configuration's Parceler wrapper into a fresh Parcel and returns the raw bytes for
     * comparison.
     */
    static byte[] marshall(Configuration c) {
        Parcel p = Parcel.obtain();
        Parcels.wrap(c).writeToParcel(p, 0);
        return p.marshall();
    }
}
