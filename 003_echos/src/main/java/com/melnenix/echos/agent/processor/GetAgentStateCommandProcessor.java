package com.melnenix.echos.agent.processor;

import com.melnenix.echos.agent.client.messages.GetAgentStateResponse;
import com.melnenix.echos.agent.service.AgentServiceImpl;
import com.melnenix.echos.agent.utils.config.HostConfig;
import com.melnenix.echos.agent.utils.config.HostConfigurationUtils;
import com.melnenix.echos.agent.utils.system.Os;
import com.melnenix.echos.agent.utils.system.OsFactory;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetAgentStateCommandProcessor extends BaseCommandProcessor
{
	/** Setup logger for this class. */
	private static final Logger logger = LoggerFactory.getLogger(GetAgentStateCommandProcessor.class);
    private OsFactory osFactory = new OsFactory();
	private Os os = osFactory.getCurrentOS();
	
	public GetAgentStateCommandProcessor()
	{
	}

	public GetAgentStateResponse calculateAgentState() throws Exception
	{
		GetAgentStateResponse response = new GetAgentStateResponse();
		os.refreshDynamicSystemInfo();
		HostConfig hostConfig = HostConfigurationUtils.loadHostConfiguration();

		response.setAgentTasksRootDir(hostConfig.getAgentTasksRootDir());
		response.setInstallRootDir(hostConfig.getApplianceInstallRootDir());
		response.setTemplateRepositoryLocation(hostConfig.getEchosRepositoryLocation());
		response.setTemplateSDKLocation(hostConfig.getEchosTemplateSDKLocation());
		response.setTemplateRepositoryAccessible(this.calculateIsTemplateRepoAccessible
				(hostConfig.getEchosRepositoryLocation()));
		response.setAgentTasksDiskAvailableSpaceInMB(os.getVolumeFreeSpaceInMB
				(hostConfig.getAgentTasksRootDir()));
		response.setInstallDiskAvailableSpaceInMB(os.getVolumeFreeSpaceInMB
				(hostConfig.getApplianceInstallRootDir()));
		// Get current memory information
		response.setMemoryFreeMB(os.getMemoryFreeMB());
		response.setMemoryTotalMB(os.getMemoryTotalMB());

		response.setOsFamily(os.getOsFamily());
		response.setOsArch(os.getOsArch());
		response.setOsName(os.getOsName());
		response.setOsVersion(os.getOsVersion());

		response.setBuildNumber(hostConfig.getAgentBuildNum());
		response.setBuildVersion(hostConfig.getAgentVersion());
        response.setRunStatus(AgentServiceImpl.getRunStatusString());

		return response;
	}

	private boolean calculateIsTemplateRepoAccessible(String templateRepositoryLocation)
	{
		File repoDirFile = new File(templateRepositoryLocation);
		return repoDirFile.exists();
	}
}
