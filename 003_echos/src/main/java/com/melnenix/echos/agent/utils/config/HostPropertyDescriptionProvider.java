/*
 * Maps host property names to short human-readable labels used as HostProperty descriptions. The
 * map is filled once in the constructor and only read afterwards.
 */
package com.melnenix.echos.agent.utils.config;

import java.util.HashMap;
import java.util.Map;

class HostPropertyDescriptionProvider {
	
	/**
	 * Keys are the HostPropertyNames constants, and each has at most one label, because a second
	 * put would replace the first.
	 */
	private Map<String,String> nameToDescMap = new HashMap<String, String>();

	HostPropertyDescriptionProvider(){
	
		nameToDescMap.put(HostPropertyNames.HOST_AGENT_BUILD_NUM, 
				          "agent build number");
		nameToDescMap.put(HostPropertyNames.HOST_AGENT_VERSION, 
		          "agent version");
		nameToDescMap.put(HostPropertyNames.HOST_ECHOS_TEMPLATE_SDK_LOCATION, 
		          "EchOS Template SDK");
		nameToDescMap.put(HostPropertyNames.HOST_ECHOS_REPOSITORY_LOCATION, 
		          "EchOS Repository");
		nameToDescMap.put(HostPropertyNames.HOST_APPLIANCE_INSTALL_ROOT_DIR, 
		          "root dir for appliance installations");
		nameToDescMap.put(HostPropertyNames.HOST_AGENT_TASKS_ROOT_DIR, 
		          "root dir for agent tasks");
		nameToDescMap.put(HostPropertyNames.HOST_SOFTWARE_DIR, 
		          "root dir with 3rd party software");
		nameToDescMap.put(HostPropertyNames.BOOTSTRAP_DEFAULT_ANT_HOME, 
		          "default value for ANT HOME");
	}
	
	/**
	 * Returns null for names without an entry; for example, AGENT_INSTALLER_DIR has no label.
	 */
	String getDescription(String propertyName){
		return nameToDescMap.get(propertyName);
	}
	
}
