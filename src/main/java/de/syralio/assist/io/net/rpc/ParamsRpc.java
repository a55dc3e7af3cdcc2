/*
 * Requests the server's "getParams" method with the configured cookie as its only parameter, and
 * reports the outcome to an optional ParamsCallback and an optional IntListener. The base class
 * drives the call. buildParams, parseResponse and onError all lead into dispatch, so callbacks
 * fire from inside parsing, and a null Params signals failure.
 */
package de.syralio.assist.io.net.rpc;

import android.content.Context;
import android.util.Log;

import de.syralio.assist.io.callbacks.IntListener;

import org.json.JSONException;
import org.json.JSONObject;

public class ParamsRpc extends AbstractRpc {

    ParamsCallback callback;
    IntListener listener;
    /**
     * Taken from the config at construction and sent unchanged on every request.
     */
    String cookie = "";

    /**
     * A callback that is used when the result has been processed.
     */
    public interface ParamsCallback {
        public void onParams(Params params);
        public void onFailure();
    }

    public ParamsRpc(RpcConfig config,
                     long senderId, Context context) {
        super(config, senderId, context);
        cookie = config.getCookie();
    }

    /**
     * Both with-methods return this so they can be chained after the constructor, and dispatch
     * checks each for null.
     */
    public ParamsRpc withCallback(ParamsCallback callback) {
        this.callback = callback;
        return this;
    }

    public ParamsRpc withListener(IntListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    protected String getMethodName() {
        return "getParams";
    }

    @Override
    protected JSONObject buildParams(long senderId) {
        JSONObject params = new JSONObject();
        try {
            params.put("cookie", cookie);

        } catch (JSONException e) {
            Log.e(getClass().getSimpleName(),
                    "Failed to create RPC parameter JSON", e);
            // The empty object is still returned, but the callback has already been told of
            // failure.
            dispatch(null);
        }
        return params;
    }

    @Override
    protected Params parseResponse(JSONObject response) {
        Params params = null;
        try {
            params = new Params(response);
            // Callbacks fire here, before the base class receives the return value.
            dispatch(params);

        } catch (JSONException e) {
            Log.e(getClass().getSimpleName(),
                    "Failed to unpack deviceContext JSON", e);
            dispatch(null);
        }

        return params;
    }

    @Override
    protected boolean onError(org.a.a.c error) {
        super.onError(error);
        // dispatch null on error
        dispatch(null);
        return false;
    }

    // dispatch callbacks
    private void dispatch(Params params) {
        // The else belongs to the inner if. With a callback set, non-null params go to onParams
        // and null goes to onFailure; without a callback nothing happens.
        if (callback != null) if (params != null) callback.onParams(params);
        else callback.onFailure();
        // The listener only hears the status of parsed params and is not notified of failures.
        if (listener != null &&
                params != null) {
            listener.onInt(params.getStatus());
        }
    }


}
