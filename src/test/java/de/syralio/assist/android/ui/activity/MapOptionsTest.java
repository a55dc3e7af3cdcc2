/*
 * Drives the map activity's options menu and navigation drawer in a Robolectric host backed by the
 * sample site data, and asserts the dialogs, toasts, notifications and started activities they
 * produce. Each test builds its own AppHost, and the After method stops whichever host is still
 * set and resets the settings shared with the drawer tests. The notification test tears its host
 * down itself and clears the field, so the After method only resets settings. Helpers register
 * fake apps with the shadow package manager, and tap returns the activity a drawer item started,
 * or null if none.
 */
package de.syralio.assist.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import de.syralio.assist.AppHost;
import de.syralio.assist.demo.R;

import java.io.File;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** MapActivity's options menu and its dialogs, the notification and the items that open other apps. */
@RunWith(RobolectricTestRunner.class)
public class MapOptionsTest {

    /**
     * Site data the stub server behind every AppHost in these tests serves.
     */
    private static final File DATA = new File("stubs/server/sample-site.json");
    private AppHost host;

    /**
     * Runs after every test, even a failed one, so a leftover host or changed setting cannot leak
     * into the next test.
     */
    @After
    public void stop() throws Exception {
        if (host != null) {
            host.stop();
        }
        MapDrawerTest.resetSettings();
    }

    /**
     * Fires the menu item the way a tap would, then advances the host by 30 so any dialog or work
     * it posts has run before the caller asserts.
     */
    private void select(int id) {
        host.activity.optionsMenu.performIdentifierAction(id, 0);
        host.run(30);
    }

    @Test
    public void versionAndLicenses() throws Exception {
        host = new AppHost(DATA, 0);
        assertEquals("Version: 1.0 (1)", host.activity.optionsMenu.findItem(R.id.version).getTitle().toString());
        assertEquals("Library: 1.0", host.activity.optionsMenu.findItem(R.id.libraryversion).getTitle().toString());

        // The licenses dialog is found as the latest dialog shown, and its custom view must be a
        // TextView holding the licenses string.
        select(R.id.licenses);
        MaterialDialog licenses = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(licenses.isShowing());
        assertEquals(host.activity.getString(R.string.licenses_text), ((TextView) licenses.getCustomView()).getText().toString());
    }

    @Test
    public void notificationCyclesItsIconsOpensTheMapAndItsSwipeExits() throws Exception {
        host = new AppHost(DATA, 0);
        // The service shows one notification whose small icon is changed over time, so the icon is
        // polled every 100 steps for at most 60 polls.
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Integer> icons = new ArrayList<>();
        // five changes hold a whole cycle after the first beta, whichever icon shows first
        for (int i = 0; i < 60 && icons.size() < 5; i++) {
            int icon = shadowOf(manager).getAllNotifications().get(0).getSmallIcon().getResId();
            // Only a change is recorded, so a run of equal icons counts once and the list is the
            // order the icons took.
            if (icons.isEmpty() || icons.get(icons.size() - 1) != icon) {
                icons.add(icon);
            }
            host.run(100);
        }
        // Starting from the first beta icon in the list, the next two changes must be beta2 then
        // beta1.
        int start = icons.indexOf(R.mipmap.notification_icon_beta);
        assertEquals(R.mipmap.notification_icon_beta2, (int) icons.get(start + 1));
        assertEquals(R.mipmap.notification_icon_beta1, (int) icons.get(start + 2));

        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(1, shadowOf(manager).size());
        // Sending the content intent must start MapActivity, which is what tapping the
        // notification does.
        notification.contentIntent.send();
        assertEquals(MapActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());

        // This manager allows every permission, so installing it breaks nothing else, but it turns
        // System.exit into a SecurityException that carries the exit status.
        SecurityManager exit = new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        };
        // the same action from another app does not reach the close receiver
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(host.app.getPackageManager()).installPackage(other);
        System.setSecurityManager(exit);
        try {
            // The close action is broadcast from another package's context while exits are
            // trapped; if it reached the receiver, the exception would escape and fail the test.
            host.app.createPackageContext(other.packageName, 0).sendBroadcast(new Intent("action_close_app"));
            host.run(30);
        } finally {
            // The manager is removed in finally, so a failure here cannot leave exits trapped for
            // later tests.
            System.setSecurityManager(null);
        }
        System.setSecurityManager(exit);
        try {
            // Sending the delete intent is the swipe; it must call System.exit(0), so reaching
            // fail means no exit happened.
            notification.deleteIntent.send();
            host.run(30);
            fail("the app did not exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        // The host is stopped by hand here and the field is cleared, so the After method does not
        // stop it a second time.
        host.service.onDestroy();
        host.server.stop();
        host = null;
    }

    /**
     * Registers a fake activity named after the package and gives it the filter, so implicit
     * intents resolve to that package.
     */
    private void install(String pkg, IntentFilter filter) throws Exception {
        ShadowPackageManager packages = shadowOf(host.app.getPackageManager());
        ComponentName name = new ComponentName(pkg, pkg + ".Main");
        packages.addActivityIfNotPresent(name);
        // The default category is added because implicit startActivity resolution only matches
        // activities whose filter has it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(name, filter);
    }

    /**
     * Asserts that the drawer handled the item and returns the activity it started, or null when
     * it only showed a toast.
     */
    private Intent tap(int id) {
        assertTrue(host.activity.navigationView.getMenu().performIdentifierAction(id, 0));
        return shadowOf(host.activity).getNextStartedActivity();
    }

    @Test
    public void emailFileManagerAndSoundAnalyzerOpenOtherApps() throws Exception {
        host = new AppHost(DATA, 0);
        // Activities started while the host came up are cleared, so the next started activity is
        // the one the email click opens.
        shadowOf(host.activity).clearNextStartedActivities();
        host.activity.navigationView.getHeaderView(0).findViewById(R.id.nav_email).performClick();
        Intent chooser = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a send intent whose first recipient is the support address.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("android@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // With no app for folders installed, nothing starts and a toast says so.
        assertNull(tap(R.id.nav_open_directory));
        assertEquals("No file explorer app installed", ShadowToast.getTextOfLatestToast());
        IntentFilter folders = new IntentFilter(Intent.ACTION_VIEW);
        folders.addDataType("resource/folder");
        install("org.example.folders", folders);
        Intent folder = tap(R.id.nav_open_directory);
        assertEquals(Intent.ACTION_VIEW, folder.getAction());
        // A viewer for the folder data type then receives a view intent for the Fusion directory.
        assertTrue(folder.getData().getPath().endsWith("/Fusion/"));
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Once the launcher of that file manager package is installed, the same item opens that
        // package instead of the folder viewer.
        install("com.cyanogenmod.filemanager", launcher);
        assertEquals("com.cyanogenmod.filemanager", tap(R.id.nav_open_directory).getComponent().getPackageName());

        // The sound analyzer item starts nothing until its package's launcher is installed, and
        // then it starts that package.
        assertNull(tap(R.id.open_soundAnalyzer));
        install("com.zephyr.soundAnalyserPRO", launcher);
        assertEquals("com.zephyr.soundAnalyserPRO", tap(R.id.open_soundAnalyzer).getComponent().getPackageName());
    }
}
