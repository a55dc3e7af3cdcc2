/*
 * Holds a three-component velocity read from a JSON object and carries it between Android
 * components as a Parcelable. The JSON constructor and the parcel constructor fill the same three
 * doubles. writeToParcel writes them in x, y, z order and the parcel constructor reads them back
 * in that order, so the two must always change together. CREATOR is what the Parcelable machinery
 * calls to rebuild instances and arrays.
 */
package de.syralio.assist.io.net.rpc.result;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A velocity parsed from JSON; x, y and z are required.
 */
public class VelocityImpl implements Parcelable {

    private double x;
    private double y;
    private double z;

    public VelocityImpl(JSONObject json) throws JSONException {
        try {
            x = json.getDouble("x");
            y = json.getDouble("y");
            z = json.getDouble("z");
        } catch (JSONException e) {
            Log.e(getClass().getCanonicalName(), "Could not parse velocity: " + json, e);
            // The offending object is logged and the exception rethrown, so no half-filled
            // instance escapes: a missing or unconvertible z ends construction even when x and y
            // were read.
            throw e;
        }
    }

    /**
     * Construct from a parcel
     * @param p
     */
    public VelocityImpl(Parcel p) {
        // The order must match writeToParcel exactly: x, then y, then z, or the values come back
        // swapped.
        x = p.readDouble();
        y = p.readDouble();
        z = p.readDouble();
    }

    @Override
    public String toString() {
        return "velocity (" + x + ", " + y + ", " + z + ")";
    }

    @Override
    public int describeContents() {
        // The fields are plain doubles with no file descriptors, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(x);
        dest.writeDouble(y);
        dest.writeDouble(z);
    }

    /**
     * Parcel creator
     */
    public static final Parcelable.Creator<VelocityImpl> CREATOR
            = new Parcelable.Creator<VelocityImpl>() {

        @Override
        public VelocityImpl createFromParcel(Parcel source) {
            return new VelocityImpl(source);
        }

        @Override
        public VelocityImpl[] newArray(int size) {
            return new VelocityImpl[size];
        }
    };
}
