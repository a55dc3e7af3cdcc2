/*
 * Receives either a Ping result or the exception that prevented one.
 */
package de.syralio.assist.io.callbacks;

import de.syralio.assist.data.Ping;

public interface PingListener {
    public void onPing(Ping postResult);
    public void onPingError(Exception error);
}
