/*
 * Declares the accessors for a single-chirp request; SingleChirp fills them from JSON or from a
 * parcel.
 */
package de.syralio.assist.data;

import android.os.Parcelable;

/**
 * How many single chirps to play and the interval between them in seconds.
 */
public interface SingleChirpParams extends Parcelable {

    public int getCount();

    public double getInterval();

}
