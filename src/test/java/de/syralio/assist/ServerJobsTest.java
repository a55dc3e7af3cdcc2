/*
 * Runs the app through AppHost against LocatingServer loaded with the second site file and checks
 * what reaches the map, the status views and stored preferences. Before each test the process-wide
 * DeveloperSettings is reset and the site JSON reread; after it, stop() tears down whatever host
 * was left, so tests do not pass state to one another. Helpers turn site metres into LatLng,
 * compare positions within 1e-7 degrees and find markers by title. Most tests call start(), which
 * waits for the own-position marker; others build their own host, server or service.
 */
package de.syralio.assist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v7.widget.Toolbar;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import de.syralio.assist.android.ui.activity.MapActivity;
import de.syralio.assist.android.ui.activity.overlay.MapLayerController;
import de.syralio.assist.android.ui.support.DeveloperSettings;
import de.syralio.assist.demo.R;
import de.syralio.assist.io.event.ServiceEvent;
import de.syralio.assist.standin.LocatingServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Connect, locate, receivers, extension and line of sight, on the second data file's site. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    /**
     * Resolved against the working directory of the test run; ServerDownTest also reads this file.
     */
    static final File SECOND = new File("stubs/server/second-site.json");
    /** metres per degree of latitude on GeoCalculator's sphere (radius 6378137 m) */
    static final double METRES = 6378137 * Math.PI / 180;

    /**
     * Null when a test built no host or stopped it itself, which lets stop() skip teardown.
     */
    private AppHost host;
    private GoogleMap map;
    /**
     * Events recorded from start() on, including those of login and the extension reply.
     */
    private List<ServiceEvent> events;
    /**
     * Parsed fresh for each test, so a test that edits it cannot affect another.
     */
    private JSONObject site;

    @Before
    public void freshSettings() throws Exception {
        // Copies every public field of a new DeveloperSettings into the shared instance, undoing
        // what an earlier test switched; non-public fields are not reached by getFields.
        for (Field field : DeveloperSettings.class.getFields()) {
            field.set(DeveloperSettings.getInstance(), field.get(new DeveloperSettings()));
        }
        site = second();
    }

    static JSONObject second() throws Exception {
        // Parsed anew on every call, so each caller may change its copy freely.
        return new JSONObject(new String(Files.readAllBytes(SECOND.toPath()), "UTF-8"));
    }

    @After
    public void stop() {
        if (host != null) {
            host.stop();
        }
    }

    private void start() throws Exception {
        host = new AppHost(SECOND, 0);
        // Recording starts before any waiting so that login and extension events are captured.
        events = host.recordEvents();
        map = host.activity.getMapView().getMap();
        // Up to 15 s for the own marker to appear, i.e. for the first position to be drawn.
        assertTrue(host.runUntil(() -> marker(MapLayerController.OWN_TITLE) != null, 15000));
    }

    /** Where x metres east and y metres north of the second site's origin lie. */
    static LatLng site(double x, double y) throws Exception {
        // North offsets divide by METRES; east offsets by METRES times cos(latitude), since a
        // degree of longitude shrinks with latitude. At 60° for example, 10 m east is 10 /
        // (111319.49 × 0.5) ≈ 0.0001797°.
        JSONObject origin = second().getJSONObject("installation").getJSONObject("origin");
        double lat = origin.getDouble("lat");
        return new LatLng(lat + y / METRES, origin.getDouble("lng") + x / (METRES * Math.cos(Math.toRadians(lat))));
    }

    static boolean near(LatLng a, LatLng b) {
        // 1e-7 degrees is about 1.1 cm of latitude (1e-7 × 111319 m), so only the same computed
        // point matches.
        return Math.abs(a.latitude - b.latitude) < 1e-7 && Math.abs(a.longitude - b.longitude) < 1e-7;
    }

    /**
     * First marker with exactly this title, or null; callers rely on null both to wait for a
     * marker and to assert one is gone.
     */
    Marker marker(String title) {
        for (Marker marker : map.getMarkers()) {
            if (title.equals(marker.getTitle())) {
                return marker;
            }
        }
        return null;
    }

    /**
     * Triggers the settings action on the toolbar menu and returns the newest AlertDialog
     * Robolectric recorded, taken to be the server dialog.
     */
    static AlertDialog openServerDialog(MapActivity activity) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_settings, 0);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void connectThroughTheServerDialog() throws Exception {
        host = new AppHost(new File("stubs/server/sample-site.json"), 0);
        // A second LocatingServer serves the second site, so a change of address shows up as a
        // change of slot, parameters and receivers.
        LocatingServer second = LocatingServer.start(0, SECOND);
        ActivityController<MapActivity> next = null;
        try {
            map = host.activity.getMapView().getMap();
            // Slot 1 and receiver R5 prove the sample site is logged in before the dialog opens.
            assertTrue(host.runUntil(() -> host.text(R.id.slotID).equals("1") && marker("R5") != null, 15000));
            AlertDialog dialog = openServerDialog(host.activity);
            TextView server = dialog.findViewById(R.id.server);
            TextView port = dialog.findViewById(R.id.serverPort);
            assertEquals(host.server.getUrl(), server.getText() + ":" + port.getText());
            // The neutral button fills in the default address, checked as joined text.
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            assertEquals("http://server.example:8383", server.getText() + ":" + port.getText());
            dialog.findViewById(R.id.deleteServer).performClick();
            dialog.findViewById(R.id.deletePort).performClick();
            // Both delete buttons empty their field, leaving only the colon of the join.
            assertEquals(":", server.getText() + ":" + port.getText());
            server.setText("http://127.0.0.1");
            port.setText("" + second.getPort());
            // Confirming closes the dialog; the reconnect to the second server is awaited next.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertFalse(dialog.isShowing());
            // logged in to the second site: its slot and chirp parameters
            assertTrue(host.runUntil(() -> host.text(R.id.slotID).equals("7") && host.text(R.id.status_text).contains("Connected")
                    && host.text(R.id.params_text).equals("17000.0 19500.0 0.04 0.6"), 10000));
            // The full URL, scheme and port included, is stored under ServerAddress in the pref
            // store.
            assertEquals(second.getUrl(), host.app.getSharedPreferences("pref", 0).getString("ServerAddress", null));
            // only the second site's receivers are left on the map
            assertTrue(host.runUntil(() -> marker("W4") != null, 5000));
            // The old site's receivers must be gone, not merely joined by the new ones.
            for (String name : new String[]{"R1", "R2", "R3", "R4", "R5"}) {
                assertNull(name, marker(name));
            }

            host.controller.pause().stop().destroy();
            // After destroy, the activity's own preferences hold the used URL, which the next
            // activity reads.
            assertTrue(host.activity.getPreferences(0).getString("syralio_server_uris_key", "").contains(second.getUrl()));
            next = Robolectric.buildActivity(MapActivity.class).setup();
            // 100 ms lets the new activity settle before its dialog opens.
            host.run(100);
            dialog = openServerDialog(next.get());
            AutoCompleteTextView offered = dialog.findViewById(R.id.server);
            port = dialog.findViewById(R.id.serverPort);
            // The new dialog is prefilled with the last used address.
            assertEquals(second.getUrl(), offered.getText() + ":" + port.getText());
            Set<Object> offers = new HashSet<>();
            // Collects every autocomplete suggestion; the saved host part without the port must be
            // among them.
            for (int i = 0; i < offered.getAdapter().getCount(); i++) {
                offers.add(offered.getAdapter().getItem(i));
            }
            assertTrue(offers.contains("http://127.0.0.1"));
            // no scheme: the default address (set without connecting, so no lookup leaves this machine)
            next.get().getLocatingController().setServerAddress("localhost");
            assertEquals("http://locating.example:8383", next.get().getLocatingController().getServerAddress());
            // a dotted host without a scheme gets one
            next.get().getLocatingController().setServerAddress("127.0.0.1:8383");
            assertEquals("http://127.0.0.1:8383", next.get().getLocatingController().getServerAddress());
        } finally {
            // next stays null if an assertion failed before it was built.
            if (next != null) {
                next.pause().stop().destroy();
            }
            host.service.onDestroy();
            host.server.stop();
            second.stop();
            // Teardown was done by hand above, so host is cleared to keep @After from stopping it
            // again.
            host = null;
        }
    }

    /** Whether the service's command thread still takes messages. */
    static boolean handlesCommands(LocatingService service) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        ((Handler) ReflectionHelpers.getField(service, "handler")).post(done::countDown);
        // The countdown is posted to the service's private handler through reflection; if that
        // handler's thread is blocked or dead, the latch is not released within 5 s and the result
        // is false.
        return done.await(5, TimeUnit.SECONDS);
    }

    @Test
    public void commandsOutOfOrderLeaveTheServiceTakingCommands() throws Exception {
        // restart and refresh before any start
        LocatingService fresh = Robolectric.buildService(LocatingService.class).create().get();
        Messenger messenger = new Messenger(fresh.onBind(new Intent()));
        for (LocatingService.Command command : new LocatingService.Command[]{LocatingService.Command.RESTART, LocatingService.Command.REFRESH}) {
            Message message = Message.obtain();
            // A command travels as its enum ordinal in arg1, so reordering the Command constants
            // changes what each message means.
            message.arg1 = command.ordinal();
            messenger.send(message);
        }
        // Probed after both messages, so a command that hangs or kills the handler thread makes
        // this false.
        assertTrue(handlesCommands(fresh));
        // The bare service is destroyed before start() builds the full host.
        fresh.onDestroy();
        // resume after a stop
        start();
        // Stop and resume are sent back to back, with no time for the stop to take effect first.
        host.activity.getLocatingController().sendCommand(LocatingService.Command.STOP_LOCATING);
        host.activity.getLocatingController().sendCommand(LocatingService.Command.RESUME_LOCATING);
        assertTrue(handlesCommands(host.service));
    }

    @Test
    public void unreadableParamsAreAskedForAgainWhileTheServiceTakesCommands() throws Exception {
        // a session the server knows, whose parameters the app cannot read
        JSONObject sample = new JSONObject(new String(Files.readAllBytes(new File("stubs/server/sample-site.json").toPath()), "UTF-8"));
        sample.put("chirpParams", new JSONObject("{mode:0}"));
        // A temporary copy keeps the shared sample file unchanged; deleteOnExit removes it when
        // the JVM ends.
        File data = File.createTempFile("site", ".json");
        data.deleteOnExit();
        Files.write(data.toPath(), sample.toString().getBytes("UTF-8"));
        LocatingServer server = LocatingServer.start(0, data);
        // The userId of the returned object is stored as the Cookie preference before the host
        // starts, so the app begins with that value.
        String cookie = ((JSONObject) org.a.a.b.a(server.getUrl(), org.a.a.e.a.VERSION_2, null)
                .b("login", new JSONObject())).getString("userId");
        RuntimeEnvironment.getApplication().getSharedPreferences("pref", 0).edit().putString("Cookie", cookie).commit();
        // This constructor takes the running server instead of a site file.
        host = new AppHost(server);
        // One second lets the app meet the unreadable parameters before the handler is probed.
        host.run(1000);
        assertTrue(handlesCommands(host.service));
    }

    @Test
    public void storedRequestTimeoutIsKeptAcrossStarts() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("pref", 0);
        prefs.edit().putLong("PollInterval", 1000).commit();
        start();
        host.stop();
        host = null;
        // Written before start and read after stop; an equal value shows neither start nor
        // teardown overwrote it.
        assertEquals(1000, prefs.getLong("PollInterval", 0));
    }

    @Test
    public void locateMovesOwnMarkerAndCircleAlongThePath() throws Exception {
        start();
        JSONArray path = site.getJSONArray("devices").getJSONObject(0).getJSONArray("path");
        Set<Integer> visited = new HashSet<>();
        Set<Double> radii = new HashSet<>();
        double radius = 0;
        // The loop's update step runs the app 50 ms, so 4 s gives about 80 samples.
        for (long end = System.currentTimeMillis() + 4000; System.currentTimeMillis() < end; host.run(50)) {
            LatLng own = marker(MapLayerController.OWN_TITLE).getPosition();
            int index = -1;
            // The own marker must match some path point every time; if points coincide the last
            // matching index is kept.
            for (int i = 0; i < path.length(); i++) {
                if (near(site(path.getJSONObject(i).getDouble("x"), path.getJSONObject(i).getDouble("y")), own)) {
                    index = i;
                }
            }
            assertTrue(own + " is on the path", index >= 0);
            visited.add(index);
            for (Circle circle : map.getCircles()) {
                // The uncertainty circle is picked out only by its fill, blue at alpha 64; its
                // centre must equal the marker's position exactly.
                if (circle.getFillColor() == Color.argb(64, 0, 0, 255)) {
                    assertEquals(own, circle.getCenter());
                    radius = circle.getRadius();
                    radii.add(radius);
                }
            }
        }
        // Four distinct points show the marker moves along the path, not just that it starts on
        // it.
        assertTrue(visited + " of " + path.length(), visited.size() >= 4);
        // the radius is the mean of the last five sigmas drawn (all above 1 m on this site)
        assertTrue(radii.size() >= 2 && radius >= 1.2 && radius <= 3.0);
    }

    @Test
    public void receiversAreMarkedAtTheirSitePositions() throws Exception {
        start();
        JSONObject receivers = site.getJSONObject("receivers");
        // W1 to W3 are read right after W4 appears; any still missing makes marker() return null
        // and the check throw.
        assertTrue(host.runUntil(() -> marker("W4") != null, 5000));
        for (String name : new String[]{"W1", "W2", "W3", "W4"}) {
            Marker marker = marker(name);
            JSONObject at = receivers.getJSONObject(name);
            assertTrue(name, near(site(at.getDouble("x"), at.getDouble("y")), marker.getPosition()) && marker.isVisible());
            assertEquals(R.mipmap.receiver, marker.getIcon().getResourceId());
        }
    }

    @Test
    public void extensionGivesOriginCameraAndMapImage() throws Exception {
        start();
        // A single ground overlay means the extension and the map image have both arrived.
        assertTrue(host.runUntil(() -> map.getGroundOverlays().size() == 1, 5000));
        JSONObject installation = site.getJSONObject("installation");
        boolean told = false;
        for (ServiceEvent event : events) {
            // The OR over all events accepts any EXTENSION event that names this installation.
            told |= event.getType() == ServiceEvent.EventType.EXTENSION
                    && event.getData().getJSONObject("installation").getString("name").equals(installation.getString("name"));
        }
        assertTrue(told);
        // The camera centres on site(0, 0), the origin; zoom and bearing are compared within
        // 0.001.
        assertTrue(near(site(0, 0), map.getCameraTarget()));
        assertEquals(19.0f, map.getCameraZoom(), 0.001f);
        assertEquals(30.0f, map.getCameraBearing(), 0.001f);
        GroundOverlay overlay = map.getGroundOverlays().get(0);
        Bitmap image = overlay.getImage().getBitmap();
        assertEquals(480, image.getWidth()); // sample-map.png, served by the stand-in
        assertEquals(320, image.getHeight());
        assertTrue(near(site(0, 0), overlay.getPosition()) && overlay.isVisible());
        assertEquals(30.0f, overlay.getBearing(), 0.001f);
        JSONObject scale = installation.getJSONObject("map").getJSONObject("scale"); // metres per pixel
        // Overlay size in metres is pixels times scale: a width scale of 0.05 m per pixel would
        // give 480 × 0.05 = 24 m.
        assertEquals(480 * scale.getDouble("width"), overlay.getWidth(), 0.01);
        assertEquals(320 * scale.getDouble("height"), overlay.getHeight(), 0.01);
    }

    @Test
    public void lineOfSightFollowsReceived() throws Exception {
        start();
        assertTrue(host.runUntil(() -> marker("W4") != null, 5000));
        host.activity.getLocatingController().pause();
        // With the controller paused, 800 ms lets pending updates land before the latest reception
        // is compared with the lines.
        host.run(800);
        JSONObject received = null;
        for (ServiceEvent event : events) {
            // Only the last LOS_RECEPTION data is kept; its keys are receiver names and its values
            // are compared with 0.5.
            if (event.getType() == ServiceEvent.EventType.LOS_RECEPTION) {
                received = event.getData();
            }
        }
        LatLng own = marker(MapLayerController.OWN_TITLE).getPosition();
        List<Polyline> lines = map.getPolylines().subList(1, map.getPolylines().size()); // 0 is the trajectory
        Set<Integer> colours = new HashSet<>();
        int shown = 0;
        for (Polyline line : lines) {
            shown += line.isVisible() ? 1 : 0;
        }
        // Exactly one visible line per receiver in that data.
        assertEquals(received.length(), shown);
        for (String name : new String[]{"W1", "W2", "W3", "W4"}) {
            if (received.has(name)) {
                Polyline drawn = null;
                for (Polyline line : lines) {
                    // A line belongs to a receiver when its first point is that receiver's marker;
                    // its second point must be the own marker.
                    if (line.isVisible() && line.getPoints().get(0).equals(marker(name).getPosition())) {
                        drawn = line;
                    }
                }
                assertEquals(own, drawn.getPoints().get(1));
                // Below 0.5 is green, everything else red, exactly 0.5 included.
                assertEquals(received.getDouble(name) < 0.5 ? Color.GREEN : Color.RED, drawn.getColor());
                colours.add(drawn.getColor());
            }
        }
        assertEquals(2, colours.size()); // every point of the path has a receiver on each side of 0.5
    }
}
