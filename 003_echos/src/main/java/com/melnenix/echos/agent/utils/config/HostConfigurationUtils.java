/*
 * Turns the two-level configuration into a HostConfig and back into exportable HostProperty
 * entries. findConfiguration first loads the agent properties, then reads from them the location
 * of the host properties file and loads that. loadHostConfiguration copies required keys from the
 * result into a HostConfig. toHostProperties flattens a HostConfig into name, value and
 * description triples, with descriptions from a shared HostPropertyDescriptionProvider. Nothing is
 * cached, so every load rereads both files.
 */
package com.melnenix.echos.agent.utils.config;

import com.melnenix.echos.agent.client.messages.HostProperty;
import com.melnenix.echos.agent.server.ServerRunner;
import com.melnenix.echos.agent.utils.EchosAgentBuildId;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.ConfigurationUtils;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostConfigurationUtils {
	
	private static final Logger logger = LoggerFactory.getLogger(ServerRunner.class);
	/**
	 * This is one shared lookup table built at class load, and it is only read afterwards.
	 */
	private static HostPropertyDescriptionProvider descProvider = new HostPropertyDescriptionProvider();
	
	/**
	 * Produces eight entries in a fixed order; agentInstallerDir is not included. Null field
	 * values are passed through unchanged as property values.
	 */
	public static List<HostProperty> toHostProperties(HostConfig hostConfig){
		List<HostProperty> all = new ArrayList<HostProperty>();
		
		all.add(createHostProp(HostPropertyNames.HOST_AGENT_BUILD_NUM, 
				               hostConfig.getAgentBuildNum()));
		all.add(createHostProp(HostPropertyNames.HOST_AGENT_VERSION, 
	               hostConfig.getAgentVersion()));
		all.add(createHostProp(HostPropertyNames.HOST_AGENT_TASKS_ROOT_DIR, 
	               hostConfig.getAgentTasksRootDir()));
		all.add(createHostProp(HostPropertyNames.HOST_APPLIANCE_INSTALL_ROOT_DIR, 
	               hostConfig.getApplianceInstallRootDir()));
		all.add(createHostProp(HostPropertyNames.HOST_ECHOS_REPOSITORY_LOCATION, 
	               hostConfig.getEchosRepositoryLocation()));
		all.add(createHostProp(HostPropertyNames.HOST_ECHOS_TEMPLATE_SDK_LOCATION, 
	               hostConfig.getEchosTemplateSDKLocation()));
		all.add(createHostProp(HostPropertyNames.HOST_SOFTWARE_DIR, 
	               hostConfig.getSoftwareRootDir()));
		all.add(createHostProp(HostPropertyNames.BOOTSTRAP_DEFAULT_ANT_HOME, 
	               hostConfig.getBootstrapDefaultAntHome()));
		
		return all;
	}
	
	/**
	 * The description is null for any name the provider has no entry for.
	 */
	private static HostProperty createHostProp(String name, String value){
		HostProperty p = new HostProperty();
		p.setName(name);
		p.setValue(value);
		p.setDescription(descProvider.getDescription(name));
		return p;
	}
	
	/**
	 * Each call reads the configuration files afresh. The seven required keys are checked in the
	 * order below, so the first missing key ends the load with its name in the exception message.
	 */
	public static HostConfig loadHostConfiguration(){
		
		HostConfig hostConfig = new HostConfig();
		
		Configuration config = findConfiguration();
		
		hostConfig.setAgentVersion(EchosAgentBuildId.getVersion());
		hostConfig.setAgentBuildNum(EchosAgentBuildId.getBuildNum());
		
		hostConfig.setAgentTasksRootDir(getRequiredProperty(config,
				HostPropertyNames.HOST_AGENT_TASKS_ROOT_DIR));
		hostConfig.setApplianceInstallRootDir(getRequiredProperty(config,
				HostPropertyNames.HOST_APPLIANCE_INSTALL_ROOT_DIR));
		hostConfig.setEchosRepositoryLocation(getRequiredProperty(config,
				HostPropertyNames.HOST_ECHOS_REPOSITORY_LOCATION));
		hostConfig.setEchosTemplateSDKLocation(getRequiredProperty(config,
				HostPropertyNames.HOST_ECHOS_TEMPLATE_SDK_LOCATION));
		hostConfig.setSoftwareRootDir(getRequiredProperty(config,
				HostPropertyNames.HOST_SOFTWARE_DIR));
		hostConfig.setBootstrapDefaultAntHome(getRequiredProperty(config, 
				HostPropertyNames.BOOTSTRAP_DEFAULT_ANT_HOME));
		hostConfig.setAgentInstallerDir(getRequiredProperty(config, 
				HostPropertyNames.AGENT_INSTALLER_DIR));
		
		return hostConfig;
	}

	/**
	 * containsKey distinguishes an absent key, which throws, from a present one, whose string
	 * value is returned as is.
	 */
	private static String getRequiredProperty(Configuration config, String key) {
		if(!config.containsKey(key)){
			throw new RuntimeException(
					"Required property is missing. property name: " + key);
		}
		return config.getString(key);
	}

	/**
	 * Loading depends on the agent configuration being found first, because the host file location
	 * is itself a value in it.
	 */
	public static Configuration findConfiguration(){
	
		Configuration agentConfig = AgentConfigurationUtils.findConfiguration();
		
		String hostPropsLocation = agentConfig.getString(
				AgentPropertyNames.ECHOS_HOST_CONFIG_PROPERTIES_FILE);
		logger.info("host configuration: " + 
				AgentPropertyNames.ECHOS_HOST_CONFIG_PROPERTIES_FILE  + "=" 
				+ hostPropsLocation);
				
		// locate resolves the value as a URL, a file path or a classpath resource. A null result
		// means none of these matched.
		URL hostConfigURL = ConfigurationUtils.locate(hostPropsLocation); 
		
		if(hostConfigURL == null){
			String msg = "Failed to load host properties from '" + 
			             hostPropsLocation + "'";
			logger.error(msg);
			throw new RuntimeException(msg);
		}
		
        Configuration hostConfig = null;
        
        try {
            hostConfig = new PropertiesConfiguration(hostConfigURL);
        } catch (ConfigurationException e) {
            logger.error("Failed to load host properties", e);
            throw new RuntimeException("Failed to load host properties", e); 
        }
        
        return hostConfig;
        
	}
}
