/*
 * Supplies the audit record and event details for appliance-configuration validation tasks. The
 * record carries appliance, customer, user, host id and task fields, but no host, application or
 * module names.
 */
package com.melnenix.echos.server.core.service.audit;

import com.melnenix.echos.server.api.core.service.audit.Audit;
import com.melnenix.echos.server.api.core.service.audit.IAuditEvent;
import com.melnenix.echos.server.api.core.service.task.ExecutionResult;
import com.melnenix.echos.server.api.core.service.task.Task;

import java.util.LinkedHashMap;

public class ValidateTaskAuditEvent extends TaskAuditEvent {

	public ValidateTaskAuditEvent(ExecutionResult executionResult) {
		super(executionResult);
	}

	@Override
	public Audit getAuditData(Task task) {
		
		Audit audit = AuditUtil.setCommonAuditData(null, null);

		audit.setApplianceId(task.getApplianceId());
		audit.setAppliance(task.getTaskProperties().getString("applianceName"));
		audit.setCustomer(task.getTaskProperties().getString("customerName"));
		audit.setUser(task.getTaskProperties().getString("userName"));
		Integer userId = task.getOwnerId() == null ? null : new Integer(task.getOwnerId());
		audit.setUserId(userId);
		audit.setHostId(task.getHostId());
		audit.setCustomerId(task.getCustomerId());
		audit.setTask(task.getName());
		audit.setTaskId(task.getTaskId());
		return audit;
	}

	@Override
	public IAuditEvent getAuditEvent(Task task, String operation) {
		// A plain CommonEvent holds the details; this class only decides which keys go into it.
		IAuditEvent iAuditEvent = new CommonEvent();
		LinkedHashMap<String, String> keyValue = new LinkedHashMap<String, String>();
		setBasicEventDetail(keyValue, operation, task);
		// After the timing details, the entry records the configuration revision number and then
		// the appliance name, both taken from the task properties.
		keyValue.put("Revision no", task.getTaskProperties().getString("configRevisionNum"));
		keyValue.put("Appliance Name", task.getTaskProperties().getString("applianceName"));
		
		iAuditEvent.logEvent(keyValue);
		return iAuditEvent;
	}

}
