/*
 * Runs the dispatch loop on the calling thread. Each pass fetches submitted tasks; if none of them
 * started, it picks waiting tasks whose nextRunAt has passed. Every candidate is checked against
 * its task group and, if SUBMITTED, against its runnable rule. Tasks that pass are marked running
 * and handed to a fixed thread pool as TaskRunners. The loop ends only when the stop flag is set.
 */
package com.melnenix.echos.server.core.framework.taskserver;

import com.melnenix.echos.server.api.core.service.task.ExecutionResult;
import com.melnenix.echos.server.api.core.service.task.Result;
import com.melnenix.echos.server.api.core.service.task.Task;
import com.melnenix.echos.server.api.core.service.task.TaskService;
import com.melnenix.echos.server.api.core.service.task.TaskStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loop that handles all task executions.
 */
public class TaskScheduler {
	private static final Logger logger = LoggerFactory.getLogger(TaskScheduler.class);

	/**
	 * The pool size is read once, when run() creates the executor.
	 */
	private int numOfProcessingThreads = 10;
	private TaskController taskController;
	private TaskService taskService;
	private TaskProcessorFactory taskFactory;
	private TaskRuleFactory taskRuleFactory;

	private ThreadPoolExecutor exec = null;

	/**
	 * Guarded by this object's lock through stop() and isStopping(), so the loop sees a flag set
	 * from another thread.
	 */
	private boolean stop = false;

	public synchronized void stop() {
		stop = true;
	}

	synchronized boolean isStopping() {
		return stop;
	}

	public int getNumOfProcessingThreads() {
		return numOfProcessingThreads;
	}

	public void setNumOfProcessingThreads(int numOfProcessingThreads) {
		this.numOfProcessingThreads = numOfProcessingThreads;
	}

	public TaskController getTaskController() {
		return taskController;
	}

	public void setTaskController(TaskController taskController) {
		this.taskController = taskController;
	}

	public TaskProcessorFactory getTaskFactory() {
		return taskFactory;
	}

	public void setTaskFactory(TaskProcessorFactory taskFactory) {
		this.taskFactory = taskFactory;
	}

	/**
	 * Blocks until stop() is detected. The executor is created here, so startTask only works from
	 * within this loop.
	 */
	public void run() {
		  exec = (ThreadPoolExecutor) Executors.newFixedThreadPool(numOfProcessingThreads);

		  try {
			  while (true) {
				  logger.debug("task scheduler thread...");
				  try {
					  if (isStopping()) {
						  logger.info("request to stop task thread is detected");
						  return;
					  }

					  // This counts tasks started, not tasks fetched. With 5 submitted and 2
					  // skipped it is 3, so the loop yields and polls again without sleeping.
					  // Waiting tasks are examined only when no submitted task started.
					  int processedNewTasks = runTasks(taskController.getSubmittedTasks());
					  if (processedNewTasks > 0) {
						  Thread.yield();
						  // yield(), not sleep(), because we could have more and more work that gets executed after
						  // we've stepped through the first batch.
						  continue;
					  } 

					  List<Task> waitingTasks = taskController.getWaitingTasks();
					  List<Task> runnableTasks = new ArrayList<Task>();
					  Date now = new Date();
					  for (Task t : waitingTasks) {
						  // The comparison is strict, so a task is picked only once now is after
						  // its nextRunAt. A task with no nextRunAt is never picked here.
						  if (t.getNextRunAt() != null && now.after(t.getNextRunAt())) {
							  runnableTasks.add(t);
						  }
					  }

					  runTasks(runnableTasks);

					  // An interrupt during this pause is logged and the loop continues, so only
					  // the stop flag ends it.
					  Thread.sleep(3000);
				  } catch (InterruptedException e) {
					  logger.info("TaskScheduler thread received InterruptedException - ignore");
				  } catch (Throwable t) {
					  logger.error("unexpected error: ", t);
				  }
			  }
		  }
		  finally {
			  // Runs on every exit from the loop. shutdown() lets queued runners finish but
			  // accepts no new ones.
			  exec.shutdown();
			  logger.info("Scheduler stopped.");
		  }
	}

	/**
	 * Returns how many candidates were not skipped. Both evaluators are created fresh for each
	 * batch.
	 */
	private int runTasks(List<Task> runnableTasks) {
		int skippedTasksCount = 0;
		logger.trace("Entering: runTasks");

		GroupTaskEvaluator gtEval = new GroupTaskEvaluator();
		gtEval.setTaskService(taskService);
		gtEval.setTaskController(taskController);

		RunnableTaskRuleEvaluator rrEval = new RunnableTaskRuleEvaluator();
		rrEval.setTaskRuleFactory(taskRuleFactory);
		
		for (Task t : runnableTasks) {
			logger.debug(new StringBuilder("Name: ").append(t.getName()).append(", Status: ").append(t.getTaskStatus()).toString());

			boolean skipTaskForNow = false;

			if (t.getTaskGroupId() != null) {
				try {
					skipTaskForNow = !gtEval.canRun(t);
				} catch(GroupContainsFailedOrCancelledTaskException e) {
					// This is not a technical error, so we don't want an exception.
					// An error result is posted instead.
					skipTaskForNow = true;
					
					// A group holding a failed or cancelled task cancels this one at once. The
					// task is completed with Result.CANCEL and a message carrying the exception
					// text, and it counts as skipped.
					ExecutionResult er = new ExecutionResult();
					er.setTaskProgressState(new StringBuilder("Cancelled due to failure or cancellation of another task in group: ").append(e.getMessage()).toString());
					er.setResult(Result.CANCEL);
					taskController.completeTask(t.getTaskId(), er);
				}
			} 
			
			// The status check must come first, because canRun throws for any task that is not
			// SUBMITTED. Other tasks bypass the rule.
			if (!skipTaskForNow && t.getTaskStatus() == TaskStatus.SUBMITTED) {
				skipTaskForNow = !rrEval.canRun(t);
			}

			if (skipTaskForNow) {
				skippedTasksCount++;
				continue;
			}

			startTask(t);
		}

		// For example, 4 candidates with 1 held by its group and 1 refused by the rule return 2. A
		// task whose start failed inside startTask is still counted.
		return runnableTasks.size() - skippedTasksCount;
	}

	private void startTask(Task task)  {
		try {
			taskController.updateAsRunning(task.getTaskId());

			// Initialize task
			TaskRunner runner = new TaskRunner();
			runner.setTaskId(task.getTaskId());
			runner.setTaskController(taskController);
			runner.setTaskFactory(taskFactory);
			runner.setTaskService(taskService);

			exec.execute(runner);
		} catch (Throwable e) {
			// If marking the task as running or queuing it fails, the task is completed with no
			// result, and the error itself is not logged.
			taskController.completeTask(task.getTaskId(), null);
		}
	}
	public TaskService getTaskService() {
		return taskService;
	}

	public void setTaskService(TaskService taskService) {
		this.taskService = taskService;
	}

	public TaskRuleFactory getTaskRuleFactory() {
		return taskRuleFactory;
	}

	public void setTaskRuleFactory(TaskRuleFactory taskRuleFactory) {
		this.taskRuleFactory = taskRuleFactory;
	}
}
