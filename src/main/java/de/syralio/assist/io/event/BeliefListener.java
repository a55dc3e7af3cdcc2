/*
 * Receives beliefs delivered together as one map keyed by string.
 */
package de.syralio.assist.io.event;

import de.syralio.assist.data.Belief;

import java.util.Map;

public interface BeliefListener {

    void onBeliefs(Map<String, Belief> beliefs);

}
