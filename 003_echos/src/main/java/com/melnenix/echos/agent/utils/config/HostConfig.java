/*
 * A mutable holder of host settings that HostConfigurationUtils.loadHostConfiguration fills. Agent
 * version and build number come from EchosAgentBuildId. Every other field comes from a required
 * key in the host properties file, so a bean from that method has them all set.
 * HostConfigurationUtils.toHostProperties turns the fields into named HostProperty entries for
 * export.
 */
package com.melnenix.echos.agent.utils.config;

public class HostConfig {

	/**
	 * agentVersion and agentBuildNum are set from build identification rather than from the
	 * properties file.
	 */
	private String agentVersion;
	private String agentBuildNum;
	/**
	 * The directory fields are plain strings exactly as written in the host properties file; no
	 * path checking or normalisation happens here.
	 */
	private String agentTasksRootDir;
	private String applianceInstallRootDir;
	private String softwareRootDir;
	private String echosRepositoryLocation;
	private String echosTemplateSDKLocation;
	private String bootstrapDefaultAntHome;
	/**
	 * agentInstallerDir is loaded as a required property but is not among the eight entries
	 * toHostProperties exports.
	 */
	private String agentInstallerDir;
	
	/**
	 * The no-argument constructor leaves every field null until the setters run.
	 */
	public HostConfig() {
	}

	public String getApplianceInstallRootDir() {
		return applianceInstallRootDir;
	}

	public void setApplianceInstallRootDir(String applianceInstallRootDir) {
		this.applianceInstallRootDir = applianceInstallRootDir;
	}

	public String getAgentTasksRootDir() {
		return agentTasksRootDir;
	}

	public void setAgentTasksRootDir(String agentTasksRootDir) {
		this.agentTasksRootDir = agentTasksRootDir;
	}

	public String getEchosRepositoryLocation() {
		return echosRepositoryLocation;
	}

	public void setEchosRepositoryLocation(String echosRepositoryLocation) {
		this.echosRepositoryLocation = echosRepositoryLocation;
	}

	public String getEchosTemplateSDKLocation() {
		return echosTemplateSDKLocation;
	}

	public void setEchosTemplateSDKLocation(String echosTemplateSDKLocation) {
		this.echosTemplateSDKLocation = echosTemplateSDKLocation;
	}

	public String getSoftwareRootDir() {
		return softwareRootDir;
	}

	public void setSoftwareRootDir(String softwareRootDir) {
		this.softwareRootDir = softwareRootDir;
	}

	public String getAgentVersion() {
		return agentVersion;
	}

	public void setAgentVersion(String agentVersion) {
		this.agentVersion = agentVersion;
	}

	public String getAgentBuildNum() {
		return agentBuildNum;
	}

	public void setAgentBuildNum(String agentBuildNum) {
		this.agentBuildNum = agentBuildNum;
	}

	public String getBootstrapDefaultAntHome() {
		return bootstrapDefaultAntHome;
	}

	public void setBootstrapDefaultAntHome(String bootstrapDefaultAntHome) {
		this.bootstrapDefaultAntHome = bootstrapDefaultAntHome;
	}

	public String getAgentInstallerDir() {
		return agentInstallerDir;
	}

	public void setAgentInstallerDir(String agentInstallerDir) {
		this.agentInstallerDir = agentInstallerDir;
	}

}
