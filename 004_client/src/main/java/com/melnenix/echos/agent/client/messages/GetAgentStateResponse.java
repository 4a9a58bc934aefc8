package com.melnenix.echos.agent.client.messages;

/**
 * Response to GetAgentState: the agent's configured locations, free disk and memory, operating system,
 * version and run status.
 */
public class GetAgentStateResponse extends EchosAgentResponse {

	private String agentTasksRootDir;

	private String installRootDir;

	private String templateRepositoryLocation;

	private String templateSDKLocation;

	private boolean templateRepositoryAccessible;

	private long agentTasksDiskAvailableSpaceInMB;

	private long installDiskAvailableSpaceInMB;

	private long memoryFreeMB;

	private long memoryTotalMB;

	private String osFamily;

	private String osArch;

	private String osName;

	private String osVersion;

	private String buildVersion;

	private String buildNumber;

	private String runStatus;

	public String getAgentTasksRootDir() {
		return agentTasksRootDir;
	}

	public void setAgentTasksRootDir(String agentTasksRootDir) {
		this.agentTasksRootDir = agentTasksRootDir;
	}

	public String getInstallRootDir() {
		return installRootDir;
	}

	public void setInstallRootDir(String installRootDir) {
		this.installRootDir = installRootDir;
	}

	public String getTemplateRepositoryLocation() {
		return templateRepositoryLocation;
	}

	public void setTemplateRepositoryLocation(String templateRepositoryLocation) {
		this.templateRepositoryLocation = templateRepositoryLocation;
	}

	public String getTemplateSDKLocation() {
		return templateSDKLocation;
	}

	public void setTemplateSDKLocation(String templateSDKLocation) {
		this.templateSDKLocation = templateSDKLocation;
	}

	public boolean isTemplateRepositoryAccessible() {
		return templateRepositoryAccessible;
	}

	public void setTemplateRepositoryAccessible(boolean templateRepositoryAccessible) {
		this.templateRepositoryAccessible = templateRepositoryAccessible;
	}

	public long getAgentTasksDiskAvailableSpaceInMB() {
		return agentTasksDiskAvailableSpaceInMB;
	}

	public void setAgentTasksDiskAvailableSpaceInMB(long agentTasksDiskAvailableSpaceInMB) {
		this.agentTasksDiskAvailableSpaceInMB = agentTasksDiskAvailableSpaceInMB;
	}

	public long getInstallDiskAvailableSpaceInMB() {
		return installDiskAvailableSpaceInMB;
	}

	public void setInstallDiskAvailableSpaceInMB(long installDiskAvailableSpaceInMB) {
		this.installDiskAvailableSpaceInMB = installDiskAvailableSpaceInMB;
	}

	public long getMemoryFreeMB() {
		return memoryFreeMB;
	}

	public void setMemoryFreeMB(long memoryFreeMB) {
		this.memoryFreeMB = memoryFreeMB;
	}

	public long getMemoryTotalMB() {
		return memoryTotalMB;
	}

	public void setMemoryTotalMB(long memoryTotalMB) {
		this.memoryTotalMB = memoryTotalMB;
	}

	public String getOsFamily() {
		return osFamily;
	}

	public void setOsFamily(String osFamily) {
		this.osFamily = osFamily;
	}

	public String getOsArch() {
		return osArch;
	}

	public void setOsArch(String osArch) {
		this.osArch = osArch;
	}

	public String getOsName() {
		return osName;
	}

	public void setOsName(String osName) {
		this.osName = osName;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public String getBuildVersion() {
		return buildVersion;
	}

	public void setBuildVersion(String buildVersion) {
		this.buildVersion = buildVersion;
	}

	public String getBuildNumber() {
		return buildNumber;
	}

	public void setBuildNumber(String buildNumber) {
		this.buildNumber = buildNumber;
	}

	public String getRunStatus() {
		return runStatus;
	}

	public void setRunStatus(String runStatus) {
		this.runStatus = runStatus;
	}

	@Override
	public String toString() {
		return "GetAgentStateResponse [agentTasksRootDir=" + agentTasksRootDir + ", installRootDir=" + installRootDir
		        + ", templateRepositoryLocation=" + templateRepositoryLocation + ", templateSDKLocation="
		        + templateSDKLocation + ", templateRepositoryAccessible=" + templateRepositoryAccessible
		        + ", agentTasksDiskAvailableSpaceInMB=" + agentTasksDiskAvailableSpaceInMB
		        + ", installDiskAvailableSpaceInMB=" + installDiskAvailableSpaceInMB + ", memoryFreeMB=" + memoryFreeMB
		        + ", memoryTotalMB=" + memoryTotalMB + ", osFamily=" + osFamily + ", osArch=" + osArch + ", osName="
		        + osName + ", osVersion=" + osVersion + ", buildVersion=" + buildVersion + ", buildNumber="
		        + buildNumber + ", runStatus=" + runStatus + ", toString()=" + super.toString() + "]";
	}
}
