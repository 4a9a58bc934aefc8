/*
 * Module task variant that sends the "enable" command, records INSTALLED on success and
 * ERROR_ENABLE on failure, and reserves no disk space on the remote host.
 */
package com.melnenix.echos.server.core.service.task;

import com.melnenix.echos.server.api.domain.model.appliance.ModuleRuntimeState;

public class EnableModuleTaskProcessor extends ModuleTaskProcessor {

	@Override
	protected String getCommandType() {
		return "enable";
	}

	@Override
	protected void onTaskSuccess() {
		updateModuleRuntimeStatus(ModuleRuntimeState.INSTALLED);
	}

	@Override
	protected ModuleRuntimeState getErrorState() {
		return ModuleRuntimeState.ERROR_ENABLE;
	}

	@Override
	protected boolean allocatesDiskSpaceOnRemoteHost() {
		return false;
	}
}
