/*
 * On a Spring context refresh, starts each background processor that allows it on its own thread,
 * then runs the run-once processors in list order on the event's thread. On context close, it asks
 * processors to stop, interrupts their threads that are still alive, and logs how many still
 * report running. The processor lists come in through setters and are read only when start or
 * shutdown runs. The start and shutdown methods are synchronized, and the started and starting
 * flags make repeated calls return early.
 */
package com.melnenix.echos.server.core.framework.bgprocessserver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadFactory;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ApplicationContextEvent;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.scheduling.concurrent.CustomizableThreadFactory;

public class BackgroundProcessingServer implements ApplicationListener<ApplicationContextEvent>  {

    private static final Logger logger = Logger.getLogger(BackgroundProcessingServer.class);
    
    /**
     * Checked together with started, so any call after a start has begun returns early.
     */
    private boolean starting = false;
    private boolean started = false;
    private List<BackgroundProcessor> processors;
    private List<RunOnceProcessor> runOnceProcessors;
    private List<Thread> executors;
    /**
     * Threads it creates are named with this prefix followed by a running counter.
     */
    private ThreadFactory threadFactory = new CustomizableThreadFactory("echos-bg-");
    /**
     * When false, start still launches background threads but runs no run-once processor.
     */
    private boolean runOnceProcessingEnabled = true;
    
    public BackgroundProcessingServer () {
        executors = new ArrayList<Thread>();
    }
    
    public synchronized void start () {
        if (started || starting) {
            logger.info ("already running.");
            return;
        }
        starting = true;
        logger.info ("starting background processors");
        
        // With no processor list, the server still counts as started and still runs the run-once
        // processors.
        if (processors == null) {
            logger.info ("There are no background processors defined.");
            started = true;
            executeRunOnceProcessors();
            return;
        }
        
        for (BackgroundProcessor bgP : processors) {
            // Only threads started here go into executors, so skipped processors are never
            // interrupted during shutdown.
            if (bgP.isBAckgroundProcessingAllowed()) {
                Thread thread = threadFactory.newThread (bgP);
                executors.add (thread);
                thread.start();
                logger.info ("Started background server: " + bgP.getClass().getName());
            }
            else {
                logger.info ("Background server skipped the following processor because it is configured not to run: " + bgP.getClass().getName());
            }
        } // for
        started = true;
        logger.info ("all background processors started");
        
        // Run-once processors run only after every allowed background thread has been started, and
        // they run while the lock is held.
        executeRunOnceProcessors();
    }
    
    /**
     * Shuts down all background servers.
     */
    public synchronized void shutdown() {
        if (!started) {
            logger.info ("already shutdown");
            return;
        }
        logger.info ("shutting down all background servers...");
        // Cleared before stopping begins, so a second shutdown returns at the check above.
        started = false;

        if (processors == null) {
            return;
        }
        
        for (BackgroundProcessor bgP : processors) {
            if (bgP.isBAckgroundProcessingAllowed()) {
                logger.info ("invoking stop for " + bgP.getClass().getName());
                // A stop that throws is logged, and the loop goes on so the remaining processors
                // still get their stop call.
                try {
                    bgP.stop();
                }
                catch (Throwable t) {
                    logger.error("error while invoking stop: ", t);
                }
            }
        }
        
        // Gives processors three seconds to react to stop before interrupting live threads, then
        // three more before counting. Shutdown with processors therefore blocks for about six
        // seconds.
        pause();
        
        for (Thread th : executors) {
            if (th.isAlive()) {
                try {
                    th.interrupt();
                }
                catch (Throwable t) {
                    logger.error("error while interrupting thread: " + th, t);
                }
            }
        }
        
        pause();
        
        int stillRunning = 0;
        // The count relies on each processor's own isRunning, not on whether its thread is alive.
        for (BackgroundProcessor bgP : processors) {
            if (bgP.isRunning()) {
                logger.info ("server " + bgP.getClass().getName() + " is still running.");
                stillRunning ++;
            }
        }
        if (stillRunning == 0) {
            logger.info ("all background servers are stopped.");
        }
        else {
            logger.info (stillRunning + " background servers failed to stop.");
        }
    }
    
    private void pause() {
        final long PAUSE = 3000;
        
        try {
            Thread.sleep(PAUSE);
        }
        catch (InterruptedException ignored) {}        
    }

    public synchronized List<BackgroundProcessor> getProcessors() {
        return processors;
    }

    public synchronized void setProcessors(List<BackgroundProcessor> processors) {
        this.processors = processors;
    }

    @Override
    public void onApplicationEvent(ApplicationContextEvent event) {
        if (event instanceof ContextRefreshedEvent) { 
            logger.info ("context refresh event received: " + event);
            start();
        }
        else if (event instanceof ContextClosedEvent) {
            logger.info ("context closed event received: " + event);
            shutdown();
        }
    }

    public List<RunOnceProcessor> getRunOnceProcessors() {
        return runOnceProcessors;
    }

    public void setRunOnceProcessors(List<RunOnceProcessor> runOnceProcessors) {
        this.runOnceProcessors = runOnceProcessors;
    }

    public boolean isRunOnceProcessingEnabled() {
        return runOnceProcessingEnabled;
    }

    public void setRunOnceProcessingEnabled(boolean runOnceProcessingEnabled) {
        this.runOnceProcessingEnabled = runOnceProcessingEnabled;
    }
    
    /**
     * Each enabled processor is run, and anything it throws is logged so the next one still runs.
     * A null or empty list only logs.
     */
    private void executeRunOnceProcessors () {
        if (runOnceProcessingEnabled) {
            logger.info ("starting execution of RunOnce processors.");
            
            if (runOnceProcessors == null || runOnceProcessors.size() == 0) {
                logger.info ("There are no \"runOnce\" processors defined");
            }
            else {
                for (RunOnceProcessor roP : runOnceProcessors) {
                    try {
                        if (roP.enabled()) {
                            roP.run();
                            logger.info ("executed RunOnce processor: " + roP.getClass().getName());
                        }
                        else {
                            logger.info ("skipped RunOnce processor " + roP.getClass().getName() + " because it is disabled");                            
                        }
                    }
                    catch (Throwable t) {
                        logger.error("Unexpected exception in RunOnce processor: " + roP.getClass().getName(), t);
                    }
                }
            }
            logger.info ("completed execution of all RunOnce processors.");
        }
        else {
            logger.info ("RunOnce processing is NOT enabled - RunOnce processors will not be executed.");
        }        
    }
}
