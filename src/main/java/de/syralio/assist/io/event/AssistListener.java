/*
 * Callbacks for service start and stop, for status events, and for updated positions and receiver
 * sets.
 */
package de.syralio.assist.io.event;

import de.syralio.assist.data.Position;
import de.syralio.assist.data.ReceiverSet;

public interface AssistListener {

    public void onServiceStarted();

    public void onServiceStopped();

    void onStatusEvent(ServiceEvent event);

    public void updatePosition(Position position);

    public void updateReceivers(ReceiverSet receivers);

}
