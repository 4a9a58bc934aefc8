/*
 * Routes CommandService calls to one of three stub processors. submit picks the processor by the
 * command's runtime type and records which processor issued the returned key, so that cancel,
 * getState and waitFor reach the same one. A key must therefore come from submit on this same
 * instance before any other call uses it; for install keys, cancel and waitFor then throw
 * UnsupportedOperationException.
 */
package com.melnenix.echos.server.stub.domain.service.command;

import com.melnenix.echos.server.api.domain.service.command.Command;
import com.melnenix.echos.server.api.domain.service.command.CommandKey;
import com.melnenix.echos.server.api.domain.service.command.CommandResult;
import com.melnenix.echos.server.api.domain.service.command.CommandService;
import com.melnenix.echos.server.api.domain.service.command.type.InstallApplianceCmd;
import com.melnenix.echos.server.api.domain.service.command.type.RollbackInstallCmd;
import com.melnenix.echos.server.api.domain.service.command.type.ValidateHostsCmd;

import java.util.HashMap;
import java.util.Map;

import org.springframework.util.Assert;

public class CommandServiceStubImpl implements CommandService {

	private ValidateHostCmdProcessor hostValidationCmdProcessor = new ValidateHostCmdProcessor();
	private InstallApplianceCmdProcessor installApplianceCmdProcessor = new InstallApplianceCmdProcessor();
	private RollbackInstallCmdProcessor uninstallApplianceCmdProcessor = new RollbackInstallCmdProcessor();

	/**
	 * Filled only by submit, and entries are never removed. Lookups depend on CommandKey equality,
	 * and the map grows with every submitted command.
	 */
	private Map<CommandKey, CommandService> serviceMap = new HashMap<CommandKey, CommandService>();

	private CommandService getService(Command cmd) {
		if (cmd instanceof ValidateHostsCmd) {
			return hostValidationCmdProcessor;
		} else if (cmd instanceof InstallApplianceCmd) {
			return installApplianceCmdProcessor;
		} else if (cmd instanceof RollbackInstallCmd) {
			return uninstallApplianceCmdProcessor;
		} else {
			// Any other command type fails here, before a processor sees it or a key is recorded.
			throw new RuntimeException("Unsupported command type: "+cmd.getClass());
		}
	}

	private CommandService getService(CommandKey key) {
		CommandService service=serviceMap.get(key);
		// A key that was never submitted through this instance fails with IllegalArgumentException
		// from Spring's Assert.
		Assert.notNull(service);
		return service;
	}


	@Override
	public CommandKey submit(Command cmd) {
		CommandService service = getService(cmd);
		CommandKey key=service.submit(cmd);
		serviceMap.put(key, service);
		return key;
	}

	@Override
	public void cancel(CommandKey cmdKey) {
		getService(cmdKey).cancel(cmdKey);
	}

	@Override
	public CommandResult getState(CommandKey cmdKey) {
		return getService(cmdKey).getState(cmdKey);
	}

	@Override
	public CommandResult waitFor(CommandKey cmdKey, long timeout) {
		return getService(cmdKey).waitFor(cmdKey, timeout);
	}

}
