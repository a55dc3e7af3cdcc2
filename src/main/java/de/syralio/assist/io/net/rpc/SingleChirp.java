/*
 * Parses a single-chirp response into SingleChirpParams and carries it as a Parcelable. All three
 * keys are read with strict getters, so a missing or mistyped value logs the whole object and
 * rethrows. Parcel writes and reads follow the order status, count, interval.
 */
package de.syralio.assist.io.net.rpc;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import de.syralio.assist.data.SingleChirpParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A getSingleChirp result parsed from JSON: the server's status, the chirp count and the interval
 * in seconds. All three keys are required.
 */
public class SingleChirp implements SingleChirpParams {

    private int status;
    private int count;
    private double interval;

    public SingleChirp(JSONObject json) throws JSONException {
        try {
            status = json.getInt("status");
            count = json.getInt("count");
            // getDouble also accepts an integer or a numeric string, so "interval": 2 parses as
            // 2.0.
            interval = json.getDouble("interval");
        } catch (JSONException e) {
            Log.e(getClass().getCanonicalName(), "Could not parse single chirp: " + json, e);
            throw e;
        }
    }

    private SingleChirp(Parcel p) {
        status = p.readInt();
        count = p.readInt();
        // Reads in the order writeToParcel writes. interval is the only double, so any shift here
        // misreads it.
        interval = p.readDouble();
    }

    /**
     * The server's status code.
     */
    public int getStatus() {
        return status;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public double getInterval() {
        return interval;
    }

    @Override
    public String toString() {
        return "single chirp (status " + status + ", count " + count + ", interval " + interval + ")";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(status);
        dest.writeInt(count);
        dest.writeDouble(interval);
    }

    /**
     * Parcel creator
     */
    public static final Parcelable.Creator<SingleChirpParams> CREATOR
            = new Parcelable.Creator<SingleChirpParams>() {

        @Override
        public SingleChirpParams createFromParcel(Parcel source) {
            // The creator yields the SingleChirpParams interface, so reaching getStatus needs a
            // cast to SingleChirp.
            return new SingleChirp(source);
        }

        @Override
        public SingleChirpParams[] newArray(int size) {
            return new SingleChirp[size];
        }
    };
}
