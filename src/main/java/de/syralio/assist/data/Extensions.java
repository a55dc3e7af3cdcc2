package de.syralio.assist.data;

import android.os.Parcelable;

/**
 * Result type of the extension calls; their data reaches callers through a DataListener.
 */
public interface Extensions extends Parcelable {

}
