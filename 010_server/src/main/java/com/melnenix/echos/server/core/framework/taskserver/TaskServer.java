/*
 * A background processor that first runs OnServerStartTaskInitializer. It then creates a
 * TaskScheduler once and runs that scheduler's loop on the calling thread until stop() forwards to
 * it. The processor and rule factories default to DefaultTaskProcessorFactory and
 * DefaultTaskRuleFactory.
 */
package com.melnenix.echos.server.core.framework.taskserver;

import com.melnenix.echos.server.api.core.service.task.TaskService;
import com.melnenix.echos.server.core.service.bgprocessor.BasicBackgroundProcessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskServer extends BasicBackgroundProcessor {
	private static final Logger logger = LoggerFactory.getLogger(TaskServer.class);

	private TaskService taskService;
	private TaskController taskController;
	private TaskScheduler taskScheduler;
	/**
	 * The scheduler copies these references when it is created, so a setter called after doRun has
	 * built the scheduler does not reach it.
	 */
	private TaskProcessorFactory taskProcessorFactory = new DefaultTaskProcessorFactory();
	private TaskRuleFactory taskRuleFactory = new DefaultTaskRuleFactory();

	/**
	 * @return the taskController
	 */
	public TaskController getTaskController() {
		return taskController;
	}

	/**
	 * @param taskController the taskController to set
	 */
	public void setTaskController(TaskController taskController) {
		this.taskController = taskController;
	}

	/**
	 * @return the taskProcessorFactory
	 */
	public TaskProcessorFactory getTaskProcessorFactory() {
		return taskProcessorFactory;
	}

	/**
	 * @param taskProcessorFactory the taskProcessorFactory to set
	 */
	public void setTaskProcessorFactory(
			TaskProcessorFactory taskProcessorFactory) {
		this.taskProcessorFactory = taskProcessorFactory;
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

	@Override
	protected void doRun() {
		OnServerStartTaskInitializer taskInitializer = new OnServerStartTaskInitializer();
		taskInitializer.setTaskController(taskController);
		taskInitializer.setTaskFactory(taskProcessorFactory);
		taskInitializer.run();

		// The scheduler is created under the same lock as stop(), so stop sees either no scheduler
		// or a fully configured one. A second doRun reuses the existing scheduler.
		synchronized (this) {
			if (taskScheduler == null) {
				taskScheduler = new TaskScheduler();
				taskScheduler.setTaskController(taskController);
				taskScheduler.setTaskFactory(taskProcessorFactory);
				taskScheduler.setTaskService(taskService);
				taskScheduler.setTaskRuleFactory(taskRuleFactory);
			}
		}
		// Called outside the lock, so stop() can acquire the lock while this call blocks in the
		// loop.
		taskScheduler.run();
	}

	@Override
	public synchronized void stop() {
		// A stop that arrives before the scheduler exists only logs and is not remembered.
		if (taskScheduler != null) {
			taskScheduler.stop();
		} else {
			logger.info("no need to stop " + TaskServer.class.getSimpleName() + ": taskScheduler == null");
		}
	}
}
