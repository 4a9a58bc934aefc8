package com.melnenix.echos.server.core.framework.workflowserver;

import java.util.concurrent.ThreadFactory;

/**
 * This class creates threads on demand with generated unique names that can be identified in logs
 * and dumps. This class gets passed on to the Workflow Executor which will be creating
 * the threads. 
 *
 */

 class WorkflowExecutorThreadFactory implements ThreadFactory {
  private final String threadNamePrefix;
  /**
   * Static and shared by every factory, so numbers are unique across prefixes, not per prefix.
   * Synchronized increment keeps them distinct, e.g. EchosWorkflowThread-0, EchosWorkflowThread-1.
   */
  private static int threadNameNumber = 0;

  private synchronized static int nextThreadNameNum(){
    return threadNameNumber++;
  }

  WorkflowExecutorThreadFactory(String threadNamePrefix) {
    this.threadNamePrefix = threadNamePrefix;
  }

  @Override
  public Thread newThread(Runnable r) {
    return new Thread(r, threadNamePrefix + "-" + nextThreadNameNum());
  }
}
