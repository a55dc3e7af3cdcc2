/*
 * Callback that receives one exception when an operation fails.
 */
package de.syralio.assist.io.callbacks;

public interface ErrorListener {
    public void onError(Exception e);
}
