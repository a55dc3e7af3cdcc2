/*
 * Runs the app against a locating server whose site file is copied with its connection timeout
 * lowered from 20000 to 3000 ms, then stops that server after login and checks what follows. The
 * status first turns Pending, a lost-connection event comes only after more than 2 s, server-error
 * events stop growing, and restarting the server brings a new connection, the Connected status and
 * slot 7 back.
 */
package de.syralio.assist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.syralio.assist.demo.R;
import de.syralio.assist.io.event.ServiceEvent;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The server goes down: Pending, then after the lost-connection timeout ping only, and a restart once it answers again. */
@RunWith(RobolectricTestRunner.class)
public class ServerDownTest {

    @Test
    public void lostConnectionPingsUntilTheServerAnswersAgain() throws Exception {
        File data = new File(Files.createTempDirectory("site").toFile(), "site.json");
        String site = new String(Files.readAllBytes(ServerJobsTest.SECOND.toPath()), "UTF-8");
        // The replace only matches this exact text; if the file spells it otherwise the timeout
        // stays 20000 and the 6 s wait below runs out.
        Files.write(data.toPath(), site.replace("\"connectionTimeout\": 20000", "\"connectionTimeout\": 3000").getBytes("UTF-8"));
        AppHost host = new AppHost(data, 0);
        try {
            assertTrue(host.runUntil(() -> host.text(R.id.status_text).contains("Connected") && host.text(R.id.slotID).equals("7"), 15000));
            // Recording begins after login, so the counts below see only events caused by the
            // outage.
            List<ServiceEvent> events = host.recordEvents();
            host.server.stop();
            long down = System.currentTimeMillis();
            // the refused getContext calls reach the status line (through the reply handler, not ECONNREFUSED)
            assertTrue(host.runUntil(() -> host.text(R.id.status_text).contains("Pending"), 3000));
            // kinds yields text such as "[LOST_INTERNET_CONNECTION/-1]", so a length above 2 means
            // at least one such event.
            assertTrue(host.runUntil(() -> RpcRulesTest.kinds(events, ServiceEvent.EventType.LOST_INTERNET_CONNECTION).length() > 2, 6000));
            long lost = System.currentTimeMillis() - down;
            assertTrue("lost after " + lost + " ms", lost > 2000); // 3 s after the last context, not at the first error
            // A short extra run lets the status line catch up before it is read.
            host.run(300);
            assertEquals("Status: Disonnected.", host.text(R.id.status_text));
            // Counted now and again after 2 s more; equal counts show no new failing requests once
            // only the ping runs.
            int errors = RpcRulesTest.kinds(events, ServiceEvent.EventType.SERVER).length();
            host.run(2000);
            // ping only: no more getContext errors, and one lost connection
            assertEquals(errors, RpcRulesTest.kinds(events, ServiceEvent.EventType.SERVER).length());
            assertEquals("[LOST_INTERNET_CONNECTION/-1]", RpcRulesTest.kinds(events, ServiceEvent.EventType.LOST_INTERNET_CONNECTION));

            host.server.restart(); // the ping answers that the device was silent: locating restarts and logs in
            assertTrue(host.runUntil(() -> RpcRulesTest.kinds(events, ServiceEvent.EventType.CONNECTION).contains("CONNECTION/0")
                    && host.text(R.id.status_text).contains("Connected") && host.text(R.id.slotID).equals("7"), 12000));
        } finally {
            // Stopping in finally frees the server and app threads even when an assertion fails.
            host.stop();
        }
    }
}
