/*
 * Declares the session accessors a login result must expose on top of Parcelable; DeviceLogin
 * implements them from parsed JSON or from a parcel.
 */
package de.syralio.assist.data;

import android.os.Parcelable;

/**
 * The session a login hands out: the user id (used as the cookie), the server to use, the slot and
 * the audio parameters.
 */
public interface Login extends Parcelable {

    public String getUserId();

    public String getServerUrl();

    public int getSlotId();

    public long getConnectionTimeout();

    public ChirpParams getChirpParams();

    public String getDescription();

}
