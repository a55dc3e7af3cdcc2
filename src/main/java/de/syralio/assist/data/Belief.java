/*
 * A parcelable estimate whose only exposed content is a position.
 */
package de.syralio.assist.data;

import android.os.Parcelable;

public interface Belief extends Parcelable {

    Position getPosition();

}
