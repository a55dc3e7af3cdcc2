/*
 * Parses the response to a parameter request and carries it as a Parcelable. Only status is
 * required. chirpParams stays null when the key is missing or JSON null, so callers must check
 * getChirpParams before using it. The parcel form writes status, then the nested ChirpParams, and
 * reads them back in the same order.
 */
package de.syralio.assist.io.net.rpc;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import de.syralio.assist.data.ChirpParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A getParams result parsed from JSON: the server's status (required) and the chirp parameters
 * (optional, null when absent).
 */
public class Params implements Parcelable {

    private int status;
    private ChirpParams chirpParams;

    public Params(JSONObject json) throws JSONException {
        try {
            status = json.getInt("status");
            // isNull is checked because getJSONObject throws on an explicit JSON null, which would
            // make the whole parse fail.
            if (json.has("chirpParams") && !json.isNull("chirpParams"))
                chirpParams = new ChirpParams(json.getJSONObject("chirpParams"));
        } catch (JSONException e) {
            Log.e(getClass().getCanonicalName(), "Could not parse params: " + json, e);
            throw e;
        }
    }

    private Params(Parcel p) {
        status = p.readInt();
        // Needs the ChirpParams class loader to rebuild the nested object; a null written by
        // writeToParcel comes back as null.
        chirpParams = p.readParcelable(ChirpParams.class.getClassLoader());
    }

    public ChirpParams getChirpParams() {
        return chirpParams;
    }

    /**
     * The server's status code.
     */
    public int getStatus() {
        return status;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(status);
        dest.writeParcelable(chirpParams, flags);
    }

    /**
     * Parcel creator
     */
    public static final Parcelable.Creator<Params> CREATOR
            = new Parcelable.Creator<Params>() {

        @Override
        public Params createFromParcel(Parcel source) {
            return new Params(source);
        }

        @Override
        public Params[] newArray(int size) {
            return new Params[size];
        }
    };
}
