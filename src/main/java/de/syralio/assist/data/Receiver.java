/*
 * A parcelable, comparable receiver carrying a name and a position.
 */
package de.syralio.assist.data;

import android.os.Parcelable;

public interface Receiver extends Parcelable, Comparable {

    public String getName();

    public Position getPosition();

}
