package com.melnenix.echos.server.core.framework.taskserver;

import com.melnenix.echos.server.api.core.service.task.ActionOnServerStartup;
import com.melnenix.echos.server.api.core.service.task.Task;
import com.melnenix.echos.server.api.core.service.task.TaskStatus;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains implementation that initializes tasks in WAITING or RUNNING state upon TaskServer startup.
 */
class OnServerStartTaskInitializer {
    private TaskController taskController;
    /**
     * Used only in runTaskCleanup. If it is unset, each cleanup fails there and the failure is
     * only logged.
     */
    private TaskProcessorFactory taskFactory;

    private static final Logger logger = LoggerFactory.getLogger(OnServerStartTaskInitializer.class);

    public OnServerStartTaskInitializer() {
    }

    /**
     * Initializes all tasks that are in WAITING or RUNNING state upon Task Server startup by evaluating the task type's property actionOnServerStartup.<br>
     * RUNNING tasks are always completed. WAITING tasks are completed when actionOnServerStartup is "fail" and left as is otherwise.
     * 
     */
    public void run() {
        logger.info("started task cleanup");
        // Waiting tasks are handled first, and each status list is read from the controller when
        // its step starts.
        cleanupWaitingTasks();
        cleanupRunningTasks();
        logger.info("task cleanup complete.");
    }

    /**
     * Initializes IN-PROGRESS (running) tasks upon startup. For both actionOnServerStartup = "fail" and "keep" the task cleanup is run
     * and the task is completed.
     */
    private void cleanupRunningTasks() {
        List<Task> tasks = taskController.getRunningTasks();
        logger.info("found " + tasks.size() + " tasks in '" + TaskStatus.RUNNING + "' state");

        for (Task task : tasks) {
            ActionOnServerStartup action = task.getTaskType().getActionOnServerStartup();

            // FAIL and KEEP both complete a running task. A null action throws
            // NullPointerException at the switch, and any exception here leaves the later tasks in
            // the list untouched.
            switch (action) {
            case FAIL:
                runTaskCleanup(task);
                taskController.completeTask(task.getTaskId(), null, "completed IN-PROGRESS (running) task as part of task server startup.");
                logger.info(task.toStringSummary() + " was set to " + TaskStatus.COMPLETE + " as part of Task Server startup");
                break;
            case KEEP:
                runTaskCleanup(task);
                taskController.completeTask(task.getTaskId(), null, "completed IN-PROGRESS (running) task as part of task server startup.");
                logger.info(task.toStringSummary() + " was set to " + TaskStatus.COMPLETE + " as part of Task Server startup");
                break;
            default:
                throw new RuntimeException("Unexpected value for ActionOnServerStartup: " + action);
            }
        }
    }

    /**
     * Initializes WAITING tasks upon startup. rules: * if actionOnServerStartup = "fail", run the task cleanup and complete the task. * if
     * actionOnServerStartup = "keep". Do not modify state of this task - just print message in the log.
     */
    private void cleanupWaitingTasks() {
        List<Task> tasks = taskController.getWaitingTasks();
        logger.info("found " + tasks.size() + " tasks in '" + TaskStatus.WAITING + "' state");

        for (Task task : tasks) {
            ActionOnServerStartup action = task.getTaskType().getActionOnServerStartup();

            switch (action) {
            case FAIL:
                runTaskCleanup(task);
                taskController.completeTask(task.getTaskId(), null, "completed IN-PROGRESS (waiting) task as part of task server startup.");
                logger.info(task.toStringSummary() + " was set to " + TaskStatus.COMPLETE + " as part of Task Server startup");
                break;

            // KEEP leaves the task unchanged, so it is still WAITING after startup.
            case KEEP:
                logger.info(task.toStringSummary() + " was left as is as part of Task Server startup");
                break;

            default:
                // Throwing here stops the loop, so later waiting tasks and all running tasks stay
                // as they were.
                throw new RuntimeException("Unexpected value for ActionOnServerStartup: " + action);
            }
        }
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
     * A fresh processor is bound to the task, initialized, and told the task failed. Any
     * Throwable, including a failed processor load, is only logged, so the caller still completes
     * the task.
     */
    private void runTaskCleanup(Task task) {
        try {
            TaskProcessor p = taskFactory.createTaskInstance(task);
            p.setTask(task);
            p.init();
            p.onTaskFail();
        }
        catch (Throwable t) {
            logger.warn("Failed to execute task cleanup. " + task.toStringSummary(), t);
        }
    }

}
