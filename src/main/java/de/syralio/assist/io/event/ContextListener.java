/*
 * A single callback that is handed a DeviceContext with its position, belief and validity.
 */
package de.syralio.assist.io.event;

import de.syralio.assist.data.DeviceContext;

public interface ContextListener {

    void onContext(DeviceContext context);

}
