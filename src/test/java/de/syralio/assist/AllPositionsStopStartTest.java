/*
 * Drives the whole app under Robolectric through AppHost, against a LocatingServer loaded from a
 * site file, and checks what the screen shows. Each test builds its own host, and the @After
 * method tears it down and clears developer mode, because DeveloperSettings is a single shared
 * instance that would otherwise carry into the next test. The helpers find map markers by title,
 * open the all-positions dialog from the navigation menu and read its fields. secondSiteWith
 * writes an edited copy of the second site, so a test can add server options without touching the
 * shared file. Waits use real time and are bounded by runUntil timeouts.
 */
package de.syralio.assist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.graphics.Color;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import de.syralio.assist.android.ui.activity.MapActivity;
import de.syralio.assist.android.ui.activity.overlay.MapLayerController;
import de.syralio.assist.android.ui.activity.overlay.StatusPanel;
import de.syralio.assist.android.ui.support.DeveloperSettings;
import de.syralio.assist.demo.R;
import de.syralio.assist.io.event.EventBuilder;
import de.syralio.assist.io.event.ServiceEvent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The all-positions dialog of the developer mode, and stopping and starting the service. */
@RunWith(RobolectricTestRunner.class)
public class AllPositionsStopStartTest {

    private AppHost host;

    @After
    public void stop() {
        // Reset before host.stop(), so an exception there cannot leave developer mode on for later
        // tests.
        DeveloperSettings.getInstance().developerMode = false;
        // host is null when a test failed before it was built, for example while writing the site
        // file.
        if (host != null) {
            host.stop();
        }
    }

    /**
     * Returns null when no marker has that title, which the tests use to assert that a marker is
     * absent.
     */
    private Marker marker(String title) {
        for (Marker marker : host.activity.getMapView().getMap().getMarkers()) {
            if (title.equals(marker.getTitle())) {
                return marker;
            }
        }
        return null;
    }

    private MaterialDialog openAllPositions() {
        ((NavigationView) host.activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_admin_pw, 0);
        // Relies on the menu action having opened a dialog; if it opened none, this returns
        // whatever dialog was shown last, or null.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static String field(MaterialDialog dialog, int id) {
        return ((EditText) dialog.getCustomView().findViewById(id)).getText().toString();
    }

    /** The second site with the given keys added, in a folder of its own with its map image. */
    private static File secondSiteWith(String keys) throws Exception {
        File dir = Files.createTempDirectory("site").toFile();
        // The site JSON is edited as text: keys is inserted before every occurrence of
        // "connectionTimeout", so that key must appear in the second site. keys must be JSON
        // members, e.g. "password": "letmein" becomes "password": "letmein", "connectionTimeout".
        String site = new String(Files.readAllBytes(ServerJobsTest.SECOND.toPath()), "UTF-8");
        File data = new File(dir, "site.json");
        Files.write(data.toPath(), site.replace("\"connectionTimeout\"", keys + ", \"connectionTimeout\"").getBytes("UTF-8"));
        Files.copy(new File("stubs/server/sample-map.png").toPath(), new File(dir, "sample-map.png").toPath(), StandardCopyOption.REPLACE_EXISTING);
        return data;
    }

    @Test
    public void allPositionsShowsTheOtherDevicesUntilSwitchedOff() throws Exception {
        // the second site behind a password, which only the dialog's password opens
        File data = secondSiteWith("\"password\": \"letmein\"");
        // Set directly on the shared settings instead of tapping the drawer icon as AppStart does.
        DeveloperSettings.getInstance().developerMode = true;
        host = new AppHost(data, 0);
        host.run(1500);
        // Without the dialog's password the app shows no Connected status after 1.5 s.
        assertFalse(host.text(R.id.status_text).contains("Connected"));

        MaterialDialog dialog = openAllPositions();
        ((EditText) dialog.getCustomView().findViewById(R.id.password)).setText("letmein");
        ((EditText) dialog.getCustomView().findViewById(R.id.intervalText)).setText("2,5s"); // unreadable: 1.0
        ((SwitchCompat) dialog.getCustomView().findViewById(R.id.allPositionsSwitch)).setChecked(true);
        // The positive button submits the password, interval and switch together, so all three are
        // set first.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // Waits up to 8 s for the submit to lead to slot 7 being shown.
        assertTrue(host.runUntil(() -> host.text(R.id.slotID).equals("7"), 8000));

        // another device of the site, walking its path one step per getContext
        org.a.a.b other = org.a.a.b.a(host.server.getUrl(), org.a.a.e.a.VERSION_2, null);
        String cookie = ((JSONObject) other.b("login", new JSONObject().put("password", "letmein"))).getString("userId");
        other.b("getContext", new JSONObject().put("cookie", cookie));
        // Both conditions are checked together, so a device 9 marker at some other point does not
        // pass.
        assertTrue(host.runUntil(() -> marker("9") != null && ServerJobsTest.near(ServerJobsTest.site(27, 2), marker("9").getPosition()), 9000));
        // The icon keeps only a hue; rebuilding a fully saturated, full-value colour from it makes
        // hue 240 equal Color.BLUE exactly.
        assertEquals(Color.BLUE, Color.HSVToColor(new float[]{marker("9").getIcon().getHue(), 1, 1})); // colour of id 9
        assertNull(marker("7")); // this device's own slot has only the own marker
        other.b("getContext", new JSONObject().put("cookie", cookie));
        // The shorter wait shows that the marker keeps following device 9, not that it was just
        // placed once.
        assertTrue(host.runUntil(() -> ServerJobsTest.near(ServerJobsTest.site(24, 3), marker("9").getPosition()), 3000));
        GoogleMap map = host.activity.getMapView().getMap();
        int blue = 0;
        for (Circle circle : map.getCircles()) {
            // Counts circles filled blue with alpha 64 (about 25%) and centred on device 9's
            // marker; exactly one must exist.
            blue += circle.getFillColor() == Color.argb(64, 0, 0, 255) && circle.getCenter().equals(marker("9").getPosition()) ? 1 : 0;
        }
        assertEquals(1, blue);

        dialog = openAllPositions();
        // The reopened dialog shows the values the submit stored; the interval text given earlier
        // reads back as "1.0".
        assertEquals("letmein", field(dialog, R.id.password));
        assertEquals("1.0", field(dialog, R.id.intervalText));
        SwitchCompat all = dialog.getCustomView().findViewById(R.id.allPositionsSwitch);
        assertTrue(all.isChecked());
        all.setChecked(false);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // The marker is gone straight after the click, before the looper runs again.
        assertNull(marker("9"));
        assertEquals(1, map.getCircles().size()); // the own uncertainty circle
        other.b("getContext", new JSONObject().put("cookie", cookie));
        host.run(2500); // no more sends: device 9 is not shown at its new place
        // Passes if device 9 has no marker or one away from (27, 2), so redrawing device 9 at that
        // point fails the test.
        assertTrue(marker("9") == null || !ServerJobsTest.near(ServerJobsTest.site(27, 2), marker("9").getPosition()));
    }

    @Test
    public void allPositionsSubmitOfAConnectedSessionKeepsLocatingAndPolling() throws Exception {
        // the restart's logout is answered 5 s late, long after the new start's cookie check
        DeveloperSettings.getInstance().developerMode = true;
        host = new AppHost(secondSiteWith("\"holdMs\": {\"logout\": 5000}"), 0);
        // Waits for a live session on slot 7 with the own marker drawn, so the submit below hits a
        // connected session.
        assertTrue(host.runUntil(() -> host.text(R.id.slotID).equals("7") && marker(MapLayerController.OWN_TITLE) != null, 15000));
        // Recording starts before the submit so the fresh login's CONNECTION event is captured.
        List<ServiceEvent> events = host.recordEvents();
        MaterialDialog dialog = openAllPositions();
        ((SwitchCompat) dialog.getCustomView().findViewById(R.id.allPositionsSwitch)).setChecked(true);
        // submit lets the later run be shortened by the time already spent, making 5.5 s in total
        // from the submit, just past the 5 s logout hold; if more than 5.5 s were spent, run gets
        // a negative time and still does one 25 ms round.
        long submit = System.currentTimeMillis();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // a fresh login, not a session on the cookie that is being logged out
        assertTrue(host.runUntil(() -> RpcRulesTest.kinds(events, ServiceEvent.EventType.CONNECTION).contains("CONNECTION/0"), 3500));
        host.run(5500 - (System.currentTimeMillis() - submit)); // the old session has ended
        // From here on only events after the old session ended count toward the polls.
        events.clear();
        LatLng before = marker(MapLayerController.OWN_TITLE).getPosition();
        // Two allcontext polls plus a moved own marker show that polling and locating both
        // continue after the restart.
        assertTrue(host.runUntil(() -> polls(events) >= 2 && !before.equals(marker(MapLayerController.OWN_TITLE).getPosition()), 8000));
        assertTrue(host.text(R.id.status_text).contains("Connected"));
    }

    private static int polls(List<ServiceEvent> events) {
        // Counts events whose text is allcontext, whatever their type.
        int polls = 0;
        for (ServiceEvent event : events) {
            polls += "allcontext".equals(event.getText()) ? 1 : 0;
        }
        return polls;
    }

    @Test
    public void lateAnswerAfterAStopLeavesItStopped() throws Exception {
        // every getContext is answered a second late, so one is under way at the stop
        host = new AppHost(secondSiteWith("\"holdMs\": {\"getContext\": 1000}"), 0);
        // Connected plus a drawn own marker means getContext answers are already flowing before
        // the stop.
        assertTrue(host.runUntil(() -> host.text(R.id.status_text).contains("Connected") && marker(MapLayerController.OWN_TITLE) != null, 15000));
        List<ServiceEvent> events = host.recordEvents();
        ((Toolbar) host.activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_service_start_stop, 0);
        // Leaves time for the held getContext answer to arrive after the stop.
        host.run(2500); // its answer (the stop's logout ended the session: status 2) comes after the stop
        // Delivered straight to the activity, not through the service, so only the activity's
        // handling of a late event is tested.
        host.activity.onStatusEvent(new EventBuilder().withType(ServiceEvent.EventType.UNDEFINED).withCode(0)); // a late context
        host.run(100);
        assertEquals("Status: Stoped.", host.text(R.id.status_text));
        // Together with the status check this shows the late answer neither changed the status nor
        // started a new session.
        assertFalse(RpcRulesTest.kinds(events, ServiceEvent.EventType.CONNECTION).contains("CONNECTION/0")); // no new login
    }

    @Test
    public void connectedEventPostedBeforeAStopLeavesItStopped() throws Exception {
        host = new AppHost(new File("stubs/server/sample-site.json"), 0);
        assertTrue(host.runUntil(() -> host.text(R.id.status_text).contains("Connected"), 15000));
        // a context answer on the event thread while the main looper is paused: its write waits
        Thread answer = new Thread(() -> host.activity.onStatusEvent(
                new EventBuilder().withType(ServiceEvent.EventType.UNDEFINED).withCode(0)));
        answer.start();
        // join makes the event call finish before the stop is triggered, fixing the order the test
        // depends on.
        answer.join();
        ((Toolbar) host.activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_service_start_stop, 0);
        // 300 ms lets the queued work and the stop's effects run before the status is read.
        host.run(300);
        assertEquals("Status: Stoped.", host.text(R.id.status_text));
    }

    @Test
    public void stopLogsOutAndStartLogsInFromMenuAndSwitch() throws Exception {
        host = new AppHost(new File("stubs/server/sample-site.json"), 0);
        assertTrue(host.runUntil(() -> host.text(R.id.slotID).equals("1"), 15000));
        List<ServiceEvent> events = host.recordEvents();
        Menu options = ((Toolbar) host.activity.findViewById(R.id.toolbar)).getMenu();
        // The row holding the start switch is what the user taps; clicking it stops or starts the
        // service.
        View statusRow = (View) host.activity.findViewById(R.id.start_switch).getParent();
        SwitchCompat running = host.activity.findViewById(R.id.start_switch);
        // Round 0 stops from the menu and starts from the row, round 1 the other way round, so
        // each control is used in both directions.
        for (int round = 0; round < 2; round++) {
            // Cleared each round so the logout check sees only this round's events.
            events.clear();
            assertEquals("Stop Service", options.findItem(R.id.action_service_start_stop).getTitle().toString());
            if (round == 0) {
                options.performIdentifierAction(R.id.action_service_start_stop, 0);
            } else {
                statusRow.performClick();
            }
            // Exactly one LOGOUT/0 entry, and no other logout kind, may be recorded in this round.
            assertTrue(host.runUntil(() -> RpcRulesTest.kinds(events, ServiceEvent.EventType.LOGOUT).equals("[LOGOUT/0]"), 5000));
            host.run(300);
            assertEquals("Status: Stoped.", host.text(R.id.status_text));
            assertEquals("None", host.text(R.id.slotID));
            assertEquals("", host.text(R.id.params_text));
            // The own marker is kept on the map but hidden while stopped; this line would throw if
            // the marker were removed.
            assertFalse(running.isChecked() || marker(MapLayerController.OWN_TITLE).isVisible());
            assertEquals("Start Service", options.findItem(R.id.action_service_start_stop).getTitle().toString());

            if (round == 0) {
                statusRow.performClick();
            } else {
                options.performIdentifierAction(R.id.action_service_start_stop, 0);
            }
            // The switch shows the start at once, before the looper runs or any server answer
            // arrives.
            assertTrue(running.isChecked());
            assertTrue(host.runUntil(() -> host.text(R.id.status_text).contains("Connected") && host.text(R.id.slotID).equals("1")
                    && marker(MapLayerController.OWN_TITLE).isVisible(), 8000));
        }
    }

    @Test
    public void rotationHandsLocatingToTheNewScreen() throws Exception {
        host = new AppHost(new File("stubs/server/sample-site.json"), 0);
        assertTrue(host.runUntil(() -> host.text(R.id.status_text).contains("Connected"), 15000));
        Configuration turned = new Configuration(host.activity.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The landscape configuration makes Robolectric recreate the activity, so a new instance
        // is returned.
        MapActivity rotated = host.controller.configurationChange(turned).get();
        assertNotSame(host.activity, rotated);
        // the old screen's manager is shut down: one binding is left, the new screen's
        assertEquals(1, shadowOf(host.app).getBoundServiceConnections().size());
        // Read from the new screen, because host.activity still refers to the old one.
        TextView status = rotated.findViewById(R.id.status_text);
        assertTrue(host.runUntil(() -> status.getText().toString().contains("Connected"), 15000));
    }

    @Test
    public void panelWithoutServerTextShowsTheSlot() throws Exception {
        host = new AppHost(new File("stubs/server/sample-site.json"), 0);
        View server = host.activity.findViewById(R.id.server_text);
        ((ViewGroup) server.getParent()).removeView(server);
        new StatusPanel(host.activity).handleMessage(new EventBuilder().withType(ServiceEvent.EventType.DEVICE_SLOT_ID).withCode(3), host.activity);
        // A short run of the looper before the slot text is read.
        host.run(30);
        assertEquals("3", host.text(R.id.slotID));
    }
}
