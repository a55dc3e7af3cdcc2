/*
 * Declares the two values a ping result exposes; DevicePing fills them from JSON or from a parcel.
 */
package de.syralio.assist.data;

import android.os.Parcelable;

/**
 * The answer to a ping: the device's slot and the server's status code.
 */
public interface Ping extends Parcelable {

    public int getSlotId();

    public int getStatus();

}
