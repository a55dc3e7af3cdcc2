/*
 * Wraps a device context reply: a required integer status plus an optional belief and an optional
 * raw "extension" object. parse fills the fields and returns the same instance, so it can follow
 * the empty constructor or serve the JSON constructor. A missing status or a malformed belief is
 * logged and rethrown. Only status and belief are parceled, so extension does not cross a parcel,
 * and a status of 0 counts as valid.
 */
package de.syralio.assist.io.net.rpc.result;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import de.syralio.assist.data.DeviceContext;
import de.syralio.assist.data.Position;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper class for device context results obtained via RPC.
 * Received context always starts with a status code, followed by extended
 * data on success.
 */
public class DeviceContextImpl implements DeviceContext {

    private int status;
    private BeliefImpl belief;
    private JSONObject extension;


    @Override
    public Position getPosition() {
        // Null when the reply had no belief, or when the belief had no position.
        return belief != null ? belief.getPositionImpl() : null;
    }


    public DeviceContextImpl() {
    }

	public DeviceContextImpl(JSONObject json) throws JSONException {
        parse(json);
	}

    public DeviceContextImpl parse(JSONObject json) throws JSONException {
        try {
            // Read first and without a has-check, so a reply without status fails the whole parse.
            status = json.getInt("status");
            // extract  sections
            if (json.has("belief"))
                if (json.getJSONObject("belief") != null)
                    belief = new BeliefImpl(json.getJSONObject("belief"));
            if (json.has("extension"))
            if (json.getJSONObject("extension") != null)
                extension = json.getJSONObject("extension");

        } catch (JSONException e) {
            Log.e(getClass().getCanonicalName(),
                    "Could not parse context: " + json, e);
            throw e;
        }
        return this;
    }

    public int getStatus() {
		return status;
	}


	@Override
	public BeliefImpl getBelief() {
		return belief;
	}

	public JSONObject getExtension() {
		return extension;
	}

	@Override
	public boolean isValid() {
		// Any nonzero status, for example 1 or -1, counts as invalid.
		return getStatus() == 0;
	}

    /**
     * Always returns -1; only used to implement the Comparable interface.
     * @param another
     * @return
     */
    public int compare(DeviceContext another) {
        return -1;
    }

    @Override
    public int compareTo(Object another) {
        // Casts without a type check, so an argument that is not a DeviceContext throws
        // ClassCastException.
        return compare((DeviceContext)another);
    }

    @Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
        buffer.append("context ( status ").append(status).append(", " );
		buffer.append(belief).append(")");
		return buffer.toString();
	}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(status);
        // Must match the parcel constructor's order: status, then belief, which may be null.
        dest.writeParcelable(belief, flags);
    }

    public DeviceContextImpl(Parcel p) {
        status = p.readInt();
        belief = p.readParcelable(BeliefImpl.class.getClassLoader());
    }

    /**
     * Parcel creator
     */
    public static final Parcelable.Creator<DeviceContext> CREATOR
            = new Parcelable.Creator<DeviceContext>() {

        @Override
        public DeviceContext createFromParcel(Parcel source) {
            return new DeviceContextImpl(source);
        }

        @Override
        public DeviceContext[] newArray(int size) {
            return new DeviceContextImpl[size];
        }
    };
}
