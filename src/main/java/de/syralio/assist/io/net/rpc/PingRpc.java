/*
 * Sends the ping method with a session cookie and reports the reply to an optional PingListener
 * and IntListener. The cookie comes from the config at construction, unless the deprecated
 * constructor replaces it afterwards with its explicit value. A reply that is exactly {"status":2}
 * only reports 2 to the status listener. Any other reply is parsed into a DevicePing, delivered
 * through notifyPing and returned to the ResultHandlers. Parse failures and call errors reach
 * onPingError.
 */
package de.syralio.assist.io.net.rpc;

import android.content.Context;
import android.os.Parcelable;
import android.util.Log;

import de.syralio.assist.Configuration;
import de.syralio.assist.data.Ping;
import de.syralio.assist.io.callbacks.IntListener;
import de.syralio.assist.io.callbacks.PingListener;

import org.a.a.c;
import org.json.JSONException;
import org.json.JSONObject;

public class PingRpc extends AbstractRpc {
	PingListener pingListener;
	IntListener statusListener;
	private String cookie;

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

	public PingRpc(final RpcConfig config, final long senderId, final Context context) {
		super(config, senderId, context);
		cookie = config.getCookie();
	}

	public PingRpc(final Configuration config, final int senderId, final PingListener listener, final Context context) {
		this(config, senderId, context);
		this.pingListener = listener;
	}

	/**
	 * Create Ping with an explicit cookie. <b>Usage is deprecated.</b>
	 *
	 * @param config    The Configuration.
	 * @param senderId  Not used in the parameters
	 * @param cookiePwd The cookie to use.
	 * @deprecated Use {@link #PingRpc(de.syralio.assist.io.net.rpc.RpcConfig, long, android.content.Context)}
	 */
	@Deprecated
	public PingRpc(final Configuration config, final int senderId, final String cookiePwd, final Context context) {
		this(config, senderId, context);
		// Runs after the delegated constructor has already stored config.getCookie(), so the
		// explicit value wins.
		this.cookie = cookiePwd;
	}

	public PingRpc withStatusListener(IntListener statusListener) {
		this.statusListener = statusListener;
		return this;
	}

	public PingRpc withPingListener(PingListener pingListener) {
		this.pingListener = pingListener;
		return this;
	}

	@Override
	protected String getMethodName() {
		return "ping";
	}

	/**
	 * @deprecated Use buildPingParams if you know which params you want to send
	 * @param senderId Not used
	 * @return The JSONObject which is used in the RPC calls as parameters.
	 */
	@Override
	@Deprecated
	protected JSONObject buildParams(final long senderId) {
		return buildPingParams();
	}

	protected JSONObject buildPingParams() {
		final JSONObject params = new JSONObject();
		try {
			params.put("cookie", cookie);
		} catch (final JSONException e) {
			Log.e(getClass().getSimpleName(), "Failed to create RPC parameter JSON", e);
			// A failure while building parameters is reported as a null ping, that is, as
			// onPingError(null).
			notifyPing(null);
		}
		return params;
	}

	protected Ping handleResponse(final JSONObject source) {
		Ping result = null;
		if (source != null) {
			try {
				// Compares the serialized text, so only a reply whose sole member is status 2
				// takes this branch; {"status":2,"x":1} is parsed as a DevicePing instead.
				if (source.toString().equals("{\"status\":2}")) {
					if (statusListener != null) {
						statusListener.onInt(2);
					}
				} else {
					result = new DevicePing(source);
					notifyPing(result);
				}
			} catch (final JSONException e) {
				notifyError(e);
			}
		} else {
			// A null reply also yields onPingError(null) and a null result.
			notifyPing(null);
		}
		return result;
	}

	private void notifyError(Exception e) {
		if (pingListener != null) {
			pingListener.onPingError(e);
		}
	}

	private void notifyPing(Ping ping) {
		if (pingListener != null) {
			if (ping != null) {
				pingListener.onPing(ping);
			} else {
				pingListener.onPingError(null);
			}
		}
		// The status is forwarded only for a real ping, after the PingListener has been called.
		if (statusListener != null && ping != null) {
			statusListener.onInt(ping.getStatus());
		}
	}

	@Override
	protected boolean onError(final c exception) {
		super.onError(exception);
		Log.e("Error", "by calling " + getMethodName() + " RPC ");
		// The call error also reaches the PingListener, after the ResultHandlers; returning false
		// keeps state out of FAILING.
		notifyError(exception);
		return false;
	}
}
