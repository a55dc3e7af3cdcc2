/*
 * A single entry point that takes a ServiceEvent to dispatch.
 */
package de.syralio.assist.io.event;

public interface EventDispatcher {

    void dispatch(ServiceEvent event);

}
