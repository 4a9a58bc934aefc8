package com.melnenix.echos.agent.client.messages;

/**
 * Get the properties of system where the EchOS Core Agent is running
 */
public class GetHostConfiguration extends EchosAgentRequest {

	/**
	 * Package-private fields. Both start false, so a caller must set them to ask for installed
	 * software or mount point details.
	 */
	boolean includeInstalledSoftwareInfo = false;
	boolean includeMountPointsInfo = false;

	/**
	 * @return the includeInstalledSoftwareInfo
	 */
	public boolean isIncludeInstalledSoftwareInfo() {
		return includeInstalledSoftwareInfo;
	}

	/**
	 * @param includeInstalledSoftwareInfo the includeInstalledSoftwareInfo to set
	 */
	public void setIncludeInstalledSoftwareInfo(boolean includeInstalledSoftwareInfo) {
		this.includeInstalledSoftwareInfo = includeInstalledSoftwareInfo;
	}

	/**
	 * @return the includeMountPointsInfo
	 */
	public boolean isIncludeMountPointsInfo() {
		return includeMountPointsInfo;
	}

	/**
	 * @param includeMountPointsInfo the includeMountPointsInfo to set
	 */
	public void setIncludeMountPointsInfo(boolean includeMountPointsInfo) {
		this.includeMountPointsInfo = includeMountPointsInfo;
	}
}
