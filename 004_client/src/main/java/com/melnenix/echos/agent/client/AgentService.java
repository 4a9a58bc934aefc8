/*
 * Contract through which AgentClient sends each request message to the agent and receives its
 * reply.
 */
package com.melnenix.echos.agent.client;

import com.melnenix.echos.agent.client.messages.EchosAgentRequest;
import com.melnenix.echos.agent.client.messages.EchosAgentResponse;

public interface AgentService {

    public EchosAgentResponse execute(EchosAgentRequest request);

}
