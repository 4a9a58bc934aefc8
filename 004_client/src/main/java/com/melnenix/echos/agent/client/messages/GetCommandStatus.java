package com.melnenix.echos.agent.client.messages;

/**
 * Get the status of a command sent earlier to the agent.
 */
public class GetCommandStatus extends EchosAgentRequest {

	/**
	 * Id of the command whose status is requested.
	 */
	private String commandId;

	public String getCommandId() {
		return commandId;
	}

	public void setCommandId(String commandId) {
		this.commandId = commandId;
	}

	@Override
	public String toString() {
		return "GetCommandStatus [commandId=" + commandId + ", toString()=" + super.toString() + "]";
	}
}
