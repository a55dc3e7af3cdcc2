/*
 * Starts the app against the sample site through AppHost and checks the first visible result. The
 * main activity's layout holds the toolbar, drawer, navigation view, status text and start switch,
 * and the first service it starts is LocatingService. The status text must then reach a Connected
 * message before runUntil's 15000 limit runs out.
 */
package de.syralio.assist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import de.syralio.assist.demo.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startOpensMapActivityAndStartsLocating() throws Exception {
        AppHost host = new AppHost(new File("stubs/server/sample-site.json"), 0);
        try {
            for (int id : new int[]{R.id.toolbar, R.id.drawer_layout, R.id.nav_view, R.id.status_text, R.id.start_switch}) {
                assertNotNull(host.activity.findViewById(id));
            }
            Intent started = shadowOf(host.app).peekNextStartedService();
            assertEquals(LocatingService.class.getName(), started.getComponent().getClassName());
            TextView status = host.activity.findViewById(R.id.status_text);
            assertTrue(host.runUntil(() -> status.getText().toString().contains("Connected"), 15000));
        } finally {
            // Stopped in finally so that a failed assertion leaves no running host behind for
            // later tests.
            host.stop();
        }
    }
}
