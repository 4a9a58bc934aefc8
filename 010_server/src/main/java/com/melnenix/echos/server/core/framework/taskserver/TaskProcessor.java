package com.melnenix.echos.server.core.framework.taskserver;

import com.melnenix.echos.server.api.core.service.task.ExecutionResult;
import com.melnenix.echos.server.api.core.service.task.Task;

/**
 * Executes the work of a single task.
 */
public interface TaskProcessor {
	/**
	 * TaskRunner calls setTask, then init, then run, on each processor instance.
	 */
	void setTask(Task applianceTask);

	void init();

	ExecutionResult run();

	void onTaskFail();
}
