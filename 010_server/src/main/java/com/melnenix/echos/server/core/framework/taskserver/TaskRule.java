/*
 * Yes-or-no test on a task; false keeps it from starting.
 */
package com.melnenix.echos.server.core.framework.taskserver;

import com.melnenix.echos.server.api.core.service.task.Task;

public interface TaskRule {
	boolean evaluate(Task task);
}
