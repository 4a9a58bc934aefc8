/*
 * A Runnable the server runs on its own thread and can stop.
 */
package com.melnenix.echos.server.core.framework.bgprocessserver;

public interface BackgroundProcessor extends Runnable {
    boolean isBAckgroundProcessingAllowed();
    boolean isRunning ();
    void stop ();
}
