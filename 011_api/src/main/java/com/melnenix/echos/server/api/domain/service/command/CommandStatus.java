/*
 * Command states; isComplete is true for FAILED, SUCCESS and CANCELLED only.
 */
package com.melnenix.echos.server.api.domain.service.command;

public enum CommandStatus {
	WAITING, RUNNING, FAILED, SUCCESS, CANCELLED;
	
	public boolean isComplete() {
		return this.equals(FAILED) ||
			   this.equals(SUCCESS) ||
			   this.equals(CANCELLED);
	}
}
