package com.melnenix.echos.agent.client.messages;

/**
 * Response to a CompactRepositoryRequest.
 * 
 */
public class CompactRepositoryResponse extends EchosAgentResponse {
}
