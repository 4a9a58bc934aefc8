package com.melnenix.echos.agent.client.messages;

/**
 * Base class of the requests sent to the EchOS Agent.
 */
public class EchosAgentRequest {

	/**
	 * Id of the system that sent the request.
	 */
	private String sourceSystemId;

	/**
	 * Address of the host that sent the request (set by the agent on receipt).
	 */
	private String sourceSystemHost;

	public String getSourceSystemId() {
		return sourceSystemId;
	}

	public void setSourceSystemId(String sourceSystemId) {
		this.sourceSystemId = sourceSystemId;
	}

	public String getSourceSystemHost() {
		return sourceSystemHost;
	}

	public void setSourceSystemHost(String sourceSystemHost) {
		this.sourceSystemHost = sourceSystemHost;
	}

	@Override
	public String toString() {
		return "EchosAgentRequest [sourceSystemId=" + sourceSystemId + ", sourceSystemHost=" + sourceSystemHost + "]";
	}
}
