package de.syralio.assist.io.event;

import de.syralio.assist.data.Position;
import de.syralio.assist.data.ReceiverSet;

/**
 * Puts lifecycle, event, position and receiver callbacks in one interface, so an implementer must
 * handle all of them.
 */
public interface AssistListener {

    public void onStart();

    public void onStop();

    void onEvent(ServiceEvent event);

    public void onPosition(Position position);

    public void onReceivers(ReceiverSet receivers);

}
