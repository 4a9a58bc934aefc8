package com.melnenix.echos.agent.processor;

import com.melnenix.echos.agent.client.messages.GetCommandStatus;
import com.melnenix.echos.agent.utils.TaskFilesProvider;
import com.melnenix.echos.agent.utils.TaskOutputEvaluator;

/**
 * Command to retrieve the status of a task executed by this agent. 
 */
public class GetCommandStatusProcessor extends BaseCommandProcessor {
	
	/*
	 * cmd created by the protocol 
	 */
	private GetCommandStatus cmd;

	/**
	 * Set the request for the command status
	 * 
	 * @param cmd
	 */
	public void setCommand(GetCommandStatus cmd) {
		this.cmd = cmd;
	}


	/**
	 * Locate the directory where the command files are located, and look into 
	 * log/stdout,stderr and process exit code file to interpret the status.
	 * 
	 */
	public String run() throws Exception{
	 	 
		 // setCommand must be called before run, since cmd is read here without a null check.
		 String taskDirPath = getTaskDirPath(cmd.getCommandId());
		 TaskFilesProvider taskFilesProvider = new TaskFilesProvider(taskDirPath);
		 // All four task files are handed to the evaluator before evaluateTaskStatus runs; its
		 // status string is returned unchanged.
		 TaskOutputEvaluator tOutEval = new TaskOutputEvaluator();
		 tOutEval.setDownloadLogFile(taskFilesProvider.getDownloadLogFile());
		 tOutEval.setStderrFile(taskFilesProvider.getStderrFile());
		 tOutEval.setStdoutFile(taskFilesProvider.getStdoutFile());
		 tOutEval.setProcessExitCodeFile(taskFilesProvider.getExitCodeFile());
		 
		 return tOutEval.evaluateTaskStatus();
		 
 
	}

}
