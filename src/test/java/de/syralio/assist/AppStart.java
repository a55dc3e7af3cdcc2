/*
 * Runs the app for a while against a LocatingServer on a known port, so a person can watch it or
 * connect to the server, then prints the status texts and saves screenshots under target. System
 * properties choose the site file, the port, the run time and which extra screens to capture. Each
 * screen named in start.show is opened fresh and drawn to its own PNG. GraphicsMode NATIVE makes
 * Robolectric really render the views, which the screenshots need.
 */
package de.syralio.assist;

import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import de.syralio.assist.android.ui.support.DeveloperSettings;
import de.syralio.assist.demo.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start under Robolectric (its host here), not part of the test run:
 * mvn test -Dtest=AppStart [-Dstart.data=FILE] [-Dstart.port=8383] [-Dstart.seconds=20] [-Dstart.show=drawer,settings,...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        File data = new File(System.getProperty("start.data", "stubs/server/sample-site.json"));
        // Defaults to port 8383 so the server has a fixed address for the whole run.
        AppHost host = new AppHost(data, Integer.getInteger("start.port", 8383));
        System.out.println("Stand-in locating server at " + host.server.getUrl() + " with " + data);
        // start.seconds is in whole seconds: the default 20 runs the looper for 20,000 ms.
        host.run(Long.getLong("start.seconds", 20) * 1000);
        int[] ids = {R.id.status_text, R.id.server_text, R.id.slotID, R.id.params_text, R.id.muted_text, R.id.poll_text};
        for (int id : ids) {
            TextView view = host.activity.findViewById(id);
            // Each view is labelled with its resource entry name, e.g. status_text.
            System.out.println(host.activity.getResources().getResourceEntryName(id) + ": " + view.getText());
        }
        File png = new File("target/start.png");
        host.screenshot(png);
        System.out.println("Screenshot: " + png.getAbsolutePath());
        // An empty start.show splits into one empty name, which the trim check skips; "drawer,
        // settings" gives two names once trimmed.
        for (String name : System.getProperty("start.show", "").split(",")) {
            if (!name.trim().isEmpty()) {
                png = new File("target/start-" + name.trim() + ".png");
                host.screenshot(show(host, name.trim()), png);
                System.out.println("Screenshot: " + png.getAbsolutePath());
            }
        }
        host.stop();
    }

    /** Opens the drawer or a dialog as the user would (unlocking the developer mode where needed); returns what to draw. */
    private static View show(AppHost host, String name) {
        DrawerLayout drawer = host.activity.findViewById(R.id.drawer_layout);
        NavigationView navigation = host.activity.findViewById(R.id.nav_view);
        Menu options = ((Toolbar) host.activity.findViewById(R.id.toolbar)).getMenu();
        // A dialog left from the previous name is dismissed and the drawer is closed, so each
        // screenshot shows one screen only.
        if (ShadowDialog.getLatestDialog() != null) {
            ShadowDialog.getLatestDialog().dismiss();
        }
        drawer.closeDrawer(GravityCompat.START, false);
        if (name.equals("drawer")) {
            drawer.openDrawer(GravityCompat.START, false);
        } else if (name.equals("settings") || name.equals("licenses")) {
            options.performIdentifierAction(name.equals("settings") ? R.id.action_settings : R.id.licenses, 0);
        } else if (name.equals("zoom") || name.equals("allpositions")) {
            // Taps the header icon until developer mode turns on, at most 11 times; if it is
            // already on, no tap happens.
            for (int tap = 0; tap < 11 && !DeveloperSettings.getInstance().developerMode; tap++) {
                navigation.getHeaderView(0).findViewById(R.id.nav_icon).performClick();
            }
            navigation.getMenu().performIdentifierAction(name.equals("zoom") ? R.id.nav_zoom : R.id.nav_admin_pw, 0);
        } else {
            throw new IllegalArgumentException("start.show: drawer, settings, licenses, zoom or allpositions, not " + name);
        }
        // 300 ms for the drawer or dialog to settle before it is drawn.
        host.run(300);
        // A dialog is drawn from its own window, since the activity's decor view does not contain
        // it.
        return name.equals("drawer") ? host.activity.getWindow().getDecorView()
                : ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }
}
