/*
 * Writes a Configuration into an Android Parcel and rebuilds it from one, field by field. Each
 * nullable object is preceded by an int marker: -1 for null, 1 for present. Booleans travel as 1
 * or 0. The read methods must take values in exactly the order the write methods produced them:
 * location, timeoutMillis, recorder, userId, serverUrl, and inside each nested object the order of
 * writeLocation and writeRecorder. Two recorder fields go through InjectionUtil by name; the rest
 * use ChirpAccess and AudioSignalAccess.
 */
package de.syralio.assist;

import android.os.Parcel;
import android.os.Parcelable;

import de.syralio.assist.io.audio.AudioSignalImpl;
import de.syralio.assist.io.audio.AudioSignalAccess;
import de.syralio.assist.io.audio.Chirp;
import de.syralio.assist.io.audio.ChirpAccess;

public class Configuration$$Parcelable implements Parcelable, org.parceler.ParcelWrapper<Configuration> {
    private Configuration configuration;
    /**
     * Android looks up this public static CREATOR field to rebuild the wrapper from a Parcel.
     */
    public static final Creator CREATOR = new Creator();


    public Configuration$$Parcelable(Configuration configuration) {
        this.configuration = configuration;
    }

    public Configuration$$Parcelable(Parcel parcel) {
        // Reads the marker written by writeToParcel; -1 means the wrapped Configuration was null.
        this.configuration = parcel.readInt() == -1?null:this.readConfiguration(parcel);
    }

    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        if(this.configuration == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            this.writeConfiguration(this.configuration, parcel, flags);
        }

    }

    private Configuration readConfiguration(Parcel parcel) {
        Configuration configuration = new Configuration();
        // Each read here mirrors a write in writeConfiguration. Adding or reordering a field on
        // one side only shifts every later read onto the wrong values.
        configuration.location = parcel.readInt() == -1?null:this.readLocation(parcel);
        configuration.timeoutMillis = parcel.readLong();
        configuration.recorder = parcel.readInt() == -1?null:this.readRecorder(parcel);
        configuration.userId = parcel.readString();
        configuration.serverUrl = parcel.readString();
        return configuration;
    }

    private Chirp readLocation(Parcel parcel) {
        // Java evaluates arguments left to right, so the three doubles and the long are taken in
        // writeLocation's order: x, y, z, timestamp. This relies on the constructor taking them in
        // that order.
        return new Chirp(parcel.readDouble(), parcel.readDouble(), parcel.readDouble(), parcel.readLong());
    }

    private AudioSignalImpl readRecorder(Parcel parcel) {
        // The first four doubles are x, y, z and w in writeRecorder's order, passed straight to
        // the constructor. The remaining fields are then set one by one in the sequence they were
        // written.
        AudioSignalImpl recorder = new AudioSignalImpl(parcel.readDouble(), parcel.readDouble(), parcel.readDouble(), parcel.readDouble());
        AudioSignalAccess.setAmplitude(recorder, parcel.readDouble());
        AudioSignalAccess.setFrequency(recorder, parcel.readInt());
        // A boolean comes back true only for 1; writeRecorder writes 1 or 0.
        AudioSignalAccess.setEnabled(recorder, parcel.readInt() == 1);
        // lastLoops and lastLoopsDelay are handled through org.parceler.InjectionUtil by their string names,
        // so these strings must match the field names.
        org.parceler.InjectionUtil.setField(AudioSignalImpl.class, recorder, "lastLoops", Integer.valueOf(parcel.readInt()));
        AudioSignalAccess.setLoopCount(recorder, parcel.readInt());
        org.parceler.InjectionUtil.setField(AudioSignalImpl.class, recorder, "lastLoopsDelay", Integer.valueOf(parcel.readInt()));
        AudioSignalAccess.setLabel(recorder, parcel.readString());
        AudioSignalAccess.setDelay(recorder, parcel.readDouble());
        AudioSignalAccess.setActive(recorder, parcel.readInt() == 1);
        AudioSignalAccess.setGain(recorder, parcel.readInt());
        return recorder;
    }

    private void writeConfiguration(Configuration configuration, Parcel parcel, int flags) {
        if(configuration.location == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            this.writeLocation(configuration.location, parcel, flags);
        }

        parcel.writeLong(configuration.timeoutMillis);
        // A missing recorder writes only the -1 marker, so none of writeRecorder's values follow
        // it.
        if(configuration.recorder == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            this.writeRecorder(configuration.recorder, parcel, flags);
        }

        parcel.writeString(configuration.userId);
        parcel.writeString(configuration.serverUrl);
    }

    private void writeLocation(Chirp location, Parcel parcel, int flags) {
        parcel.writeDouble(ChirpAccess.getX(location));
        parcel.writeDouble(ChirpAccess.getY(location));
        parcel.writeDouble(ChirpAccess.getZ(location));
        parcel.writeLong(ChirpAccess.getTimestamp(location));
    }

    private void writeRecorder(AudioSignalImpl recorder, Parcel parcel, int flags) {
        parcel.writeDouble(AudioSignalAccess.getX(recorder));
        parcel.writeDouble(AudioSignalAccess.getY(recorder));
        parcel.writeDouble(AudioSignalAccess.getZ(recorder));
        parcel.writeDouble(AudioSignalAccess.getW(recorder));
        parcel.writeDouble(AudioSignalAccess.getAmplitude(recorder));
        parcel.writeInt(AudioSignalAccess.getFrequency(recorder));
        parcel.writeInt(AudioSignalAccess.isEnabled(recorder)?1:0);
        // InjectionUtil returns the int field boxed as an Integer; intValue unboxes it for
        // writeInt.
        parcel.writeInt(org.parceler.InjectionUtil.getField(Integer.TYPE, AudioSignalImpl.class, recorder, "lastLoops").intValue());
        parcel.writeInt(AudioSignalAccess.getLoopCount(recorder));
        parcel.writeInt(org.parceler.InjectionUtil.getField(Integer.TYPE, AudioSignalImpl.class, recorder, "lastLoopsDelay").intValue());
        parcel.writeString(AudioSignalAccess.getLabel(recorder));
        parcel.writeDouble(AudioSignalAccess.getDelay(recorder));
        parcel.writeInt(AudioSignalAccess.isActive(recorder)?1:0);
        parcel.writeInt(AudioSignalAccess.getGain(recorder));
    }

    public Configuration getParcel() {
        // Returns the wrapped Configuration, which is null if null was wrapped or a -1 marker was
        // read.
        return this.configuration;
    }

    /**
     * Builds wrappers from parcels, and sized arrays of them, for Android's Parcelable machinery.
     */
    public static final class Creator implements android.os.Parcelable.Creator<Configuration$$Parcelable> {
        public Configuration$$Parcelable createFromParcel(Parcel parcel) {
            return new Configuration$$Parcelable(parcel);
        }

        public Configuration$$Parcelable[] newArray(int size) {
            return new Configuration$$Parcelable[size];
        }
    }
}
