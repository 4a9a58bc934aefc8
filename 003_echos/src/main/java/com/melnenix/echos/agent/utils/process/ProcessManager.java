package com.melnenix.echos.agent.utils.process;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class manages spawned processes.
 * It allows to spawn process with specified key. It returns an instance of {@link ProcessExec} that can be
 * used to check completion status of the process and/or cancel it.
 *
 * Processes are managed uniquely by supplied keys. It is not allowed to spawn more than one process with same key.
 * Even if process is complete and key has not been removed it is still not allowed to reuse the key.
 *
 *It also supports cleanup of completed processes. All completed processes are removed and resources (ProcessExec objects and threads) are released.
 */
public class ProcessManager {

    private static final Logger logger = LoggerFactory.getLogger(ProcessManager.class);
    
    /**
     * Created eagerly, so loading the class starts the cleaner thread. That thread takes its
     * daemon status from whichever thread loads the class.
     */
    private static ProcessManager instance = new ProcessManager();
    
    public static ProcessManager getInstance() {
        return instance;
    }
    /**
     * Mapping from processes keys to {@link ManagedEntity} objects (which contain references to {@link ProcessExec} and {@link Thread} objects).
     */
    private Map<String, ManagedEntity> managedProcesses;
    
    /**
     * private constructor
     */
    private ProcessManager() {
        // Start "complete processes" cleaner, which cleans resources at regular time intervals.
        managedProcesses = new HashMap<String, ManagedEntity>();
        ProcessCleaner cleaner = new ProcessCleaner(this);
        new Thread(cleaner).start();
    }
    
    /**
     * Method for spawning new process.
     * @param pExecParams	Execution parameters. Its command key must be non-null and not already managed.
     * @return	New instance of {@link ProcessExec} that can be used to monitor execution.
     */
    public synchronized ProcessExec spawnProcess(ProcessExecParams pExecParams) {
    	
        // A completed key stays taken until a cleaner sweep removes it, which by default happens
        // every five minutes.
        String key = pExecParams.getCommandKey();
		if (key == null) {
    		throw new ProcessExecException("Failed to start process: commandKey is null");
    	}
    	
	    // Check if process already spawned (even if it is complete)
        if (managedProcesses.containsKey(key)) {
            throw new ProcessExecException("Duplicate key value: " + key + ". Process manager already manages spawned process with the same key");
        }
        
        // Constructed before anything is registered, so an assertion failure leaves no entry
        // behind.
        ProcessExec pExec = new ProcessExec(pExecParams);

        Thread pExecThread = new Thread(pExec);
        // Started inside the lock, so a sweep cannot run between the start and the put.
        pExecThread.start();
        ManagedEntity entity = new ManagedEntity();
        entity.pExecThread = pExecThread;
        entity.pExec = pExec;
        entity.pExecParams = pExecParams;
        entity.started = new Date();
        managedProcesses.put(pExecParams.getCommandKey(), entity);
        
        return pExec;
    }
    
    /**
     * Iterates over catalog of all the processes and removes all completed ones.
     * 
     * Called periodically by the {@link ProcessCleaner} thread.
     */
    public synchronized void removeCompleteProcesses() {
        logger.info("starting cleanup of complete processes. Size before cleanup: " + managedProcesses.size());
        
        // Keys are collected first and removed afterwards, because removing from the HashMap while
        // iterating its entrySet would throw ConcurrentModificationException.
        List<String> keysToRemove = new ArrayList<String>();
        
        ManagedEntity oldestEntity = null;
        // First collect all keys, then perform actual deletion from catalog
        
        for (Map.Entry<String, ManagedEntity> e : managedProcesses.entrySet()) {
            ManagedEntity me = e.getValue();
            ProcessExec pExec = me.pExec;
            // Entries whose process never reached complete, for example after a failed exec, are
            // never removed.
            if (pExec.isComplete()) {
                keysToRemove.add(e.getKey());
            } else {
                oldestEntity = getOldestEntity(oldestEntity, me);
            }
        }
        
        for (String key : keysToRemove) {
            managedProcesses.remove(key);
        }
        
        logger.info("cleanup of complete processes is done. Size after cleanup: " + managedProcesses.size());
        
        if (oldestEntity != null) {
            logger.info("oldest running process info: " + oldestEntity.toString());
        }
    }

    /**
     * Either argument may be null; when both start times are equal, e2 is returned.
     */
    private ManagedEntity getOldestEntity(ManagedEntity e1, ManagedEntity e2) {
        if (e1 == null) {
            return e2;
        }
        if (e2 == null) {
            return e1;
        }
        
        if (e1.started.before(e2.started)) {
            return e1;
        } else {
            return e2;
        }
    }
    
    class ManagedEntity {
        Thread pExecThread;
        ProcessExec pExec;
        ProcessExecParams pExecParams;
        Date started;
        
        public String toString() {
            return "thread=" + pExecThread.getName() + ", process command key: " + pExecParams.getCommandKey() +
                ", command: " + pExecParams.getExecCmdArray() + 
                ", started: " +started.toString();
        }
    }
}
