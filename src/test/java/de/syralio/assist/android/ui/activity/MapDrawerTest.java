/*
 * Exercises MapActivity's navigation drawer on the sample site: the layer switches, the dead-zone,
 * auto-rotate and fusion switches, the icon-tap unlock of developer mode, developer-only actions,
 * the zoom dialog, and saving and restoring these flags. DeveloperSettings and AppState are
 * process-wide, so after each test the host is stopped and resetSettings() copies a new
 * DeveloperSettings' public fields back and clears imuEnabled. Drawer items are triggered through
 * the menu by tap(), which then runs the app 30 ms, and checked() demands that menu item and
 * switch agree before returning the state. Private fields are read by reflection through get().
 */
package de.syralio.assist.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SwitchCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import de.syralio.assist.AppHost;
import de.syralio.assist.AppState;
import de.syralio.assist.android.ui.activity.overlay.MapLayerController;
import de.syralio.assist.android.ui.activity.overlay.PreferencesStore;
import de.syralio.assist.android.ui.support.DeveloperSettings;
import de.syralio.assist.demo.R;
import de.syralio.assist.io.audio.AudioConfig;
import de.syralio.assist.io.event.EventBuilder;
import de.syralio.assist.io.event.ServiceEvent;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** The drawer of MapActivity (MenuController), the developer mode, the zoom dialog and the saved flags. */
@RunWith(RobolectricTestRunner.class)
public class MapDrawerTest {

    private AppHost host;
    /**
     * The navigation view's menu of the current activity, refetched by every start().
     */
    private Menu drawer;
    private GoogleMap map;

    /** DeveloperSettings is one per process: back to its defaults, as a new process starts. */
    static void resetSettings() throws Exception {
        // Copies only public fields, so any non-public state of the shared instance is left as it
        // is.
        for (Field field : DeveloperSettings.class.getFields()) {
            field.set(DeveloperSettings.getInstance(), field.get(new DeveloperSettings()));
        }
        AppState.getInstance().imuEnabled = false;
    }

    @After
    public void stop() throws Exception {
        if (host != null) {
            host.stop();
        }
        // Runs even without a host, since the preferences test changes the shared settings
        // directly.
        resetSettings();
    }

    private void start() throws Exception {
        host = new AppHost(new File("stubs/server/sample-site.json"), 0);
        // Drawer and map are refetched because each start builds a new activity.
        drawer = host.activity.navigationView.getMenu();
        map = host.activity.mapView.getMap();
    }

    /** Taps a drawer item as the user does (its android:onClick, then the activity). */
    private void tap(int id) {
        // performIdentifierAction returns false when no item with this id handles it, so a wrong
        // id fails here instead of doing nothing.
        assertTrue(drawer.performIdentifierAction(id, 0));
        // 30 ms lets posted UI work finish before the caller reads state.
        host.run(30);
    }

    /** The item's check, which its switch must show too. */
    private boolean checked(int id) {
        MenuItem item = drawer.findItem(id);
        // The switch is the first child of the item's action view; a mismatch with the item's
        // check fails the calling test here.
        assertEquals(item.isChecked(), ((SwitchCompat) ((ViewGroup) item.getActionView()).getChildAt(0)).isChecked());
        return item.isChecked();
    }

    private Marker marker(String title) {
        for (Marker marker : map.getMarkers()) {
            if (title.equals(marker.getTitle())) {
                return marker;
            }
        }
        return null;
    }

    private boolean losShown() {
        // Index 0 is the trajectory, so only the remaining polylines count; any visible one means
        // line of sight is shown.
        for (Polyline line : map.getPolylines().subList(1, map.getPolylines().size())) {
            if (line.isVisible()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void layerTogglesSwitchTheirLayerAndFlag() throws Exception {
        start();
        // The map image, a visible line-of-sight line and receiver R1 must all exist before their
        // switches are tried.
        assertTrue(host.runUntil(() -> map.getGroundOverlays().size() == 1 && losShown() && marker("R1") != null, 15000));
        final DeveloperSettings settings = DeveloperSettings.getInstance();
        // ids, flags and layers are parallel arrays: entry i of each belongs to the same switch,
        // so reordering one alone pairs the wrong checks.
        int[] ids = {R.id.mapVisibilty, R.id.losVisibilty, R.id.showReceivers, R.id.showTrajectory, R.id.showUncertainty};
        Callable<?>[] flags = {() -> settings.mapVisibility, () -> settings.losVisibility, () -> settings.showReceivers,
                () -> settings.showTrajectory, () -> settings.showUncertainty};
        Callable<?>[] layers = {() -> map.getGroundOverlays().get(0).isVisible(), this::losShown,
                () -> marker("R1").isVisible(), () -> map.getPolylines().get(0).isVisible(),
                () -> ((Circle) get(host.activity.mapView, "uncertaintyCircle")).isVisible()};
        for (int i = 0; i < ids.length; i++) {
            // Each of these layers starts on, so the first tap turns it off and the second back
            // on, checked on the menu, the flag and the map each time.
            for (boolean on : new boolean[]{false, true}) {
                tap(ids[i]);
                String name = drawer.findItem(ids[i]).getTitle() + " " + on;
                assertEquals(name, on, checked(ids[i]));
                assertEquals(name, on, flags[i].call());
                assertEquals(name, on, layers[i].call());
            }
        }
    }

    @Test
    public void deadZoneAutoRotateAndFusionToggles() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added before start(), so enabling fusion later has a sensor to
        // register a listener for.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        start();
        assertTrue(host.runUntil(() -> marker(MapLayerController.OWN_TITLE) != null, 15000));
        // Private fusion controller, fetched once and read after each dead-zone tap.
        Object hub = get(host.activity, "fusionController");

        tap(R.id.disable_assist);
        assertTrue(checked(R.id.disable_assist) && DeveloperSettings.getInstance().disableAssist);
        assertEquals(false, get(hub, "engineEnabled"));
        // The dead-zone mark is a circle of radius 5 kept in the map view; turning the mode off
        // removes that same circle.
        Circle mark = (Circle) get(host.activity.mapView, "deadZoneMark");
        assertTrue(map.getCircles().contains(mark));
        assertEquals(5.0, mark.getRadius(), 0.0);
        assertEquals("Simulating dead zone of ASSIST", ShadowToast.getTextOfLatestToast());
        tap(R.id.disable_assist);
        assertEquals(true, get(hub, "engineEnabled"));
        assertFalse(map.getCircles().contains(mark));
        assertEquals("Restoring ASSIST", ShadowToast.getTextOfLatestToast());

        tap(R.id.auto_rotate);
        assertTrue(checked(R.id.auto_rotate) && DeveloperSettings.getInstance().autoRotate);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.activity.getRequestedOrientation());

        // Counted just before the tap, so the check is for one more listener, not a fixed total.
        int listeners = shadowOf(sensors).getListeners().size();
        tap(R.id.enable_fusion);
        assertTrue(checked(R.id.enable_fusion) && DeveloperSettings.getInstance().enableFusion);
        assertEquals(listeners + 1, shadowOf(sensors).getListeners().size());
    }

    private static Object get(Object owner, String name) throws Exception {
        // getDeclaredField searches only the owner's own class, so an inherited field throws
        // NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private void unlock() {
        View icon = host.activity.navigationView.getHeaderView(0).findViewById(R.id.nav_icon);
        // Eleven taps: the test below shows ten leave developer mode locked.
        for (int i = 0; i < 11; i++) {
            icon.performClick();
        }
    }

    private void volumeKey(int code) {
        // Only a key-down event is sent; it alone must change the volume once unlocked.
        host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    @Test
    public void iconTapsUnlockDeveloperModeForTheVolumeKeysAndItsSwitchOnlyLocks() throws Exception {
        start();
        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        // Starting at 3 leaves room for one step up and back down.
        audio.setStreamVolume(AudioConfig.streamType, 3, 0);
        int volume = 3;
        View icon = host.activity.navigationView.getHeaderView(0).findViewById(R.id.nav_icon);
        for (int i = 0; i < 10; i++) {
            icon.performClick();
        }
        assertFalse(host.activity.developerModeUnlocker.isUnlocked());
        volumeKey(KeyEvent.KEYCODE_VOLUME_UP);
        // While locked, volume up leaves the stream volume unchanged.
        assertEquals(volume, audio.getStreamVolume(AudioConfig.streamType));

        // The eleventh tap unlocks and switches developer mode on with a toast.
        icon.performClick();
        assertTrue(host.activity.developerModeUnlocker.isUnlocked() && DeveloperSettings.getInstance().developerMode);
        assertTrue(checked(R.id.developer_mode_switch));
        assertEquals("Congratulations. Developer mode unlocked", ShadowToast.getTextOfLatestToast());
        volumeKey(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(volume + 1, audio.getStreamVolume(AudioConfig.streamType));
        volumeKey(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(volume, audio.getStreamVolume(AudioConfig.streamType));

        // The switch can turn developer mode off and lock it, but tapping it again does not turn
        // it back on.
        tap(R.id.developer_mode_switch);
        assertFalse(checked(R.id.developer_mode_switch) || DeveloperSettings.getInstance().developerMode);
        assertFalse(host.activity.developerModeUnlocker.isUnlocked());
        tap(R.id.developer_mode_switch);
        assertFalse(checked(R.id.developer_mode_switch) || DeveloperSettings.getInstance().developerMode);
        assertEquals("Can not enable developer mode", ShadowToast.getTextOfLatestToast());
    }

    private void imuPosition() throws Exception {
        // The IMU position goes straight into the activity's onStatusEvent, not through the
        // service.
        host.activity.onStatusEvent(new EventBuilder().withType(ServiceEvent.EventType.IMU_POSITION)
                .withData(new JSONObject("{x: 4, y: 3, z: 1, sigma: 0.5}")));
        host.run(30);
    }

    @Test
    public void imuLogAndZoomNeedDeveloperMode() throws Exception {
        start();
        // A camera target must exist so the base zoom read later is meaningful.
        assertTrue(host.runUntil(() -> map.getCameraTarget() != null, 15000));
        String developerOnly = "This action requires to have\n  developer mode enabled";
        tap(R.id.showIMU);
        assertFalse(checked(R.id.showIMU) || DeveloperSettings.getInstance().showImu);
        assertEquals(developerOnly, ShadowToast.getTextOfLatestToast());
        // Cleared so the next check sees only the toast of its own tap.
        ShadowToast.reset();
        tap(R.id.menu_enable_log);
        assertFalse(checked(R.id.menu_enable_log) || DeveloperSettings.getInstance().enableLog);
        assertEquals(developerOnly, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        tap(R.id.nav_zoom);
        assertEquals(developerOnly, ShadowToast.getTextOfLatestToast());
        // Without developer mode the zoom action opens no dialog at all.
        assertNull(ShadowDialog.getLatestDialog());

        unlock();
        tap(R.id.showIMU);
        // After unlock the same tap switches the IMU layer on in settings and map view.
        assertTrue(checked(R.id.showIMU) && DeveloperSettings.getInstance().showImu && host.activity.mapView.imuShown);
        imuPosition();
        assertTrue(marker(MapLayerController.IMU_TITLE).isVisible());
        tap(R.id.showIMU);
        assertFalse(host.activity.mapView.imuShown);
        // Switching the IMU layer off removes its marker, not merely hides it.
        assertNull(marker(MapLayerController.IMU_TITLE));

        tap(R.id.menu_enable_log);
        // Enabling the log also starts fusion; disabling it stops fusion and toasts the size of
        // the written file.
        assertTrue(checked(R.id.menu_enable_log) && DeveloperSettings.getInstance().enableLog && host.activity.fusionRunning);
        tap(R.id.menu_enable_log);
        assertFalse(host.activity.fusionRunning);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Successfully created file with size "));

        float base = map.getCameraZoom();
        // Picker value v stores zoomLevel 1 << (v - 1) and sets the camera to base + v - 1: value
        // 3 gives level 4 and base + 2.
        for (int value = 1; value <= 4; value++) {
            tap(R.id.nav_zoom);
            MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
            ((NumberPicker) dialog.getCustomView().findViewById(R.id.zoom_picker)).setValue(value);
            dialog.getActionButton(DialogAction.POSITIVE).performClick();
            host.run(30);
            assertFalse(dialog.isShowing());
            assertEquals(1 << (value - 1), DeveloperSettings.getInstance().zoomLevel);
            assertEquals(base + value - 1, map.getCameraZoom(), 0.001f);
            // submitted unchanged, the dialog keeps the level
            tap(R.id.nav_zoom);
            ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
            // Confirmed without touching the picker, the level stays at the value just set.
            assertEquals(1 << (value - 1), DeveloperSettings.getInstance().zoomLevel);
        }
    }

    @Test
    public void flagsAreSavedOnDestroyAndRestoredAtTheNextStart() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        start();
        // Trajectory and receivers start on and auto-rotate and fusion off, so one tap flips each
        // from its default.
        tap(R.id.showTrajectory);
        tap(R.id.showReceivers);
        tap(R.id.auto_rotate);
        tap(R.id.enable_fusion);
        unlock();
        // Stopping saves the flags, the reset mimics a new process, and clearing toasts leaves
        // only the second start's toasts for the check below.
        host.stop();
        resetSettings();
        ShadowToast.reset();

        start();
        DeveloperSettings settings = DeveloperSettings.getInstance();
        // the restored fusion choice starts motion sensing
        assertTrue(settings.enableFusion && shadowOf(sensors).getListeners().size() == 1);
        // Restoring fusion as on must not show the disabling toast.
        assertFalse(ShadowToast.showedToast("Fusion disabled"));
        assertFalse(settings.showTrajectory || settings.showReceivers);
        assertTrue(settings.autoRotate && settings.developerMode && host.activity.developerModeUnlocker.isUnlocked());
        // The restored trajectory flag is applied to the map, not only to the settings.
        assertFalse(map.getPolylines().get(0).isVisible());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.activity.getRequestedOrientation());
        // the drawer shows them once opened, and opening it keeps the developer mode
        ((DrawerLayout) host.activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        host.run(30);
        assertFalse(checked(R.id.showTrajectory) || checked(R.id.showReceivers));
        // Line of sight was never toggled and must still show as checked after the restore.
        assertTrue(checked(R.id.auto_rotate) && checked(R.id.developer_mode_switch) && checked(R.id.losVisibilty));
        assertTrue(settings.developerMode && host.activity.developerModeUnlocker.isUnlocked());
    }

    @Test
    public void preferencesKeepEachFlagUnderItsOwnKeyAndTheLastThreeServers() throws Exception {
        // A plain activity, only built, owns the preferences PreferencesStore works on.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        DeveloperSettings settings = DeveloperSettings.getInstance();
        new PreferencesStore().open(activity).loadUiSettings();
        // Loading with nothing stored leaves the defaults: map shown, developer mode off.
        assertTrue(settings.mapVisibility && !settings.developerMode);
        String[] saved = {"mapVisibility", "losVisibility", "showReceivers", "showTrajectory", "showUncertainty",
                "showImu", "developerMode", "autoRotate", "enableFusion"};
        for (String name : saved) {
            Field flag = DeveloperSettings.class.getField(name);
            // Each saved flag is flipped from its default, so one saved under a wrong or shared
            // key would come back unequal.
            flag.set(settings, !flag.getBoolean(settings));
        }
        settings.zoomLevel = 8;
        new PreferencesStore().open(activity).saveUiSettings();
        resetSettings();
        new PreferencesStore().open(activity).loadUiSettings();
        for (String name : saved) {
            // Each reloaded flag must be the opposite of a new DeveloperSettings' default.
            assertEquals(name, !DeveloperSettings.class.getField(name).getBoolean(new DeveloperSettings()),
                    DeveloperSettings.class.getField(name).getBoolean(settings));
        }
        assertEquals(8, settings.zoomLevel);

        // The server list is stored as one string with a euro sign between entries; four entries
        // load back as four.
        activity.getPreferences(0).edit().putString("syralio_server_uris_key", "a\u20acb\u20acc\u20acd").commit();
        PreferencesStore servers = new PreferencesStore().open(activity);
        assertEquals(Arrays.asList("a", "b", "c", "d"), Arrays.asList(servers.loadServerUris()));
        // Saving a fifth entry drops the oldest, a, and keeps four; sorting makes the check
        // independent of stored order.
        servers.saveServerUri("e");
        String[] stored = new PreferencesStore().open(activity).loadServerUris();
        Arrays.sort(stored);
        assertEquals(Arrays.asList("b", "c", "d", "e"), Arrays.asList(stored));
    }
}
