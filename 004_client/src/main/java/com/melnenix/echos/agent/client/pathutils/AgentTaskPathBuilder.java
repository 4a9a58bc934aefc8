/*
 * Builds the working-directory path for a task, and paths of files inside it, from a root
 * directory and task id. Results always use '/' separators.
 */
package com.melnenix.echos.agent.client.pathutils;

import org.apache.commons.io.FilenameUtils;

public class  AgentTaskPathBuilder {
	private AgentTaskPathSpecification spec;
	
	public AgentTaskPathBuilder(AgentTaskPathSpecification spec) {
		this.spec = spec;
	}
	
	public String getWorkingDirForTask() {
		// For example, root "/var/tasks" and id "42" give "/var/tasks/42".
		String path = FilenameUtils.concat(spec.getAgentTasksRootDir(), spec.getTaskId());
		return FilenameUtils.separatorsToUnix(path);
	}
	
	public String getTaskFilePath(String relativePath) {
		String basePath = getWorkingDirForTask();
		String path = FilenameUtils.concat(basePath, relativePath);
		return FilenameUtils.separatorsToUnix(path);
	}
}
