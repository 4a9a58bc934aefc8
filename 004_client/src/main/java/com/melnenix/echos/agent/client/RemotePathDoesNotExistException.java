/*
 * Unchecked exception that AgentClient throws when the agent reports a requested path as missing.
 * It keeps the path and the reply's source system id for callers and puts both in its message.
 */
package com.melnenix.echos.agent.client;

public class RemotePathDoesNotExistException extends RuntimeException {
	
	private static final long serialVersionUID = 8188607192224989255L;
	
	private String remotePath;
	private String remoteSystemDescription;
	
	public RemotePathDoesNotExistException(String remotePath, String remoteSystemDescription) {
		super("Remote path does not exist: '" + remotePath + "', remote system: " + remoteSystemDescription);
		this.remotePath = remotePath;
		this.remoteSystemDescription = remoteSystemDescription; 
	}

	public String getRemotePath() {
		return remotePath;
	}

	public String getRemoteSystemDescription() {
		return remoteSystemDescription;
	}

}
