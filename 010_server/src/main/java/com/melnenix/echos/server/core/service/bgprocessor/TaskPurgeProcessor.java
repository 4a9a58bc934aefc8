/*
 * Runs a background loop that sleeps, then asks TaskService for COMPLETE tasks older than a set
 * number of days and deletes them one at a time. At most a capped number of tasks is fetched per
 * pass. The settings are plain fields with setters. The sleep period is derived once when doRun
 * starts, while the age and cap are read again on every pass. The loop ends on thread
 * interruption. Any other error is logged and the next pass follows.
 */
package com.melnenix.echos.server.core.service.bgprocessor;

import com.melnenix.echos.server.api.core.service.task.Task;
import com.melnenix.echos.server.api.core.service.task.TaskService;
import com.melnenix.echos.server.api.core.service.task.TaskStatus;

import java.util.List;

import org.apache.log4j.Logger;

public class TaskPurgeProcessor extends BasicBackgroundProcessor {

    private static final Logger logger = Logger.getLogger(TaskPurgeProcessor.class);

    // -------------------------------------------------------------
    // configurable properties
    // -------------------------------------------------------------

    private TaskService taskService;

    // frequency of task purge iterations in seconds
    private int runIntervalInSeconds = 30;

    // delete tasks once they are older (in terms of their age) than N days
    private int taskAgeInDaysToDelete = 10;

    // max number of tasks to delete in one iteration
    private int maxNumOfTasksToDeletePerRun = 100;

    // -------------------------------------------------------------
    // Implementation
    // -------------------------------------------------------------

    @Override
    protected void doRun() {
        logger.info("Task Purge processing configured to run every " + runIntervalInSeconds
                + " seconds");
        // Computed once, so changing runIntervalInSeconds after doRun has started does not change
        // the sleep; with the default 30 this is 30000 ms.
        long period = runIntervalInSeconds * 1000;
        boolean stopped = false;

        // Thread.interrupted() clears the interrupt flag as it checks it, so an interrupt that
        // arrives between passes ends the loop here without reaching sleep.
        while (!stopped && !Thread.interrupted()) {
            try {
                // Sleeping first means the first purge happens one full period after start, not
                // immediately.
                Thread.sleep(period);
                logger.info("Task Purge is running...");
                // At most maxNumOfTasksToDeletePerRun tasks come back, so a backlog of 250 old
                // tasks with the default cap of 100 takes three passes to clear.
                List<Task> tasksToDelete = taskService.findTasksByAge(taskAgeInDaysToDelete,
                        TaskStatus.COMPLETE, maxNumOfTasksToDeletePerRun);
                
                int tasksDeletedCount = 0;
                for (Task task : tasksToDelete) {
                    // A failure on one task is caught here, so it is logged and the rest of the
                    // batch is still deleted.
                    try {
                        boolean found = taskService.deleteTask(task.getTaskId());
                        // A false result is logged as not found and left out of tasksDeletedCount,
                        // so the total reports only deletions that returned true.
                        if (found) {
                            tasksDeletedCount++;
                            logger.info("purged task: " + task.toStringSummary());
                        } else {
                            logger.info("task not found: " + task.toStringSummary());
                        }
                    }
                    catch (Exception e) {
                        logger.error("Failed to delete task: " + task.toStringSummary(), e);
                    }
                }

                logger.info("Task Purge iteration is complete. "
                        + "Total tasks purged: "
                        + tasksDeletedCount
                        + " "
                        + "Next iteration is in "
                        + runIntervalInSeconds + " seconds");
            }
            catch (InterruptedException e) {
                // Catching InterruptedException from sleep clears the interrupt status, so the
                // loop condition cannot see it; this local flag is what ends the loop.
                stopped = true;
            }
            catch (Throwable t) {
                // Catching Throwable keeps the purge thread alive after a failed lookup or other
                // error; the next pass starts after the usual sleep.
                logger.error("unexpected error:", t);
            }
        }
    }

    // -------------------------------------------------------------
    // Properties set by spring
    // -------------------------------------------------------------

    public TaskService getTaskService() {
        return taskService;
    }

    public void setTaskService(TaskService _taskService) {
        this.taskService = _taskService;
    }

    public int getRunIntervalInSeconds() {
        return runIntervalInSeconds;
    }

    public void setRunIntervalInSeconds(int _runIntervalInSeconds) {
        this.runIntervalInSeconds = _runIntervalInSeconds;
    }

    public int getTaskAgeInDaysToDelete() {
        return taskAgeInDaysToDelete;
    }

    public void setTaskAgeInDaysToDelete(int _taskAgeToDelete) {
        this.taskAgeInDaysToDelete = _taskAgeToDelete;
    }

    public int getMaxNumOfTasksToDeletePerRun() {
        return maxNumOfTasksToDeletePerRun;
    }

    public void setMaxNumOfTasksToDeletePerRun(int _maxNumOfTasksToDeletePerRun) {
        this.maxNumOfTasksToDeletePerRun = _maxNumOfTasksToDeletePerRun;
    }

}
