/*
 * Forwards workflow submission, and state lookup by key, to an injected WorkflowServer and adds no
 * logic of its own. setWorkflowServer must be called before either method, or the delegation
 * throws a NullPointerException.
 */
package com.melnenix.echos.server.core.service.workflow;

import com.melnenix.echos.server.api.core.service.workflow.Workflow;
import com.melnenix.echos.server.api.core.service.workflow.WorkflowService;
import com.melnenix.echos.server.api.core.service.workflow.WorkflowState;
import com.melnenix.echos.server.core.framework.workflowserver.WorkflowServer;

public class WorkflowServiceImpl implements WorkflowService {

	private WorkflowServer workflowServer;
	
	public WorkflowState getState(String key) {
		
		return workflowServer.getState(key);
		
	}

	@Override
	public void submit(Workflow task) {
		
		workflowServer.submit(task);
		
	}

	public WorkflowServer getWorkflowServer() {
		return workflowServer;
	}

	public void setWorkflowServer(WorkflowServer workflowServer) {
		this.workflowServer = workflowServer;
	}

	
}
