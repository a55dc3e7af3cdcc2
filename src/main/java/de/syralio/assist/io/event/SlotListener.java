/*
 * Callback interface through which the server-assigned slot is handed to a listener.
 */
package de.syralio.assist.io.event;

/**
 * Gets the slot id the server assigned to this device.
 */
public interface SlotListener {

    void onSlot(int slot);

}
