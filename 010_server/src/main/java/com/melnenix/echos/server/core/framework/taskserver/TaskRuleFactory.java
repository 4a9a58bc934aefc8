package com.melnenix.echos.server.core.framework.taskserver;

import com.melnenix.echos.server.api.core.service.task.Task;

/**
 * A new rule is requested for every SUBMITTED task on every scheduler pass.
 */
public interface TaskRuleFactory {
	/**
	 * Creates task runnableRule object. task runnableRule determines if task is
	 * runnable or not.
	 * 
	 */
	TaskRule createRunnableRule(Task task);
}
