/*
 * Supplies the audit record and event details for tasks that act on a module.
 * TaskAuditEvent.getTaskAuditEventInstance falls back to this class for every task type other than
 * host creation or appliance validation.
 */
package com.melnenix.echos.server.core.service.audit;

import com.melnenix.echos.server.api.core.service.audit.Audit;
import com.melnenix.echos.server.api.core.service.audit.IAuditEvent;
import com.melnenix.echos.server.api.core.service.task.ExecutionResult;
import com.melnenix.echos.server.api.core.service.task.Task;

import java.util.LinkedHashMap;

public class ModuleTaskAuditEvent extends TaskAuditEvent {

	public ModuleTaskAuditEvent(ExecutionResult executionResult) {
		super(executionResult);
	}

	@Override
	public Audit getAuditData(Task task) {
		
		// The record copies ids from the task and display names from its task properties: host,
		// appliance, application, module, customer and user.
		Audit audit = AuditUtil.setCommonAuditData(null, null);

		audit.setApplianceId(task.getApplianceId());
		audit.setHostId(task.getHostId());
		audit.setCustomerId(task.getCustomerId());
		Integer userId = task.getOwnerId() == null ? null : new Integer(task
				.getOwnerId());
		audit.setUserId(userId);
		audit.setHost(task.getTaskProperties().getString("hostName"));
		audit.setAppliance(task.getTaskProperties().getString("applianceName"));
		audit.setApplication(task.getTaskProperties().getString(
				"applicationName"));
		audit.setModule(task.getTaskProperties().getString("moduleName"));
		audit.setCustomer(task.getTaskProperties().getString("customerName"));
		audit.setUser(task.getTaskProperties().getString("userName"));
		audit.setTask(task.getName());
		audit.setTaskId(task.getTaskId());
		return audit;
	}

	@Override
	public IAuditEvent getAuditEvent(Task task, String operation) {
		IAuditEvent iAuditEvent = new CommonEvent();

		LinkedHashMap<String, String> keyValue = new LinkedHashMap<String, String>();
		setBasicEventDetail(keyValue, operation, task);
		// The event entry adds the module name after the timing details.
		keyValue.put("Module", task.getTaskProperties().getString("moduleName"));

		iAuditEvent.logEvent(keyValue);
		return iAuditEvent;
	}

}
