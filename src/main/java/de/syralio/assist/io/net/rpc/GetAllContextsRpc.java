/*
 * Fetches every context with getAllContexts and hands each entry of the reply's positions object
 * to the BeliefListener, as a map of BeliefImpl keyed by the JSON key. The cookie is sent only
 * when it has been set. The sender id given to the base is -1 and is never sent. Nothing is
 * returned, so ResultHandlers get null, and only a refused connection reaches the ErrorListener.
 */
package de.syralio.assist.io.net.rpc;

import android.content.Context;
import android.os.Parcelable;
import android.util.Log;

import de.syralio.assist.data.Belief;
import de.syralio.assist.io.callbacks.ErrorListener;
import de.syralio.assist.io.event.BeliefListener;
import de.syralio.assist.io.net.rpc.result.BeliefImpl;

import java.net.ConnectException;
import java.util.HashMap;
import java.util.Iterator;

import org.a.a.c;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAllContextsRpc extends AbstractRpc {

	private BeliefListener beliefStore;
	String cookie = "";
	private ErrorListener errorListener;

	@Override
	public void setConnectTimeout(final int ms) {
		super.setConnectTimeout(ms);
	}

	@Override
	public void setReadTimeout(final int ms) {
		super.setReadTimeout(ms);
	}

	@Override
	protected Parcelable parseResponse(JSONObject source) {
		return handleResponse(source);
	}

	@Override
	public void stop() {
		super.stop();
	}

	public GetAllContextsRpc(RpcConfig config, Context context) {
		super(config, -1, context);
	}

	public void setCookie(final String cookie) {
		this.cookie = cookie;
	}

	/**
	 * Must be set before a reply with positions arrives, because onBeliefs is called without a
	 * null check.
	 */
	public GetAllContextsRpc withBeliefStore(BeliefListener beliefStore) {
		this.beliefStore = beliefStore;
		return this;
	}

	@Override
	protected String getMethodName() {
		return "getAllContexts";
	}

	@Override
	protected JSONObject buildParams(long senderId) {
		final JSONObject all = new JSONObject();
		// An empty cookie yields empty parameters {}.
		if (!cookie.equals("")) {
			try {
				all.put("cookie", cookie);
			} catch (final JSONException e) {
				Log.e(getClass().getSimpleName(), "Failed to create RPC parameter JSON", e);
			}
		}
		return all;
	}

	protected de.syralio.assist.data.DeviceContext handleResponse(JSONObject source) {
		try {
			HashMap<String, Belief> beliefs = new HashMap<String, Belief>();
			// A missing key or an explicit JSON null skips the listener entirely; a malformed
			// entry ends the loop, and the listener is not called with a partial map.
			if (source.has("positions") && source.get("positions") != JSONObject.NULL) {
				JSONObject beliefJson = source.getJSONObject("positions");
				Iterator<String> i = beliefJson.keys();
				while (i.hasNext()) {
					String key = i.next();
					JSONObject belief = beliefJson.getJSONObject(key);
					beliefs.put(key, new BeliefImpl(belief));
				}
				beliefStore.onBeliefs(beliefs);
			}
		} catch (JSONException ex) {
			Log.e(getClass().getSimpleName(), "Failed to unpack deviceContext JSON", ex);
		}
		return null;
	}

	@Override
	protected boolean onError(final c exception) {
		super.onError(exception);
		// Only a refused connection, detected through the cause chain and the ECONNREFUSED text,
		// reaches errorListener; other failures go only to the ResultHandlers.
		if (exception.getCause() instanceof HttpHostConnectException
						&& (exception.getCause().getCause() instanceof ConnectException)
						&& exception.getCause().getCause().getMessage().contains("ECONNREFUSED")) {
			Log.e(getClass().getSimpleName(), "ERROR");
			if (errorListener != null) {
				errorListener.onError(exception);
			}
		}
		return false;
	}
}
