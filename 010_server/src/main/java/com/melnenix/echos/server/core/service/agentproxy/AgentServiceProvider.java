package com.melnenix.echos.server.core.service.agentproxy;

import com.melnenix.echos.agent.client.AgentClient;

/**
 * The AgentServiceProvider interface provides a contract to get an AgentClient
 * which allows the agent functionality to be hidden.
 */
public interface AgentServiceProvider {

	/**
	 * Returns an AgentClient. The IP address of the host that the agent is running along with
	 * the port number the agent is listening on is required.
	 *
	 * @param ipAddress
	 *            The IP address of the host that the agent is running on.
	 * @param agentPort
	 *            The port the agent is listening on.
	 * @return An AgentClient that can be used to communicate with the agent.
	 */
	public AgentClient getAgentClient(String ipAddress, String agentPort);

}
