/*
 * Module task variant that sends the "disable" command, records DISABLED on success and
 * ERROR_DISABLE on failure, and reserves no disk space on the remote host.
 */
package com.melnenix.echos.server.core.service.task;

import com.melnenix.echos.server.api.domain.model.appliance.ModuleRuntimeState;

public class DisableModuleTaskProcessor extends ModuleTaskProcessor {

	@Override
	protected String getCommandType() {
		return "disable";
	}

	@Override
	protected void onTaskSuccess() {
		updateModuleRuntimeStatus(ModuleRuntimeState.DISABLED);
	}

	@Override
	protected ModuleRuntimeState getErrorState() {
		return ModuleRuntimeState.ERROR_DISABLE;
	}

	@Override
	protected boolean allocatesDiskSpaceOnRemoteHost() {
		return false;
	}
}
