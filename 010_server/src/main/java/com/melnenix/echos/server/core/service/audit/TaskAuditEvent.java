/*
 * Base for task audit events. A factory picks the subclass by task type, and saveAuditData gathers
 * the audit record, event details and event type from the task and hands them to the audit
 * service. Subclasses supply the record and the details. The base supplies the timing details, the
 * event-type lookup and the optional error message, which must be set before saveAuditData for it
 * to appear.
 */
package com.melnenix.echos.server.core.service.audit;

import com.melnenix.echos.server.api.core.service.audit.Audit;
import com.melnenix.echos.server.api.core.service.audit.AuditService;
import com.melnenix.echos.server.api.core.service.audit.EventCategoryEnum;
import com.melnenix.echos.server.api.core.service.audit.EventEnum;
import com.melnenix.echos.server.api.core.service.audit.EventSourceEnum;
import com.melnenix.echos.server.api.core.service.audit.IAuditEvent;
import com.melnenix.echos.server.api.core.service.audit.ITaskAuditEvent;
import com.melnenix.echos.server.api.core.service.audit.TaskEventMappingEnum;
import com.melnenix.echos.server.api.core.service.task.ExecutionResult;
import com.melnenix.echos.server.api.core.service.task.Result;
import com.melnenix.echos.server.api.core.service.task.Task;
import com.melnenix.echos.server.core.framework.spring.AppContextHolder;

import java.util.Date;
import java.util.LinkedHashMap;

public abstract class TaskAuditEvent implements ITaskAuditEvent {

	/**
	 * Resolved once from the Spring context when the class is initialised, and shared by every
	 * instance.
	 */
	private static AuditService auditService = (AuditService) AppContextHolder
			.getContext().getBean(AuditService.class);
	private String errorMessage = null;
	private ExecutionResult executionResult;

	public TaskAuditEvent(ExecutionResult executionResult) {
		this.setExecutionResult(executionResult);
	}
	
	/**
	 * "CREATE-HOST" and "VALIDATE-APPLIANCE-CONFIG" get their own subclasses; any other type falls
	 * through to the module variant.
	 */
	public static ITaskAuditEvent getTaskAuditEventInstance(String taskType, ExecutionResult executionResult) {
		if (taskType.equals("CREATE-HOST")) {
			return new HostTaskAuditEvent(executionResult);
		} 
		else if (taskType.equals("VALIDATE-APPLIANCE-CONFIG")) {
			return new ValidateTaskAuditEvent(executionResult);
		} else {
			return new ModuleTaskAuditEvent(executionResult);
		}
	}
	
	@Override
	public void saveAuditData(String operation, Task task) {
		EventCategoryEnum categoryEnum = null;
		// Only a Result.ERROR outcome is filed under the ERROR category; a null or any other
		// result is INFO.
		if (task.getResult() != null && task.getResult().equals(Result.ERROR)) {
			categoryEnum = EventCategoryEnum.ERROR;
		} else {
			categoryEnum = EventCategoryEnum.INFO;
		}
		auditService.saveAuditData(getAuditData(task), getAuditEvent(task,
				operation), getEventEnum(task, operation), categoryEnum,
				EventSourceEnum.SERVER);
	}

	protected abstract Audit getAuditData(Task task);

	protected abstract IAuditEvent getAuditEvent(Task task, String operation);

	protected EventEnum getEventEnum(Task task, String operation) {
		// The task type id is mapped to a TaskEventMappingEnum constant by replacing hyphens with
		// underscores, so "CREATE-HOST" becomes CREATE_HOST. valueOf throws
		// IllegalArgumentException when no constant has that name. Any operation other than
		// submitted, started or succeeded selects the failed event.
		String taskType = task.getTaskType().getId();
		taskType = taskType.replace('-', '_');
		EventEnum eventEnum = null;
		if ("submitted".equals(operation)) {
			eventEnum = TaskEventMappingEnum.valueOf(taskType).getSubmittedEventEnum();
		} else if ("started".equals(operation)) {
			eventEnum = TaskEventMappingEnum.valueOf(taskType).getStartedEventEnum();
		} else if ("succeeded".equals(operation)) {
			eventEnum = TaskEventMappingEnum.valueOf(taskType).getCompletedEventEnum();
		} else {
			eventEnum = TaskEventMappingEnum.valueOf(taskType).getFailedEventEnum();
		}
		return eventEnum;
	}

	protected void setBasicEventDetail(
			LinkedHashMap<String, String> keyValue, String operation, Task task) {

		// Adds the date that fits the operation. For succeeded and failed it also adds the
		// duration as the absolute gap between start and completion: a start at 1000 ms and
		// completion at 4500 ms gives 3500. Any other operation adds nothing.
		if (operation.equals("submitted")) {
			keyValue.put("Submitted on", task.getSubmittedDate().toString());
		} else if (operation.equals("started")) {
			keyValue.put("Started on", task.getStartedDate().toString());
		} else if (operation.equals("succeeded")) {
			Date date1 = task.getStartedDate();
			Date date2 = task.getCompletedDate();
			long totalTimeInMilli = Math.abs(date2.getTime() - date1.getTime());
			keyValue.put("End time", task.getCompletedDate().toString());
			keyValue.put("Total time for completion(ms)", totalTimeInMilli + "");
		} else if (operation.equals("failed")) {
			Date date1 = task.getStartedDate();
			Date date2 = task.getCompletedDate();
			long totalTimeInMilli = 0;
			keyValue.put("End time", task.getCompletedDate().toString());
			// A failed task may never have started, so a missing start date leaves the duration at
			// 0.
			if (date1 != null) {
				totalTimeInMilli = Math.abs(date2.getTime() - date1.getTime());
			}
			keyValue.put("Total time for completion(ms)", totalTimeInMilli + "");
			if (this.errorMessage != null) {
				keyValue.put("Error", errorMessage);
			}
		}
	}

	@Override
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public void setExecutionResult(ExecutionResult executionResult) {
		this.executionResult = executionResult;
	}

	public ExecutionResult getExecutionResult() {
		return executionResult;
	}
}
