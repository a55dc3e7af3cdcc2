/*
 * Callback that hands a single boolean result to its caller.
 */
package de.syralio.assist.io.callbacks;

public interface FlagListener {
    public void onFlag(boolean flag);
}
