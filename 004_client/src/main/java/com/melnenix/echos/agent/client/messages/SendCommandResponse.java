package com.melnenix.echos.agent.client.messages;

/**
 * Response to a SendCommand.
 */
public class SendCommandResponse extends EchosAgentResponse {

	private String commandId;

	private String command;

	private String applicationName;

	private String moduleName;

	public String getCommandId() {
		return commandId;
	}

	public void setCommandId(String commandId) {
		this.commandId = commandId;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public String getModuleName() {
		return moduleName;
	}

	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

	@Override
	public String toString() {
		return "SendCommandResponse [commandId=" + commandId + ", command=" + command + ", applicationName="
		        + applicationName + ", moduleName=" + moduleName + ", toString()=" + super.toString() + "]";
	}
}
