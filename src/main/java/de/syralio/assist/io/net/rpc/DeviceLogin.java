/*
 * Parses a login response into a Login and carries it between Android components as a Parcelable.
 * The JSON constructor reads the required keys first, then the optional description and
 * chirpParams. Any JSONException is logged with the full object and rethrown, so no partly parsed
 * login is returned. The parcel constructor mirrors writeToParcel field by field, and chirpParams
 * travels as a nested parcelable that may be null.
 */
package de.syralio.assist.io.net.rpc;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import de.syralio.assist.data.ChirpParams;
import de.syralio.assist.data.Login;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A login result parsed from JSON. "description" (the poll time in seconds, e.g. "0.3") and
 * "chirpParams" are optional; every other key is required and a missing one throws.
 */
public class DeviceLogin implements Login {

    private int status;
    private String userId;
    private String serverUrl;
    private int slotId;
    private long connectionTimeout;
    /**
     * Initialised so that a login without the key still has a non-null description.
     */
    private String description = "";
    private ChirpParams chirpParams;

    public DeviceLogin(JSONObject json) throws JSONException {
        try {
            status = json.getInt("status");
            userId = json.getString("userId");
            serverUrl = json.getString("serverUrl");
            slotId = json.getInt("slotId");
            connectionTimeout = json.getLong("connectionTimeout");
            if (json.has("description"))
                description = json.getString("description");
            // isNull guards against an explicit JSON null, which getJSONObject would reject with a
            // JSONException. In both the absent and the null case, chirpParams stays null.
            if (json.has("chirpParams") && !json.isNull("chirpParams"))
                chirpParams = new ChirpParams(json.getJSONObject("chirpParams"));
        } catch (JSONException e) {
            Log.e(getClass().getCanonicalName(), "Could not parse login: " + json, e);
            throw e;
        }
    }

    /**
     * Reads in the order writeToParcel writes.
     */
    private DeviceLogin(Parcel p) {
        status = p.readInt();
        userId = p.readString();
        serverUrl = p.readString();
        slotId = p.readInt();
        connectionTimeout = p.readLong();
        description = p.readString();
        // The ChirpParams class loader is needed to recreate the nested object; a null written by
        // writeToParcel is read back as null.
        chirpParams = p.readParcelable(ChirpParams.class.getClassLoader());
    }

    /**
     * The server's status code for this login.
     */
    public int getStatus() {
        return status;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public String getServerUrl() {
        return serverUrl;
    }

    @Override
    public int getSlotId() {
        return slotId;
    }

    @Override
    public long getConnectionTimeout() {
        return connectionTimeout;
    }

    @Override
    public ChirpParams getChirpParams() {
        return chirpParams;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(status);
        dest.writeString(userId);
        dest.writeString(serverUrl);
        dest.writeInt(slotId);
        dest.writeLong(connectionTimeout);
        dest.writeString(description);
        // Must stay last and in step with the private constructor; a null chirpParams is written
        // as a null marker.
        dest.writeParcelable(chirpParams, flags);
    }

    /**
     * Parcel creator
     */
    public static final Parcelable.Creator<Login> CREATOR
            = new Parcelable.Creator<Login>() {

        @Override
        public Login createFromParcel(Parcel source) {
            // The creator is typed to Login, so callers unparcelling it get the interface and need
            // a cast to reach getStatus.
            return new DeviceLogin(source);
        }

        @Override
        public Login[] newArray(int size) {
            return new DeviceLogin[size];
        }
    };
}
