/*
 * Wraps a GoldCode for parcelling behind a presence marker: -1 for null, 1 when a code follows. A
 * present code is written as frequency, length, phase, seed and label, and read back in that same
 * order straight into the constructor. CREATOR rebuilds the wrapper, and getParcel or getCode
 * unwraps it.
 */
package de.syralio.assist.io.audio;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelWrapper;

public class GoldCode$$Parcelable implements Parcelable, ParcelWrapper<GoldCode> {
    private GoldCode gold;
    public static final GoldCode$$Parcelable.GoldCodeCreator CREATOR = new GoldCode$$Parcelable.GoldCodeCreator();

    public GoldCode$$Parcelable(Parcel parcel) {
        this.gold = parcel.readInt() == -1?null:this.readGoldCode(parcel);
    }

    public GoldCode$$Parcelable(GoldCode goldCode) {
        this.gold = goldCode;
    }

    @Override
    public GoldCode getParcel() {
        return getCode();
    }

    public void writeToParcel(Parcel parcel, int flags) {
        if(this.gold == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            this.writeGoldCode(this.gold, parcel, flags);
        }

    }

    private GoldCode readGoldCode(Parcel parcel) {
        // The read types must follow writeGoldCode exactly: double, int, double, long, String. A
        // mismatch would misread every value after it.
        return new GoldCode(parcel.readDouble(), parcel.readInt(), parcel.readDouble(), parcel.readLong(), parcel.readString());
    }

    private void writeGoldCode(GoldCode goldCode, Parcel parcel, int flags) {
        parcel.writeDouble(goldCode.frequency);
        parcel.writeInt(goldCode.length);
        parcel.writeDouble(goldCode.phase);
        parcel.writeLong(goldCode.seed);
        // A null label is written as a null string and read back as null.
        parcel.writeString(goldCode.label);
    }

    public int describeContents() {
        return 0;
    }

    public GoldCode getCode() {
        return this.gold;
    }

    /**
     * Returns the wrapper rather than the code; callers unwrap it with getParcel.
     */
    public static final class GoldCodeCreator implements Creator<GoldCode$$Parcelable> {
        public GoldCodeCreator() {
        }

        public GoldCode$$Parcelable createFromParcel(Parcel parcel) {
            return new GoldCode$$Parcelable(parcel);
        }

        public GoldCode$$Parcelable[] newArray(int size) {
            return new GoldCode$$Parcelable[size];
        }
    }
}
