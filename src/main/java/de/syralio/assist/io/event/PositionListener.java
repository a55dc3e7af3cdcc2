/*
 * A single callback that is handed a Position.
 */
package de.syralio.assist.io.event;

import de.syralio.assist.data.Position;

public interface PositionListener {

    void onPosition(Position position);

}
