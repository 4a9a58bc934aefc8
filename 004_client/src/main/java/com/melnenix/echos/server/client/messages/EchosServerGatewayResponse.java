package com.melnenix.echos.server.client.messages;

import java.util.Date;

/**
 * Base class of the responses of the EchOS server's gateway. A response is successful unless the
 * gateway marks it as an error.
 */
public class EchosServerGatewayResponse {

	private String requestId;

	private String responseStatus = "SUCCESS";

	private String responseStatusMessage;

	private Date responseTimestamp;

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public String getResponseStatus() {
		return responseStatus;
	}

	public void setResponseStatus(String responseStatus) {
		this.responseStatus = responseStatus;
	}

	public String getResponseStatusMessage() {
		return responseStatusMessage;
	}

	public void setResponseStatusMessage(String responseStatusMessage) {
		this.responseStatusMessage = responseStatusMessage;
	}

	public Date getResponseTimestamp() {
		return responseTimestamp;
	}

	public void setResponseTimestamp(Date responseTimestamp) {
		this.responseTimestamp = responseTimestamp;
	}

	public boolean isErrorResponse() {
		return !"SUCCESS".equals(responseStatus);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [requestId=" + requestId + ", responseStatus=" + responseStatus
		        + ", responseStatusMessage=" + responseStatusMessage + ", responseTimestamp=" + responseTimestamp + "]";
	}
}
