/*
 * Tests the IMU step tracking, both through the running app and through PositionEngine directly,
 * using a sine on the accelerometer's z axis as a walk at a given steps-per-second rate and
 * amplitude. In the app test, a server position gives the base for the IMU marker, the developer
 * menu turns on the IMU view and trace logging, and the marker's movement and the trace files in
 * external storage are checked. The direct tests give the engine a belief position and 500
 * samples, optionally with a rotation vector, and count the IMU positions it reports to check the
 * rate, strength and heading rules. The DeveloperSettings flags are reset when the app test ends.
 */
package de.syralio.assist.signal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.view.Menu;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import de.syralio.assist.AppHost;
import de.syralio.assist.android.ui.activity.overlay.MapLayerController;
import de.syralio.assist.android.ui.support.DeveloperSettings;
import de.syralio.assist.data.Position;
import de.syralio.assist.demo.R;
import de.syralio.assist.io.net.rpc.result.DeviceContextImpl;
import de.syralio.assist.signal.motion.Sample;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImuFusionTest {

    /** Accelerometer magnitude in g of a walk at steps/s with the given amplitude, 50 Hz. */
    private static float walk(int i, double steps, double amplitude) {
        // Sample i is at i/50 s, so at 2 steps/s sin has a period of 25 samples, and the magnitude
        // swings by the amplitude times gravity.
        return (float) (SensorManager.GRAVITY_EARTH * (1 + amplitude * Math.sin(2 * Math.PI * steps * i / 50.0)));
    }

    private static Marker marker(AppHost host, String title) {
        // Finds the first map marker with that title, or null while none is on the map.
        for (Marker m : host.activity.getMapView().getMap().getMarkers()) {
            if (title.equals(m.getTitle())) return m;
        }
        return null;
    }

    @Test
    public void walkingMovesImuMarkerAndLogWritesTrace() throws Exception {
        ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.SENSOR_SERVICE));
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(acc);
        final AppHost host = new AppHost(new File("stubs/server/sample-site.json"), 0);
        DeveloperSettings dev = DeveloperSettings.getInstance();
        try {
            // a server position is the base the steps start from
            assertTrue(host.runUntil(() -> marker(host, MapLayerController.OWN_TITLE) != null, 15000));
            host.activity.onUnlocked();
            Menu menu = ((NavigationView) host.activity.findViewById(R.id.nav_view)).getMenu();
            host.activity.logClicked(menu.findItem(R.id.showIMU));
            host.activity.logClicked(menu.findItem(R.id.menu_enable_log));
            // Turning on the IMU view must register exactly one sensor listener, the one the
            // events are sent to.
            assertEquals(1, sensors.getListeners().size());

            long t = 1_000_000_000L;
            LatLng[] seen = new LatLng[2];
            for (int half = 0; half < 2; half++) {
                for (int i = 0; i < 250; i++) {
                    // Timestamps are in nanoseconds, so 20,000,000 apart is 50 Hz, the rate walk
                    // assumes.
                    t += 20_000_000L;
                    sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc).setTimestamp(t)
                            .setValues(new float[]{0, 0, walk(half * 250 + i, 2, 0.3)}).build(), acc);
                }
                Marker imu = marker(host, MapLayerController.IMU_TITLE);
                assertNotNull(imu);
                seen[half] = imu.getPosition();
            }
            // no rotation vector: heading north, the marker moves north by about 10 steps
            double north = (seen[1].latitude - seen[0].latitude) * 111_195;
            assertTrue("moved " + north + " m", north > 2 && north < 8);
            assertEquals(seen[0].longitude, seen[1].longitude, 1e-7);

            // Clicking the log item a second time stops tracing, which writes the trace file and
            // shows the toast read below.
            host.activity.logClicked(menu.findItem(R.id.menu_enable_log));
            File[] traces = new File(Environment.getExternalStorageDirectory(), "Data").listFiles();
            assertEquals(1, traces.length);
            assertTrue(traces[0].getName().endsWith("imu"));
            List<String> lines = Files.readAllLines(traces[0].toPath());
            // Every line must be two numbers joined by a semicolon.
            assertTrue(lines.size() >= 15 && lines.size() <= 21);
            for (String line : lines) {
                assertTrue(line, line.matches("-?[0-9.E-]+;-?[0-9.E-]+"));
            }
            Matcher size = Pattern.compile("size ([0-9.]+)kb").matcher(ShadowToast.getTextOfLatestToast());
            assertTrue(size.find());
            // the toast carries stopTracing's value: the metres walked since the base
            assertTrue(Float.parseFloat(size.group(1)) > north);
            // a second trace (in the next second, so in a file of its own) starts empty
            Thread.sleep(1100);
            host.activity.logClicked(menu.findItem(R.id.menu_enable_log));
            host.activity.logClicked(menu.findItem(R.id.menu_enable_log));
            traces = new File(Environment.getExternalStorageDirectory(), "Data").listFiles();
            assertEquals(2, traces.length);
            // The two files' lines add up to the first file's count, so the second trace is empty.
            assertEquals(lines.size(), Files.readAllLines(traces[0].toPath()).size() + Files.readAllLines(traces[1].toPath()).size());

            // after the log the own marker still follows the server
            LatLng[] own = {marker(host, MapLayerController.OWN_TITLE).getPosition()};
            int[] moves = {0};
            // The own marker must change position at least three times within the wait, so it is
            // still being driven by server updates.
            assertTrue(host.runUntil(() -> {
                LatLng now = marker(host, MapLayerController.OWN_TITLE).getPosition();
                moves[0] += now.equals(own[0]) ? 0 : 1;
                own[0] = now;
                return moves[0] >= 3;
            }, 3000));
        } finally {
            host.stop();
            // The developer flags are a singleton shared with other tests, so all four are cleared
            // even on failure.
            dev.developerMode = dev.showImu = dev.enableLog = dev.enableFusion = false;
        }
    }

    /** PositionEngine as LocationHub builds it; its PeakTracker decides which oscillations are steps. */
    @Test
    public void stepRules() throws Exception {
        // 10 s at 2 steps/s, 0.3 g: every step but the first two (the tracker needs two windows)
        assertEquals(18, steps(2, 0.3, false).size(), 1);
        // 1.1 to 5 steps/s are counted; a step needs 10 samples (0.2 s) since the last one,
        // so 6/s counts every other oscillation
        assertEquals(9, steps(1.1, 0.3, false).size(), 1);
        assertEquals(48, steps(5, 0.3, false).size(), 1);
        assertEquals(29, steps(6, 0.3, false).size(), 1);
        // standing, too weak (0.05 g), too slow (0.5 steps/s): no steps
        assertEquals(0, steps(0, 0.3, false).size());
        assertEquals(0, steps(2, 0.05, false).size());
        assertEquals(0, steps(0.5, 0.3, false).size());
        // heading east from the rotation vector: x grows, y stays at the base's 4
        List<Position> east = steps(2, 0.3, true);
        Position last = east.get(east.size() - 1);
        assertTrue(last.getLatitude() > 3 + 5);
        assertEquals(4, last.getLongitude(), 1e-3);
    }

    private List<Position> steps(double rate, double amplitude, boolean east) throws Exception {
        final List<Position> out = new ArrayList<>();
        // Positions from the server are ignored; only IMU positions are collected, and each must
        // come with a score of 1.
        PositionEngine engine = new PositionEngine(RuntimeEnvironment.getApplication(), new PositionEngine.PositionCallback() {
            public void onPosition(Position position) {
            }

            public void onImuPosition(Position position, int score) {
                assertEquals(1, score);
                out.add(position);
            }
        });
        // The belief with x 3 and y 4 is the base that steps are counted from.
        engine.onContext(new DeviceContextImpl(new JSONObject(
                "{\"status\":0,\"belief\":{\"position\":{\"x\":3,\"y\":4,\"z\":1,\"sigma\":0.5,\"t\":100}}}")));
        // A rotation vector with z = sin(-π/4) is a turn of -90° about the vertical axis, which
        // the engine takes as facing east.
        float q = (float) Math.sin(-Math.PI / 4);
        for (int i = 0; i < 500; i++) {
            // 500 samples 20 ms apart cover 10 s, so at 2 steps/s the walk has 20 oscillations.
            long t = 1_000_000_000L + i * 20_000_000L;
            Sample acc = new Sample(Sensor.TYPE_ACCELEROMETER, t, new float[]{0, 0, walk(i, rate, amplitude)});
            // For the east case each accelerometer sample arrives together with a rotation sample
            // of the same timestamp, rotation first.
            engine.processSamples(east ? new Sample[]{new Sample(Sensor.TYPE_ROTATION_VECTOR, t, new float[]{0, 0, q}), acc}
                    : new Sample[]{acc});
        }
        return out;
    }
}
