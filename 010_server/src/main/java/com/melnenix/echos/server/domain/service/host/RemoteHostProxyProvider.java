/*
 * Builds a RemoteHostProxy for a host by obtaining an AgentClient for its IP address and port from
 * the AgentServiceProvider. The Host overload uses the host's name, primary IP address string and
 * port.
 */
package com.melnenix.echos.server.domain.service.host;

import com.melnenix.echos.agent.client.AgentClient;
import com.melnenix.echos.server.api.domain.model.host.Host;
import com.melnenix.echos.server.core.service.agentproxy.AgentServiceProvider;

public class RemoteHostProxyProvider {

    private AgentServiceProvider agentProxyProvider;

    public RemoteHostProxyProvider(AgentServiceProvider agentProxyProvider) {
        this.agentProxyProvider = agentProxyProvider;
    }

    public RemoteHostProxy getRemoteHostProxy(Host host) {
        return getRemoteHostProxy(host.getName(), host.getPrimaryIPAddressString(), host.getPort());
    }
    
    public RemoteHostProxy getRemoteHostProxy(String hostname, String ipAddress, String port) {
        // Each call obtains a client and builds a new proxy, and the proxy's constructor fetches
        // agent state immediately, so every call contacts the agent.
        AgentClient remoteAgentProxy = agentProxyProvider.getAgentClient(ipAddress, port);
        RemoteHostProxy rhp = new RemoteHostProxy(remoteAgentProxy, hostname, ipAddress, port);
        return rhp;
    }
}
