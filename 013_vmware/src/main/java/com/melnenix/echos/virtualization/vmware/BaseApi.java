/*
 * Base for the vCenter service classes: holds the shared ConnectionManager and a TaskInfoBuilder,
 * and hands subclasses the live ServiceInstance.
 */
package com.melnenix.echos.virtualization.vmware;

import com.vmware.vim25.mo.ServiceInstance;

abstract class BaseApi {

	private Configuration cfg;
	private ConnectionManager connectionManager;
	private TaskInfoBuilder taskInfoBuilder;

	BaseApi(Configuration cfg, ConnectionManager connectionManager) {
		taskInfoBuilder = new TaskInfoBuilder();
		this.cfg = cfg;
		this.connectionManager = connectionManager;
	}

	public TaskInfoBuilder getTaskInfoBuilder() {
		return taskInfoBuilder;
	}

	public void setTaskInfoBuilder(TaskInfoBuilder taskInfoBuilder) {
		this.taskInfoBuilder = taskInfoBuilder;
	}

	public ConnectionManager getConnectionManager() {
		return connectionManager;
	}

	/**
	 * Returns null when no manager was given. Before connect() the manager's own connection is
	 * still null too, so callers must connect first.
	 */
	protected ServiceInstance getConnection() {
		return connectionManager != null ? connectionManager.getConnection()
				: null;
	}

}
