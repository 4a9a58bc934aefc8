package com.melnenix.echos.server.api.core.service.agentproxy;

/**
 * A provider of the URL used to search for a file on the agent.
 */
public interface EchosAgentFileSearchURLProvider {
    public String getUrl(String fileName, String expectedType, String timestamp);
}
