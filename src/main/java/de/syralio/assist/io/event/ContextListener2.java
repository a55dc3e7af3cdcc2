/*
 * An empty interface with no methods; implementing it adds no behavior.
 */
package de.syralio.assist.io.event;

public interface ContextListener2 {
}
