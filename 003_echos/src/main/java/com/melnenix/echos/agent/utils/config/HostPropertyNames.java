/*
 * Holds the keys used both to read the host properties file and as names of exported HostProperty
 * entries. The class is package-private and cannot be instantiated.
 */
package com.melnenix.echos.agent.utils.config;

class HostPropertyNames {
	/**
	 * The build number and version keys are never read from the file; they only name exported
	 * entries.
	 */
	public static final String HOST_AGENT_BUILD_NUM = "agent_build_num";
	public static final String HOST_AGENT_VERSION = "agent_version";
	public static final String HOST_ECHOS_TEMPLATE_SDK_LOCATION = "echos_template_sdk_location";
	public static final String HOST_ECHOS_REPOSITORY_LOCATION = "echos_repository_location";
	public static final String HOST_APPLIANCE_INSTALL_ROOT_DIR = "appliance_install_root_dir";
	public static final String HOST_AGENT_TASKS_ROOT_DIR = "agent_tasks_root_dir";
	public static final String HOST_SOFTWARE_DIR = "host_software_root_dir";
	public static final String BOOTSTRAP_DEFAULT_ANT_HOME="bootstrap_default_ant_home";
	/**
	 * AGENT_INSTALLER_DIR is read as a required key, but it is neither exported nor given a
	 * description.
	 */
	public static final String AGENT_INSTALLER_DIR="agent_installer_dir";
	
	private HostPropertyNames(){
		
	}
}
