/*
 * Holds the keys looked up in the agent properties file. HostConfigurationUtils.findConfiguration
 * reads ECHOS_HOST_CONFIG_PROPERTIES_FILE from that file to find where the host properties live.
 */
package com.melnenix.echos.agent.utils.config;

public class AgentPropertyNames {

	 /**
     * Prevents the instantiation of this util class.
     */
    private AgentPropertyNames() {
    }
	
    public static final String AGENT_BINDING_IP_ADDRESS="agent_ip";
    public static final String AGENT_PORT_NUMBER="agent_port";
    public static final String AGENT_SPRING_CTX_CFG_LOCATION="agent_spring_ctx_cfg_location";
    public static final String ECHOS_HOST_CONFIG_DIR = "echos_host_config_dir";
    public static final String ECHOS_HOST_CONFIG_PROPERTIES_FILE = "echos_host_config_props";
    public static final String ECHOS_AGENT_GENERATE_DEBUG_SCRIPTS = "echos.agent.generate.debug.scripts";
    
}
