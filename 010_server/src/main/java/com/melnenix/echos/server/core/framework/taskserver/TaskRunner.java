/*
 * Runs one task on a pool thread. It looks the task up by id, gets a processor from the factory
 * and calls setTask, init and run in that order. It then reports the outcome to the controller,
 * and every Throwable is caught.
 */
package com.melnenix.echos.server.core.framework.taskserver;

import com.melnenix.echos.server.api.core.service.task.ExecutionResult;
import com.melnenix.echos.server.api.core.service.task.Task;
import com.melnenix.echos.server.api.core.service.task.TaskService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default task runner.
 * 
 * This is intended to be executed from ThreadPoolExecutor.
 */
public class TaskRunner implements Runnable {
	private static final Logger logger = LoggerFactory.getLogger(TaskRunner.class);

	private TaskProcessorFactory taskFactory;
	private TaskService taskService;
	private TaskController taskController;
	private Integer taskId;



	@Override
	public void run() {

		try {
			Task myTask = taskController.getTask(taskId);
			TaskProcessor p = taskFactory.createTaskInstance(myTask);
			p.setTask(myTask);
			p.init();			

			ExecutionResult executionResult = p.run();

			// A null result object, or one with neither result nor nextRunAt, completes the task
			// with no result. A non-null result completes the task with that result even when
			// nextRunAt is also set. Only a null result with a nextRunAt suspends the task.
			if (executionResult == null) {
				taskController.completeTask(taskId, null);
			} else if (executionResult.getResult() == null && executionResult.getNextRunAt() == null) {
				taskController.completeTask(taskId, null);				
			} else if (executionResult.getResult() != null) {
				taskController.completeTask(taskId, executionResult);
			} else {
				taskController.suspendTask(taskId, executionResult);
			}
		} catch (Throwable t) {
			logger.error("Error while executing task: ", t);

			// Any failure, including in lookup or init, completes the task with the Throwable
			// attached. A failure during that completion is only logged, so nothing escapes to the
			// pool thread.
			try {
				// For uncaught exception, complete task
				taskController.completeTask(taskId, null, t);
			} catch (Throwable tt) {
				logger.error("Failed to complete task after unexpected error: ", tt);
			}
		}
	}
	public TaskController getTaskController() {
		return taskController;
	}

	public void setTaskController(TaskController taskController) {
		this.taskController = taskController;
	}

	public Integer getTaskId() {
		return taskId;
	}

	public void setTaskId(Integer taskId) {
		this.taskId = taskId;
	}

	public TaskProcessorFactory getTaskFactory() {
		return taskFactory;
	}

	public void setTaskFactory(TaskProcessorFactory taskFactory) {
		this.taskFactory = taskFactory;
	}

	public TaskService getTaskService() {
		return taskService;
	}

	public void setTaskService(TaskService taskService) {
		this.taskService = taskService;
	}

}
