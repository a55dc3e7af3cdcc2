/*
 * Wraps an AudioSignalImpl so it can travel in a Parcel. A leading int marks presence: -1 means
 * null and 1 means a signal follows. The fields follow in a fixed order that the read and write
 * methods must share exactly. Four doubles go to the constructor and the rest are assigned
 * afterwards, two private counters through reflection. CREATOR rebuilds the wrapper, and getParcel
 * or getSignal unwraps it.
 */
package de.syralio.assist.io.audio;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.InjectionUtil;
import org.parceler.ParcelWrapper;

public class AudioSignalImpl$$Parcelable implements Parcelable, ParcelWrapper<AudioSignalImpl> {
    private AudioSignalImpl signal;
    /**
     * Android looks up this static field by the name CREATOR when it unparcels the wrapper.
     */
    public static final AudioSignalImpl$$Parcelable.SignalCreator CREATOR = new AudioSignalImpl$$Parcelable.SignalCreator();

    public AudioSignalImpl$$Parcelable(Parcel parcel) {
        // Any marker other than -1 is taken as present, and the signal fields are read right after
        // it.
        this.signal = parcel.readInt() == -1?null:this.readAudioSignalImpl(parcel);
    }

    public AudioSignalImpl$$Parcelable(AudioSignalImpl signal) {
        this.signal = signal;
    }

    @Override
    public AudioSignalImpl getParcel() {
        return getSignal();
    }

    public void writeToParcel(Parcel parcel, int flags) {
        if(this.signal == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            this.writeAudioSignalImpl(this.signal, parcel, flags);
        }

    }

    private AudioSignalImpl readAudioSignalImpl(Parcel parcel) {
        // Java evaluates arguments left to right, so the four reads line up with x, y, z and w in
        // the order writeAudioSignalImpl writes them.
        AudioSignalImpl audioSignal = new AudioSignalImpl(parcel.readDouble(), parcel.readDouble(), parcel.readDouble(), parcel.readDouble());
        audioSignal.amplitude = parcel.readDouble();
        audioSignal.frequency = parcel.readInt();
        // Booleans travel as ints; only 1 reads as true and any other value reads as false.
        audioSignal.enabled = parcel.readInt() == 1;
        // private fields are set by reflection
        InjectionUtil.setField(AudioSignalImpl.class, audioSignal, "lastLoops", parcel.readInt());
        audioSignal.loopCount = parcel.readInt();
        InjectionUtil.setField(AudioSignalImpl.class, audioSignal, "lastLoopsDelay", parcel.readInt());
        audioSignal.label = parcel.readString();
        audioSignal.delay = parcel.readDouble();
        audioSignal.active = parcel.readInt() == 1;
        // gain ends the record, so a new field needs the same position in both this method and
        // writeAudioSignalImpl.
        audioSignal.gain = parcel.readInt();
        return audioSignal;
    }

    /**
     * The order must match readAudioSignalImpl field for field: four doubles, amplitude,
     * frequency, enabled, lastLoops, loopCount, lastLoopsDelay, label, delay, active, gain.
     */
    private void writeAudioSignalImpl(AudioSignalImpl audioSignal, Parcel parcel, int flags) {
        parcel.writeDouble(audioSignal.x);
        parcel.writeDouble(audioSignal.y);
        parcel.writeDouble(audioSignal.z);
        parcel.writeDouble(audioSignal.w);
        parcel.writeDouble(audioSignal.amplitude);
        parcel.writeInt(audioSignal.frequency);
        parcel.writeInt(audioSignal.enabled?1:0);
        // getField returns the field as an Integer, which depends on the field being an int.
        parcel.writeInt(InjectionUtil.getField(Integer.TYPE, AudioSignalImpl.class, audioSignal, "lastLoops").intValue());
        parcel.writeInt(audioSignal.loopCount);
        parcel.writeInt(InjectionUtil.getField(Integer.TYPE, AudioSignalImpl.class, audioSignal, "lastLoopsDelay").intValue());
        // writeString accepts null and readString returns null for it, so a missing label survives
        // the round trip.
        parcel.writeString(audioSignal.label);
        parcel.writeDouble(audioSignal.delay);
        parcel.writeInt(audioSignal.active?1:0);
        parcel.writeInt(audioSignal.gain);
    }

    public int describeContents() {
        return 0;
    }

    public AudioSignalImpl getSignal() {
        return this.signal;
    }

    /**
     * This creator returns the wrapper, not the signal; callers unwrap it with getParcel or
     * getSignal.
     */
    public static final class SignalCreator implements Creator<AudioSignalImpl$$Parcelable> {
        public SignalCreator() {
        }

        public AudioSignalImpl$$Parcelable createFromParcel(Parcel parcel) {
            return new AudioSignalImpl$$Parcelable(parcel);
        }

        public AudioSignalImpl$$Parcelable[] newArray(int size) {
            return new AudioSignalImpl$$Parcelable[size];
        }
    }
}
