package com.melnenix.echos.server.client.messages;

/**
 * Base class of the requests sent to the EchOS server's gateway.
 */
public class EchosServerGatewayRequest {

	private String requestId;

	/**
	 * Id of the system (agent) that sent the request.
	 */
	private String sourceSystemId;

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public String getSourceSystemId() {
		return sourceSystemId;
	}

	public void setSourceSystemId(String sourceSystemId) {
		this.sourceSystemId = sourceSystemId;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [requestId=" + requestId + ", sourceSystemId=" + sourceSystemId + "]";
	}
}
