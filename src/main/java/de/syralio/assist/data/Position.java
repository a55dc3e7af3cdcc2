/*
 * Parcelable, comparable location fix, with five readings as plain doubles and accuracy as a boxed
 * Double.
 */
package de.syralio.assist.data;

import android.os.Parcelable;

public interface Position extends Parcelable, Comparable {

    public double getLatitude();

    public double getLongitude();

    public double getAltitude();

    public Double getAccuracy();

    public double getSpeed();

    public double getHeading();

}
