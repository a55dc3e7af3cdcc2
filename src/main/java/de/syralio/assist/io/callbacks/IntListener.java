/*
 * Callback that hands a single int value to its caller.
 */
package de.syralio.assist.io.callbacks;

public interface IntListener {
    public void onInt(int value);
}
