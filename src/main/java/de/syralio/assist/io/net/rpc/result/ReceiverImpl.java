package de.syralio.assist.io.net.rpc.result;

import android.os.Parcel;
import android.os.Parcelable;

import de.syralio.assist.data.Position;
import de.syralio.assist.data.Receiver;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a named receiver object.
 */
public class ReceiverImpl implements Receiver {

    private String name;
    private Position position;

    public ReceiverImpl(String name, JSONObject json) throws JSONException {
        this.name = name;
        // The JSON must carry x, y and z. Otherwise the PositionImpl constructor throws and no
        // receiver is created.
        position = new PositionImpl(json);
    }

    /**
     * Compares this Receiver to another Receiver. A receiver is regarded equal
     * to another if their names match.
     * @param o
     * @return true if Receivers are semantically equivalent
     */
    @Override
    public boolean equals(Object o) {
        // Equality is by name only; anything but a ReceiverImpl is unequal.
        return o instanceof ReceiverImpl && name.equals(((ReceiverImpl)o).getName());
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    /**
     * Returns a human-readable representation of this receiver
     * @return
     */
    @Override
    public String toString() {
        return new StringBuilder((name) + " at (").append(position).
                append(")").toString();
    }

    /**
     * @return the name of this receiver
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * @return the position of this receiver
     */
    @Override
    public Position getPosition() {
        return position;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeParcelable(position, flags);
    }

    public ReceiverImpl(Parcel p) {
        name = p.readString();
        // Reads name and then position, the order writeToParcel writes them.
        position = p.readParcelable(Position.class.getClassLoader());
    }

    /**
     * Parcel creator
     */
    public static final Parcelable.Creator<Receiver> CREATOR
            = new Parcelable.Creator<Receiver>() {

        @Override
        public Receiver createFromParcel(Parcel source) {
            return new ReceiverImpl(source);
        }

        @Override
        public Receiver[] newArray(int size) {
            return new ReceiverImpl[size];
        }
    };

    /**
     * Compares this Receiver to another.
     * Receivers are first compared by their name.
     * If these turn out equal, their positions are then compared.
     */
    public int compare(Receiver another) {
        // Names decide first. For equal names, the positions break the tie; for a PositionImpl
        // that means truncated magnitude, then time.
        int result = getName().compareTo(another.getName());
        if(result == 0) result =
                getPosition().compareTo(another.getPosition());
        return result;
    }

    @Override
    public int compareTo(Object another) {
        return compare((Receiver)another);
    }
}
