/*
 * Exercises AudioSignalManager the way the service wires it, capturing every PCM buffer that a
 * shadow AudioTrack is given and every status the manager reports. The Before method registers an
 * audio data listener that turns each written byte buffer into 16-bit samples and records it with
 * its track, so a test can check the waveform, its length and whether the last track is playing.
 * Tests cover modulated and plain chirp parameters, the repeating playback thread that
 * startRepeating and release manage, and the path through a local LocatingServer when the check
 * interval is zero. Since playback runs on its own thread, results are read from thread-safe lists
 * and waited for with await.
 */
package de.syralio.assist.io.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioTrack;
import android.os.Looper;

import de.syralio.assist.Configuration;
import de.syralio.assist.data.ChirpParams;
import de.syralio.assist.standin.LocatingServer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The branches of AudioSignalManager.setParams / scheduleCheck / handleSingle, built as the service builds it. */
@RunWith(RobolectricTestRunner.class)
public class AudioSignalManagerTest {

    final Context app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write lists, because the audio listener and the status callback run on the playback
     * thread while the test reads them.
     */
    final List<AudioTrack> tracks = new CopyOnWriteArrayList<>();
    final List<short[]> written = new CopyOnWriteArrayList<>();
    final List<Integer> statuses = new CopyOnWriteArrayList<>();

    @Before
    public void recordTracks() {
        ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> {
            // Each buffer is little-endian 16-bit PCM, so a byte array of length n holds n/2
            // samples.
            short[] s = new short[pcm.length / 2];
            ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
            tracks.add(track);
            written.add(s);
        });
    }

    /**
     * Builds parameters for an 18 to 20 kHz chirp lasting 0.05 s; with no modulation the JSON has
     * mode 0, otherwise mode 1 plus the given modulationParams.
     */
    static ChirpParams params(double checkInterval, String modulation) throws Exception {
        return new ChirpParams(new JSONObject("{startFrequency:18000,endFrequency:20000,duration:0.05,amplitude:0.8,"
                + "freqDiff:2000,minFreq:18000,maxFreq:20000,checkInterval:" + checkInterval
                + (modulation == null ? ",mode:0}" : ",mode:1,modulationParams:" + modulation + "}")));
    }

    AudioSignalManager manager(Configuration config, ChirpParams p) {
        // The null argument is left as the service leaves it here, and each reported status is
        // appended to statuses.
        return new AudioSignalManager(config, null, app, statuses::add, p);
    }

    boolean playing() {
        // Looks only at the most recently written track, which is the one playing the current
        // parameters.
        return tracks.get(tracks.size() - 1).getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
    }

    /**
     * Polls for up to 250 rounds, idling the main looper and sleeping 20 ms each time, which is
     * about 5 s, and then checks the condition once more.
     */
    static boolean await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 250 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return condition.call();
    }

    @Test
    public void modulatedChirpFlipsPhaseAtBitChangesAndEqualParamsKeepIt() throws Exception {
        String modulation = "{samplingRate:18000,symbolLength:360,rampLength:36,maxFreqDiff:500,bits:'1011'}";
        ChirpParams p = params(0.5, modulation);
        Configuration config = new Configuration("http://localhost:1", "");
        AudioSignalManager m = manager(config, p);
        m.setParams(p);
        assertEquals(1, written.size());
        short[] s = written.get(0);
        assertEquals(22050, s.length); // padded to the 0.5 s check interval
        // 18 kHz carrier, symbols of 360 periods (882 samples) after a 10-period lead-in:
        // '1' in phase with the carrier, '0' half a cycle off
        for (int n = 0; n < 4; n++) {
            // Midpoint of symbol n in samples: for n = 0, (10 + 180) / 18000 s times 44100 gives
            // 465.5, truncated to 465.
            int mid = (int) ((10 + (n + 0.5) * 360) / 18000.0 * 44100);
            double corr = 0;
            // Correlating 600 samples around that midpoint with the carrier gives about +1 when
            // the symbol is in phase and about -1 when it is inverted, once divided by the
            // normaliser.
            for (int i = mid - 300; i < mid + 300; i++) {
                corr += s[i] * Math.sin(2 * Math.PI * 18000 * i / 44100.0);
            }
            assertEquals("symbol " + n, "1011".charAt(n) == '1' ? 1 : -1, corr / (300 * 32111.66), 0.05);
        }
        // New but equal parameters must not write another buffer, and the track that is already
        // looping keeps playing.
        m.setParams(params(0.5, modulation));
        assertEquals(1, written.size());
        assertTrue(playing());
        assertEquals(-1, ((AudioSignalImpl) config.getRecorder()).loopCount);
        m.release();
    }

    @Test
    public void eachLoopStartLeavesExactlyOneLoop() throws Exception {
        ChirpParams p = params(2.0, null);
        AudioSignalManager m = manager(new Configuration("http://localhost:1", ""), p);
        List<Thread> loops = new ArrayList<>();
        for (int i = 0; i < 5; i++) { // as a burst of equal params does
            // Each call replaces playbackThread, and that thread is read back after every call, so
            // the list holds all five loops that were started.
            m.startRepeating(2.0);
            loops.add(ReflectionHelpers.getField(m, "playbackThread"));
        }
        // The four loops that were replaced must end within a second each, and only the last one
        // stays alive until release.
        for (Thread old : loops.subList(0, 4)) {
            old.join(1000);
            assertFalse(old.isAlive());
        }
        assertTrue(loops.get(4).isAlive());
        m.release();
        loops.get(4).join(1000);
        assertFalse(loops.get(4).isAlive());
    }

    @Test
    public void releaseEndsTheLoopBeforeItDropsThePlayback() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        for (int i = 0; i < 20; i++) {
            AudioSignalManager m = manager(new Configuration("http://localhost:1", ""), params(0.5, null));
            // An interval of 0 keeps the loop writing all the time, so release always lands while
            // it is busy.
            m.startRepeating(0); // plays again at once, all the time
            Thread loop = ReflectionHelpers.getField(m, "playbackThread");
            // Any exception thrown on the loop thread is collected instead of lost, and after all
            // 20 rounds the list must be empty.
            loop.setUncaughtExceptionHandler((thread, e) -> crashes.add(e));
            Thread.sleep(5);
            m.release();
            loop.join(1000);
            assertFalse(loop.isAlive());
        }
        assertTrue(crashes.toString(), crashes.isEmpty());
    }

    @Test
    public void serverParamsWithCheckIntervalZeroPlayTheSingleChirp() throws Exception {
        JSONObject site = new JSONObject(new String(Files.readAllBytes(new File("stubs/server/sample-site.json").toPath()), "UTF-8"));
        // The site data is copied with a check interval of 0 and a singleChirp block, then served
        // from a temporary file by a server on a free port.
        site.getJSONObject("chirpParams").put("checkInterval", 0);
        site.put("singleChirp", new JSONObject("{count:2,interval:0.4,waitMs:0}"));
        File data = File.createTempFile("site", ".json");
        data.deleteOnExit();
        Files.write(data.toPath(), site.toString().getBytes("UTF-8"));
        LocatingServer server = LocatingServer.start(0, data);
        try {
            // The userId from this login is used as the cookie, so the server knows the session.
            String cookie = ((JSONObject) org.a.a.b.a(server.getUrl(), org.a.a.e.a.VERSION_2, app)
                    .b("login", new JSONObject())).getString("userId");
            Configuration config = new Configuration(server.getUrl(), cookie);
            AudioSignalManager m = manager(config, null);
            m.restart(); // getParams (check interval 0) -> getSingleChirp
            assertTrue(await(() -> !written.isEmpty() && playing()));
            short[] s = written.get(0);
            // 0.4 s between chirps at 44100 Hz gives 17640 samples, and the first 2205 samples,
            // 0.05 s, must equal the generated chirp.
            assertEquals(17640, s.length); // 0.4 s apart
            assertArrayEquals(ChirpWaveform.generateChirp(18000, 20000, 0.05, 0.05, 44100, 0), Arrays.copyOf(s, 2205));
            assertEquals(1, ((AudioSignalImpl) config.getRecorder()).loopCount); // 2 chirps
            m.release();
            assertTrue(statuses.isEmpty());

            // an unknown session: status 2 reaches the mute listener
            ChirpParams p = params(0, null);
            // Here the cookie names no session, so the request the manager makes makes it report
            // status 2.
            AudioSignalManager unknown = manager(new Configuration(server.getUrl(), "nobody"), p);
            unknown.setParams(p);
            assertTrue(await(() -> statuses.contains(2)));
            unknown.release();
        } finally {
            server.stop();
        }
    }
}
