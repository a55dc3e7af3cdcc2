/*
 * Exercises library classes one at a time against a local LocatingServer that serves the sample
 * site and map image. The tests cover the HTTP client, the bitmap download and its disk cache, the
 * deferred lifecycle helper that queues calls until a delegate exists, and the geo calculator's
 * conversion between metre offsets and latitude/longitude. Each test that starts a server stops it
 * in finally.
 */
package de.syralio.assist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.dynamic.DeferredLifecycleHelper;
import com.google.android.gms.dynamic.LifecycleDelegate;
import com.google.android.gms.dynamic.OnDelegateCreatedListener;

import de.syralio.assist.android.ui.support.BitmapCache;
import de.syralio.assist.sensor.GeoCalculator;
import de.syralio.assist.standin.LocatingServer;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Library pieces, each used once as a caller would. */
@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {

    private static final File SITE = new File("stubs/server/sample-site.json");
    private static final File MAP = new File("stubs/server/sample-map.png");

    @Test
    public void trustedHttpClientLoadsTheBundledStoreAndFetchesOverHttp() throws Exception {
        LocatingServer server = LocatingServer.start(0, SITE);
        try {
            TrustedHttpClient client = new TrustedHttpClient(RuntimeEnvironment.getApplication());
            SchemeRegistry schemes = client.getConnectionManager().getSchemeRegistry();
            // The client's https scheme uses an SSLSocketFactory; the fetch itself goes over plain
            // http to the local server.
            assertTrue(schemes.getScheme("https").getSocketFactory() instanceof SSLSocketFactory);
            HttpResponse response = client.execute(new HttpGet(server.getUrl() + "/files/sample-map.png"));
            assertEquals(200, response.getStatusLine().getStatusCode());
            // The body must equal the map file byte for byte.
            assertArrayEquals(Files.readAllBytes(MAP.toPath()), EntityUtils.toByteArray(response.getEntity()));
        } finally {
            server.stop();
        }
    }

    @Test
    public void mapImageIsLoadedOnceThenReadFromTheCache() throws Exception {
        LocatingServer server = LocatingServer.start(0, SITE);
        URL url = new URL(server.getUrl() + "/files/sample-map.png");
        Bitmap loaded;
        try {
            // A direct download decodes the 480-pixel-wide map.
            assertEquals(480, BitmapLoader.downloadBitmap(url).getWidth());
            // Loaded while the server still runs, so the cache file checked below is written from
            // this download.
            loaded = BitmapCache.load(url);
        } finally {
            server.stop();
        }
        File cached = new File(Environment.getExternalStorageDirectory(), "Locator/cache/sample-map.png");
        assertTrue(cached.length() > 0);
        // The server is stopped by now, so this load can only come from the cached file, and it
        // must have the same 480 × 320 size.
        Bitmap again = BitmapCache.load(url);
        assertNotNull(again);
        assertEquals(loaded.getWidth(), again.getWidth());
        assertEquals(320, again.getHeight());
        // not an http connection: no bitmap
        assertNull(BitmapLoader.downloadBitmap(cached.toURI().toURL()));
    }

    @Test
    public void deferredHelperQueuesTrimsAndReplaysUntilTheDelegateArrives() {
        final List<String> calls = new ArrayList<String>();
        final List<OnDelegateCreatedListener<LifecycleDelegate>> requests = new ArrayList<OnDelegateCreatedListener<LifecycleDelegate>>();
        // createDelegate only records the listener, so the delegate arrives exactly when the test
        // calls that listener.
        DeferredLifecycleHelper<LifecycleDelegate> helper = new DeferredLifecycleHelper<LifecycleDelegate>() {
            @Override
            protected void createDelegate(OnDelegateCreatedListener<LifecycleDelegate> listener) {
                requests.add(listener);
            }
        };
        Bundle saved = new Bundle();
        saved.putString("camera", "48,7");
        // With no delegate yet, the helper queues these calls instead of passing them on.
        helper.onInflate((Activity) null, new Bundle(), null);
        helper.onCreate(saved);
        helper.onStart();
        helper.onResume();
        helper.onStop(); // drops the queued start and resume
        Bundle out = new Bundle();
        // With no delegate, the helper writes out the saved state it was given, so the camera
        // value survives a save that happens before the delegate arrives.
        helper.onSaveInstanceState(out);
        assertEquals("48,7", out.getString("camera"));
        assertNull(helper.getDelegate());

        // Delivering the delegate replays what is still queued, in order: inflate, then create
        // with the saved bundle. Nothing else was left in the queue.
        requests.get(0).onDelegateCreated(new LifecycleDelegate() {
            public void onInflate(Activity activity, Bundle attributes, Bundle state) { calls.add("inflate"); }
            public void onCreate(Bundle state) { calls.add("create " + state.getString("camera")); }
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) { return null; }
            public void onStart() { calls.add("start"); }
            public void onResume() { calls.add("resume"); }
            public void onPause() { calls.add("pause"); }
            public void onStop() { calls.add("stop"); }
            public void onDestroyView() { calls.add("destroyView"); }
            public void onDestroy() { calls.add("destroy"); }
            public void onLowMemory() { calls.add("lowMemory"); }
            public void onSaveInstanceState(Bundle outState) { calls.add("save"); }
        });
        // From here on, calls go straight to the delegate.
        helper.onStart();
        helper.onPause();
        helper.onSaveInstanceState(new Bundle());
        assertEquals(Arrays.asList("inflate", "create 48,7", "start", "pause", "save"), calls);

        // With no delegate the view tells what the real availability check finds: no Play Store
        // here, so no Play services to install and no button
        DeferredLifecycleHelper<LifecycleDelegate> unavailable = new DeferredLifecycleHelper<LifecycleDelegate>() {
            @Override
            protected void createDelegate(OnDelegateCreatedListener<LifecycleDelegate> listener) {
            }
        };
        // With no delegate, the view is a frame whose first child holds the message; a child count
        // of 1 means there is no install button.
        ViewGroup frame = (ViewGroup) unavailable.onCreateView(LayoutInflater.from(RuntimeEnvironment.getApplication()), null, null);
        ViewGroup message = (ViewGroup) frame.getChildAt(0);
        assertTrue(((TextView) message.getChildAt(0)).getText().toString().contains("not supported by your device"));
        assertEquals(1, message.getChildCount());
    }

    @Test
    public void geoCalculatorRoundTripsMetresAndLatLng() {
        // offsetFromOrigin(x, y) takes y as the northward offset in metres from this origin, as
        // the first check shows.
        GeoCalculator calculator = new GeoCalculator(48.0, 7.85);
        // 6378.137 m north is 0.001 rad on the calculator's sphere
        double[] north = calculator.offsetFromOrigin(0, 6378.137);
        // 0.001 rad is about 0.0573°, so the point lies at about 48.0573° with its longitude
        // unchanged.
        assertEquals(48.0 + Math.toDegrees(0.001), north[0], 1e-9);
        assertEquals(7.85, north[1], 1e-9);
        // Copied before the next call, so the check does not rest on whether the calculator reuses
        // its returned array.
        double[] latLng = calculator.offsetFromOrigin(30, 40).clone();
        // toLocalOffset inverts offsetFromOrigin to within 0.1 m.
        double[] xy = calculator.toLocalOffset(latLng[0], latLng[1]);
        assertEquals(30, xy[0], 0.1);
        assertEquals(40, xy[1], 0.1);
        // a scale stretches the offsets on the way out and shrinks them on the way back
        calculator.setScale(2);
        latLng = calculator.offsetFromOrigin(30, 40).clone();
        // With scale 2, the 40 m north becomes 80 m: 80 / 6378137 ≈ 1.254e-5 rad ≈ 0.000719°, so
        // the latitude is about 48.000719°.
        assertEquals(48.0 + Math.toDegrees(80 / 6378137.0), latLng[0], 1e-7);
        xy = calculator.toLocalOffset(latLng[0], latLng[1]);
        assertEquals(30, xy[0], 0.1);
        assertEquals(40, xy[1], 0.1);
    }
}
