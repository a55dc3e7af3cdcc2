/*
 * Calls the server's "getSingleChirp" method with the cookie from the config and turns the JSON
 * reply into chirp parameters. Results reach an optional ChirpCallback and an optional IntListener
 * from inside parseResponse. JSON failures and transport errors both go to the callback's
 * onChirpError, while the listener only sees the status of a parsed reply.
 */
package de.syralio.assist.io.net.rpc;

import android.content.Context;
import android.util.Log;

import de.syralio.assist.data.SingleChirpParams;
import de.syralio.assist.io.audio.AudioSignalManager.ChirpCallback;
import de.syralio.assist.io.callbacks.IntListener;

import org.json.JSONException;
import org.json.JSONObject;

public class SingleChirpRpc extends AbstractRpc {

    String cookie = "";
    ChirpCallback callback;
    IntListener listener;


    public SingleChirpRpc(RpcConfig config, long senderId, Context context) {
        super(config, senderId, context);
        cookie = config.getCookie();
    }

    /**
     * Chainable setters; either may stay null, since each use is null-checked.
     */
    public SingleChirpRpc withChirpCallback(ChirpCallback callback) {
        this.callback = callback;
        return this;
    }

    public SingleChirpRpc withListener(IntListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    protected String getMethodName() {
        return "getSingleChirp";
    }

    @Override
    protected JSONObject buildParams(long senderId) {
        JSONObject params = new JSONObject();
        try {
            params.put("cookie", cookie);

        } catch (JSONException e) {
            Log.e(getClass().getSimpleName(),
                    "Failed to create RPC parameter JSON", e);
        }
        return params;
    }

    @Override
    protected SingleChirpParams parseResponse(JSONObject response) {
        SingleChirp singleChirp = null;

        try {
            singleChirp = new SingleChirp(response);
            // The callback runs before the listener, and both run before the base class gets the
            // result.
            if (callback != null) callback.onChirpParams(singleChirp);
            if (listener != null) listener.onInt(singleChirp.getStatus());
        } catch (JSONException e) {
            Log.e(getClass().getSimpleName(),
                    "Failed to unpack deviceContext JSON", e);
            // On this path null is returned and the listener gets no status.
            if (callback != null) callback.onChirpError(e);
        }

        return singleChirp;
    }

    @Override
    protected boolean onError(org.a.a.c error) {
        super.onError(error);
        // The error is handed to the callback as received, after the base handling.
        if (callback != null) callback.onChirpError(error);
        return false;
    }

}
