/*
 * Plays audio chirps whose settings come from remote calls. start schedules a ParamsRpc on a
 * two-thread scheduler, and its answer flows through onParams and setParams. These write the chirp
 * into the host recorder's signal, then choose one of three paths: one-shot playback, a looping
 * PlaybackWorker thread, or a single-chirp request (retryTask) whose answer reaches chirpCallback.
 * A played single chirp requests the next one when its end marker is reached, so that cycle keeps
 * itself going. Mute state gates the loop, and release must be the last call because it nulls
 * playback and the scheduler.
 */
package de.syralio.assist.io.audio;

import android.content.Context;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.util.Log;

import de.syralio.assist.Configuration;
import de.syralio.assist.data.ChirpParams;
import de.syralio.assist.data.ModulationParams;
import de.syralio.assist.data.SingleChirpParams;
import de.syralio.assist.io.callbacks.IntListener;
import de.syralio.assist.io.net.rpc.Params;
import de.syralio.assist.io.net.rpc.ParamsRpc;
import de.syralio.assist.io.net.rpc.SingleChirpRpc;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AudioSignalManager {

    public AudioSignalManager(Configuration host, AudioFactory audioFactory, Context context,
                              IntListener muteListener, ChirpParams initialParams) {
        this.context = context;
        this.host = host;
        // Both ParamsRpc and SingleChirpRpc tasks are scheduled on this executor.
        scheduler = new ScheduledThreadPoolExecutor(2);
        this.muteListener = muteListener;
        chirpCallback = createChirpCallback();
        playback = new PlaybackHolder(this.host.getRecorder().createAudio(audioFactory),
                initialParams);
        // Created at once so startLoopingWithListener can read worker.running before any loop has
        // started.
        worker = new PlaybackWorker();
    }

    private PlaybackHolder playback;
    private Context context;
    private Configuration host;
    ScheduledExecutorService scheduler;
    PlaybackWorker worker;
    IntListener muteListener;
    ChirpCallback chirpCallback;
    ParamsRpc rpcTask;
    private Thread playbackThread;


    /**
     * Passed to every request this class builds; nothing in the class reassigns it, so it stays 0.
     */
    private int sessionId = 0;
    /**
     * Last params accepted by setParams, used to detect a repeated answer; it is null after a null
     * update.
     */
    private ChirpParams chirpParams;

    /**
     * Non-null while a single-chirp request is pending; scheduleRetry queues no other request
     * until chirpCallback clears it.
     */
    SingleChirpRpc retryTask = null;
    final int maxRetries = 2; // unused


    public void start(){
        startDelayed(0);
    }

    /**
     * The delay is in milliseconds. Each call replaces rpcTask, and stopRpc reaches only the
     * newest task, so the stop listener calls stopRpc before starting again.
     */
    public void startDelayed(long delay){
        rpcTask = new ParamsRpc(host, sessionId, context);
        rpcTask.withCallback(createRpcListener());
        rpcTask.withListener(createStopListener());
        scheduler.schedule(rpcTask, delay, TimeUnit.MILLISECONDS);
    }


    private IntListener createStopListener() {
        return new IntListener() {
            @Override
            public void onInt(int status) {
                logDebug("Status = " + status);
                // Status 1 makes the params request start over at once; other codes are only
                // logged.
                if (status == 1) {
                    stopRpc();
                    start();
                }
            }
        };
    }

    public IntListener createMuteListener() {
        return new IntListener() {
            @Override
            public void onInt(int status) {
                logDebug("Status = " + status);
                // Only status 2 is forwarded to the outer mute listener, and always as 2.
                if(status == 2){
                    muteListener.onInt(2);
                }

            }
        };
    }

    private void stopRpc() {
        if (rpcTask != null) {
            rpcTask.stop();
        }
    }

    private ParamsRpc.ParamsCallback createRpcListener() {
        return new ParamsRpc.ParamsCallback() {
            @Override
            public void onParams(Params params) {
                AudioSignalManager.this.onParams(params);
            }

            @Override
            public void onFailure() {
                AudioSignalManager.this.restart();
            }
        };
    }

    public void restart() {
        start();
    }

    /**
     * Missing params are only logged and still reach setParams as null, which stops playback.
     */
    public void onParams(Params params) {
        if (params == null || params.getChirpParams() == null) {
            Log.e("LocatingService", "Params == null");
        }
        stopRpc();
        setParams(params != null ? params.getChirpParams() : null);
    }


    public void setParams(ChirpParams params) {

        // Playback gets the params before the equality test, so it is updated even for a repeated
        // answer; only the recorder setup is skipped then.
        if (playback != null) {
            playback.setParams(params);
        }

        if (chirpParams != null && chirpParams.isEqual(params)) {
            Log.e(getClass().getSimpleName(), "Last params equal current ones");
            // For repeated params, an interval of 0 requests a single chirp, and any other
            // interval is rescheduled through the ranges in scheduleCheck.
            if (params.getCheckInterval() == 0.0) {
                resetCheck();
            } else {
                scheduleCheck(params.getCheckInterval());
            }
            return;
        }

        chirpParams = params;

        // A null update stops playback, and scheduleCheck(0.3) then takes its short-interval
        // branch, replaying playback with repeat count -1.
        if(params == null){
            playback.stop();
            scheduleCheck(0.3);
            logDebug("leave check params method");
        }else{
            if(params.getCheckInterval() == 0.0){
            }
            processParams(params);
        }

    }

    private void processParams(ChirpParams params) {
        // The interval is capped at 1 second, so 2.5 becomes 1 and 0.4 stays 0.4. Only the
        // unmodulated path uses the capped value; mode 1 passes the raw interval.
        double nextCheckSeconds = params.getCheckInterval() > 1 ? 1 : params.getCheckInterval();
        if (params.getFreqDiff() == 0 && params.getMinFreq() == 0) {
        }
        // Mode 1 plays the modulated chirp; otherwise a positive interval plays a plain chirp, and
        // zero or a negative value requests a single chirp.
        if (params.getMode() == 1) {
            playParams(params);
        } else if (params.getCheckInterval() > 0) { // play without modulation
            playWithoutModulation(params.getFreqDiff(), params.getMinFreq(), params.getMaxFreq(), nextCheckSeconds);
        } else {
            resetCheck();
        }
    }

    /**
     * Above 1 second a looping worker repeats forever at that interval, and exactly 0 requests a
     * single chirp. Anything else, negatives included, stops the loop thread and replays playback
     * with repeat count -1. For example, 1.5 loops and 0.3 replays.
     */
    private void scheduleCheck(double nextCheckSeconds) {
        if (nextCheckSeconds > 1) {
            startRepeating(nextCheckSeconds);
        } else if (nextCheckSeconds == 0) {
            resetCheck();
        } else {
            interruptThread();
            playback.stop();
            playback.setRepeatCount(-1);
            playback.run();
        }
    }

    private void playParams(ChirpParams params) {
        playModulated(params.getFreqDiff(), params.getMinFreq(), params.getMaxFreq(), params.getCheckInterval(), params.getModulationParams());
    }

    private void playWithoutModulation(double freqDiff, double minFreq, double maxFreq, double checkSeconds) {
        playModulated(freqDiff, minFreq, maxFreq, checkSeconds, null);
    }


    /**
     * A null modulationParams selects the plain chirp; otherwise the modulation fields are passed
     * in order to setModulatedChirp.
     */
    private void playModulated(double freqDiff, double minFreq, double maxFreq, double checkSeconds, ModulationParams modulationParams) {

        // The recorder must be an AudioSignalImpl, or the cast throws.
        AudioSignalImpl signal = (AudioSignalImpl)host.getRecorder();

        if (modulationParams != null) {
            signal.setModulated(true);
            signal.setModulatedChirp(
                    freqDiff, minFreq, maxFreq, checkSeconds,
                    modulationParams.getSamplingRate(), modulationParams.getSymbolLength(), modulationParams.getRampLength(),
                    modulationParams.getMaxFreqDiff(), modulationParams.getBits()
            );
        } else {
            signal.setModulated(false);
            signal.setChirp(freqDiff, minFreq, maxFreq, checkSeconds);
        }
        host.setRecorder(signal);
    }

    /**
     * Reached for single-chirp answers whose count is below 1.
     */
    private void checkInterval(double seconds) {
        logDebug("Check interval " + seconds);
        if (seconds == 0) {
            resetCheck();
        } else {
            scheduleCheck(seconds);
        }
    }

    private void resetCheck() {
        scheduleRetry(0);
    }

    /**
     * This delay is in seconds, unlike the milliseconds of startDelayed. Once release has nulled
     * the scheduler, the task is built but not scheduled, and retryTask stays set, so no later
     * retry is queued.
     */
    private void scheduleRetry(long delay) {
        if (retryTask == null) {
            retryTask = new SingleChirpRpc(host, sessionId, context);
            retryTask.setConnectTimeout(20000);
            retryTask.setReadTimeout(20000);
            retryTask.withChirpCallback(chirpCallback);
            retryTask.withListener(createMuteListener());
            if (scheduler != null) {
                scheduler.schedule(retryTask, delay, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * Runs off the calling thread. markerCount is shared with the position listener, which counts
     * it down.
     */
    private class ChirpTask extends AsyncTask<Void, Void, Void> {

        private SingleChirpParams params;

        public ChirpTask(SingleChirpParams params) {
            this.params = params;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                playback.stop();
                markerCount = this.params.getCount();
                // Count 3 gives markerCount 3 and repeat count 2.
                playback.setRepeatCount(markerCount - 1);
                playback.getPlayer().setInterval(this.params.getInterval());
                // The listener requests the next single chirp when the track's end marker is
                // reached.
                playback.setPositionListener(createPositionListener());
                playback.run();
            } catch (Exception e) {
                // The next check still follows, so the cycle goes on.
                Log.e(getClass().getSimpleName(), "Single chirp failed", e);
                resetCheck();
            }
            return null;

        }

    }

    private void handleSingle(SingleChirpParams params) {
        // A null answer is only logged, so no further single-chirp request is scheduled from this
        // call.
        if (params == null) {
            Log.e("AcmeAudioManager", "Params should not be null");
        } else if (params.getCount() >= 1) {
            processSingle(params);
        } else {
            checkInterval(params.getInterval());
        }
    }

    private void processSingle(SingleChirpParams params) {
        logDebug("processSingleChirpParams " + params.toString());
        // An interval in (0,1] plays through ChirpTask. Above 1 the worker plays count times, so
        // 2.0 with count 3 gives three plays two seconds apart. Below 0.0001, zero and negatives
        // included, a new single chirp is requested.
        if (params.getInterval() > 0 && params.getInterval() <= 1) {
            new ChirpTask(params).execute();
        } else if (params.getInterval() > 1) {
            Log.e("Acme Audio Manager", "Non implemented");
            startLooping(params.getInterval(), params.getCount());
        } else if (params.getInterval() < 0.0001) {
            resetCheck();
        }
    }


    private ChirpCallback createChirpCallback() {
        return new ChirpCallback() {
            @Override
            public void onChirpParams(SingleChirpParams params) {
                // retryTask must be cleared before handling, because handleSingle may call
                // resetCheck, which schedules only when retryTask is null.
                retryTask.stop();
                retryTask = null;
                handleSingle(params);
            }

            @Override
            public void onChirpError(Exception e) {
                retryTask.stop();
                retryTask = null;

                if (e instanceof org.a.a.c) {
                    // no new check for this kind of error
                } else {
                    resetCheck();
                }
            }
        };
    }

    private int delayCount = 0;

    public void stopAudio() {
        playback.getPlayer().stop();
    }

    /**
     * Only reset sets NONE; from NONE any setMuted call counts as a change.
     */
    enum PlaybackState {NONE, MUTE, UNMUTE}

    public void reset() {
        muteState = PlaybackState.NONE;
        markerCount = 0;
    }

    /**
     * Starts as UNMUTE, so setMuted(false) on a new instance neither pauses nor resumes.
     */
    PlaybackState muteState = PlaybackState.UNMUTE;

    public boolean isMuted() {
        return muteState == PlaybackState.MUTE;
    }

    public void setMuted(boolean mute) {
        PlaybackState nextState = mute ? PlaybackState.MUTE : PlaybackState.UNMUTE;
        // pause or resume runs only on a real change; a repeated call only reassigns the state.
        if (muteState != nextState) {
            Log.v(getClass().getSimpleName(),
                    "Audio is " + (playback.getPlayer().isPlaying() ? "" : "not ")
                            + "playing - change to "
                            + (mute ? "" : "un")
                            + "mute"
            );
            if (mute) {
                // While muted, the loop worker skips playback.run but keeps its timing and its
                // loop count.
                pause();
            } else {
                resume();
            }
        }
        muteState = nextState;
    }

    public boolean isPlaying() {
        return playback != null && playback.getPlayer() != null && playback.getPlayer().isPlaying();
    }

    public void resume() {
        playback.run();
    }

    public void pause() {
        playback.stop();
    }

    public void startRepeating(double seconds) {
        // A count of -1 means the loop never counts down and ends only when interrupted.
        startLooping(seconds, -1);
    }

    public void startLooping(double seconds, int count) {
        startLoopingWithListener(seconds, count, null);
    }

    /**
     * Each loop runs its own worker on a new thread, and the previous thread is always
     * interrupted, so exactly one loop plays after each start.
     */
    public synchronized void startLoopingWithListener(double loopIntervalSeconds, int loopCount, CompletionListener listener) {
        logDebug("is running " + worker.running);
        interruptThread();
        worker = new PlaybackWorker(loopIntervalSeconds, loopCount);
        worker.setListener(listener);
        playbackThread = new Thread(worker);
        startThread();
    }

    private void startThread() {
        playbackThread.start();
    }

    /**
     * Shares the instance lock with startLoopingWithListener, so playbackThread is not swapped
     * while it is interrupted.
     */
    private synchronized void interruptThread() {
        if (playbackThread != null) {
            playbackThread.interrupt();
        }
    }

    private void logDebug(String msg) {
        Log.v(getClass().getSimpleName(), msg);
    }

    int markerCount = 0;

    private AudioTrack.OnPlaybackPositionUpdateListener createPositionListener() {
        return new AudioTrack.OnPlaybackPositionUpdateListener() {

            @Override
            public void onMarkerReached(final AudioTrack audioTrack) {
                logDebug("end of audio signal reached");
                resetCheck();
            }

            @Override
            public void onPeriodicNotification(final AudioTrack audioTrack) {
                logDebug("periodicnotification");
                // Each periodic notification counts down once. With markerCount 3, the second
                // notification leaves 1 and arms the end marker at the player's marker position,
                // whose arrival in onMarkerReached requests the next chirp.
                markerCount--;
                if (markerCount <= 1 && audioTrack != null &&
                        playback != null &&
                        playback.getPlayer() != null) {
                    audioTrack.setNotificationMarkerPosition(playback.getPlayer().getMarkerPosition());
                }
            }
        };
    }


    /**
     * Methods such as pause, resume and stopAudio dereference playback without a check, so they
     * must not run after this.
     */
    private void releasePlayback() {
        if (playback != null) {
            playback.stop();
            playback = null;
        }
    }

    private void shutdownScheduler() {
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }
    }

    /**
     * After this, playback and scheduler are null. The loop thread has ended before playback is
     * dropped, so it never plays on a released one.
     */
    public void release() {
        stopRpc();
        interruptThread();
        try {
            // Waits at most one second for the loop thread to end.
            if (playbackThread != null) playbackThread.join(1000);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller; playback and the scheduler are still
            // released.
            Thread.currentThread().interrupt();
        }
        releasePlayback();
        shutdownScheduler();
    }


    public class PlaybackWorker implements Runnable {

        private long intervalMs;
        private int remainingLoops;
        private boolean running;
        /**
         * running is read and written only under this lock.
         */
        private final Object lock = new Object();
        private CompletionListener listener;

        private boolean isRunning() {
            synchronized (lock) {
                return running;
            }
        }

        private void setRunning(boolean running) {
            synchronized (lock) {
                this.running = running;
            }
        }

        public PlaybackWorker() {
            // 0.03 seconds gives 30 ms between plays, with loop count -1, so the loop never ends
            // by counting.
            this(0.03);
        }

        public void setListener(CompletionListener listener) {
            this.listener = listener;
        }

        public PlaybackWorker(double intervalSec) {
            this(intervalSec, -1);
        }

        public PlaybackWorker(double intervalSec, int loopCount) {
            // The cast truncates, so 0.0305 seconds becomes 30 ms.
            this.intervalMs = (long) (intervalSec * 1000);
            this.remainingLoops = loopCount;
        }

        public PlaybackWorker setIntervalSeconds(double sec) {
            intervalMs = (long) (1000 * sec);
            return this;
        }

        public PlaybackWorker setLoopCount(int loopCount) {
            remainingLoops = loopCount;
            return this;
        }

        @Override
        public void run() {
            // Repeat count 0 makes each playback.run play once, while this loop does the
            // repeating.
            playback.setRepeatCount(0);
            setRunning(true);
            while (isRunning()) {
                try {
                    if (!isMuted()) playback.run();
                    Thread.sleep(intervalMs);
                    // With loopCount 3 the count goes 2, 1, 0 and the loop finishes after the
                    // third play. A loopCount of 0 also plays once, since the first decrement
                    // gives -1; -1 itself never counts down.
                    if (remainingLoops > -1) {
                        remainingLoops--;
                        if (remainingLoops <= 0) {
                            finish();
                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupt from interruptThread ends the loop and still notifies the
                    // listener.
                    finish();
                }
            }
        }

        private void finish() {
            stop();
            if (listener != null) {
                listener.onComplete();
            }
        }

        /**
         * Clearing the flag ends the loop after the current pass. It interrupts the thread that
         * calls it, which inside finish is the worker itself.
         */
        public void stop() {
            setRunning(false);
            Thread.currentThread().interrupt();
        }
    }

    public interface ChirpCallback {
        void onChirpParams(SingleChirpParams params);

        void onChirpError(Exception e);
    }

    public interface CompletionListener {
        void onComplete();
    }

}
