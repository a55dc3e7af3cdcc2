package de.syralio.assist.io;

/**
 * A Runnable with a nested enum naming lifecycle states; it holds no state itself.
 */
public interface Task extends Runnable {

    public enum State {
        STARTING, RUNNING, STOPPING, FINISHED, FAILING;
    }

}
