package com.melnenix.echos.server.api.domain.service.command;

/**
 * 
 * Processor capable of starting and monitoring asynchronous command
 * processing.
 * 
 * 
 */
public interface CommandService  {

	/**
	 * Submit a command for processing.
	 * 
	 * @param command the command request
	 * @return a key for retrieving the status of the command
	 */
	public CommandKey submit(Command command);
	
	/**
	 * Cancel an asynchronous request for processing.
	 * 
	 * @param key which the command to cancel
	 */
	public void cancel(CommandKey key);
	
	/**
	 * Return the state of the process related to the key.
	 * 
	 * @param key which command to query
	 * @return the state for the command
	 */
	public CommandResult getState(CommandKey key);
	
	/**
	 * Wait for a command to complete.
	 * 
	 * @param key which the command to wait on
	 * @param maxWaitSecs maximum number of seconds to wait for the command 
	 * 	to complete
	 */
	public CommandResult waitFor(CommandKey key, long maxWaitSecs);
	
}
