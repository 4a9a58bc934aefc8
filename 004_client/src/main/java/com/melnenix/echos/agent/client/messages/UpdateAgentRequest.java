package com.melnenix.echos.agent.client.messages;

/**
 * Asks the agent to update itself with the agent installer found at the given path.
 */
public class UpdateAgentRequest extends EchosAgentRequest {

	/**
	 * URL of the agent installer.
	 */
	private String path;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	@Override
	public String toString() {
		return "UpdateAgentRequest [path=" + path + ", toString()=" + super.toString() + "]";
	}
}
