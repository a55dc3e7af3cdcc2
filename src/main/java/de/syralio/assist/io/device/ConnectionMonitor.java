/*
 * Keeps a connection checked by pinging on a timer. start launches a watchdog thread, and on each
 * pass it schedules a PingRpc on a two-thread scheduled pool unless the watchdog was marked alive
 * since its last pass. Pings can also be scheduled directly with a delay and a listener, while
 * ping() fires one at once and discards its outcome. The watchdog's alive flag and the monitor's
 * running flag are each guarded by their own lock object, and stop interrupts the watchdog thread
 * to end its loop.
 */
package de.syralio.assist.io.device;

import android.content.Context;

import de.syralio.assist.Configuration;
import de.syralio.assist.data.Ping;
import de.syralio.assist.io.callbacks.PingListener;
import de.syralio.assist.io.net.rpc.PingRpc;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ConnectionMonitor {

    ScheduledExecutorService executor;
    private PingRpc pingTask;
    private Configuration configuration;
    private int pingCount = 0;
    private Context context;
    private final int timeoutMs = 10 * 1000;
    Watchdog watchdog;
    Thread thread;
    private Object lock = new Object();
    private boolean running = false;;

    public ConnectionMonitor(Configuration configuration, Context context) {
        this.context = context;
        this.configuration = configuration;
        ScheduledThreadPoolExecutor pool = new ScheduledThreadPoolExecutor(2);
        // Idle pool threads end, so none stay behind after stop.
        pool.setKeepAliveTime(1, TimeUnit.SECONDS);
        pool.allowCoreThreadTimeOut(true);
        executor = pool;
        watchdog = new Watchdog(timeoutMs);
    }

    public void start() {
        setRunning(true);
        // Each call makes a new thread and replaces the reference, so stop interrupts only the
        // thread from the latest start.
        thread = new Thread(watchdog.loop);
        thread.start();
    }

    public void stop() {
        if (thread != null) {
            try {
                thread.interrupt();
                // Waits at most 10 ms for the loop to notice the interrupt; the reference is
                // cleared whether or not the thread has ended by then.
                thread.join(10);
                thread = null;
            } catch (InterruptedException ie) { ie.printStackTrace(); }
        }
        setRunning(false);
    }

    private void setRunning(boolean value) {
        synchronized (lock) {
            running = value;
        }
    }

    public void ping() {
        schedulePing(0, createNoOpListener());
    }

    public void schedulePing(long delayMs, PingListener pingListener) {
        // A new PingRpc is built for each call and the field keeps only the latest one; the given
        // listener is handed to it.
        pingTask = new PingRpc(configuration, pingCount, pingListener, context);
        executor.schedule(pingTask, delayMs, TimeUnit.MILLISECONDS);
    }

    private PingListener createNoOpListener() {
        return new PingListener() {
            @Override
            public void onPing(Ping postResult) {  }
            @Override
            public void onPingError(Exception error) { }
        };
    }

    private class Watchdog {
        private Object lock = new Object();
        public WatchdogLoop loop = new WatchdogLoop();
        private boolean alive = true;
        private int timeoutMs = 10 * 1000; // alive every 10s

        public Watchdog(int timeoutMs) {
            this.timeoutMs = timeoutMs;
        }

        public void setAlive(boolean alive) {
            synchronized (lock) {
                this.alive = alive;
            }
        }

        public boolean isAlive() {
            synchronized (lock) {
                return alive;
            }
        }

        private class WatchdogLoop implements Runnable {
            @Override
            public void run() {
                // Thread.interrupted() both checks and clears the flag, so the loop ends on the
                // first interrupt it sees here.
                while (!Thread.interrupted()) {
                    try {
                        // The flag starts true, so the first pass skips the ping and clears it; a
                        // later pass then pings unless setAlive(true) ran during the 10 000 ms
                        // sleep.
                        if (!isAlive()) {
                            ping();
                        }
                        setAlive(false);
                        Thread.sleep(timeoutMs);
                    } catch (InterruptedException ie) {
                        // Sleep clears the interrupt flag when it throws; restoring it lets the
                        // while condition end the loop.
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }
    }
}
