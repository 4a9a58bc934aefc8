package com.melnenix.echos.server.api.domain.service.command;

/**
 * 
 * Base class for all commands. 
 * 
 * 
 */
public abstract class Command { 
	
	// This class doesn't provide any functionality, it is only used to 
	// describe and constrain commands.
	
	protected Command() {}
}
