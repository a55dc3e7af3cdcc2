package de.syralio.assist;

import android.os.Parcel;
import android.os.Parcelable;

import de.syralio.assist.io.audio.AudioSignalImpl;
import de.syralio.assist.io.audio.AudioSignalAccess;
import de.syralio.assist.io.audio.Chirp;
import de.syralio.assist.io.audio.ChirpAccess;

/**
 * Writes and reads Configuration field by field. The read order must match the write order
 * exactly, because the parcel carries no field names.
 */
public class Configuration$$Parcelable implements Parcelable, org.parceler.ParcelWrapper<Configuration> {
    private Configuration configuration;
    public static final Creator CREATOR = new Creator();


    public Configuration$$Parcelable(Configuration configuration) {
        this.configuration = configuration;
    }

    public Configuration$$Parcelable(Parcel parcel) {
        // A leading -1 marks a null Configuration, and 1 marks one that is present.
        this.configuration = parcel.readInt() == -1?null:this.readConfiguration(parcel);
    }

    public int describeContents() {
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

    /**
     * Reads location, timeout, recorder, userId and serverUrl, the same sequence
     * writeConfiguration writes.
     */
    private Configuration readConfiguration(Parcel parcel) {
        Configuration configuration = new Configuration();
        configuration.location = parcel.readInt() == -1?null:this.readLocation(parcel);
        configuration.timeoutMillis = parcel.readLong();
        configuration.recorder = parcel.readInt() == -1?null:this.readRecorder(parcel);
        configuration.userId = parcel.readString();
        configuration.serverUrl = parcel.readString();
        return configuration;
    }

    private Chirp readLocation(Parcel parcel) {
        // Java evaluates constructor arguments left to right, so the three doubles are read in the
        // same order writeLocation wrote them.
        Chirp location = new Chirp(parcel.readDouble(), parcel.readDouble(), parcel.readDouble(), parcel.readLong());
        return location;
    }

    private AudioSignalImpl readRecorder(Parcel parcel) {
        AudioSignalImpl recorder = new AudioSignalImpl(parcel.readDouble(), parcel.readDouble(), parcel.readDouble(), parcel.readDouble());
        AudioSignalAccess.setFifthDouble(recorder, parcel.readDouble());
        AudioSignalAccess.setFirstInt(recorder, parcel.readInt());
        // Booleans travel as ints: 1 is true, and any other value reads as false.
        AudioSignalAccess.setFirstFlag(recorder, parcel.readInt() == 1);
        // lastLoops and lastLoopsDelay are handled through org.parceler.InjectionUtil by their string names,
        // so these strings must match the field names.
        org.parceler.InjectionUtil.setField(AudioSignalImpl.class, recorder, "lastLoops", Integer.valueOf(parcel.readInt()));
        AudioSignalAccess.setSecondInt(recorder, parcel.readInt());
        org.parceler.InjectionUtil.setField(AudioSignalImpl.class, recorder, "lastLoopsDelay", Integer.valueOf(parcel.readInt()));
        AudioSignalAccess.setText(recorder, parcel.readString());
        AudioSignalAccess.setSixthDouble(recorder, parcel.readDouble());
        AudioSignalAccess.setSecondFlag(recorder, parcel.readInt() == 1);
        AudioSignalAccess.setThirdInt(recorder, parcel.readInt());
        return recorder;
    }

    /**
     * Nullable members get the same -1/1 marker as the top-level object.
     */
    private void writeConfiguration(Configuration configuration, Parcel parcel, int flags) {
        if(configuration.location == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            this.writeLocation(configuration.location, parcel, flags);
        }

        parcel.writeLong(configuration.timeoutMillis);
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
        parcel.writeDouble(ChirpAccess.getFirstDouble(location));
        parcel.writeDouble(ChirpAccess.getSecondDouble(location));
        parcel.writeDouble(ChirpAccess.getThirdDouble(location));
        parcel.writeLong(ChirpAccess.getLongValue(location));
    }

    /**
     * Fourteen values are written here. Adding, removing or reordering one requires the same
     * change in readRecorder.
     */
    private void writeRecorder(AudioSignalImpl recorder, Parcel parcel, int flags) {
        parcel.writeDouble(AudioSignalAccess.getFirstDouble(recorder));
        parcel.writeDouble(AudioSignalAccess.getSecondDouble(recorder));
        parcel.writeDouble(AudioSignalAccess.getThirdDouble(recorder));
        parcel.writeDouble(AudioSignalAccess.getFourthDouble(recorder));
        parcel.writeDouble(AudioSignalAccess.getFifthDouble(recorder));
        parcel.writeInt(AudioSignalAccess.getFirstInt(recorder));
        parcel.writeInt(AudioSignalAccess.isFirstFlag(recorder)?1:0);
        parcel.writeInt(((Integer)org.parceler.InjectionUtil.getField(Integer.TYPE, AudioSignalImpl.class, recorder, "lastLoops")).intValue());
        parcel.writeInt(AudioSignalAccess.getSecondInt(recorder));
        parcel.writeInt(((Integer)org.parceler.InjectionUtil.getField(Integer.TYPE, AudioSignalImpl.class, recorder, "lastLoopsDelay")).intValue());
        parcel.writeString(AudioSignalAccess.getText(recorder));
        parcel.writeDouble(AudioSignalAccess.getSixthDouble(recorder));
        parcel.writeInt(AudioSignalAccess.isSecondFlag(recorder)?1:0);
        parcel.writeInt(AudioSignalAccess.getThirdInt(recorder));
    }

    public Configuration getParcel() {
        return this.configuration;
    }

    public static final class Creator implements android.os.Parcelable.Creator<Configuration$$Parcelable> {
        public Configuration$$Parcelable createFromParcel(Parcel parcel) {
            return new Configuration$$Parcelable(parcel);
        }

        public Configuration$$Parcelable[] newArray(int size) {
            return new Configuration$$Parcelable[size];
        }
    }
}
