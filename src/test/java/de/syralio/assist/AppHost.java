/*
 * Ties a LocatingServer, a LocatingService and a MapActivity together so tests can use the app end
 * to end without a device. The construction order matters: the server address goes into the "pref"
 * preferences and the service binding is registered before the activity is built, because building
 * the activity may already bind and connect. run and runUntil are the only way time passes: they
 * hand started intents to the one service instance and advance the main looper in 25 ms steps of
 * real time. stop must be called at the end to shut down the activity, the service and the server.
 */
package de.syralio.assist;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import de.syralio.assist.android.ui.activity.MapActivity;
import de.syralio.assist.io.event.EventDispatcher;
import de.syralio.assist.io.event.ServiceEvent;
import de.syralio.assist.standin.LocatingServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Does under Robolectric what Android and the user would: starts the stand-in locating server,
 * stores its address as the app's server setting, binds LocatingService to the app's bindService
 * and launches MapActivity. The app itself is the Application that Robolectric creates from the
 * manifest.
 */
public class AppHost {

    public final Application app = RuntimeEnvironment.getApplication();
    public final LocatingServer server;
    public final LocatingService service;
    public final ActivityController<MapActivity> controller;
    public final MapActivity activity;

    public AppHost(File dataFile, int port) throws IOException {
        // Tests pass port 0; AppStart passes 8383 by default.
        this(LocatingServer.start(port, dataFile));
    }

    /** The same on a stand-in server already started, e.g. one the test has logged in to. */
    public AppHost(LocatingServer server) {
        this.server = server;
        // commit writes synchronously, unlike apply, so the activity built below already reads the
        // address.
        app.getSharedPreferences("pref", 0).edit().putString("ServerAddress", server.getUrl()).commit();
        // The one service instance: onBind and onStartCommand are called on it directly rather
        // than by the framework.
        service = Robolectric.buildService(LocatingService.class).create().get();
        Intent bind = new Intent(app, LocatingService.class);
        // From now on, any bindService for LocatingService connects to this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LocatingService.class), service.onBind(bind));
        controller = Robolectric.buildActivity(MapActivity.class).setup();
        activity = controller.get();
    }

    /** Lets the main looper run for the given time, handing started intents to the service. */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            Intent started;
            // Started intents wait in the shadow application; all pending ones reach the service
            // before each looper step.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                service.onStartCommand(started, 0, 1);
            }
            // Looper time advances 25 ms while the sleep lets 25 ms of real time pass, so timers
            // on either clock progress; the do-while makes even run(0) do one round.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and ends the run early.
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the main looper until the condition holds or the time is up; returns the condition. */
    public boolean runUntil(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call() && System.currentTimeMillis() < end) {
            run(50);
        }
        // Checked once more after the loop, so a condition that became true during the last 50 ms
        // run still counts.
        return condition.call();
    }

    /** The text of a TextView of the activity. */
    public String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** From now on records the events the service dispatches; the app still gets each of them. */
    public List<ServiceEvent> recordEvents() {
        // A thread-safe list, since events may be added from another thread while the test reads
        // it.
        final List<ServiceEvent> events = new CopyOnWriteArrayList<>();
        // The current dispatcher is kept so the wrapper still passes every event on; a second call
        // wraps the first wrapper, and each event then goes into both lists.
        final EventDispatcher app = LocatingService.eventDispatcher;
        LocatingService.eventDispatcher = new EventDispatcher() {
            @Override
            public void dispatch(ServiceEvent event) {
                events.add(event);
                app.dispatch(event);
            }
        };
        return events;
    }

    public void screenshot(File png) throws IOException {
        screenshot(activity.getWindow().getDecorView(), png);
    }

    /** Draws a view, e.g. the decor view of a dialog's window, into a PNG. */
    public void screenshot(View decor, File png) throws IOException {
        // A view not yet laid out has width or height 0, which createBitmap rejects; the max gives
        // at least a 1×1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // png must name a file inside a directory, since its parent is created here.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    public void stop() {
        // The activity is taken through pause, stop and destroy before the service and then the
        // server are shut down.
        controller.pause().stop().destroy();
        service.onDestroy();
        server.stop();
    }
}
