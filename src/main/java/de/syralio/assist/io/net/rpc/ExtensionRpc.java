/*
 * Calls the server's extension method with the session cookie and an object that maps each
 * requested extension name to an empty string. handleResponse passes a status-0 reply to the
 * DataListener through onData, first filling in a fixed installation object when the reply has
 * none. Any other status, a JSON error or a call error ends with onDone instead. parseResponse
 * always returns null, so ResultHandlers get null results.
 */
package de.syralio.assist.io.net.rpc;

import android.content.Context;
import android.os.Parcelable;
import android.util.Log;

import de.syralio.assist.data.Extensions;
import de.syralio.assist.io.callbacks.DataListener;

import org.json.JSONException;
import org.json.JSONObject;

public class ExtensionRpc extends AbstractRpc {

	private DataListener listener;
	private String[] extensionNames;
	String cookie = "";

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

	/**
	 * Private, so public construction always goes through the DataListener constructor.
	 */
	private ExtensionRpc(RpcConfig config, long senderId, Context context) {
		super(config, senderId, context);
	}

	public ExtensionRpc(RpcConfig config, long senderId, DataListener listener, Context context) {
		this(config, senderId, context);
		this.listener = listener;
		// If config was null, the base constructor substituted a default, but this local is still
		// null; the NullPointerException is caught and the cookie stays empty.
		try {
			cookie = config.getCookie();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Must be called before run, because buildParams iterates this array; returns this so calls
	 * can be chained.
	 */
	public ExtensionRpc withExtensions(String... extensionNames) {
		this.extensionNames = extensionNames;
		return this;
	}

	@Override
	protected String getMethodName() {
		return "extension";
	}

	@Override
	protected JSONObject buildParams(long senderId) {
		final JSONObject all = new JSONObject();

		try {
			all.put("cookie", cookie);

			final JSONObject ext = new JSONObject();
			for (final String extension : extensionNames) {
				// Duplicate names collapse into one key.
				ext.put(extension, "");
			}
			all.put("extension", ext);

		} catch (JSONException e) {
			Log.e(getClass().getSimpleName(), "Failed to create RPC parameter JSON", e);
			listener.onDone();
		}
		return all;
	}

	protected Extensions handleResponse(JSONObject json) {
		try {
			// A missing status or any non-zero status skips onData and calls onDone instead.
			if (json.has("status") && json.getInt("status") == 0) {
				if (!json.has("installation")) {
					// Use a fixed installation when the response contains none
					JSONObject installation = new JSONObject();
					JSONObject origin = new JSONObject();
					origin.put("lat", "48.014028");
					origin.put("lng", "7.832643");

					JSONObject map = new JSONObject();
					map.put("img", "hangar_freiburg.jpg");

					JSONObject mapOrigin = new JSONObject();
					mapOrigin.put("lat", "48.014020");
					mapOrigin.put("lng", "7.832640");
					map.put("origin", mapOrigin);

					JSONObject scale = new JSONObject();
					scale.put("width", "0.021249195");
					scale.put("height", "0.020886075");
					map.put("scale", scale);

					JSONObject flip = new JSONObject();
					flip.put("horizontal", "true");
					flip.put("vertical", "true");

					installation.put("name", "Freiburg_Hangar");
					installation.put("origin", origin);
					installation.put("flip", flip);
					installation.put("map", map);

					json.put("installation", installation);
				}
				listener.onData(json);
			} else {
				listener.onDone();
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
			listener.onDone();
		}
		return null;
	}

	@Override
	protected boolean onError(org.a.a.c exception) {
		// Notifies the ResultHandlers first and then the DataListener; returning false keeps run
		// from setting FAILING.
		super.onError(exception);
		listener.onDone();
		return false;
	}
}
