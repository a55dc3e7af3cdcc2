/*
 * Sends the login method with the password read from AppState when the request is built, and turns
 * the reply into a DeviceLogin. A non-null reply goes to the LoginListener and its status to the
 * IntListener. It is then returned, so ResultHandlers added through withListener receive it.
 * loginCount counts handled replies across all instances and is only logged.
 */
package de.syralio.assist.io.net.rpc;

import android.content.Context;
import android.os.Parcelable;
import android.util.Log;

import de.syralio.assist.AppState;
import de.syralio.assist.Configuration;
import de.syralio.assist.data.Login;
import de.syralio.assist.io.ResultHandler;
import de.syralio.assist.io.callbacks.IntListener;
import de.syralio.assist.io.callbacks.LoginListener;

import org.a.a.c;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginRpc extends AbstractRpc {

	LoginListener loginListener;
	IntListener statusListener;

	/**
	 * Static, so every LoginRpc shares it; it is incremented for each reply, null ones included.
	 */
	static int loginCount = 0;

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

	public LoginRpc(final RpcConfig config, final long senderId, final Context context) {
		super(config, senderId, context);
	}

	/**
	 * The Configuration is passed as an RpcConfig. buildParams ignores the sender id.
	 */
	public LoginRpc(final Configuration config, final int senderId, final LoginListener listener, final Context context) {
		// The int sender id is widened to long for the base constructor.
		this(config, senderId, context);
		this.loginListener = listener;
	}

	public LoginRpc withListener(ResultHandler<Login> callback) {
		addListener(callback);
		return this;
	}

	public LoginRpc withStatusListener(IntListener statusListener) {
		this.statusListener = statusListener;
		return this;
	}

	public LoginRpc withLoginListener(LoginListener loginListener) {
		this.loginListener = loginListener;
		return this;
	}

	@Override
	protected String getMethodName() {
		return "login";
	}

	/**
	 * @param senderId Ignored
	 * @return The JSONObject used as parameter for the RPC Call
	 * @deprecated Use buildPasswordParams if you know which parameters you want to pass.
	 */
	@Override
	@Deprecated
	protected JSONObject buildParams(final long senderId) {
		return buildPasswordParams();
	}

	protected JSONObject buildPasswordParams() {
		final JSONObject password = new JSONObject();
		try {
			// Read from the AppState instance when the request is built, not when this object is
			// constructed.
			password.put("password", AppState.getInstance().password);
		} catch (final JSONException e) {
			Log.e(getClass().getSimpleName(), "Failed to create RPC parameter JSON", e);
		}
		return password;
	}

	protected Login handleResponse(final JSONObject source) {
		DeviceLogin login = null;
		Log.v("FC101", "Login called " + (++loginCount) + " times");
		if (source != null) {
			try {
				login = new DeviceLogin(source);
				Log.v(getClass().getCanonicalName(), "Retrieved successfuly a Login");
				// Both listeners are called without null checks, so a LoginListener and
				// withStatusListener must both be set before a reply arrives.
				loginListener.onLogin(login);
				statusListener.onInt(login.getStatus());
			} catch (final JSONException e) {
				// A parse failure leaves login null, so the ResultHandlers receive null.
				Log.e(getClass().getSimpleName(), "Failed to unpack login JSON", e);
			}
		}
		return login;
	}

	@Override
	protected boolean onError(final c exception) {
		// The handlers are told of the error; returning false keeps run from setting FAILING.
		super.onError(exception);
		Log.e("Error", "by calling " + getMethodName() + " RPC ");
		return false;
	}
}
