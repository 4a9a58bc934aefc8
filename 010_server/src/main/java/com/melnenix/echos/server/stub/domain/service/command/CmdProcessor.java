/*
 * Runnable command worker that CmdServer can stop and poll during shutdown.
 */
package com.melnenix.echos.server.stub.domain.service.command;

public interface CmdProcessor extends Runnable{

	boolean isBAckgroundProcessingAllowed();

	boolean isRunning();

	void stop();

}
