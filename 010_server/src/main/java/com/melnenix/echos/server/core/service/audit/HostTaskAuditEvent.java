/*
 * Builds the audit record and event details for host-creation tasks. Host and user fields come
 * from the task and its execution result, and the event entry is tagged with the task's hostName
 * property.
 */
package com.melnenix.echos.server.core.service.audit;

import com.melnenix.echos.server.api.core.service.audit.Audit;
import com.melnenix.echos.server.api.core.service.audit.IAuditEvent;
import com.melnenix.echos.server.api.core.service.task.ExecutionResult;
import com.melnenix.echos.server.api.core.service.task.Task;
import com.melnenix.echos.server.api.domain.model.host.Host;

import java.util.LinkedHashMap;

public class HostTaskAuditEvent extends TaskAuditEvent {

	public HostTaskAuditEvent(ExecutionResult executionResult) {
		super(executionResult);
	}

	@Override
	protected Audit getAuditData(Task task) {
		
		Audit audit = AuditUtil.setCommonAuditData(null, null);
		
		audit.setHostId(task.getHostId());
		audit.setHost(task.getTaskProperties().getString("hostName"));
		audit.setUser(task.getTaskProperties().getString("userName"));
		// The host IP address is taken from the execution result only when one was supplied;
		// otherwise no IP is set here.
		if (getExecutionResult() != null) {
			Host host = this.getExecutionResult().getHost();
			audit.setHostIpAddress(host.getPrimaryIPAddressString());
		} 
		// A missing owner id gives a null user id; otherwise the id is converted with new Integer.
		Integer userId = task.getOwnerId() == null ? null : new Integer(task.getOwnerId());
		audit.setUserId(userId);
		audit.setTask(task.getName());
		audit.setTaskId(task.getTaskId());
		return audit;
	}

	@Override
	protected IAuditEvent getAuditEvent(Task task, String operation) {
		IAuditEvent iAuditEvent = new CommonEvent();
		LinkedHashMap<String, String> keyValue = new LinkedHashMap<String, String>();
		setBasicEventDetail(keyValue, operation, task);
		keyValue.put("HostTemplate", task.getTaskProperties().getString(
				"hostName"));
		iAuditEvent.logEvent(keyValue);
		return iAuditEvent;
	}

}
