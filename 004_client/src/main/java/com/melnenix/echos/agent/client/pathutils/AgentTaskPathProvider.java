/*
 * Turns a task id into host paths by building a new specification and path builder on each call
 * from the configured tasks root directory. The root must be set through its setter before either
 * path method is used.
 */
package com.melnenix.echos.agent.client.pathutils;

public class AgentTaskPathProvider {

	private String agentTasksRootDir;
	
	public String getPathOnHostForTaskWorkingDir(String taskId) {
		AgentTaskPathBuilder pb = getPathBuilder(taskId);
		return pb.getWorkingDirForTask();
	}

	public String getPathOnHostForTaskFile(String taskId, String filename) {
		AgentTaskPathBuilder pb = getPathBuilder(taskId);
		return pb.getTaskFilePath(filename);
	}

	public String getAgentTasksRootDir() {
		return agentTasksRootDir;
	}

	public void setAgentTasksRootDir(String agentTasksRootDir) {
		this.agentTasksRootDir = agentTasksRootDir;
	}


	/**
	 * The root is read when the call is made, so changing it later affects all subsequent paths.
	 */
	private AgentTaskPathBuilder getPathBuilder(String taskId) {
		AgentTaskPathSpecification pathSpec = new AgentTaskPathSpecification();
		pathSpec.setAgentTasksRootDir(agentTasksRootDir);
		pathSpec.setTaskId(taskId);
		AgentTaskPathBuilder pathBuilder = new AgentTaskPathBuilder(pathSpec);
		return pathBuilder;
	}

}
