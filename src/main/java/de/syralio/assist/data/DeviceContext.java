/*
 * Parcelable, comparable device state offering a validity flag, a position and a concrete belief.
 */
package de.syralio.assist.data;

import android.os.Parcelable;

import de.syralio.assist.io.net.rpc.result.BeliefImpl;

public interface DeviceContext extends Parcelable, Comparable {

    public boolean isValid();

    public Position getPosition();

    public BeliefImpl getBelief();

}
