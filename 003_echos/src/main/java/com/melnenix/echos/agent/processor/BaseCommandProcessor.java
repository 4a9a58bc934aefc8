package com.melnenix.echos.agent.processor;

import com.melnenix.echos.agent.client.pathutils.AgentTaskPathProvider;
import com.melnenix.echos.agent.utils.config.HostConfig;
import com.melnenix.echos.agent.utils.config.HostConfigurationUtils;

/**
 * Base class for all command processors.
 */
abstract class BaseCommandProcessor 
{
    protected BaseCommandProcessor()
    {
    }
    
    protected String getTaskDirPath(String taskId){
    	
        HostConfig hostConfig = HostConfigurationUtils.loadHostConfiguration();
        
        AgentTaskPathProvider agentTaskPathProvider = new AgentTaskPathProvider();
        agentTaskPathProvider.setAgentTasksRootDir(hostConfig.getAgentTasksRootDir());
    	String dirPathOnHost = agentTaskPathProvider.getPathOnHostForTaskWorkingDir(taskId);
    	return dirPathOnHost;
    }
}
