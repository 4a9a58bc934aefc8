package com.melnenix.echos.agent.utils.process;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class will periodically remove all the complete processes from the manager.
 *
 */
class ProcessCleaner implements Runnable{

    private static final Logger logger = LoggerFactory.getLogger(ProcessCleaner.class);
    
    /** Default time between removal iterations (5 minutes) */
    private static long DEFAULT_PAUSE = 1000 * 60 * 5;
    
    private ProcessManager mgr;
    
    // time between consequent iterations for removal of complete processes
    private long pauseBetweenIterations;
    

    /**
     * Default pause is 1000 * 60 * 5 = 300000 ms, that is five minutes between sweeps.
     */
    public ProcessCleaner(ProcessManager pManager) {
        this(pManager, DEFAULT_PAUSE);
    }
    
    /** pauseBetweenIterations - time between consequent iterations for removal of complete processes */
    public ProcessCleaner(ProcessManager pManager, long pauseBetweenIterations) {
        this.mgr = pManager;
        this.pauseBetweenIterations = pauseBetweenIterations;
        
        logger.info("process cleaner created with pauseBetweeIterations=" + pauseBetweenIterations + 
                " milliseconds.");
    }
    
    
    /**
     * The loop never ends. An interrupt only cuts the current sleep short, and any error in a
     * sweep is logged so the next sweep still runs.
     */
    public void run() {
        while (true) {
            try {
                try {
                    Thread.sleep(pauseBetweenIterations);
                } catch (InterruptedException e) {}
                
                mgr.removeCompleteProcesses();
                
            } catch (Throwable t) {
                logger.error("Unexpected exception: ", t);
            }
        }
    }

}
