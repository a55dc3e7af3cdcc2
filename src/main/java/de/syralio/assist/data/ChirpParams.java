/*
 * Carries one server-assigned chirp configuration between JSON, Parcels and comparisons. The JSON
 * constructor reads the numeric keys and an optional nested ModulationParams. The Parcel
 * constructor and writeToParcel must keep the same field order, with the modulation written last
 * as a nullable Parcelable. isEqual compares field by field with ==, since the class does not
 * override equals.
 */
package de.syralio.assist.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Audio parameters the server assigns to a device: the chirp (frequencies in Hz, duration in
 * seconds, amplitude), the sweep used for playback (freqDiff, minFreq, maxFreq), the seconds until
 * the next check, the mode (1 = modulated) and, optionally, the modulation.
 */
public class ChirpParams implements Parcelable {

    private double startFrequency;
    private double endFrequency;
    private double duration;
    private double amplitude;
    private double freqDiff;
    private double minFreq;
    private double maxFreq;
    private double checkInterval;
    private int mode;
    /**
     * Null when the JSON had no modulationParams or held JSON null there; isEqual and the parcel
     * code both accept null.
     */
    private ModulationParams modulationParams;

    /**
     * Every key but "modulationParams" is required; a missing one throws.
     */
    public ChirpParams(JSONObject json) throws JSONException {
        // The catch only logs the JSON that failed to parse, then rethrows the same exception.
        try {
            startFrequency = json.getDouble("startFrequency");
            endFrequency = json.getDouble("endFrequency");
            duration = json.getDouble("duration");
            amplitude = json.getDouble("amplitude");
            freqDiff = json.getDouble("freqDiff");
            minFreq = json.getDouble("minFreq");
            maxFreq = json.getDouble("maxFreq");
            checkInterval = json.getDouble("checkInterval");
            // getInt truncates a fractional number, so 1.7 is read as 1.
            mode = json.getInt("mode");
            // A key that is present but null is treated like a missing one.
            if (json.has("modulationParams") && !json.isNull("modulationParams"))
                modulationParams = new ModulationParams(json.getJSONObject("modulationParams"));
        } catch (JSONException e) {
            Log.e(getClass().getCanonicalName(), "Could not parse chirp params: " + json, e);
            throw e;
        }
    }

    /**
     * Reads in the order writeToParcel writes.
     */
    public ChirpParams(Parcel p) {
        startFrequency = p.readDouble();
        endFrequency = p.readDouble();
        duration = p.readDouble();
        amplitude = p.readDouble();
        freqDiff = p.readDouble();
        minFreq = p.readDouble();
        maxFreq = p.readDouble();
        checkInterval = p.readDouble();
        mode = p.readInt();
        // Uses the class loader of ModulationParams so the nested object can be created; a null
        // written by writeParcelable reads back as null.
        modulationParams = p.readParcelable(ModulationParams.class.getClassLoader());
    }

    public double getStartFrequency() {
        return startFrequency;
    }

    public double getEndFrequency() {
        return endFrequency;
    }

    public double getDuration() {
        return duration;
    }

    public double getAmplitude() {
        return amplitude;
    }

    public double getFreqDiff() {
        return freqDiff;
    }

    public double getMinFreq() {
        return minFreq;
    }

    public double getMaxFreq() {
        return maxFreq;
    }

    public double getCheckInterval() {
        return checkInterval;
    }

    public int getMode() {
        return mode;
    }

    public ModulationParams getModulationParams() {
        return modulationParams;
    }

    /**
     * True if other carries the same values, modulation included. Null is never equal.
     */
    public boolean isEqual(ChirpParams other) {
        // Doubles are compared with ==, so 0.0 equals -0.0, and params holding NaN never compare
        // equal.
        return other != null
                && startFrequency == other.getStartFrequency()
                && endFrequency == other.getEndFrequency()
                && duration == other.getDuration()
                && amplitude == other.getAmplitude()
                && freqDiff == other.getFreqDiff()
                && minFreq == other.getMinFreq()
                && maxFreq == other.getMaxFreq()
                && checkInterval == other.getCheckInterval()
                && mode == other.getMode()
                && isEqual(modulationParams, other.getModulationParams());
    }

    /**
     * Two nulls are equal and one null is not; otherwise the four numbers are compared with ==,
     * and the bits with equals, where two null bits count as equal.
     */
    private static boolean isEqual(ModulationParams a, ModulationParams b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.getSamplingRate() == b.getSamplingRate()
                && a.getSymbolLength() == b.getSymbolLength()
                && a.getRampLength() == b.getRampLength()
                && a.getMaxFreqDiff() == b.getMaxFreqDiff()
                && (a.getBits() == null ? b.getBits() == null : a.getBits().equals(b.getBits()));
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(startFrequency);
        dest.writeDouble(endFrequency);
        dest.writeDouble(duration);
        dest.writeDouble(amplitude);
        dest.writeDouble(freqDiff);
        dest.writeDouble(minFreq);
        dest.writeDouble(maxFreq);
        dest.writeDouble(checkInterval);
        dest.writeInt(mode);
        // Written last, matching the read order in the Parcel constructor; the flags are passed on
        // to the nested object.
        dest.writeParcelable(modulationParams, flags);
    }

    /**
     * Parcel creator
     */
    public static final Parcelable.Creator<ChirpParams> CREATOR
            = new Parcelable.Creator<ChirpParams>() {

        @Override
        public ChirpParams createFromParcel(Parcel source) {
            // Delegates to the Parcel constructor, which reads in write order.
            return new ChirpParams(source);
        }

        @Override
        public ChirpParams[] newArray(int size) {
            // An array of the given size with every element null, as the Parcelable contract
            // expects.
            return new ChirpParams[size];
        }
    };
}
