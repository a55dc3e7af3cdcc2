/*
 * Polls the server's getContext method with the cookie and sender id, then fans the reply out to
 * several optional listeners before returning it to the ResultHandlers as a DeviceContext.
 * handleResponse first reports any non-zero status. It parses a DeviceContextImpl only when the
 * reply has belief.position, and then notifies, in order: status, mute flag, received location,
 * the full context, the status of an invalid context and any extension. lastTime keeps the belief
 * time of the last parsed reply across calls. Call errors reach the ResultHandlers, and a refused
 * connection also reaches the ErrorListener.
 */
package de.syralio.assist.io.net.rpc;

import android.content.Context;
import android.os.Parcelable;
import android.util.Log;

import de.syralio.assist.io.ResultHandler;
import de.syralio.assist.io.callbacks.ErrorListener;
import de.syralio.assist.io.callbacks.FlagListener;
import de.syralio.assist.io.callbacks.IntListener;
import de.syralio.assist.io.callbacks.ResultListener;
import de.syralio.assist.io.device.JsonCallback;
import de.syralio.assist.io.net.rpc.result.DeviceContextImpl;

import java.net.ConnectException;

import org.a.a.c;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONException;
import org.json.JSONObject;

public class GetContextRpc extends AbstractRpc {

	private IntListener statusListener;
	private ResultListener contextListener;
	private FlagListener muteListener;
	private JsonCallback locationListener;
	private ErrorListener errorListener;
	String cookie = "";
	/**
	 * Overrides the constructor's sender id once setSenderId has been called; senderIdSet tells
	 * the two cases apart.
	 */
	private long explicitSenderId;
	private boolean senderIdSet = false;
	private double lastDistance = 0;
	private double lastTime = 0;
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

	public GetContextRpc(RpcConfig config, long senderId, Context context) {
		super(config, senderId, context);
	}

	public void setCookie(final String cookie) {
		this.cookie = cookie;
	}

	/**
	 * Takes an int, which is widened to long; nothing in the class clears the override.
	 */
	public void setSenderId(final int senderId) {
		this.senderIdSet = true;
		this.explicitSenderId = senderId;
	}

	/**
	 * @param config Application configuration
	 * @param senderId  Sender ID
	 * @param resultHandler A ResultHandler for the DeviceContext
	 * @param contextListener Listener for the received context
	 */
	public GetContextRpc(RpcConfig config, long senderId, ResultHandler<de.syralio.assist.data.DeviceContext> resultHandler, ResultListener contextListener, final Context context) {
		this(config, senderId, resultHandler, context);
		this.contextListener = contextListener;
	}

	/**
	 * Registers resultHandler as a ResultHandler, so it receives the DeviceContext that
	 * handleResponse returns.
	 */
	public GetContextRpc(RpcConfig config, long senderId, ResultHandler<de.syralio.assist.data.DeviceContext> resultHandler, final Context context) {
		this(config, senderId, context);
		addListener(resultHandler);
	}

	public GetContextRpc withErrorListener(ErrorListener listener) {
		this.errorListener = listener;
		return this;
	}

	public GetContextRpc withStatusListener(IntListener statusListener) {
		this.statusListener = statusListener;
		return this;
	}

	public GetContextRpc withMuteListener(FlagListener muteListener) {
		this.muteListener = muteListener;
		return this;
	}

	public GetContextRpc withLocationListener(JsonCallback locationListener) {
		this.locationListener = locationListener;
		return this;
	}

	@Override
	protected String getMethodName() {
		return "getContext";
	}

	@Override
	protected JSONObject buildParams(long senderId) {
		final JSONObject all = new JSONObject();
		// Without a cookie, neither cookie nor senderID is sent; for example, cookie "abc",
		// setSenderId(7) and constructor id 3 give {cookie: abc, senderID: 7}.
		if (!cookie.equals("")) {
			try {
				all.put("cookie", cookie);
				all.put("senderID", senderIdSet ? explicitSenderId : senderId);
			} catch (final JSONException e) {
				Log.e(getClass().getSimpleName(), "Failed to create RPC parameter JSON", e);
			}
		}
		return all;
	}

	protected de.syralio.assist.data.DeviceContext handleResponse(JSONObject source) {
		DeviceContextImpl context = null;

		try {
            // A non-zero status goes to contextListener.onValue even when no context can be
            // parsed.
            if (source.has("status") && source.getInt("status") != 0) {
                if (contextListener != null) {
                    contextListener.onValue(source.getInt("status"));
                }
            }
            // Without belief.position the method returns null, and only the status report above
            // has happened.
            if (!source.has("belief") || !source.getJSONObject("belief").has("position")) {
                context = null;
            } else {
                // Parsed as a DeviceContextImpl and returned as the data-package type.
                context = new DeviceContextImpl(source);
                // notifyPosition sends the context's status, not a position, to statusListener.
                notifyPosition(context);
                notifyBelief(context);
				// lastTime is overwritten with each parsed belief time, whether or not it is
				// newer.
				double newTime = context.getBelief().getBeliefTime();
				if (newTime <= lastTime) {
				}
				lastTime = newTime;
				if (context != null) {
					notifyLocation(context);
					notifyContext(context);
					// For an invalid context the raw status is reported again through onValue; if
					// the reply lacks status, the JSONException is logged and the context already
					// parsed is still returned.
					if (!context.isValid() && contextListener != null) {
						Log.i("DeviceContext", "DeviceContext is invalid, status is " + context.getStatus());
						contextListener.onValue(source.getInt("status"));
					}
					if (context.getExtension() != null && contextListener != null) {
						contextListener.onJson(context.getExtension());
					}
				}
            }
        } catch (JSONException ex) {
			Log.e(getClass().getSimpleName(), "Failed to unpack deviceContext JSON", ex);
		}
		// Returned to run, which passes it to dispatchResult; it is null when belief.position was
		// absent.
		return context;
	}

	private void notifyContext(DeviceContextImpl context) {
		if (contextListener != null) {
			contextListener.onContext(context);
		}
	}

	private void notifyPosition(DeviceContextImpl context) {
		if (statusListener != null) {
			statusListener.onInt(context.getStatus());
		}
	}

	private void notifyBelief(DeviceContextImpl context) {
		if (muteListener != null && context.getBelief() != null) {
			muteListener.onFlag(context.getBelief().isMuted());
		}
	}

	private void notifyLocation(DeviceContextImpl context) {
		if (locationListener != null && context.getBelief() != null && context.getBelief().getReceived() != null) {
			locationListener.onJson(context.getBelief().getReceived());
		}
	}

	@Override
	protected boolean onError(final c exception) {
		super.onError(exception);
		// A refused connection also reaches errorListener; returning false keeps state out of
		// FAILING.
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
