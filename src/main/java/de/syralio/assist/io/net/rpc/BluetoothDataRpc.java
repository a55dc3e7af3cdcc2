/*
 * Sends buffered Short values, one per address, to the server's extension method. Callers merge
 * values in with addBtData, and buildParams drains the buffer into extension.bt next to the
 * cookie. The reply reaches statusListener only when its status is non-zero. Nothing is returned,
 * so ResultHandlers receive null. Errors are logged and passed to ResultHandlers, and they never
 * mark the call FAILING.
 */
package de.syralio.assist.io.net.rpc;

import android.content.Context;
import android.os.Parcelable;
import android.util.Log;

import de.syralio.assist.Configuration;
import de.syralio.assist.data.Extensions;
import de.syralio.assist.io.callbacks.DataListener;
import de.syralio.assist.io.callbacks.IntListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothDataRpc extends ExtensionRpc {

	private IntListener statusListener;
	/**
	 * Keyed by address; a later addBtData for the same address overwrites the earlier value until
	 * the next request drains the map.
	 */
	HashMap<String, Short> btData = new HashMap<String, Short>();

	@Override
	protected Parcelable parseResponse(final JSONObject source) {
		return handleResponse(source);
	}

	@Override
	protected Extensions handleResponse(final JSONObject json) {
		try {
			Log.i("BTSupplier", "Response " + (json != null ? json.toString() : ""));
			if (json != null && json.has("status")) {
				final int status = json.getInt("status");
				if (status != 0 && statusListener != null) {
					statusListener.onInt(json.getInt("status"));
				}
			}
		} catch (JSONException ex) {
			Log.e(getClass().getSimpleName(), "Failed to unpack deviceContext JSON", ex);
		} catch (NullPointerException ex) {

		}
		return null;
	}

	@Override
	protected boolean onError(final org.a.a.c exception) {
		Log.e("BTSupplier", "ERROR");
		exception.printStackTrace();
		super.onError(exception);
		return false;
	}

	public BluetoothDataRpc(final RpcConfig config, final long senderId, final Context context) {
		// Both callbacks are empty, so the DataListener calls inherited from ExtensionRpc, such as
		// onDone in onError, do nothing here.
		super(config, senderId, new DataListener() {
			@Override
			public void onData(final JSONObject data) {

			}

			@Override
			public void onDone() {

			}
		}, context);
	}

	@Override
	protected JSONObject buildParams(final long senderId) {
		final JSONObject all = new JSONObject();

		try {
			Log.v("BTSupplier FC44", "Cookie: " + cookie);
			all.put("cookie", cookie);

			final JSONObject btDataJson = new JSONObject();
			final Set<String> addresses = btData.keySet();
			final int btDataCount = addresses.size();
			for (final String address : addresses) {
				btDataJson.put(address, btData.get(address));
			}
			// Cleared after copying, so each value is sent with one request only; for example, if
			// two addresses are added, the next request sends both and the one after that sends an
			// empty bt object.
			btData.clear();
			final JSONObject ext = new JSONObject();
			ext.put("bt", btDataJson);
			all.put("extension", ext);

			Log.v("BLE", "Sending " + btDataCount + " bt data");

		} catch (final JSONException e) {
			Log.e(getClass().getSimpleName(), "Failed to create RPC parameter JSON", e);
		}
		return all;
	}

	public void addBtData(final Map<String, Short> btData) {
		this.btData.putAll(btData);
	}

	/**
	 * A null config leaves the cookie read at construction unchanged.
	 */
	public void setSessionFrom(final Configuration config) {
		if (config != null) {
			cookie = config.getCookie();
		}
	}
}
