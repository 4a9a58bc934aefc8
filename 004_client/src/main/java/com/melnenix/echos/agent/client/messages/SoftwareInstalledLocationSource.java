package com.melnenix.echos.agent.client.messages;

/**
 * The installed location that this information came from.
 * 
 */
public enum SoftwareInstalledLocationSource {
	/**
	 * Found the details from the RPM Database.
	 */
	RPM_DATABASE,

	/**
	 * Found the details via a File System search.
	 */
	FILE_SYSTEM_SEARCH,

	/**
	 * Found the details using the agent's configuration.
	 */
	AGENT_CONFIGURATION
}
