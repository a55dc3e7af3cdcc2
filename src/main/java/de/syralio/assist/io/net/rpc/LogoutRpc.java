/*
 * Sends the logout method with the session cookie taken from the config at construction, which
 * withCookie can override. The reply's status is read as a string and passed to the optional
 * LogoutListener. handleResponse returns null, so ResultHandlers only ever receive null. Call
 * errors are logged and passed to the ResultHandlers without marking the call FAILING.
 */
package de.syralio.assist.io.net.rpc;

import android.content.Context;
import android.os.Parcelable;
import android.util.Log;

import org.a.a.c;
import org.json.JSONException;
import org.json.JSONObject;

public class LogoutRpc extends AbstractRpc {

	String cookie = "";
	LogoutListener listener;

	@Override
	public void setConnectTimeout(final int ms) {
		super.setConnectTimeout(ms);
	}

	@Override
	public void setReadTimeout(final int ms) {
		super.setReadTimeout(ms);
	}

	@Override
	protected Parcelable parseResponse(final JSONObject source) {
		return handleResponse(source);
	}

	@Override
	public void stop() {
		super.stop();
	}

	public LogoutRpc(final RpcConfig config, final long senderId, final Context context) {
		super(config, senderId, context);
		// The cookie is copied now, so later changes to the config's cookie are not seen.
		withCookie(config.getCookie());
	}

	public LogoutRpc withCookie(String cookie) {
		this.cookie = cookie;
		return this;
	}

	public LogoutRpc withListener(LogoutListener listener) {
		this.listener = listener;
		return this;
	}

	@Override
	protected String getMethodName() {
		return "logout";
	}

	/**
	 * @param senderId Ignored
	 * @return The JSONObject used as parameter for the RPC Call
	 * @deprecated Use buildCookieParams if you know which parameters you want to pass
	 */
	@Deprecated
	@Override
	protected JSONObject buildParams(final long senderId) {
		return buildCookieParams();
	}

	protected JSONObject buildCookieParams() {
		final JSONObject params = new JSONObject();
		try {
			params.put("cookie", cookie);
		} catch (final JSONException e) {
			Log.e(getClass().getSimpleName(), "Failed to create RPC parameter JSON", e);
		}
		return params;
	}

	protected Params handleResponse(final JSONObject source) {
		// Stays "-1" when status is absent or cannot be read; a numeric status 0 is coerced to
		// "0".
		String state = "-1";

		if (source.has("status")) {
			try {
				state = source.getString("status");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		Log.v(getClass().getSimpleName(), "Logout response " + state);
		if (listener != null) {
			listener.onResult(state);
		}

		return null;
	}

	@Override
	protected boolean onError(final c exception) {
		super.onError(exception);
		Log.e("Error", "by calling " + getMethodName() + " RPC ");
		return false;
	}

	/**
	 * Receives the status text, or "-1" when none could be read.
	 */
	public static interface LogoutListener {
		void onResult(String status);
	}

}
