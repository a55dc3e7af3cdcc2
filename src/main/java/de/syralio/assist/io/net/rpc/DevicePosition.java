/*
 * A Parcelable position that adds a sender, source, label, timestamp and three-axis velocity to
 * PositionImpl. writeToParcel and the private Parcel constructor must write and read these fields
 * in exactly the same order, after the superclass part. CREATOR rebuilds instances through that
 * constructor.
 */
package de.syralio.assist.io.net.rpc;

import android.os.Parcel;
import android.os.Parcelable;

import de.syralio.assist.data.Position;
import de.syralio.assist.io.net.rpc.result.PositionImpl;

@SuppressWarnings("UnusedDeclaration")
public class DevicePosition extends PositionImpl {

	private double velocityX;
	private double velocityY;
	private double velocityZ;
	private int senderId;
	private String source;
	private String label;
	private long timestamp;

	/**
	 * Declared for PositionImpl, but it builds DevicePosition objects and arrays.
	 */
	public static final Parcelable.Creator<PositionImpl> CREATOR
					= new Parcelable.Creator<PositionImpl>() {
		@Override
		public PositionImpl createFromParcel(Parcel in) {
			return createPosition(in);
		}

		@Override
		public PositionImpl[] newArray(int size) {
			return createArray(size);
		}

		public DevicePosition createPosition(Parcel in) {
			return new DevicePosition(in);
		}

		public DevicePosition[] createArray(int size) {
			return new DevicePosition[size];
		}
	};

	@Override
	public int compareTo(Object another) {
		// Casts to Position, so comparing with any other type throws ClassCastException; the
		// ordering is by accuracy, via compareByTime.
		return compareByTime((Position) another);
	}

	private DevicePosition(Parcel source) {
		super(source);
		this.label = source.readString();
		this.source = source.readString();
		this.senderId = source.readInt();
		this.timestamp = source.readLong();
		this.velocityX = source.readDouble();
		this.velocityY = source.readDouble();
		this.velocityZ = source.readDouble();
	}

	@Override
	public String toString() {
		return "sender " + senderId
						+ " at " + super.toString()
						+ "with velocity (" + velocityX + ", " + velocityY
						+ ", " + velocityZ + ")";
	}

	/**
	 * Compares the getAccuracy values with Double.compare; for example, accuracies 3.0 and 5.0
	 * give a negative result.
	 */
	public int compareByTime(Position other) {
		return Double.compare(getAccuracy(), other.getAccuracy());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(label);
		dest.writeString(source);
		dest.writeInt(senderId);
		dest.writeLong(timestamp);
		dest.writeDouble(velocityX);
		dest.writeDouble(velocityY);
		dest.writeDouble(velocityZ);
	}
}
