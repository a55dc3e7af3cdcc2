/*
 * Runs one remote call per run(). The constructor builds client from the configured server URL
 * with both timeouts set to 3000 ms. executeRequest sends getMethodName() with
 * buildParams(senderId) through client.b, and the JSONObject reply goes to the subclass's
 * parseResponse and then, through dispatchResult, to every registered ResultHandler. Exceptions of
 * type c and IllegalArgumentException go to onError, whose return value decides whether state
 * becomes FAILING. state is shared between run and stop, and only a call that is still RUNNING
 * delivers results.
 */
package de.syralio.assist.io.net.rpc;

import android.content.Context;
import android.os.Parcelable;
import android.util.Log;

import de.syralio.assist.Configuration;
import de.syralio.assist.io.ResultHandler;
import de.syralio.assist.io.Task;

import java.util.HashSet;
import java.util.Set;

import org.a.a.b;
import org.a.a.c;
import org.json.JSONObject;

public abstract class AbstractRpc<Result extends Parcelable> implements Task {

    private boolean active = true;
    private final Set<ResultHandler<Result>> listeners;
    private final long senderId;
    /**
     * Volatile so that a stop() from another thread is seen by run() and dispatchResult without
     * locking.
     */
    private transient volatile State state;
    private b client;

    public void setConnectTimeout(final int ms) {
        if (client != null) {
            client.b(ms);
        }
    }

    public void setReadTimeout(final int ms) {
        if (client != null) {
            client.a(ms);
        }
    }

    /**
     * A null config is replaced by a new Configuration, so the server URL then comes from that
     * default object rather than from the caller.
     */
    protected AbstractRpc(RpcConfig config, final long senderId, final Context context) {
        if (config == null) {
            Log.e(getClass().getSimpleName(), "config shall not be null. Preventing from crashing by creating new config. WARNING: Inconsistancy...");
            //This might cause some unexpected behavior but will prevent from crashing :)
            config = new Configuration();
        }
        state = State.STARTING;
        this.senderId = senderId;
        // Adding the same handler twice registers it once, and the order of delivery is
        // unspecified.
        listeners = new HashSet<ResultHandler<Result>>(3);
        client = b.a(config.getServerUrl(), org.a.a.e.a.VERSION_2, context);
        client.b(3000);
        client.a(3000);
    }

    public final void addListener(final ResultHandler<Result> listener) {
    	if (listener == null) {
			Log.e(getClass().getSimpleName(), "listener shall not be null");
		}
    	listeners.add(listener);
    }

    public final void removeListener(final ResultHandler<Result> listener) {
        listeners.remove(listener);
    }

    /**
     * Delivers to each handler only while RUNNING; a result parsed after stop(), or dispatched
     * again after FINISHED, is discarded.
     */
    public final synchronized void dispatchResult(final Result result) {
        if (state == State.RUNNING) {
            for (final ResultHandler<Result> listener : listeners) {
                listener.onResult(result);
            }
        }
    }

    public void stop() {
        state = State.STOPPING;
    }

    @Override
    public final void run() {
        state = State.RUNNING;
        try {
            final JSONObject response = executeRequest();
            // An answer that arrives after stop() is dropped before any listener hears of it.
            if (state != State.RUNNING) {
                return;
            }
            dispatchResult(parseResponse(response));
            state = State.FINISHED;
        } catch (final c exception) {
            Log.w(getClass().getSimpleName(), "Exception while calling remote procedure", exception);
            // The default onError returns true and marks the call FAILING; every subclass shown
            // here returns false, which leaves state at RUNNING.
            if (onError(exception)) {
                state = State.FAILING;
            }
        } catch (final IllegalArgumentException e) {
            // Reported like a failed call.
            Log.e(getClass().getSimpleName(), e.getLocalizedMessage());
            if (onError(new c(e.getLocalizedMessage(), e))) {
                state = State.FAILING;
            }
        }
    }

    protected abstract String getMethodName();

    protected abstract JSONObject buildParams(long senderId);

    protected abstract Result parseResponse(JSONObject source);

    /**
     * Passes the error to every ResultHandler; the return value tells run whether to set FAILING.
     */
    protected boolean onError(final c exception) {
        for (final ResultHandler<Result> listener : listeners) {
            listener.onError(exception);
        }
        return true;
    }

    /**
     * Reads the method name and parameters at call time, so setters called before run() affect the
     * request; the reply is cast to JSONObject.
     */
    protected JSONObject executeRequest() throws c {
        final String method = getMethodName();
        final JSONObject params = buildParams(senderId);
        final JSONObject contents = (JSONObject) client.b(method, params);
        return contents;
    }
}
