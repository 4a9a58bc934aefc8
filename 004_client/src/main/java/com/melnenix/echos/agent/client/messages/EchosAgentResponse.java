package com.melnenix.echos.agent.client.messages;

import java.util.Date;

/**
 * Base class of the responses returned by the EchOS Agent. A response is successful unless a
 * processor marks it as an error.
 */
public class EchosAgentResponse {

	/**
	 * Id of the system that sent the response.
	 */
	private String sourceSystemId;

	private String responseStatus = "SUCCESS";

	private String responseStatusMessage;

	private Date responseTimestamp = new Date();

	private ResponseErrorCode errorCode = ResponseErrorCode.NONE;

	public String getSourceSystemId() {
		return sourceSystemId;
	}

	public void setSourceSystemId(String sourceSystemId) {
		this.sourceSystemId = sourceSystemId;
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

	public ResponseErrorCode getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(ResponseErrorCode errorCode) {
		this.errorCode = errorCode;
	}

	public boolean isSuccessResponse() {
		return "SUCCESS".equals(responseStatus);
	}

	public boolean isErrorResponse() {
		return !isSuccessResponse();
	}

	@Override
	public String toString() {
		return "EchosAgentResponse [sourceSystemId=" + sourceSystemId + ", responseStatus=" + responseStatus
		        + ", responseStatusMessage=" + responseStatusMessage + ", responseTimestamp=" + responseTimestamp
		        + ", errorCode=" + errorCode + "]";
	}
}
