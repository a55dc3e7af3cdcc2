/*
 * Parses a ping response into a Ping and carries it as a Parcelable. The JSON constructor needs
 * both integer keys and logs, then rethrows, on failure. writeToParcel and the private parcel
 * constructor use the same order: status, then slotId.
 */
package de.syralio.assist.io.net.rpc;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import de.syralio.assist.data.Ping;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A ping result parsed from JSON. "status" and "slotId" are required.
 */
public class DevicePing implements Ping {

    private int status;
    private int slotId;

    public DevicePing(JSONObject json) throws JSONException {
        try {
            status = json.getInt("status");
            slotId = json.getInt("slotId");
        } catch (JSONException e) {
            Log.e(getClass().getCanonicalName(), "Could not parse ping: " + json, e);
            throw e;
        }
    }

    /**
     * Reads status before slotId, the order writeToParcel writes. Both are ints, so swapping the
     * order on either side would swap the two values without any error.
     */
    private DevicePing(Parcel p) {
        status = p.readInt();
        slotId = p.readInt();
    }

    @Override
    public int getSlotId() {
        return slotId;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        // Gives text such as "ping (status 0, slot 3)".
        return "ping (status " + status + ", slot " + slotId + ")";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(status);
        dest.writeInt(slotId);
    }

    /**
     * Parcel creator
     */
    public static final Parcelable.Creator<Ping> CREATOR
            = new Parcelable.Creator<Ping>() {

        @Override
        public Ping createFromParcel(Parcel source) {
            return new DevicePing(source);
        }

        @Override
        public Ping[] newArray(int size) {
            return new DevicePing[size];
        }
    };
}
