/*
 * Creates an AgentClient for a given agent host. It fills agentUrlTemplate with the host and port,
 * wraps the resulting URL in an AgentServiceRemoteProxy tagged with systemId, and hands that proxy
 * to the client. init checks the required settings and is meant to run after the setters. Every
 * getAgentClient call builds a fresh proxy and client.
 */
package com.melnenix.echos.server.core.service.agentproxy;

import com.melnenix.echos.agent.client.AgentClient;
import com.melnenix.echos.agent.client.AgentService;
import com.melnenix.echos.agent.client.remoteproxy.AgentServiceRemoteProxy;
import com.melnenix.echos.common.utils.InetAddressUtil;
import com.melnenix.echos.server.api.core.framework.configuration.BasicStringTemplate;

import org.springframework.util.Assert;

public class EchosAgentServiceProvider implements AgentServiceProvider {

	private String agentUrlTemplate = null;

	private String agentDefaultPort = null;

	private String systemId = null;

	public void init() {
		// Assert.notNull throws IllegalArgumentException with the given message, so a missing
		// systemId or template fails at startup rather than on the first client request.
		Assert.notNull(systemId, "systemId is null");
		Assert.notNull(agentUrlTemplate, "agentUrlTemplate is null");
	}

	private AgentService getAgentService(String targetHostIPAddress, String port) {

		String serviceUrl = buildRemoteAgentUrl(targetHostIPAddress, port);
		return new AgentServiceRemoteProxy(systemId, serviceUrl);
	}

	private String buildRemoteAgentUrl(String ipAddress, String port) {

		BasicStringTemplate t = new BasicStringTemplate(agentUrlTemplate);
		t.addValue("host", ipAddress);
		t.addValue("echos.agent.port", port);

		return t.parse();
	}

	@Override
	public AgentClient getAgentClient(String ipAddress, String port) {

		String agentPort = port;
		// A null port falls back to agentDefaultPort before the agent URL is built.
		if (agentPort == null) {
			agentPort = getAgentDefaultPort();
		}

		ipAddress = InetAddressUtil.getUrlFriendlyIpAddress(ipAddress);
		AgentService agentService = getAgentService(ipAddress, agentPort);

		AgentClient client = new AgentClient(agentService);
		client.setIpAddress(ipAddress);
		client.setAgentPort(port);

		return client;
	}

	public String getAgentUrlTemplate() {
		return agentUrlTemplate;
	}

	public void setAgentUrlTemplate(String agentUrlTemplate) {
		this.agentUrlTemplate = agentUrlTemplate;
	}

	public String getAgentDefaultPort() {
		return agentDefaultPort;
	}

	public void setAgentDefaultPort(String agentDefaultPort) {
		this.agentDefaultPort = agentDefaultPort;
	}

	public String getSystemId() {
		return systemId;
	}

	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}
}
