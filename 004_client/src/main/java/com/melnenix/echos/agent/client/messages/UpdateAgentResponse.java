package com.melnenix.echos.agent.client.messages;

/**
 * Response to an UpdateAgentRequest.
 */
public class UpdateAgentResponse extends EchosAgentResponse {
}
