/*
 * Wraps a Chirp for parcelling behind a presence marker: -1 for null, 1 when a chirp follows. A
 * present chirp is written as three doubles, x, y and z, then a long timestamp. It is read back in
 * that same order straight into the constructor. CREATOR rebuilds the wrapper, and getParcel or
 * getChirp unwraps it.
 */
package de.syralio.assist.io.audio;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelWrapper;

public class Chirp$$Parcelable implements Parcelable, ParcelWrapper<Chirp> {
    private Chirp chirp;
    public static final Chirp$$Parcelable.ChirpCreator CREATOR = new Chirp$$Parcelable.ChirpCreator();

    public Chirp$$Parcelable(Parcel parcel) {
        // Any marker other than -1 counts as present.
        this.chirp = parcel.readInt() == -1?null:this.readChirp(parcel);
    }

    public Chirp$$Parcelable(Chirp chirp) {
        this.chirp = chirp;
    }

    @Override
    public Chirp getParcel() {
        return getChirp();
    }

    public void writeToParcel(Parcel parcel, int flags) {
        if(this.chirp == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            this.writeChirp(this.chirp, parcel, flags);
        }

    }

    private Chirp readChirp(Parcel parcel) {
        // Arguments are evaluated left to right, so the reads match x, y, z and timestamp as
        // writeChirp writes them; any mismatch would shift every later value.
        return new Chirp(parcel.readDouble(), parcel.readDouble(), parcel.readDouble(), parcel.readLong());
    }

    private void writeChirp(Chirp chirp, Parcel parcel, int flags) {
        parcel.writeDouble(chirp.x);
        parcel.writeDouble(chirp.y);
        parcel.writeDouble(chirp.z);
        parcel.writeLong(chirp.timestamp);
    }

    public int describeContents() {
        return 0;
    }

    public Chirp getChirp() {
        return this.chirp;
    }

    /**
     * Returns the wrapper rather than the chirp; callers unwrap it with getParcel.
     */
    public static final class ChirpCreator implements Creator<Chirp$$Parcelable> {
        public ChirpCreator() {
        }

        public Chirp$$Parcelable createFromParcel(Parcel parcel) {
            return new Chirp$$Parcelable(parcel);
        }

        public Chirp$$Parcelable[] newArray(int size) {
            return new Chirp$$Parcelable[size];
        }
    }
}
