package com.melnenix.echos.agent.client.messages;

/**
 * Requests the Agent to compact it's local repository.
 */
public class CompactRepositoryRequest extends EchosAgentRequest {

}
