/*
 * Runs the app once with AppState's debugMode on and checks the log it leaves in Locator/logs on
 * external storage. There must be a single file ending in _data.log, with one service step per
 * line, from the start through the shutdown.
 */
package de.syralio.assist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.TextView;

import de.syralio.assist.demo.R;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DebugLogTest {

    @Test
    public void debugModeLogsServiceStepsToLocatorLogs() throws Exception {
        // The flag is set only while the host is built and is reset in finally, so later tests run
        // without it even if construction throws.
        AppState.getInstance().debugMode = true;
        AppHost host;
        try {
            host = new AppHost(new File("stubs/server/sample-site.json"), 0);
        } finally {
            AppState.getInstance().debugMode = false;
        }
        final TextView status = host.activity.findViewById(R.id.status_text);
        try {
            assertTrue(host.runUntil(() -> status.getText().toString().contains("Connected"), 15000));
        } finally {
            host.stop();
        }
        File dir = new File(Environment.getExternalStorageDirectory(), "Locator/logs");
        // the shutdown's flush runs on the logger's thread: wait until the file stops growing
        String log = "";
        String before;
        int i = 0;
        // Polls every 200 ms, at most 40 times (8 s), until the file holds the stop-suppliers step
        // and two reads in a row are equal.
        do {
            before = log;
            Thread.sleep(200);
            File[] files = dir.listFiles();
            log = files == null || files.length == 0 ? "" : new String(Files.readAllBytes(files[0].toPath()));
        } while ((!log.contains("stop suppliers") || !log.equals(before)) && ++i < 40);
        assertEquals(1, dir.listFiles().length);
        assertTrue(dir.listFiles()[0].getName().endsWith("_data.log"));
        List<String> lines = Files.readAllLines(dir.listFiles()[0].toPath());
        // one step per line: the start, the service's events, the shutdown
        assertEquals("Locatingservice:  start", lines.get(0));
        assertTrue(lines.contains("Locatingservice: 0 CONNECTION  "));
        assertTrue(lines.contains("LocatingService Shutting down service"));
        assertTrue(lines.contains("LocatingService stop suppliers"));
        for (String line : lines) {
            // Splitting with limit -1 keeps empty ends, so exactly two parts means the service's
            // name appears once on the line, case ignored.
            assertEquals(line, 2, line.split("(?i)locatingservice", -1).length);
        }
    }
}
