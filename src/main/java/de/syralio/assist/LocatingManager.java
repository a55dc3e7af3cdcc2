/*
 * Controls the lifecycle of a started and bound LocatingService and of its Configuration. The
 * configuration is loaded from private shared preferences, wrapped as a parcel and sent through
 * LocatingServiceConnection with START_LOCATING or CHANGE_CONFIG. It is written back on shutdown
 * and whenever the service reports one through the static config listener. Starting also enables a
 * shared AudioRouter, motion sensing on the LocationHub and a headset mute controller. Shutdown
 * undoes these and stops and unbinds the service.
 */
package de.syralio.assist;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Parcelable;
import android.util.Log;

import de.syralio.assist.io.audio.AudioRouter;
import de.syralio.assist.io.device.HeadsetMuteController;
import de.syralio.assist.io.event.ConfigListener;

import org.parceler.Parcels;

public class LocatingManager {

    private static final String tag = LocatingManager.class.getSimpleName();

    private final Context context;
    private final Application application;
    private final LocatingServiceConnection serviceConnection;
    private Intent serviceIntent;
    private SharedPreferences prefs;
    /**
     * Static, so every manager shares one router; it is created on the first start with audio
     * enabled and reused afterwards.
     */
    private static AudioRouter audioRouter;
    private boolean audioEnabled = true;
    private LocationHub locationHub;

    private Configuration config;

    private String serverAddressKey = "ServerAddress";
    private String pollIntervalKey = "PollInterval";
    private String cookieKey = "Cookie";
    private HeadsetMuteController headsetMuteController;

    public LocatingManager(Application app, LocationHub locationHub) {
        this.application = app;
        this.context = app.getBaseContext();
        this.serviceIntent = new Intent(context, LocatingService.class);
        this.serviceConnection = new LocatingServiceConnection(context, locationHub);
        this.locationHub = locationHub;

        loadConfig();
    }


    /**
     * Without a stored server address a default Configuration is used. With an address but no
     * stored cookie, the cookie is "", and without a stored timeout it is 300 ms.
     */
    private void loadConfig() {
        this.prefs = context.getSharedPreferences("pref", Context.MODE_PRIVATE);

        String address = prefs.getString(serverAddressKey, null);
        String cookie = prefs.getString(cookieKey, "");

        if (address != null) {
            this.config = new Configuration(address, prefs.getLong(pollIntervalKey, 300), cookie);
        } else {
            this.config = new Configuration();
        }

        // Replaces the service's static listener on every load, so configurations reported by the
        // service are persisted through the most recently loaded manager.
        LocatingService.configListener = new ConfigListener() {
            @Override
            public void onConfig(Configuration config) {
                persistConfig(config);
            }
        };

    }

    public void start() {
        startLocating(true);
    }


    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;

    /**
     * Passing true rereads preferences and discards in-memory changes; restart passes false so
     * that an address set by setServerAddress survives.
     */
    public void startLocating(boolean loadConfig) {
        Log.v(tag, "Starting LocatingService");
        context.startService(serviceIntent);
        context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        // Readiness is set as soon as binding is requested, before any connection callback;
        // restart uses this flag to choose between a partial restart and a full one.
        this.serviceConnection.setReady(true);

        if (loadConfig) {
            loadConfig();   // load server address from Settings
        }

        serviceConnection.sendMessage(LocatingService.Command.START_LOCATING, "Config", Parcels.wrap(config));

        if (application != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        }

        // enable audio routing
        if (audioEnabled) {
            if (audioRouter == null) {
                audioRouter = new AudioRouter();
            }
            audioRouter.enable(context, true);
        }

        // start motion sensors
       if (this.locationHub != null)
           locationHub.startMotion();

        // A fresh controller is created on every start, bound to the current service connection.
        headsetMuteController = new HeadsetMuteController(application, serviceConnection);
    }


    @Deprecated
    public void pauseLegacy() throws IllegalStateException {
        pause();
    }

    public void pause() {
        // checkCondition only logs, so execution continues even when the condition fails.
        checkCondition(context != null);
        checkCondition(serviceConnection != null);

        Log.i(tag, "Pausing LocatingService");
        try {
            serviceConnection.sendAction(LocatingService.Command.PAUSE_LOCATING);
        } catch (NullPointerException nullpointer) {
            nullpointer.printStackTrace();
        }
    }

    public void restart() {
        checkCondition(context != null);
        checkCondition(serviceConnection != null);

        Log.i(tag, "Restarting LocatingService");

        // send modified configuration
        if (serviceConnection.isReady()) {
            Parcelable wrapped = Parcels.wrap(config);
            LocatingService.Command command = LocatingService.Command.START_LOCATING;
            if (serviceConnection.isConnected()) { // reuse binding
                command = LocatingService.Command.CHANGE_CONFIG;
            } else {    // reestablish binding
                context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            serviceConnection.sendMessage(command, "Config", wrapped);

        } else {    // do complete restart
            startLocating(false);
        }
    }


    public void stop() {
        shutdown();
    }

    public void shutdown() {
        checkCondition(serviceConnection != null);

        // store config
        saveConfig();

        // The shutdown command is sent while the binding still exists; pause then stops updates
        // before the service is stopped.
        serviceConnection.sendAction(LocatingService.Command.SHUTDOWN_LOCATING);

        // stop location updates
        pauseLegacy();

        // stop service
        context.stopService(serviceIntent);

        // unbind service in order to avoid leaks
        if (serviceConnection.isConnected()) {
            // Unbinding happens only while connected, because Android throws for a connection that
            // is not bound.
            context.unbindService(serviceConnection);
            this.serviceConnection.setConnected(false);
            // manually notify the connection about the disconnect
            serviceConnection.onServiceDisconnected(null);
        }

        // and store again, just in case
        saveConfig();
        // release audio resources
        if (audioRouter != null) {
            audioRouter.disable(context);
            audioRouter.release(context);
        }

        // Motion sensing is switched off, then the position engine is started.
        if (locationHub != null) {
            locationHub.setMotionEnabled(false);
            locationHub.startPositioning();
        }


        //unregister lifecycle listener
        application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    /**
     * Only logs an error; it never throws or returns early.
     */
    private void checkCondition(boolean condition) {
        if (!condition) {
            Log.e(tag, "ERROR, condition not true");
        }
    }


    /**
     * Requests the receiver details from the LocatingService.
     */
    public void requestReceiverDetails() {
        checkCondition(serviceConnection != null);
        serviceConnection.sendAction(LocatingService.Command.GET_RECEIVER_DETAILS);
    }

    /**
     * The address is stored first so that restart sends it to the service, then receiver details
     * are requested.
     */
    public void connect(String serviceAddress) {
        setServerAddress(serviceAddress);
        restart();
        requestReceiverDetails();
    }

    public void setServerAddress(String address) {
        checkCondition(config != null);
        config.setServerUrl(normalizeServerUrl(address));
    }

    public String getServerAddress() {
        checkCondition(config != null);
        return config.getServerUrl();
    }

    private String normalizeServerUrl(String uri) {
        String normalized;
        if (uri == null || uri.isEmpty()) {
            normalized = "http://locating.example:8383";
        } else {
            int firstDotIndex = uri.indexOf(".");
            if (firstDotIndex == -1) {
                normalized = "http://locating.example:8383";
            } else {
                String subDomain = uri.substring(0, firstDotIndex);
                if (subDomain.length() == 0 || subDomain.isEmpty()) {
                    normalized = "http://locating.example:8383";
                } else if (subDomain.contains("http://") || subDomain.contains("https://") || subDomain.contains("vpn")) {
                    normalized = uri;
                } else {
                    normalized = "http://" + uri;
                }
            }
        }
        return normalized;
    }

    private void saveConfig() {
        persistConfig(config);
    }

    /**
     * Depends on prefs assigned by loadConfig. The poll-interval key stores the timeout value, and
     * apply writes the preferences asynchronously.
     */
    private void persistConfig(Configuration config) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(cookieKey, config.getCookie());
        editor.putString(serverAddressKey, config.getServerUrl());
        editor.putLong(pollIntervalKey, config.getTimeoutMillis());
        editor.apply();
    }

    public void sendCommand(LocatingService.Command command) {
        serviceConnection.sendAction(command);
    }
}
