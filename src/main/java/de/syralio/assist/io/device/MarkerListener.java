/*
 * Declares no methods, so implementing it adds only the type itself.
 */
package de.syralio.assist.io.device;

public interface MarkerListener {
}
