/*
 * A single callback that is handed a Configuration object.
 */
package de.syralio.assist.io.event;

import de.syralio.assist.Configuration;

public interface ConfigListener {

    void onConfig(Configuration config);

}
