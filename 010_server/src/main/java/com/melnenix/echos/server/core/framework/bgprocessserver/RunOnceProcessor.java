package com.melnenix.echos.server.core.framework.bgprocessserver;

/**
 * A simple process that runs once when it is started.
 */
public interface RunOnceProcessor {
    /**
     * Called once per server start, on the starting thread, only when enabled() returns true.
     */
    void run();
    
    boolean enabled();
}
