package com.melnenix.echos.server.core.framework.workflowserver;

import com.melnenix.echos.server.api.core.service.workflow.Workflow;
import com.melnenix.echos.server.api.core.service.workflow.WorkflowResult;
import com.melnenix.echos.server.api.core.service.workflow.WorkflowState;
import com.melnenix.echos.server.core.service.bgprocessor.BasicBackgroundProcessor;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.springframework.util.Assert;

/**
 * This class is the workflow server. It takes work items (Workflow subclasses) and submits them to
 * a thread pool executor. Submitted workflows are tracked by key, and their state can be queried
 * with getState(). Running workflows are cancelled when they are replaced or expire.
 * 
 * Due to the design of the ThreadPool, if workflow work items are submitted, and no spare threads are available,
 * and the job queue is full, then the job is rejected and an exception is thrown. 
 * 
 * This works by starting a thread pool with 2 core threads. If the core threads are busy, work is queued.
 * If the queue is full, additional threads are allocated on demand up to the maxThreads limit.
 * If the queue is full, and all threads are busy, work is rejected.
 *
 */
public class WorkflowServer
    extends BasicBackgroundProcessor
{
  private static final Logger logger = Logger.getLogger(WorkflowServer.class);

  /**
   * With the bounded queue, threads beyond the 2 core ones start only after 50 tasks are queued.
   * Up to 10 running plus 50 queued are accepted before rejection.
   */
  private int nThreadsCore = 2;
  private int nThreadsMax = 10;
  private int requestQueueCapacity = 50;
  private ThreadPoolExecutor executor;
  private boolean stopRequest = false;
  private volatile boolean started = false;
  private Map<String, WorkflowInfo> allWorkflows; 
  
  // how many seconds before we forget about tasks and cancel them.
  private int ONE_DAY_IN_SECONDS = 24*60*60;
  private int DEFAULT_TASK_EXPIRATION_INTERVAL = ONE_DAY_IN_SECONDS;
  private int taskExpirationIntervalInSeconds = DEFAULT_TASK_EXPIRATION_INTERVAL;

  /**
   * This method is running in the thread created by this object
   */
  @Override
  protected void doRun() {
    doStart();
    waitUntilStopped();
  }

  /**
   * Synchronized so a submit waiting on this monitor sees the map and executor fully built once
   * started is true.
   */
  private synchronized void doStart() {
    logger.info("starting...");
    
    // this is used to track the workflow objects that have been submitted
    allWorkflows = new HashMap<String, WorkflowInfo>();

    // Threads above the core count end after 10 idle seconds.
    executor =
        new ThreadPoolExecutor(nThreadsCore, nThreadsMax, 10,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(requestQueueCapacity));
    // AbortPolicy makes executor.submit throw RejectedExecutionException. The new workflow is then
    // not tracked, but an old one with the same key has already been cancelled and removed.
    executor.setRejectedExecutionHandler(new ThreadPoolExecutor.AbortPolicy());
    executor.setThreadFactory(new WorkflowExecutorThreadFactory("EchosWorkflowThread"));

    logger.info("running");
    started = true;
  }

  /**
   * Sleep until we stop. doStart() should be called on a separate thread, so that 
   * it can do its thang, and submit tasks to the executor.
   */
  private void waitUntilStopped() {
    final long PAUSE = 1000;
    // Polls the stop flag once a second; an interrupt also ends the loop.
    while (keepRunning())
      try {
        Thread.sleep(PAUSE);
      } catch (InterruptedException e) {
        break;
      }
  }

  private synchronized boolean keepRunning() {
    if (stopRequest) return false;
    return true;
  }

  /**
   * Stop the Thread Pool and the work tasks immediately
   */
  @Override
  public synchronized void stop() {
    logger.info("stopping...");
    try {
      // Interrupts running workflows and drops queued ones. stopRequest is set in finally so the
      // run loop ends even if this throws.
      executor.shutdownNow();
    } finally {
      stopRequest = true;
      logger.info("stopped");
    }
  }

  /**
   * Submit a work item. 
   * 
   * If the internal thread pool is full, and there is no room on its queue, then this
   * work item is not submitted but rejected.
   * 
   * @param workflow the workflow object to process
   */
  public synchronized void submit(Workflow workflow)
  { 
    // need to hold off submitting workflow work until thread is started. Otherwise its a null pointer bug
    while(!started){
      try {
        // wait releases this monitor so doStart can take it. Nothing notifies, so this polls every
        // second. Interrupts are printed and the wait continues.
        this.wait(1000);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    
    // A null key fails with IllegalArgumentException before anything is changed.
    Assert.notNull(workflow.getKey(), "workflow key is null");

    // check if we already have a workflow with this key
    if(allWorkflows.containsKey(workflow.getKey())) {
      logger.info("workflow currently exists with the same key: " + workflow.getKey());
      
      // A resubmitted key replaces the old entry: the old one is cancelled, interrupting it if
      // running, and forgotten.
      WorkflowInfo wi = allWorkflows.get(workflow.getKey());
      // make sure there are no duplicate keys
      cancelAndRemove(wi);  
    } 
    
    WorkflowInfo wi = new WorkflowInfo();
    wi.setKey(workflow.getKey());
    
    // setup as disposal date that is one day from now
    Calendar c = GregorianCalendar.getInstance();
    // Default expiry is now plus 86400 seconds.
    c.add(Calendar.SECOND, taskExpirationIntervalInSeconds);
    wi.setExpirationDate(c.getTime());
    
    Future<WorkflowResult> f = executor.submit(workflow);
    wi.setFuture(f);
    // Expired entries are purged only on submit, so they stay visible to getState until the next
    // submit.
    allWorkflows.put(wi.getKey(), wi);
    
    // look for stale workflows and clear them
    cleanupExpired();
  } 
  
  /**
   * Returns null for an unknown key, including one removed on expiry or replacement. f.get is only
   * called once done, so this never blocks.
   */
  public synchronized WorkflowState getState(String key){
    WorkflowInfo wi = allWorkflows.get(key);
    if(wi == null){
      return null;
    } 
    
    WorkflowState ws = new WorkflowState();
    Future<WorkflowResult> f = wi.getFuture();
    ws.setKey(wi.getKey());
    ws.setDone(f.isDone());
    ws.setCancelled(f.isCancelled());
    ws.setExpirationDate(wi.getExpirationDate());
    ws.setWorkflowCreated(wi.getCreated());
    
    // don't try to get result of canceled workflows
    if(f.isDone() && !f.isCancelled()){
      try {
        ws.setResult(f.get());
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      } catch (ExecutionException e) {
        // the workflow failed, so there is no result
        logger.info("workflow failed. key: " + wi.getKey(), e);
      }
    }
    
    return ws;
  }

  /**
   * This method will loop through all the workflow tasks, determine if they have a valid
   * expiration date, and if they do expire, then they get cancelled and disposed
   */
  private void cleanupExpired(){
    Date now = new Date();
    // Iterates a copy because entries are removed inside the loop, which would otherwise throw
    // ConcurrentModificationException.
    Set<String> keys = new HashSet<String>(allWorkflows.keySet());
    for(String key : keys){
      WorkflowInfo wi = allWorkflows.get(key);
      removeIfExpired(now, wi);
    }
  }
  
  private void cancelAndRemove(WorkflowInfo wi) {
    // if the task is still running, the call cancel
    if(!wi.getFuture().isDone()){
      logger.info("workflow is still running. executing cancel. key: " + wi.getKey());
      wi.getFuture().cancel(true); // true = interrupt the thread
    }
    
    // now remove the workflow from this list
    logger.info("removing workflow: " + wi.getKey());
    allWorkflows.remove(wi.getKey());
  }

  private void removeIfExpired(Date now, WorkflowInfo wi) {
    if(wi.getExpirationDate().before(now))
    {
      // if the task is still running, the call cancel
      if(!wi.getFuture().isDone()){
        wi.getFuture().cancel(true); // true = interrupt the thread
      }
      
      // now remove the workflow from this list
      logger.info("removing expired workflow: " + wi.getKey());
      allWorkflows.remove(wi.getKey());
    }
  }
}
