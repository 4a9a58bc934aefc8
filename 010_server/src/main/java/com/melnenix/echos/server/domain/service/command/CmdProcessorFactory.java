/*
 * Chooses and instantiates the processor class for a command. The constructor fills a fixed table
 * from command class to processor class, and newProcessor builds a fresh processor by reflection
 * on every call, so no processor is shared between submissions.
 */
package com.melnenix.echos.server.domain.service.command;

import com.melnenix.echos.server.api.domain.service.command.Command;
import com.melnenix.echos.server.api.domain.service.command.CommandProcessor;
import com.melnenix.echos.server.api.domain.service.command.type.CheckForNewInstallablePackagesCmd;
import com.melnenix.echos.server.api.domain.service.command.type.CompactLocalRepositoryCmd;
import com.melnenix.echos.server.api.domain.service.command.type.GetApplianceStateCmd;
import com.melnenix.echos.server.api.domain.service.command.type.GetModuleStateCmd;
import com.melnenix.echos.server.api.domain.service.command.type.InstallApplianceCmd;
import com.melnenix.echos.server.api.domain.service.command.type.ProvisionHostsCmd;
import com.melnenix.echos.server.api.domain.service.command.type.RollbackInstallCmd;
import com.melnenix.echos.server.api.domain.service.command.type.StartModulesCmd;
import com.melnenix.echos.server.api.domain.service.command.type.StopModulesCmd;
import com.melnenix.echos.server.api.domain.service.command.type.ValidateHostsCmd;

import java.util.HashMap;
import java.util.Map;

import org.springframework.util.Assert;

class CmdProcessorFactory {
	
	/**
	 * Keys are exact command classes; a subclass of a registered command finds no entry.
	 */
	private final Map<Class<? extends Command>, Class<? extends CommandProcessor>> map = new HashMap<Class<? extends Command>, Class<? extends CommandProcessor>>();
	
	CmdProcessorFactory() {
		map.put(ValidateHostsCmd.class, ValidateHostsCmdProcessor.class);
		map.put(ProvisionHostsCmd.class, ProvisionHostsCmdProcessor.class);
        map.put(InstallApplianceCmd.class, InstallApplianceCmdProcessor.class);
        map.put(RollbackInstallCmd.class, RollbackInstallCmdProcessor.class);
        map.put(CheckForNewInstallablePackagesCmd.class, CheckForNewInstallablePackagesCmdProcessor.class);
        map.put(GetApplianceStateCmd.class, GetApplianceStateCmdProcessor.class);
        map.put(GetModuleStateCmd.class, GetModuleStateCmdProcessor.class);
        map.put(StopModulesCmd.class, StopModulesCmdProcessor.class);
        map.put(StartModulesCmd.class, StartModulesCmdProcessor.class);
        map.put(CompactLocalRepositoryCmd.class, CompactLocalRepositoryCmdProcessor.class);
	}

	public CommandProcessor newProcessor(Command cmd){
		// Spring's Assert rejects a null command with IllegalArgumentException before the lookup
		// dereferences it.
		Assert.notNull(cmd);
		// Lookup uses the runtime class, so an unregistered type is reported as unsupported rather
		// than falling back to a default processor.
		Class<? extends CommandProcessor> pClass = map.get(cmd.getClass());
		if (pClass == null) {
			throw new RuntimeException("Unsupported command type: " + cmd.getClass());
		}
		
		CommandProcessor p = null;
		
		try {
			// Needs an accessible no-argument constructor; instances come from reflection, not the
			// Spring container, and the shown processors carry @Configurable, the Spring
			// annotation for injecting dependencies into objects created this way. Any reflection
			// failure is wrapped with both class names.
			p =  pClass.newInstance();
		} catch (Exception e) {
			throw new RuntimeException("Failed to create processor for command: " + cmd.getClass() + " from class: " + pClass.getName(), e);
		}
		return p;
	}
	
}
