package de.syralio.assist;

import android.widget.TextView;

import de.syralio.assist.demo.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric (its host here), not part of the test run:
 * mvn test -Dtest=AppStart [-Dstart.data=FILE] [-Dstart.port=8383] [-Dstart.seconds=20]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        File data = new File(System.getProperty("start.data", "stubs/server/sample-site.json"));
        AppHost host = new AppHost(data, Integer.getInteger("start.port", 8383));
        System.out.println("Stand-in locating server at " + host.server.getUrl() + " with " + data);
        host.run(Long.getLong("start.seconds", 20) * 1000);
        int[] ids = {R.id.status_text, R.id.server_text, R.id.slotID, R.id.params_text, R.id.muted_text, R.id.poll_text};
        for (int id : ids) {
            TextView view = host.activity.findViewById(id);
            System.out.println(host.activity.getResources().getResourceEntryName(id) + ": " + view.getText());
        }
        File png = new File("target/start.png");
        host.screenshot(png);
        System.out.println("Screenshot: " + png.getAbsolutePath());
        host.stop();
    }
}
