/*
 * A Set of receivers that can cross process boundaries as a Parcel. Every Set operation delegates
 * to one private HashSet, so duplicate handling follows the elements' equals and hashCode. Writing
 * flattens the set into a typed array. Reading rebuilds it with the ReceiverImpl creator, so every
 * element read back is a ReceiverImpl, whatever type was written.
 */
package de.syralio.assist.data;

import android.os.Parcel;
import android.os.Parcelable;

import de.syralio.assist.io.net.rpc.result.ReceiverImpl;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ReceiverSet implements Parcelable, Set<Receiver> {

    public static final Parcelable.Creator<ReceiverSet> CREATOR = new Parcelable.Creator<ReceiverSet>() {

        @Override
        public ReceiverSet createFromParcel(Parcel source) {
            return new ReceiverSet(source);
        }

        @Override
        public ReceiverSet[] newArray(int size) {
            return new ReceiverSet[size];
        }
    };
    /**
     * Backing store behind every Set method; the reference is final, but its contents change
     * through add, remove and clear.
     */
    private final Set<Receiver> receivers;

    /**
     * capacity is only an initial sizing hint for the HashSet; a negative value makes HashSet
     * throw IllegalArgumentException.
     */
    public ReceiverSet(int capacity) {
        this.receivers = new HashSet<Receiver>(capacity);
    }

    protected ReceiverSet(Parcel in) {
        // Reads the array written by writeToParcel; receivers that are equal collapse into one
        // entry when copied into the set.
        receivers = copyToSet(Arrays.asList(in.createTypedArray(ReceiverImpl.CREATOR)));
    }

    /**
     * Uses a default-capacity HashSet, so the capacity given to the other constructor is not kept
     * across parcelling.
     */
    private HashSet<Receiver> copyToSet(List<Receiver> receiverList) {
        HashSet<Receiver> set = new HashSet<>();
        for(Receiver receiver : receiverList) {
            set.add(receiver);
        }
        return set;
    }

    @Override
    public int describeContents() {
        // Nothing here writes file descriptors, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeTypedArray calls writeToParcel on each element with the given flags, so each
        // element's layout must match what ReceiverImpl.CREATOR reads back.
        dest.writeTypedArray(receivers.toArray(new Receiver[receivers.size()]), flags);
    }

    @Override
    public boolean add(Receiver receiver) {
        return receivers.add(receiver);
    }

    @Override
    public boolean addAll(Collection<? extends Receiver> collection) {
        return receivers.addAll(collection);
    }

    @Override
    public void clear() {
        receivers.clear();
    }

    @Override
    public boolean contains(Object object) {
        return receivers.contains(object);
    }

    @Override
    public boolean containsAll(Collection<?> collection) {
        return receivers.containsAll(collection);
    }

    @Override
    public boolean isEmpty() {
        return receivers.isEmpty();
    }

    @Override
    public Iterator<Receiver> iterator() {
        // The iterator comes straight from the backing HashSet, so its remove changes this set and
        // a modification during iteration fails fast.
        return receivers.iterator();
    }

    @Override
    public boolean remove(Object object) {
        return receivers.remove(object);
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        return receivers.removeAll(collection);
    }

    @Override
    public boolean retainAll(Collection<?> collection) {
        return receivers.retainAll(collection);
    }

    @Override
    public int size() {
        return receivers.size();
    }

    @Override
    public Object[] toArray() {
        return receivers.toArray();
    }

    @Override
    public <T> T[] toArray(T[] array) {
        return receivers.toArray(array);
    }

    /**
     * Same effect as add: it returns false when an equal receiver is already present.
     */
    public boolean addReceiver(Receiver receiver) {
        return receivers.add(receiver);
    }
}
