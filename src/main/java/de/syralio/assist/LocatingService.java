/*
 * Runs an Android service that takes numbered commands through a Messenger, handles them one at a
 * time on its own handler thread, and keeps a device session with a server going. Starting loads a
 * configuration and checks the stored cookie with a ping. A good ping fetches parameters and
 * starts the session; a failed one leads to a login whose success starts it too. The session
 * shares one scheduled executor for periodic locate and receiver polls, a self-repeating extension
 * call, a one-off context fetch and BLE uploads. Stopping shuts that executor down and logs out on
 * a separate thread. Events go to the static eventDispatcher, replies go to the last registered
 * client Messenger, and ReplyHandler decodes them there by parcel type.
 */
package de.syralio.assist;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.util.Log;

import de.syralio.assist.data.Belief;
import de.syralio.assist.data.ChirpParams;
import de.syralio.assist.data.DeviceContext;
import de.syralio.assist.data.Login;
import de.syralio.assist.data.Ping;
import de.syralio.assist.data.ReceiverSet;
import de.syralio.assist.io.ResultSender;
import de.syralio.assist.io.audio.AudioFactory;
import de.syralio.assist.io.audio.AudioSignalManager;
import de.syralio.assist.io.callbacks.DataListener;
import de.syralio.assist.io.callbacks.ErrorListener;
import de.syralio.assist.io.callbacks.FlagListener;
import de.syralio.assist.io.callbacks.IntListener;
import de.syralio.assist.io.callbacks.LoginListener;
import de.syralio.assist.io.callbacks.PingListener;
import de.syralio.assist.io.callbacks.ResultListener;
import de.syralio.assist.io.device.ConnectionMonitor;
import de.syralio.assist.io.device.JsonCallback;
import de.syralio.assist.io.event.BeliefListener;
import de.syralio.assist.io.event.ConfigListener;
import de.syralio.assist.io.event.ContextListener2;
import de.syralio.assist.io.event.EventBuilder;
import de.syralio.assist.io.event.EventDispatcher;
import de.syralio.assist.io.event.ServiceEvent;
import de.syralio.assist.io.event.SlotListener;
import de.syralio.assist.io.net.rpc.BluetoothDataRpc;
import de.syralio.assist.io.net.rpc.ExtensionRpc;
import de.syralio.assist.io.net.rpc.GetAllContextsRpc;
import de.syralio.assist.io.net.rpc.GetContextRpc;
import de.syralio.assist.io.net.rpc.LoginRpc;
import de.syralio.assist.io.net.rpc.LogoutRpc;
import de.syralio.assist.io.net.rpc.Params;
import de.syralio.assist.io.net.rpc.ParamsRpc;
import de.syralio.assist.io.net.rpc.PingRpc;
import de.syralio.assist.io.net.rpc.ReceiverRpc;
import de.syralio.assist.io.net.rpc.TypedChannel;
import de.syralio.assist.io.net.rpc.result.ReceiverImpl;
import de.syralio.assist.sensor.AsyncLogger;
import de.syralio.assist.sensor.BleScanner;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcels;

/**
 * The {@code LocatingService} handles the locating and reply on behalf of an
 * Android device.
 */
public class LocatingService extends Service {

    private static final String logTag = LocatingService.class.getSimpleName();
    /**
     * Static, so it outlives a single service instance in the process; startWithConfig builds it
     * only when null, and teardownRpcs clears it.
     */
    private static GetContextRpc locateRpc;
    public static ContextListener2 statusListener = null;
    /**
     * Static hooks set from outside the service; beliefListener, slotListener and configListener
     * are called only when non-null.
     */
    public static BeliefListener beliefListener = null;
	public static SlotListener slotListener;
    public static ConfigListener configListener;
    /**
     * Receives every event built by dispatchEvent, and also the SERVER and connection events that
     * ReplyHandler dispatches directly on its own thread.
     */
    public static EventDispatcher eventDispatcher;

    /**
     * Set once in onCreate; command handling is serialized on its looper's thread, though RPC
     * callbacks run on executor and timer threads.
     */
    private volatile CommandHandler handler;
    /**
     * Replaced by ensureExecutor whenever it is null or shut down; stopLocating and
     * restartExecutor shut it down, which drops everything scheduled on it.
     */
    private ScheduledExecutorService executor;
    private Configuration config;
    /**
     * Reply channels for located contexts, receiver sets and the configuration; registerMessenger
     * points all three at the latest client Messenger.
     */
    private final ResultSender<DeviceContext> contextChannel = new TypedChannel<DeviceContext>(ParcelType.CONTEXT);
    private final ResultSender<ReceiverSet> receiverChannel = new TypedChannel<ReceiverSet>(ParcelType.RECEIVER);
    private final ResultSender<Configuration> configChannel = new ResultSender<Configuration>(ParcelType.CONFIGURATION) {
        @Override
        protected Message toMessage(Configuration config) {
            // Keeps the base message but replaces its data with a one-entry Bundle holding the
            // Parceler-wrapped configuration, keyed by the sender's status name.
            final Bundle msgData = new Bundle(1);
            Message message = super.toMessage(config);
            // ReplyHandler reads the configuration back under the CONFIGURATION name and unwraps
            // it with Parcels.
            msgData.putParcelable(getStatus().name(), Parcels.wrap(config));
            message.setData(msgData);
            return message;
        }
    };
    private ErrorListener errorListener;
    /**
     * Created by playParams on a login or params result; released when a login starts a session,
     * on shutdown and on PING_ONLY.
     */
    private AudioSignalManager audioSession = null;
    /**
     * Periodic locate task from scheduleLocating, set only when the configured timeout exceeds 50
     * ms.
     */
    private ScheduledFuture<?> locateFuture;
    /**
     * Periodic login task; a successful login cancels it, and startWithConfig cancels any that is
     * left over.
     */
    private ScheduledFuture<?> loginFuture = null;
    /**
     * Poll periods in milliseconds for the receiver task and the login task.
     */
    private int receiverPeriodMs = 10000;
    private int loginPeriodMs = 5000;
    /**
     * Slot sent with requests; starts at 1 and follows the slot id from pings and logins unless
     * wifi scanning is enabled in AppState.
     */
    private int slotId = 1;
    private boolean paused = false;
    private LoginRpc loginRpc;
    ReceiverRpc receiverRpc;
    private ScheduledFuture<?> receiverFuture;
    private Object receiverLock = new Object();
    private boolean loginInProgress = false;
    private Object loginLock = new Object();
    private ExtensionRpc extensionRpc;
    private ConnectionMonitor connectionMonitor = null;
    /**
     * Set at the end of startSession and cleared by teardownRpcs; while false, ping errors and
     * params results lead back to a login or a full session start.
     */
    private boolean connected = false;
    /**
     * While true, the audio session stays muted whatever the server's mute flag says.
     */
    private volatile boolean headsetPlugged = false;
    private PingRpc validityRpc;
    boolean started = false;
    /**
     * Last status passed to onStateChanged; it is -1 before any status, so the first status always
     * counts as a change.
     */
    int state = -1;
    /**
     * Counts failures for handleConnectionFailure; only that method changes it, resetting it to 0
     * once it passes maxFailures.
     */
    private int failureCount = 0;
    private int maxFailures = 10;
    /**
     * Last successful login; its chirp parameters and description feed startSession and sendInfo,
     * and storeLogin copies it into the configuration.
     */
    private Login currentLogin;
    /**
     * Only created in debug mode; every use checks it for null.
     */
    private AsyncLogger logger;
    GetAllContextsRpc contextRpc;
    BluetoothDataRpc bleRpc;
    /**
     * Set by each successful login and consumed by the next BLE average, so the BLE request takes
     * its session from the configuration once per login.
     */
    private boolean pendingBleConfig = false;
    BleScanner bleScanner;
    /**
     * Milliseconds without a context reply after which ReplyHandler reports a lost connection;
     * each login replaces it with its connection timeout, and being static it is shared with
     * ReplyHandler.
     */
    private static long lostConnectionTimeout = 30000;

    @Override    public void onCreate() {
        super.onCreate();
        // A dedicated handler thread keeps commands from onStartCommand and bound clients off the
        // main thread.
        HandlerThread thread = new HandlerThread(getClass().getSimpleName());
        thread.start();
        handler = new CommandHandler(this, thread.getLooper());
        if(AppState.getInstance().debugMode){
            logger = new AsyncLogger().setFlushThreshold(20).setFolderName("Locator/logs");
        }
    }



    @Override    public int onStartCommand(Intent intent, int flags, int startId) {
        Message msg = Message.obtain();
        // CommandHandler ignores what and reads only arg1, so this message acts as NOP, which just
        // makes sure the executor exists.
        msg.what = "locator".hashCode();
        msg.arg1 = LocatingService.Command.ordinalOf(LocatingService.Command.NOP);
        handler.sendMessage(msg);
       
        // START_REDELIVER_INTENT already contains the bit of START_STICKY, so the system restarts
        // the service after it is killed and redelivers the last intent.
        return Service.START_REDELIVER_INTENT | Service.START_STICKY;
    }

    @Override    public void onDestroy() {
        // Audio and every task are stopped before the handler thread ends; messages still queued
        // are dropped once the looper quits.
        shutdownAudio();
        stopLocating();
        handler.getLooper().quit();
        super.onDestroy();
    }

    /**
     * Every bind returns a binder for the same handler, so commands from all clients queue on one
     * thread; a message's replyTo decides where replies go.
     */
    @Override    public IBinder onBind(Intent intent) {
        return new Messenger(handler).getBinder();
    }

    /**
     * Called before scheduling anything; a shut-down executor cannot be reused, so a fresh pool of
     * 10 threads replaces it.
     */
    private void ensureExecutor() {
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newScheduledThreadPool(10);
        }else{
            Log.v(logTag,"Executor service already running "+connected);
        }
    }

    private void loadConfig(Message message) {
        Bundle data = message.getData();
        // The class loader must be set before the read so the Bundle can unmarshal the Parceler
        // wrapper sent under the key Config.
        data.setClassLoader(Configuration.class.getClassLoader());
        Parcelable parcel = data.getParcelable("Config");
        // With no parcel, or one that unwraps to null, a default configuration is used, so
        // START_LOCATING always ends in startWithConfig.
        if(parcel != null) {
            config = Parcels.unwrap(parcel);
            if (config == null) {
                config = new Configuration("http://server.example:8383");
            }
            startWithConfig(config);
        }else{
            config = new Configuration("http://server.example:8383");
            startWithConfig(config);
        }
    }

    /**
     * Builds what is missing but keeps existing RPC objects, then stops the login task and
     * connection monitor and checks the cookie; the ping's result decides whether a session starts
     * directly or a login comes first.
     */
    private void startWithConfig(Configuration config) {
        if(logger!=null)logger.log("Locatingservice:  start\n");
        ensureExecutor();
        if (locateRpc == null) {
             initLocateRpc();
        }
        if (loginRpc == null) {
            // Built with a restarting login listener, so a successful login from here starts a
            // full session with the new cookie.
            loginRpc = new LoginRpc(config, slotId, createLoginListener(),getApplicationContext())
                    .withListener(createLoginChannel());
            loginRpc.withStatusListener(createStatusListener());
        }
        // An audio session kept from before is reset rather than rebuilt.
        if (audioSession != null) {
            audioSession.reset();
        }
        if (connectionMonitor == null) {
            connectionMonitor = new ConnectionMonitor(config, getApplicationContext());
        }
        if (loginFuture != null) {
            loginFuture.cancel(true);
        }
        if (connectionMonitor != null) {
            connectionMonitor.stop();
        }
        // The ping runs directly on the handler thread, so this command returns only after the
        // ping's run has returned.
        checkCookieValidity();
    }
    /**
     * Wires the locate request to the context channel, the results listener, status changes, the
     * server's mute flag, LOS data and connection errors, using config and slotId as they are at
     * this moment.
     */
    public void initLocateRpc(){
        locateRpc = new GetContextRpc(config, slotId, contextChannel, createRpcListener(),getApplicationContext());
        locateRpc.withStatusListener(createStatusListener());
        locateRpc.withMuteListener(createMuteFlagListener());
        locateRpc.withLocationListener(createLosListener());
        locateRpc.withErrorListener(createErrorListener());
    }

    /**
     * Override to use a custom audio factory to create your audio processing
     * @return null by default
     */
    public AudioFactory createAudioListener() {
        return null;
    }

    /**
     * Pauses the location task
     */
    private void pauseLocating() {
        if(logger != null) logger.log("Locatingservice:  pause\n");
        if (locateFuture != null) {
            // cancel(false) lets a locate that is already running finish; the connection monitor
            // watches the connection while locating is paused.
            locateFuture.cancel(false);
        }
        if (connectionMonitor != null) {
            connectionMonitor.start();
        }
    }

    /**
     * Resumes the location task if paused
     */
    private void resumeLocating() {
        if(logger != null) logger.log("Locatingservice:  resume\n");
        ensureExecutor();
        // Resuming only reschedules a locate task that was scheduled earlier and has since been
        // cancelled or finished. Before the first session and after a stop nothing happens.
        if (locateFuture != null) {
            if (locateFuture.isCancelled() || locateFuture.isDone()) {
                locateFuture = scheduleLocating();
            }
            if (connectionMonitor != null) {
                connectionMonitor.stop();
            }
        }
    }

    private void changeConfig(Message message) {
        if(logger!= null)logger.log("Locatingservice:  restart\n");

        // Everything is torn down and the extension dropped so callExtension builds a new one for
        // the new configuration; the executor is restored first, since stopLocating shut it down.
        stopLocating();
        extensionRpc = null;
        ensureExecutor();
        loadConfig(message);
    }

    /**
     * Reuses the current configuration, whose user id stopLocating has cleared; holding loginLock
     * keeps performLogin and the start of onLogin from running while the requests are rebuilt.
     */
    private void restartLocating() {
        if(logger!=null)logger.log("Locatingservice:  restart\n");

        stopLocating();
        synchronized (loginLock) {
            startWithConfig(config);
        }
    }

    /**
     * Unlike onDestroy, keeps the handler thread running, so later commands still work.
     */
    private void shutdownService() {
        Log.v(logTag,"Shutting down service");
        if(logger!=null)logger.log("LocatingService Shutting down service\n");

        shutdownAudio();
        stopLocating();
    }

    /**
     * Stops all ongoing locating tasks and shuts down the executor.
     */
    private void stopLocating() {
        if (connectionMonitor != null) {
            connectionMonitor.stop();
        }
        teardownRpcs();
        // The logout above holds the session's cookie; without it the next start logs in afresh.
        if (config != null) {
            config.userId = "";
        }
        // shutdownNow interrupts running tasks and drops queued ones, including the extension
        // loop; the reference stays, and ensureExecutor replaces it on the next start.
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    private void teardownRpcs() {
        // Each request is detached from its reply channel and stopped, and its reference cleared
        // so the next start builds a new one.
        if (locateRpc != null) {
            locateRpc.removeListener(contextChannel);
            locateRpc.stop();
            locateRpc = null;
        }
        if (locateFuture != null && !locateFuture.isCancelled()) {
            locateFuture.cancel(true);
        }
        // Without its task there is nothing left to resume.
        locateFuture = null;
        // The receiver poll is cancelled before its request stops; the future itself is kept.
        cancelReceiverTask();
        if (receiverRpc != null) {
            receiverRpc.removeListener(receiverChannel);
            receiverRpc.stop();
            receiverRpc = null;
        }
        if (loginRpc != null) {
            loginRpc.stop();
            loginRpc = null;
        }
        if (bleScanner != null) {
            bleScanner.stop();
            bleScanner = null;
        }
        cancelExtension();
        cancelValidityCheck();
        connected = false;
        // Logout runs on its own thread, so it neither blocks the handler thread nor depends on
        // the executor that stopLocating shuts down right after. It logs out the session's cookie,
        // which stopLocating then clears. Only a response of "0" produces a LOGOUT event. Before
        // the first start there is no configuration, and so no session to log out.
        final String cookie = config == null ? null : config.getCookie();
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (config == null) return;
                new LogoutRpc(config, slotId, getApplicationContext()).withCookie(cookie).withListener(new LogoutRpc.LogoutListener() {
                    @Override
                    public void onResult(String response) {
                        if(response.equals("0")){
                            EventBuilder builder = new EventBuilder().withCode(0).withType(ServiceEvent.EventType.LOGOUT).withMessage("Disconnect from server");
                            dispatchEvent(builder);
                        }
                    }
                }).run();
            }
        }).start();
        if(logger!=null){
            logger.log("LocatingService stop suppliers\n");
            logger.scheduleFlush();
        }
    }

    /**
     * cancel(true) may interrupt a poll in progress; the future stays referenced, and a second
     * call does nothing.
     */
    private void cancelReceiverTask() {
        if (receiverFuture != null && !receiverFuture.isCancelled()) {
            receiverFuture.cancel(true);
        }
    }

    /**
     * Clearing extensionRpc also ends its 500 ms repeat, since onDone checks the field before
     * rescheduling.
     */
    private void cancelExtension() {
        if (extensionRpc != null) {
            extensionRpc.stop();
            extensionRpc = null;
        }
        loginInProgress = false;
    }

    private void cancelValidityCheck() {
        if (validityRpc != null) {
            validityRpc.stop();
            validityRpc = null;
        }
    }

    /**
     * Reply channel for login results, tagged with the ERROR parcel type; each result also raises
     * a SERVER event with code 0.
     */
    private ResultSender<Login> createLoginChannel() {
        return new ResultSender<Login>(ParcelType.ERROR) {
            @Override
            public void onResult(Login login) {
                handleLogin(login);
            }
            public void handleLogin(Login result) {
                super.onResult(result);
                forwardEvent(ServiceEvent.EventType.SERVER, 0, "Login");
            }
            @Override
            public void onError(org.a.a.c error) {
                super.onError(error);
                // Classifies the failure by the text of its cause: a refused or unresolvable host
                // gives SERVER -1, a connect timeout SERVER -2, and every error then counts toward
                // handleConnectionFailure.
                if(error.getCause().toString().contains("HttpHostConnectException") || error.getCause().toString().contains("java.net.UnknownHostException")){
                    forwardEvent(ServiceEvent.EventType.SERVER,-1,"HttpHostConnectException");
                }
                if(error.getCause().toString().contains("org.apache.http.conn.ConnectTimeoutException")){
                    forwardEvent(ServiceEvent.EventType.SERVER,-2,"ConnectTimeoutException");
                }
                handleConnectionFailure();
            }
        };
    }

    /**
     * One ErrorListener is created lazily and shared by every locate request built after it.
     */
    private ErrorListener createErrorListener() {
        if (errorListener == null) {
            errorListener = new ErrorListener() {
                @Override
                public void onError(Exception e) {
                    handleConnectionFailure();
                }
            };
        }
        return errorListener;
    }

    /**
     * failureCount is compared before it is incremented, so with maxFailures 10 the twelfth
     * counted failure (old value 11) raises the CONNECTION event and resets the count; the service
     * shuts down only when AppState marks the server verified, otherwise counting simply starts
     * again.
     */
    private void handleConnectionFailure() {
        if (failureCount++ > maxFailures) {
            failureCount = 0;
            emitEvent(ServiceEvent.EventType.CONNECTION, -1, "Service stopped: Could not establish connection to server");
            if (AppState.getInstance().serverVerified) {
                try {
                    if (loginRpc != null) {
                        loginRpc.stop();
                    }
                    if (validityRpc != null) {
                        validityRpc.stop();
                    }
                } catch (Exception e) {
                    Log.e(logTag, e.getLocalizedMessage());
                }
                shutdownService();
            }
        }
    }

    /**
     * Runs the locate request at once and then at a fixed rate of the configured timeout; needs
     * both executor and locateRpc to be set.
     */
    private ScheduledFuture<?> scheduleLocating() {
        Log.i("TEST", executor + " " + locateRpc+" "+config);
        return executor.scheduleAtFixedRate(locateRpc, 0L, config.getTimeoutMillis(), TimeUnit.MILLISECONDS);
    }

    /**
     * Called for every command that carries replyTo, so replies always go to the most recent
     * sender.
     */
    private void registerMessenger(Messenger newMessenger) {
        ResultSender<?>[] channels = {contextChannel, receiverChannel, configChannel};
        for (ResultSender<?> channel : channels) {
            channel.setMessenger(newMessenger);
        }
    }

    /**
     * Keeps the login task's current listener, which restarts the session with the new cookie when
     * startWithConfig or performLogin built the task.
     */
    public void login() {
        performLogin(false);
    }

    /**
     * With startSession true, the audio session is released and the login task gets a listener
     * built with restart false, so its success plays the new parameters on a fresh audio session
     * without calling restartWithCookie; status 2 takes this path.
     */
    public void performLogin(boolean startSession) {
        synchronized (loginLock) {
            if (!loginInProgress) {
                loginInProgress = true;
                Log.v(getClass().getCanonicalName(), "Cookie  is invalid. Trying to login and retrieve valid cookie");
                cancelExtension();
                try {
                    // Starting a session drops the login task, so it is built again when missing.
                    if (loginRpc == null) {
                        loginRpc = new LoginRpc(config, slotId, createLoginListener(),getApplicationContext()).withListener(createLoginChannel());
                        loginRpc.withStatusListener(createStatusListener());
                    }
                    if (startSession) {
                        if (audioSession != null) {
                            audioSession.release();
                        }
                        audioSession = null;
                        loginRpc.withLoginListener(buildLoginListener(false));
                    }
                    // Login repeats every loginPeriodMs (5000 ms) after a 1000 ms delay until one succeeds. Any
                    // failure to schedule, such as a shut-down executor, is reported as an
                    // UNDEFINED event with code -1.
                    loginFuture = executor.scheduleAtFixedRate(loginRpc, 1000, loginPeriodMs, TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                    Log.e("LocatingService","Error calling login rpc");
                    loginInProgress = false;
                    final String message = e.getLocalizedMessage();
                    dispatchEvent(new EventBuilder().withType(ServiceEvent.EventType.UNDEFINED).withCode(-1).withMessage(message));
                }
            }
        }
    }


     private void checkCookieValidity() {

        Log.v(getClass().getCanonicalName(), "Check validity of cookie");
        // A previous validity ping is stopped before the new one replaces it; the new one reports
        // through createPingListener.
        if (validityRpc != null) {
            validityRpc.stop();
        }
        validityRpc = new PingRpc(config, slotId, createPingListener(),getApplicationContext());
         try {
             validityRpc.run();
         }catch(Exception e) {
             Log.e("LocatingService","Error calling extension rpc");
             final String message = e.getLocalizedMessage();
             dispatchEvent(new EventBuilder().withType(ServiceEvent.EventType.UNDEFINED).withCode(-1).withMessage(message));
             // When run itself throws, the error is reported and a login is tried unless a session
             // is already running.
             if(!connected) {
                 login();
             }
         }

	}

    /**
     * Acts only when the status differs from the last one, so repeated reports are ignored, and
     * state is updated either way. Status 3 stops receiver polling and logs in, 2 logs in with a
     * new audio session and reports STATUS 2, 1 fetches fresh chirp parameters if an audio session
     * exists, and 0 reports STATUS 0. Example: the sequence 1, 1, 3 runs the params fetch once and
     * then the login.
     */
    public void onStateChanged(int status) {
        if (state != status) {
            if (status == 3) {
                cancelReceiverTask();
                login();
            }
            if (status == 2) {
                performLogin(true);
                dispatchEvent(new EventBuilder().withType(ServiceEvent.EventType.STATUS).withCode(2));
            }
            if (status == 1 && audioSession != null) {
                // The parameters go to the audio session and out as a PARAMS event; on failure the
                // audio session restarts instead.
                ParamsRpc paramsRpc = new ParamsRpc(config, slotId,getApplicationContext());
                paramsRpc.withCallback(new ParamsRpc.ParamsCallback() {
                    @Override
                    public void onParams(Params result) {
                        audioSession.onParams(result);
                        sendChirpParams(result.getChirpParams());
                    }

                    @Override
                    public void onFailure() {
                        audioSession.restart();
                    }
                });
                paramsRpc.withListener(audioSession.createMuteListener());
                executor.schedule(paramsRpc, 0, TimeUnit.MILLISECONDS);
            }
            if ((status == 0) && state != status) {
                dispatchEvent(new EventBuilder().withType(ServiceEvent.EventType.STATUS).withCode(0));
            }
        }
        state = status;
    }

    /**
     * Each call makes a new listener, and all of them feed onStateChanged, so status from the
     * login, locate, receiver and audio components shares one state.
     */
    private IntListener createStatusListener() {
        return new IntListener() {
            @Override
            public void onInt(int result) {
                onStateChanged(result);
            }
        };
    }

    private FlagListener createMuteFlagListener() {
        return new FlagListener() {

            @Override
            public void onFlag(boolean result) {

                // The server's flag is combined with the headset state, and sendInfo tells the
                // client the resulting muted value.
                notifyHeadset(result);
                sendInfo();
            }

        };
    }

    /**
     * A plugged headset keeps the session muted: while headsetPlugged is set, a server flag of
     * false still gives setMuted(true).
     */
    private void notifyHeadset(boolean isMuted) {
        if (audioSession != null) {
            audioSession.setMuted(isMuted || headsetPlugged);
        }
    }

	/**
	 * Passes LOS data from the locate request through as an LOS_RECEPTION event, which
	 * dispatchEvent does not log.
	 */
	private JsonCallback createLosListener() {
		return new JsonCallback() {
			@Override
			public void onJson(JSONObject result) {
				dispatchEvent(new EventBuilder().withType(ServiceEvent.EventType.LOS_RECEPTION).withData(result).withCode(0));
			}
		};
	}

    private PingListener createPingListener() {
        return new PingListener() {
            @Override
            public void onPing(Ping ping) {
                Log.v(logTag, "Successfully received a ping "+ ping.toString());
                // The slot id is taken from the ping unless wifi scanning is enabled; the params
                // request then runs synchronously on the ping's thread with that slot.
                if(!AppState.getInstance().wifiScanEnabled) slotId = ping.getSlotId();
                new ParamsRpc(config,slotId,getApplicationContext()).withCallback(createParamsCallback()).run();
                dispatchEvent(new EventBuilder().withType(ServiceEvent.EventType.SERVER).withCode(0));
                if (slotListener != null) {
                    slotListener.onSlot(ping.getSlotId());
                }
                // The slot id travels as the event code.
                sendEvent(ServiceEvent.EventType.DEVICE_SLOT_ID, ping.getSlotId());

            }

            @Override
            public void onPingError(Exception ex) {
                // Login is retried only while not connected, 1 s later on a new Timer thread per
                // error, which ends after that one run.
                if(!connected){
                    final Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            timer.cancel();
                            login();
                        }
                    }, 1000);
                }

            }
        };
    }

    /**
     * sendEvent and forwardEvent both end in emitEvent; sendEvent sends an empty message.
     */
    private void sendEvent(ServiceEvent.EventType eventType, int eventCode) {
        emitEvent(eventType, eventCode, "");
    }

    private void emitEvent(ServiceEvent.EventType eventType, int eventCode, String msg) {
        dispatchEvent(new EventBuilder().withType(eventType).withCode(eventCode).withMessage(msg));
    }

    private void forwardEvent(ServiceEvent.EventType eventType, int eventCode, String msg) {
        emitEvent(eventType, eventCode, msg);
    }

    /**
     * Hands the event to the dispatcher on a worker thread and logs it.
     */
    private void dispatchEvent(final ServiceEvent event) {
        // Delivery normally uses the executor; once it is shut down, a rejected event falls back
        // to a new thread, as it does before any executor exists, and with no dispatcher set such
        // an event is dropped.
        if (executor != null) {
            try {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        LocatingService.eventDispatcher.dispatch(event);
                    }
                });
            } catch (RejectedExecutionException e) {
                if (eventDispatcher != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            LocatingService.eventDispatcher.dispatch(event);
                        }
                    }).start();
                }
            }
        } else if (eventDispatcher != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    LocatingService.eventDispatcher.dispatch(event);
                }
            }).start();
        }
        // Events are logged only in debug mode, and LOS_RECEPTION events not at all.
        if (logger != null && event != null && event.getType() != ServiceEvent.EventType.LOS_RECEPTION) {
            logger.log("Locatingservice: " + event.toString() + "\n");
        }
    }

    private ParamsRpc.ParamsCallback createParamsCallback() {
        return new ParamsRpc.ParamsCallback() {
            @Override
            public void onParams(Params params) {
                Log.v("TEST","onParamsReady");
                // Once connected, new parameters only re-run the extension. Before that, they are
                // played as a login's are and a full session is started with the stored cookie.
                if(connected){
                    callExtension();
                }else {
                    playParams(params.getChirpParams());
                    cancelExtension();
                    cancelValidityCheck();
                    restartWithCookie();
                    sendChirpParams(params.getChirpParams());
                }
            }

            @Override
            public void onFailure() {
                // Each retry is a new request on the executor, so retries do not nest; there is
                // no retry limit here.
                executor.schedule(new ParamsRpc(config,slotId,getApplicationContext()).withCallback(createParamsCallback()), 0, TimeUnit.MILLISECONDS);
            }
        };
    }

    /**
     * Used by startWithConfig and performLogin, so their logins restart the session.
     */
    private LoginListener createLoginListener() {
        return buildLoginListener(true);
    }

    private LoginListener buildLoginListener(final boolean restart) {
        return new LoginListener() {
            @Override
            public void onLogin(Login result) {
                synchronized (loginLock) {
                    if (loginInProgress) {
                        loginInProgress = false;
                    }
                }
                // cancel(false) ends the periodic login without interrupting the run that is
                // reporting this success.
                if (loginFuture != null) loginFuture.cancel(false);

                Log.v(getClass().getCanonicalName(), "Login was successful\n");
                currentLogin = result;
                // The login's connection timeout becomes the threshold ReplyHandler uses for
                // LOST_INTERNET_CONNECTION.
                lostConnectionTimeout = result.getConnectionTimeout();
                config.setUserId(result.getUserId());
                pendingBleConfig = true;
                if (!AppState.getInstance().wifiScanEnabled) {
                    slotId = result.getSlotId();
                }
                playParams(result.getChirpParams());
                cancelExtension();
                cancelValidityCheck();
                // Only restarting listeners start the session here; restartWithCookie restarts the
                // executor, which also drops the login task scheduled on the old one.
                if (restart) {
                    restartWithCookie();
                }
                if(configListener != null)configListener.onConfig(config);
                if(slotListener != null)slotListener.onSlot(result.getSlotId());
                dispatchEvent(new EventBuilder().withType(ServiceEvent.EventType.CONNECTION).withCode(0));
                sendEvent(ServiceEvent.EventType.DEVICE_SLOT_ID, result.getSlotId());
                sendChirpParams(result.getChirpParams());
                sendInfo();
            }
        };
    }

    /**
     * Plays the session's parameters, on a new audio session when there is none.
     */
    private void playParams(ChirpParams params) {
        if (audioSession == null) {
            // The audio session reports its status through createStatusListener, so its changes
            // drive onStateChanged too.
            audioSession = new AudioSignalManager(config, createAudioListener(),getApplicationContext(), createStatusListener(), params);
        }
        audioSession.setParams(params);
    }

    /**
     * The PARAMS message holds start frequency, end frequency, duration and amplitude, separated
     * by single spaces; null parameters send nothing.
     */
    private void sendChirpParams(ChirpParams params) {
        if (params != null) {
            String cpParams = params.getStartFrequency() + " " + params.getEndFrequency() + " " + params.getDuration() + " " + params.getAmplitude();
            dispatchEvent(new EventBuilder().withCode(0).withType(ServiceEvent.EventType.PARAMS).withMessage(cpParams));
        }
    }

    private void sendInfo() {
        // Skipped until both an audio session and a login exist.
        if(audioSession==null || currentLogin==null) return;
        // The muted value, a tab and the login description (the poll time in seconds).
        String info = (audioSession.isMuted() ? "true":"false")+"\t"+currentLogin.getDescription();
        dispatchEvent(new EventBuilder().withCode(0).withType(ServiceEvent.EventType.INFO).withMessage(info));
    }

    /**
     * Value 2 from the locate request restarts locating from scratch, value 1 goes to
     * onStateChanged, and other values are ignored.
     */
    private ResultListener createRpcListener() {
        return new ResultListener() {
            @Override
            public void onValue(int result) {
                if (result == 2) {
                    restartLocating();
                } else if (result == 1) {
                    onStateChanged(1);
                }
            }

            @Override
            public void onJson(JSONObject json) {
                EventBuilder builder = new EventBuilder();
                builder.withType(ServiceEvent.EventType.PYRAMID_EXTENSION).withData(json);
                dispatchEvent(builder);
            }

            @Override
            public void onContext(DeviceContext result) {
                // Contexts without a belief are dropped; the others go out as an UNDEFINED event
                // carrying the belief's text.
                if(result==null || result.getBelief()==null) return;
                EventBuilder builder = new EventBuilder();
                builder.withType(ServiceEvent.EventType.UNDEFINED).withMessage(result.getBelief().toString()).withCode(0);
                dispatchEvent(builder);
            }
        };
    }

    /**
     * Starts the session with the cookie the configuration holds.
     */
    private void restartWithCookie() {
        startSession(config.getCookie());
    }
    
    /**
     * Needs locateRpc to exist, as initLocateRpc creates it. Restarting the executor first drops
     * every task scheduled on the old one, the login task included, before the session's tasks are
     * scheduled on the new one.
     */
    private void startSession(String cookie) {
        restartExecutor();
        cancelLoginRpc();
        storeLogin();
        locateRpc.setCookie(cookie);
        locateRpc.setSenderId(slotId);
        callExtension();
        startContextRpc();
        startBleScan();
        // A one-off ping with the cookie reports the slot again; its errors are ignored.
        PingRpc pingRpc = new PingRpc(config, slotId, cookie,getApplicationContext());
        pingRpc.withPingListener(new PingListener() {
            @Override
            public void onPing(Ping ping) {
                if (LocatingService.slotListener != null) {
                    LocatingService.slotListener.onSlot(ping.getSlotId());
                }
                sendEvent(ServiceEvent.EventType.DEVICE_SLOT_ID, ping.getSlotId());
            }
            @Override
            public void onPingError(Exception ex) {

            }
        });
        executor.schedule(pingRpc, 0, TimeUnit.MILLISECONDS);
        // Locating is scheduled only for timeouts above 50 ms; otherwise no locate task runs in
        // this session.
        if (config.getTimeoutMillis() > 50) {
            locateFuture = scheduleLocating();
        }
        // A missing receiver request is built and run once right away; the periodic task then
        // repeats it.
        if (receiverRpc == null) {
            startReceiverRpc();
        }
        receiverRpc.setCookie(cookie);
        // Receiver data is polled every receiverPeriodMs (10000 ms) until the RpcCallback or a
        // teardown cancels it.
        receiverFuture = executor.scheduleAtFixedRate(receiverRpc, 0, receiverPeriodMs, TimeUnit.MILLISECONDS);

        // With login parameters but no audio session, the method returns here and connected stays
        // false.
        if (currentLogin != null && currentLogin.getChirpParams() != null) {
            if (audioSession == null) return;
            if (!audioSession.isPlaying()) {
                audioSession.setParams(currentLogin.getChirpParams());
            }else{
                audioSession.setParams(currentLogin.getChirpParams());
            }
            sendChirpParams(currentLogin.getChirpParams());
            sendInfo();
        }
        connected = true;
    }

    /**
     * The context request is reused across sessions, but each call gives it the current cookie and
     * a fresh belief listener and runs it once right away; EXECUTE_ALL_CONTEXT repeats it on
     * demand.
     */
    private void startContextRpc() {
        if(config == null) return;
        if(contextRpc == null) {
            contextRpc = new GetAllContextsRpc(config,getApplicationContext());
        }
        contextRpc.setCookie(config.getCookie());
        contextRpc.withBeliefStore(new BeliefListener() {
            @Override
            public void onBeliefs(Map<String, Belief> beliefs) {
                emitEvent(ServiceEvent.EventType.UNDEFINED, 0, "allcontext");
                if (beliefListener != null) {
                    beliefListener.onBeliefs(beliefs);
                }
            }
        });
        executor.schedule(contextRpc, 0, TimeUnit.SECONDS);
    }

    /**
     * Returns true only when scanning started, which needs a configuration, Bluetooth enabled in
     * the settings and a device with BLE; the scanner object is created even when BLE is missing.
     */
    private boolean startBleScan(){
        boolean isStarted = false;
        if (config != null && AppState.getInstance().getSettings().isBluetoothEnabled()) {
            if(bleScanner == null) {
                bleScanner = new BleScanner();
            }
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Log.e("BLE", "BLE not supported by this device");
            } else {
                bleScanner.setResultCallback(createBleCallback());
                bleScanner.start();
                isStarted = true;
            }
        }
        return isStarted;
    }

    /**
     * Stops scanning but keeps the scanner, so START_BLE_SCAN reuses it; returns false when there
     * was none.
     */
    private boolean stopBleScan(){
        boolean isStopped = false;
        if(bleScanner==null){
            isStopped = false;
        }else{
            bleScanner.stop();
            isStopped = true;
        }
        return isStopped;
    }

    private void updateBleScan(){
        // Has no effect before a scanner exists.
        if(bleScanner != null){
            bleScanner.restartAggregator();
        }
    }

    /**
     * Each averaged batch, keyed by device address, is added to the shared BLE request, sent to
     * listeners as a BLE event with code 1, and uploaded by scheduling the request at once.
     */
    private BleScanner.AveragedCallback createBleCallback() {
        return new BleScanner.AveragedCallback() {
            @Override
            public void onAveraged(Map<String, Short> values) {
                if(bleRpc == null) {
                    bleRpc = new BluetoothDataRpc(config, slotId,getApplicationContext());
                }
                // The first batch after a login applies the login's session to the request.
                if(pendingBleConfig){
                    pendingBleConfig = false;
                    bleRpc.setSessionFrom(config);
                }
                bleRpc.addBtData(values);
                try {
                    JSONObject deviceData = new JSONObject();
                    deviceData.keys();
                    Set<String> set = values.keySet();
                    for(String address : set){
                        deviceData.put(address,values.get(address));
                    }
                    dispatchEvent(new EventBuilder().withCode(1).withType(ServiceEvent.EventType.BLE).withData(deviceData));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                executor.schedule(bleRpc,0, TimeUnit.SECONDS);
            }
        };
    }

    private void callExtension() {
        // Without a configuration or cookie, the field is replaced by a default configuration with
        // a placeholder user id.
        if(config == null || config.getCookie() == null){
            Log.v("callExtension", "Configuration or cookie == null "+ config + " ");
            config = new Configuration("http://server.example:8383");
            config.setUserId("EMPTYCOOKIE2");
        }
        // The request is built once and repeats itself: each onDone schedules it again 500 ms
        // later until cancelExtension clears it or the executor stops.
        if (extensionRpc == null) {
            extensionRpc = new ExtensionRpc(config, slotId, new DataListener() {
                @Override
                public void onData(JSONObject result) {
                    // Data is forwarded as an EXTENSION event only while Bluetooth is disabled in
                    // AppState; otherwise it is dropped.
                    if (!AppState.getInstance().bluetoothEnabled) {
                        dispatchEvent(new EventBuilder().withData(result).withType(ServiceEvent.EventType.EXTENSION).withCode(0));
                    } else {
                        new JSONObject();
                    }
                }


                @Override
                public void onDone() {
                    if(extensionRpc == null || executor == null ) return;
                    executor.schedule(extensionRpc, 500, TimeUnit.MILLISECONDS);
                }

            },getApplicationContext()).withExtensions(new String[]{"installation"});
        }
        try {
            // A rejected schedule on a shut-down executor is ignored, so no extension runs until
            // the next call.
            if(extensionRpc == null || executor == null) return;
            executor.schedule(extensionRpc, 0, TimeUnit.MILLISECONDS);
        } catch(RejectedExecutionException e){
        }
    }

    /**
     * Pings every 5000 ms with the stored cookie instead of running a session. Status 2 restarts
     * locating, whose stopLocating shuts down the executor and so ends this loop; status 1 goes to
     * onStateChanged, which fetches parameters only if an audio session exists.
     */
    private void pingOnly(){
        PingRpc pingRpc = new PingRpc(config, slotId, config.getCookie(),getApplicationContext());
        pingRpc.withStatusListener(new IntListener() {
            @Override
            public void onInt(int result) {
                if (result == 2) {
                    restartLocating();
                } else if (result == 1) {
                    onStateChanged(1);
                }
            }
        });
        executor.scheduleAtFixedRate(pingRpc, 0, 5000, TimeUnit.MILLISECONDS);
    }

    private void storeLogin() {
        // Copies the last login into the configuration; does nothing before a login.
        if(currentLogin != null) {
            config.setLogin(currentLogin);
        }
    }

    /**
     * Needs an executor; after shutdownNow, ensureExecutor finds it shut down and creates a new
     * pool.
     */
    private void restartExecutor() {
        executor.shutdownNow();

        ensureExecutor();
    }

    private void cancelLoginRpc() {
        // Runs under loginLock so it does not interleave with performLogin's scheduling.
        synchronized (loginLock) {
            if (loginRpc != null) {
                loginRpc.stop();
                loginRpc = null;
            }
        }
    }

    private void shutdownAudio() {
        if (audioSession != null) {
            audioSession.release();
            audioSession = null;
        }
    }

    /**
     * Builds a new receiver request on each call, runs it once on the calling thread and ignores
     * any exception; its onReceivers callback cancels the periodic poll, so polling lasts until
     * receivers arrive.
     */
    private void startReceiverRpc() {
        if (config == null) {
            Log.e(logTag, "Configuration must not be null. ERROR");
            return;
        }
        receiverRpc = new ReceiverRpc(
                config,
                slotId,
                receiverChannel,
                createStatusListener(),
                new ReceiverRpc.RpcCallback() {
                    @Override
                    public void onReceivers() {
                        cancelReceiverTask();
                    }
                }
                ,getApplicationContext());
        receiverRpc.setCookie(config.getCookie());
        try {
            receiverRpc.run();
        } catch (Exception e) {

        }
    }

    private void sendConfig() {
        // Sends the current configuration, which is null before the first start, through
        // configChannel to the last registered client.
        configChannel.onResult(config);
    }

    /**
     * Holds the service weakly so a queued message or client Messenger does not keep a destroyed
     * service reachable; once the service is collected, messages are ignored.
     */
    private static class CommandHandler extends Handler {
        private final WeakReference<LocatingService> serviceRef;

        private CommandHandler(LocatingService service, Looper looper) {
            super(looper);
            serviceRef = new WeakReference<LocatingService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            LocatingService service = serviceRef.get();
            if (service != null) {
                // A message with replyTo redirects all replies to that Messenger before its
                // command runs.
                if (msg.replyTo != null) {
                    service.registerMessenger(msg.replyTo);
                }
                // arg1 must be a Command ordinal, and a value outside the range throws; MUTE,
                // UNMUTE and LOGOUT reach default, where the base Handler does nothing.
                switch (Command.fromIndex(msg.arg1)) {
                    case NOP:
                        service.ensureExecutor();
                        break;
                    case START_LOCATING:
                        service.loadConfig(msg);
                        break;
                    case PAUSE_LOCATING:
                        service.pauseLocating();
                        break;
                    case RESUME_LOCATING:
                        service.resumeLocating();
                        break;
                    case STOP_LOCATING:
                        service.stopLocating();
                        break;
                    case CHANGE_CONFIG:
                        service.changeConfig(msg);
                        break;
                    case GET_RECEIVER_DETAILS:
                        service.startReceiverRpc();
                        break;
                    case GET_CONFIGURATION:
                        service.sendConfig();
                        break;
                    case SHUTDOWN_LOCATING:
                        service.shutdownService();
                        break;
                    case EXECUTE_EXTENSION:
                        service.callExtension();
                        break;
                    case EXECUTE_ALL_CONTEXT:
                        service.startContextRpc();
                        break;
                    case RESTART:
                        // The user id is cleared before restarting; REFRESH clears it without
                        // restarting. Before the first start there is no configuration to use.
                        if (service.config != null) {
                            service.config.userId = "";
                            service.restartLocating();
                        }
                        break;
                    case REFRESH:
                        if (service.config != null) {
                            service.config.userId = "";
                        }
                        break;
                    case SAVE_SIGNAL:
                        if (service.audioSession != null) {
                            service.audioSession.stopAudio();
                        }
                        break;
                    case HEADSET_PLUGGED:
                        // The flag is stored before notifyHeadset, so later server mute flags also
                        // see it.
                        service.headsetPlugged = true;
                        service.notifyHeadset(true);
                        service.sendInfo();
                        break;
                    case HEADSET_UNPLUGGED:
                        service.headsetPlugged = false;
                        service.notifyHeadset(false);
                        service.sendInfo();
                        break;
                    case START_BLE_SCAN:
                        service.startBleScan();
                        break;
                    case STOP_BLE_SCAN:
                        service.stopBleScan();
                        break;
                    case UPDATE_BLE_SCAN:
                        service.updateBleScan();
                        break;
                    case PING_ONLY:
                        // PING_ONLY stops the session and audio but keeps the executor, which
                        // pingOnly then uses.
                        service.teardownRpcs();
                        service.shutdownAudio();
                        service.pingOnly();
                        break;
                    default:
                        super.handleMessage(msg);
                        break;
                }
            }
        }
    }

    /**
     * Enumeration to specify the contained parcelable data
     */
    public static enum ParcelType {
        RECEIVER,
        CONFIGURATION,
        CONTEXT,
        ERROR,
        SLOT;

        /**
         * The ordinal travels in a reply's arg1, so both sides must share this order; an index
         * outside it throws.
         */
        public static ParcelType fromOrdinal(int index) {
            return ParcelType.values()[index];
        }
    }

    public static enum Command {
        /**
         * A command's ordinal is what clients put in arg1, so inserting or reordering constants
         * changes which command an existing client sends.
         */
        NOP,
        START_LOCATING,
        PAUSE_LOCATING,
        RESUME_LOCATING,
        STOP_LOCATING,
        CHANGE_CONFIG,
        GET_RECEIVER_DETAILS,
        GET_CONFIGURATION,
        SHUTDOWN_LOCATING,
        EXECUTE_EXTENSION,
        EXECUTE_ALL_CONTEXT,
        RESTART,
        MUTE,
        UNMUTE,
        SAVE_SIGNAL,
        HEADSET_PLUGGED,
        HEADSET_UNPLUGGED,
        REFRESH,
        PING_ONLY,
        START_BLE_SCAN,
        STOP_BLE_SCAN,
        UPDATE_BLE_SCAN,
        LOGOUT;

        static int ordinalOf(Command command) {
            return command.ordinal();
        }
        /**
         * Private, so only CommandHandler decodes indices; a negative or too large index throws
         * ArrayIndexOutOfBoundsException.
         */
        private static Command fromIndex(int index) {
            return Command.values()[index];
        }
    }

    /**
     * Client side of the replies: created without a Looper, it runs on the creating thread's
     * looper, and createMessenger gives the Messenger to pass as replyTo.
     */
    protected static class ReplyHandler extends Handler {

        private final ServiceCallback callback;
        /**
         * Time of the last context reply, starting at construction; it is 0 after a lost
         * connection has been reported, which stops further reports until a new context arrives.
         */
        private long lastContextMillis = -1;

        public ReplyHandler(ServiceCallback callback) {
            this.callback = callback;
            lastContextMillis = System.currentTimeMillis();
        }

        protected final Messenger createMessenger() {
            return new Messenger(this);
        }

        @Override
        public final void handleMessage(Message msg) {
            // Messages coded 3275 are errors: they are checked for a lost connection and handed to
            // the callback whole.
            if (msg.what == 3275) {
                logErrorMessage(msg);
                callback.onMessage(msg);

            } else if (msg.what == 9148) {
                // Messages coded 9148 carry a ParcelType ordinal in arg1 and, for slots, the slot
                // number in arg2.
                Bundle msgData = msg.getData();
                switch (ParcelType.fromOrdinal(msg.arg1)) {
                    case SLOT:
                        callback.onSlot(msg.arg2);
                        break;
                    case CONTEXT:
                        msgData.setClassLoader(DeviceContext.class.getClassLoader());
                        DeviceContext context = msgData.getParcelable(ParcelType.CONTEXT.name());
                        // Any context reply, even an invalid one, refreshes the lost-connection
                        // clock; only valid contexts with a belief reach the callback.
                        lastContextMillis = System.currentTimeMillis();
                        if (context != null && context.isValid() && context.getBelief() != null) {
                            callback.onContext(context);
                        }
                        break;
                    case CONFIGURATION:
                        msgData.setClassLoader(Configuration.class.getClassLoader());
                        Parcelable configParcel = msgData.getParcelable(ParcelType.CONFIGURATION.name());
                        Configuration config = Parcels.unwrap(configParcel);
                        callback.onConfig(config);
                        break;
                    case RECEIVER:
                        msgData.setClassLoader(ReceiverImpl.class.getClassLoader());
                        ReceiverSet receivers = msgData.getParcelable(ParcelType.RECEIVER.name());
                        if (receivers != null) {
                            callback.onReceivers(receivers);
                        }
                        break;
                    case ERROR:
                        callback.onMessage(msg);
                        break;
                    default:
                    	break;
                }
                // Each decoded reply also raises a SERVER event with code 1, dispatched on this
                // handler's thread.
                if(eventDispatcher != null) {
                    eventDispatcher.dispatch(new EventBuilder().withType(ServiceEvent.EventType.SERVER).withCode(1));
                }
            } else {
                // Any other code throws, so messages sent to this handler must use one of the two
                // codes.
                Log.wtf(logTag, "Unknown, unexpected message " + msg);
                throw new IllegalArgumentException("Unknown message type (msg.what)");
            }
        }

        /**
         * Runs only while vibrationEnabled is set in AppState and reads the name, msg and cause
         * strings from the message data. Unknown host, refused connection and connect timeout
         * count as connection errors; the last two also raise SERVER -1.
         */
        private void logErrorMessage(Message msg) {
            if (AppState.getInstance().vibrationEnabled) {
                Log.v("ERROR FC44", msg.getData() != null ? msg.getData().getString("msg") + " " + msg.getData().getString("cause") + " " + msg.getData().getString("name") : "rrr");
                String name = msg.getData().getString("name");
                if (name != null) {
                    boolean shutdown = false;
                    if (name.equals("UnknownHostException")) {
                        Log.e("LocatingService FC44", "Error, due to NO INTERNET connection?");
                        shutdown = true;
                    } else if (name.equals("HttpHostConnectException")) {
                        Log.e("LocatingService FC44", "Error, due to shutdown server?");
                        if (eventDispatcher != null) {
                            eventDispatcher.dispatch(new EventBuilder().withType(ServiceEvent.EventType.SERVER).withCode(-1));
                        }
                        shutdown = true;
                    } else if (name.equals("ConnectTimeoutException")) {
                        Log.e("LocatingService FC44", "Error, due to shutdown server?");
                        if (eventDispatcher != null) {
                            eventDispatcher.dispatch(new EventBuilder().withType(ServiceEvent.EventType.SERVER).withCode(-1));
                        }
                        shutdown = true;
                    }
                    // Example: with a 30000 ms timeout and the last context 31000 ms ago, a
                    // connection error raises LOST_INTERNET_CONNECTION once and sets the clock to
                    // 0; with 20000 ms elapsed nothing is raised.
                    if (shutdown && lastContextMillis > 0 && System.currentTimeMillis() - lastContextMillis > lostConnectionTimeout) {
                        Log.e("FC44", "SHUTTING DOWN and start pinging...");
                        lastContextMillis = 0;
                        if(eventDispatcher != null) {
                            eventDispatcher.dispatch(new EventBuilder().withType(ServiceEvent.EventType.LOST_INTERNET_CONNECTION));
                        }
                    }
                }
            }
        }
    }

        /**
         * Implemented by clients of ReplyHandler, which calls only onSlot, onMessage, onConfig,
         * onContext and onReceivers.
         */
        public interface ServiceCallback {

        void onDisconnected();

        void onSlot(int slot);

        void onMessage(Message msg);

        void onConfig(Configuration config);

        void onContext(DeviceContext context);

        void onReceivers(ReceiverSet result);

        void onEvent(ServiceEvent ev);

        void onBeliefs(Map<String, Belief> result);

        void onConnected();
    }
}
