/*
 * Mutable holder for the tasks root directory and task id that a path builder reads.
 */
package com.melnenix.echos.agent.client.pathutils;

public class AgentTaskPathSpecification {
	private String agentTasksRootDir;
	private String taskId;
	
	public String getAgentTasksRootDir() {
		return agentTasksRootDir;
	}
	public void setAgentTasksRootDir(String agentTaskRootDir) {
		agentTasksRootDir = agentTaskRootDir;
	}
	public String getTaskId() {
		return taskId;
	}
	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}
}
