package de.syralio.assist.io.net.rpc;

import android.content.Context;
import android.util.Log;

import de.syralio.assist.data.ReceiverSet;
import de.syralio.assist.io.ResultHandler;
import de.syralio.assist.io.callbacks.IntListener;
import de.syralio.assist.io.net.rpc.result.ReceiverImpl;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Remote procedure call for retrieving the available location receivers.
 */
public class ReceiverRpc extends AbstractRpc {

    private static final String TAG = ReceiverRpc.class.getSimpleName();
    private String cookie = "";

    /**
     * A callback that is used when the result has been processed.
     */
    public interface RpcCallback {
        void onReceivers();
    }

    private RpcCallback callback;
    private IntListener listener;

    /**
     * This constructor leaves the cookie empty, so setCookie has to be called before the request
     * is built.
     */
    public ReceiverRpc(RpcConfig config, long senderId,
                       ResultHandler<ReceiverSet> handler, Context context) {
        super(config, senderId, context);
        addListener(handler);
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    /**
     * @param handler object to be notified when a response is processed
     * @param callback object to be notified when a response is processed
     */
    public ReceiverRpc(RpcConfig config, long senderId,
                       ResultHandler<ReceiverSet> handler,
                       IntListener listener,
                       RpcCallback callback, Context context) {

        this(config, senderId, handler, context);
        this.callback = callback;
        this.listener = listener;
    }

    @Override
    protected String getMethodName() {
        return "getReceivers";
    }

    @Override
    protected JSONObject buildParams(long senderId) {
        JSONObject params = new JSONObject();

        // An empty cookie is only logged. The request is still sent with it.
        if(cookie.equals("")) {
            Log.e(getClass().getSimpleName(), "Cookie can not be uninitialized");
        }

        try {
            params.put("cookie", cookie);

        } catch (JSONException e) {
            Log.e(TAG,"Failed to create RPC parameter JSON",
                    e);
        }
        return params;
    }

    @Override
    protected ReceiverSet parseResponse(JSONObject response) {
        ReceiverSet set = null;

        try {
            // throws if the response carries no status
            response.getInt("status");
            // check for receiver positions
            JSONObject receivers = response.getJSONObject("receiverPositions");
            // If "status" or "receiverPositions" is missing, the code throws before this point and
            // null is returned. If an entry fails later in the loop, the receivers parsed so far
            // are returned and the callback is not called.
            set =
                    new ReceiverSet(receivers.length());
            Iterator<String> keys = receivers.keys();
            while (keys.hasNext()) {
                String name = keys.next();
                JSONObject receiver = receivers.getJSONObject(name);
                set.addReceiver(new ReceiverImpl(name, receiver));
            }
            // This is reached only when every receiver parsed. The callback fires only for a
            // non-empty set, so an empty "receiverPositions" returns an empty set without
            // notifying anyone.
            if (set.size() > 0) {
                if(callback != null) {
                    callback.onReceivers();
                }
            }
        } catch (JSONException ignored) {
            // return what has been parsed so far, or null
        }
        return set;
    }
}
