/*
 * Runs submitted commands through freshly built processors and keeps each processor under the key
 * it returns, so later cancel, getState and waitFor calls reach the same instance. Stored
 * processors are purged once older than MAX_CMD_AGE, but only when a lookup happens; submit never
 * purges.
 */
package com.melnenix.echos.server.domain.service.command;

import com.melnenix.echos.server.api.domain.service.command.Command;
import com.melnenix.echos.server.api.domain.service.command.CommandKey;
import com.melnenix.echos.server.api.domain.service.command.CommandProcessor;
import com.melnenix.echos.server.api.domain.service.command.CommandResult;
import com.melnenix.echos.server.api.domain.service.command.CommandService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

public class CommandServiceImpl implements CommandService {

	private static final Logger logger = LoggerFactory.getLogger(CommandServiceImpl.class);
	
	private CmdProcessorFactory procFactory = new CmdProcessorFactory();
	
	private Map<CommandKey, CommandProcessor> pMap = new ConcurrentHashMap<CommandKey, CommandProcessor>();
	
	private long ONE_MINUTE = 60 * 1000;
	private long ONE_HOUR = 60 * ONE_MINUTE;
	private long TWENTY_FOUR_HOURS = 24 * ONE_HOUR;
	
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, compared against each processor's creation time.
	 */
	private long MAX_CMD_AGE = TWENTY_FOUR_HOURS;
	
	private CommandProcessor getProcessor(CommandKey key){
		final CommandProcessor service = pMap.get(key);
		// An unknown or already evicted key fails here with IllegalArgumentException from Spring's
		// Assert.
		Assert.notNull(service);
		
		// The purge runs after the lookup, so a processor just past its age limit is still
		// returned this once and then dropped.
		removeOldCommands();
		
		return service;
	}
	
	/**
	 * 
	 * Remove any command processors that are older than MAX_CMD_AGE.
	 */
	private void removeOldCommands() {
		// Keys are gathered first and removed afterwards; iteration over the ConcurrentHashMap is
		// weakly consistent, so puts made during the scan may or may not be seen.
		List<CommandKey> toRemove = new ArrayList<CommandKey>();
		
		for (Map.Entry<CommandKey, CommandProcessor> e : pMap.entrySet()) {
			CommandProcessor cmd = e.getValue();
			long cmdCreated = cmd.getCreated().getTime();
			long now = System.currentTimeMillis();
			long cmdAge = now - cmdCreated;
			// Strictly greater: a processor exactly 24 hours old stays.
			if (cmdAge > MAX_CMD_AGE) {
				toRemove.add(e.getKey());
			}
		}
		
		logger.debug("number of command processors in map: " + pMap.size() + ", number of command processors that will be removed: " + toRemove.size());
		
		for (CommandKey k : toRemove) {
			pMap.remove(k);
			logger.debug("removing old command processor with key: " + k.getId());
		}
	}
	
	public CommandKey submit(Command cmd){
		try {
			logger.debug("Command: " + cmd.toString());
			CommandProcessor p = procFactory.newProcessor(cmd);
			// The processor is stored only after its submit returns; if submit throws, nothing is
			// stored and the error is logged and rethrown wrapped in RuntimeException.
			CommandKey key = p.submit(cmd);
			pMap.put(key, p);
			return key;
		} catch (Exception e) {
			logger.error("unexpected error when submitting command " + cmd, e);
			throw new RuntimeException("unexpected error when submitting command " + cmd, e);
		}
	}

	public void cancel(CommandKey cmdKey){
		getProcessor(cmdKey).cancel(cmdKey);
	}

	public CommandResult getState(CommandKey cmdKey){
		CommandResult r = getProcessor(cmdKey).getState(cmdKey);
		logger.debug("Command result: " + r);
		return r;
	}

	public CommandResult waitFor(CommandKey cmdKey, long timeout){
		return getProcessor(cmdKey).waitFor(cmdKey, timeout);
	}
	
}
