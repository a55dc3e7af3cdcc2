/*
 * Holds one belief record parsed from JSON: position, velocity, belief time, muted flag,
 * last-heard time and the raw "received" object. Every key is optional, and absent keys leave
 * null, zero or false. A JSON error inside a present key is logged with the whole input and
 * rethrown. The object also travels between components as a Parcelable, so the parcel constructor
 * and writeToParcel must handle the fields in the same order.
 */
package de.syralio.assist.io.net.rpc.result;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import de.syralio.assist.data.Belief;
import de.syralio.assist.data.Position;

import org.json.JSONException;
import org.json.JSONObject;

public class BeliefImpl implements Belief {

    private PositionImpl position;
	private VelocityImpl velocity;
    private double beliefTime;
    private boolean muted;
    private double lastHeardTime;
    private JSONObject received;

    @Override
    public Position getPosition() {
        // Returns null when the JSON had no "position" key.
        return getPositionImpl();
    }

    public BeliefImpl(JSONObject belief) throws JSONException {

        try {
			if (belief.has("velocity"))
				velocity = new VelocityImpl(belief.getJSONObject("velocity"));
            if (belief.has("position"))
                position = new PositionImpl(belief.getJSONObject("position"));
            if (belief.has("beliefTime"))
                beliefTime = belief.getDouble("beliefTime");
            if (belief.has("muted"))
                muted = belief.getInt("muted") == 1;
            if (belief.has("lastHeardTime"))
                lastHeardTime = belief.getDouble("lastHeardTime");
            if (belief.has("received"))
                if (belief.getJSONObject("received") != null)
                received = belief.getJSONObject("received");

        } catch (JSONException e) {
            Log.e(getClass().getCanonicalName(),
                    "Could not parse belief: " + belief, e);
            throw e;
        }
	}

    /**
     * Construct from a parcel
     * @param p
     */
    public BeliefImpl(Parcel p) {
        // Reads in the order writeToParcel writes. The received object is not part of the parcel,
        // so it is null in a copy built this way.
        position = p.readParcelable(PositionImpl.class.getClassLoader());
        velocity = p.readParcelable(VelocityImpl.class.getClassLoader());
        beliefTime = p.readDouble();
        muted = p.readInt() == 1;
        lastHeardTime = p.readDouble();
    }

    public PositionImpl getPositionImpl() {
		return position;
	}

	public double getBeliefTime() {
		return beliefTime;
	}

    public boolean isMuted() {
        return muted;
    }

	public JSONObject getReceived() { return received; }

	@Override
	public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("belief ( ").append(position).append(", ");
		buffer.append(velocity).append(" belieftime ");
		buffer.append(beliefTime).append(" muted ").append(muted ? "true" : "false");
        buffer.append(" lastheardtime ").append(lastHeardTime).append(")");
		return buffer.toString();
	}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Layout is position, velocity, beliefTime, muted as 1 or 0, then lastHeardTime; any
        // change here needs the same change in the parcel constructor.
        dest.writeParcelable(position, flags);
        dest.writeParcelable(velocity, flags);
        dest.writeDouble(beliefTime);
        dest.writeInt(muted ? 1 : 0);
        dest.writeDouble(lastHeardTime);
    }

    /**
     * Parcel creator
     */
    public static final Parcelable.Creator<Belief> CREATOR
            = new Parcelable.Creator<Belief>() {

        @Override
        public Belief createFromParcel(Parcel source) {
            // Delegates to the parcel constructor, so the result is always a BeliefImpl.
            return new BeliefImpl(source);
        }

        @Override
        public Belief[] newArray(int size) {
            return new BeliefImpl[size];
        }
    };
}
