package com.melnenix.echos.server.core.framework.taskserver;

import com.melnenix.echos.server.api.core.service.task.Task;

/**
 * Creates the processor that executes a given task.
 */
public interface TaskProcessorFactory {
	/**
	 * TaskRunner asks for a new processor every time a task executes.
	 */
	TaskProcessor createTaskInstance(Task task);
}
