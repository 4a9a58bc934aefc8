/*
 * Carries the agent's answer about an earlier command: the queried command id and a status string,
 * next to the response status, message and timestamp inherited from EchosAgentResponse. The four
 * is-methods turn that string into booleans by exact, case-sensitive match.
 */
package com.melnenix.echos.agent.client.messages;

/**
 * General Response object
 * 
 */
public class GetCommandStatusResponse extends EchosAgentResponse {
	// This is the original commandId we were asked to check the status for.
	private String commandId;
	private String commandStatus;

	public String getCommandId() {
		return commandId;
	}

	public void setCommandId(String requestId) {
		this.commandId = requestId;
	}

	public String getCommandStatus() {
		return commandStatus;
	}

	public void setCommandStatus(String requestStatus) {
		this.commandStatus = requestStatus;
	}

	/**
	 * Calling equals on the literal keeps each check false instead of throwing when no status is
	 * set, and a value like "Running" makes all four checks false.
	 */
	public boolean isCommandStatusRunning() {
		return "running".equals(this.commandStatus);
	}

	public boolean isCommandStatusFailed() {
		return "failed".equals(this.commandStatus);
	}

	public boolean isCommandStatusSuccessful() {
		return "success".equals(this.commandStatus);
	}

	public boolean isCommandStatusUnknown() {
		return "unknown".equals(this.commandStatus);
	}

	@Override
	public String toString() {
		return "GetCommandStatusResponse [commandId=" + commandId + ", commandStatus=" + commandStatus + ", getResponseStatus()="
		        + getResponseStatus() + ", getResponseStatusMessage()=" + getResponseStatusMessage()
		        + ", getResponseTimestamp()=" + getResponseTimestamp() + "]";
	}

}
