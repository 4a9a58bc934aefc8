/*
 * Decides whether a submitted task may start by building a rule for it from the TaskRuleFactory
 * and evaluating that rule. A refusal is logged at debug level. The factory must be set before
 * canRun is called.
 */
package com.melnenix.echos.server.core.framework.taskserver;

import com.melnenix.echos.server.api.core.service.task.Task;
import com.melnenix.echos.server.api.core.service.task.TaskStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

/**
 * Wrapper around taskRuleFactory and TaskRule.
 */
public class RunnableTaskRuleEvaluator {
	private static final Logger logger = LoggerFactory.getLogger(RunnableTaskRuleEvaluator.class);
	
	private TaskRuleFactory taskRuleFactory;

	/**
	 * Only SUBMITTED tasks are accepted, because Spring's Assert.isTrue throws
	 * IllegalArgumentException for any other status. A new rule is created on every call, and the
	 * result is true unless that rule returns false.
	 */
	public boolean canRun(Task task) {
		boolean canRun = true;

		Assert.isTrue(task.getTaskStatus() == TaskStatus.SUBMITTED);
		TaskRule runnableRule =  taskRuleFactory.createRunnableRule(task);
		if (!runnableRule.evaluate(task)) {
			String taskInfo = new StringBuilder("(applianceId=")
			.append(task.getApplianceId()).append(", taskId=")
			.append(task.getTaskId()).append(", taskName=")
			.append(task.getName()).append(")").toString();

			logger.debug(new StringBuilder("task (").append(taskInfo)
					.append(") will not be started because task runnableRule returned false.").toString());
			canRun = false;
		}

		return canRun;
	}

	public TaskRuleFactory getTaskRuleFactory() {
		return taskRuleFactory;
	}

	public void setTaskRuleFactory(TaskRuleFactory taskRuleFactory) {
		this.taskRuleFactory = taskRuleFactory;
	}
}
