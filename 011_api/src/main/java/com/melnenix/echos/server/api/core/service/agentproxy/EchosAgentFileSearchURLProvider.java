package com.melnenix.echos.server.api.core.service.agentproxy;

/**
 * A provider of the URL used to search for a file on the agent.
 */
public interface EchosAgentFileSearchURLProvider {
    /**
     * @return the URL of the agent's search for files matching the pattern in the location, or null
     *         without a host address or location
     */
    public String getUrl(String hostIPAddress, String port, String location, String pattern);
}
