/*
 * Stores a position parsed from JSON keys x, y and z, plus optional sigma, t and latestTime, and
 * moves it between components as a Parcelable. The Position getters map onto these fields as
 * written: getHeading returns latestTime, getSpeed returns sigma, and getAccuracy returns t,
 * replacing a missing value with 0. Positions are ordered by the truncated difference of their
 * vector lengths, with time as the tie-breaker. The read order in the parcel constructor must
 * match writeToParcel.
 */
package de.syralio.assist.io.net.rpc.result;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import de.syralio.assist.data.Position;

import org.json.JSONException;
import org.json.JSONObject;

public class PositionImpl implements Position {

    private double latitude;
    private double longitude;
    private double altitude;
    /**
     * Boxed so a missing t can be told apart from 0. It stays null until parsed or until
     * getAccuracy replaces it.
     */
    private Double time = null;
    private double latestTime;
    private double sigma;

    /**
     * Leaves time null, while sigma and latestTime start at 0.
     */
    public PositionImpl(double latitude, double longitude, double altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.latestTime = 0.0;
        this.sigma = 0.0;
    }

    /**
     * Construct from a parcel
     * @param p
     */
    public PositionImpl(Parcel p) {
        // Always a number, because writeToParcel writes getAccuracy, so a position built from a
        // parcel never has a null time.
        time = p.readDouble();
        latitude = p.readDouble();
        longitude = p.readDouble();
        altitude = p.readDouble();
        latestTime = p.readDouble();
        sigma = p.readDouble();
    }

    /**
     * Returns the Euclidean length of the position vector
     * @param p
     * @return
     */
    private double magnitude(Position p) {
        return Math.sqrt(
                Math.pow(p.getLatitude(), 2) +
                Math.pow(p.getLongitude(), 2) +
                Math.pow(p.getAltitude(), 2));
    }

    /**
     * Compares this Position to another. Positions are compared according to
     * their magnitude (see magnitude() method) and then by their time; a
     * position without time is regarded as smaller.
     * @param other
     */
    public int compare(Position other) {
        // truncated magnitude difference
        int diff = (int) (magnitude(this) - magnitude(other));
        // Example: (3,4,0) has length 5 and (0,0,5.8) has length 5.8. (int)(-0.8) is 0, so times
        // decide: 12.0 against 10.5 gives (int)1.5 = 1. Calling getAccuracy on the other
        // PositionImpl also sets its null time to 0.
        if(diff == 0)
            if(time != null)
                if(other.getAccuracy() != null)
                    diff = (int) (time - other.getAccuracy());
                else
                    diff = 1;
            else
                diff = -1;

        return diff;
    }

    @Override
    public int compareTo(Object another) {
        return compare((Position) another);
    }

    public PositionImpl(JSONObject json) throws JSONException {
		parse(json);
	}

    public void parse(JSONObject json) throws JSONException {
		try {
			// x, y and z are required; a missing one throws after the earlier coordinates are
			// already overwritten.
			latitude = json.getDouble("x");
	        longitude= json.getDouble("y");
            altitude = json.getDouble("z");
			sigma = 0.0;
			// reset, so no value of an earlier parse is kept when the JSON
			// has no 'latestTime'
			latestTime = 0.0;
			if (json.has("sigma"))
				sigma = json.getDouble("sigma");
	        if (json.has("t"))
                time = json.getDouble("t");
	        if (json.has("latestTime"))
				latestTime = json.getDouble("latestTime");

		} catch (JSONException e) {
			Log.e(getClass().getCanonicalName(),
					"Could not parse location: " + json, e);
			throw e;
		}
	}

    @Override
	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

    @Override
	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

    @Override
	public double getAltitude() {
		return altitude;
	}

	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}

	@Override
	public double getHeading() {
		return latestTime;
	}

    @Override
	public Double getAccuracy() {
        // time is null when the JSON carried no 't' value; fall back to 0
        if(time == null) {
            // Reading the accuracy changes state: time stays 0 afterwards, so the error is logged
            // only once per instance.
            time = 0d;
            Log.e(getClass().getCanonicalName(),
                    "time is null, set value to default (0)");
        }
        return time;
    }

    @Override
	public double getSpeed() {
		return sigma;
	}

    @Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("position (");
        buffer.append(latitude).append(", ").append(longitude).append(", ");
        buffer.append(altitude).append(" @ ").append(time).append(" sigma ");
		buffer.append(sigma).append(" latestTimeStamp ").append(latestTime);
		buffer.append(")");
		return buffer.toString();
	}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Goes through getAccuracy so a null time is written as 0 instead of failing to unbox.
        dest.writeDouble(getAccuracy());
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeDouble(altitude);
        dest.writeDouble(latestTime);
        dest.writeDouble(sigma);
    }

    /**
     * Parcel creator
     */
    public static final Parcelable.Creator<Position> CREATOR
            = new Parcelable.Creator<Position>() {

        @Override
        public Position createFromParcel(Parcel source) {
            return new PositionImpl(source);
        }

        @Override
        public Position[] newArray(int size) {
            return new PositionImpl[size];
        }
    };
}
