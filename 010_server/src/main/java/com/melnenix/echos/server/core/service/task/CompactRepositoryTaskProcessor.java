/*
 * Asks the agent on one host to compact its repository. init reads ipAddress and port from the
 * task properties and builds a remote host proxy. run checks that the agent is running, starts
 * compaction and turns the outcome into an ExecutionResult with no next run time.
 */
package com.melnenix.echos.server.core.service.task;

import com.melnenix.echos.server.api.core.service.task.ExecutionResult;
import com.melnenix.echos.server.api.core.service.task.Result;
import com.melnenix.echos.server.api.core.service.task.TaskProperties;
import com.melnenix.echos.server.domain.service.host.RemoteHostProxy;
import com.melnenix.echos.server.domain.service.host.RemoteHostProxyProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompactRepositoryTaskProcessor extends BaseTaskProcessor {

	private static final Logger logger = LoggerFactory.getLogger(CompactRepositoryTaskProcessor.class);
	private String ipAddress;
	private String port;
	private RemoteHostProxy remoteHostProxy;

	@Override
	public void init() {
		TaskProperties props = task.getTaskProperties();
		this.ipAddress = props.getString("ipAddress");
		this.port = props.getString("port") ;
		RemoteHostProxyProvider hostProxyProvider = new RemoteHostProxyProvider(this.getAgentServiceProvider());
		this.remoteHostProxy = hostProxyProvider.getRemoteHostProxy(null, ipAddress, port);
	}

	@Override
	public void onTaskFail() {
		
	}

	@Override
	public ExecutionResult run() {
		ExecutionResult eR = null;
		logger.info("executing repository compaction task for IP: "+this.ipAddress);
		try {
			if (!remoteHostProxy.isAgentRunning()) {
				throw new RuntimeException("Agent is not running.");
			}
			remoteHostProxy.compactRepository();
		} catch (Throwable t) {
			logger.error("task failed: ipAddress="+this.ipAddress, t);
			eR = this.getErrorResult(t);
			onTaskFail();
		}
		// eR is still null only when no exception occurred.
		if(eR==null) {
			eR = this.getSuccessResult();
		}
		return eR;
	}

	private ExecutionResult getSuccessResult() {
		ExecutionResult eR = new ExecutionResult();
		eR.setNextRunAt(null);
		eR.setErrorMessage(null);
		// Success only means the compaction call returned; the progress text reports the
		// compaction as scheduled on the host.
		eR.setTaskProgressState("scheduled compaction of agent repository, host="+this.ipAddress);
		eR.setResult(Result.SUCCESS);
		return eR;
	}

	private ExecutionResult getErrorResult(Throwable t) {
		ExecutionResult eR = new ExecutionResult();
		eR.setNextRunAt(null);
		eR.setTaskProgressState("Failed to compact repository");
		eR.setErrorMessage(t.toString());
		eR.setResult(Result.ERROR);
		return eR;
	}
}
