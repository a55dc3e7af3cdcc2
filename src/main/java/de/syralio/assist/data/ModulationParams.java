/*
 * Carries modulation settings parsed from a JSON object and passes them between Android components
 * as a Parcelable. The JSON constructor fills all five fields or logs and rethrows. The parcel
 * constructor and writeToParcel must keep the same field order and types (double, int, int,
 * double, String). If they drift apart, the values read back land in the wrong fields.
 */
package de.syralio.assist.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parameters of a modulated chirp: the carrier (samplingRate), the symbol and ramp lengths in
 * carrier periods, the stored maxFreqDiff and the bit string to send.
 */
public class ModulationParams implements Parcelable {

    private double samplingRate;
    private int symbolLength;
    private int rampLength;
    private double maxFreqDiff;
    private String bits;

    /**
     * All keys are required; a missing one throws.
     */
    public ModulationParams(JSONObject json) throws JSONException {
        try {
            samplingRate = json.getDouble("samplingRate");
            symbolLength = json.getInt("symbolLength");
            rampLength = json.getInt("rampLength");
            maxFreqDiff = json.getDouble("maxFreqDiff");
            bits = json.getString("bits");
        } catch (JSONException e) {
            // The whole JSON object is logged before rethrowing so the offending payload can be
            // seen. The exception means no partly filled instance reaches the caller.
            Log.e(getClass().getCanonicalName(), "Could not parse modulation params: " + json, e);
            throw e;
        }
    }

    /**
     * Reads in the order writeToParcel writes.
     */
    public ModulationParams(Parcel p) {
        samplingRate = p.readDouble();
        symbolLength = p.readInt();
        rampLength = p.readInt();
        maxFreqDiff = p.readDouble();
        bits = p.readString();
    }

    public double getSamplingRate() {
        return samplingRate;
    }

    public int getSymbolLength() {
        return symbolLength;
    }

    public int getRampLength() {
        return rampLength;
    }

    public double getMaxFreqDiff() {
        return maxFreqDiff;
    }

    public String getBits() {
        return bits;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes is the wire format the Parcel constructor reads. New fields
        // must be added at the end of both, or every field after the change is misread.
        dest.writeDouble(samplingRate);
        dest.writeInt(symbolLength);
        dest.writeInt(rampLength);
        dest.writeDouble(maxFreqDiff);
        dest.writeString(bits);
    }

    /**
     * Parcel creator
     */
    public static final Parcelable.Creator<ModulationParams> CREATOR
            = new Parcelable.Creator<ModulationParams>() {

        @Override
        public ModulationParams createFromParcel(Parcel source) {
            return new ModulationParams(source);
        }

        @Override
        public ModulationParams[] newArray(int size) {
            return new ModulationParams[size];
        }
    };
}
