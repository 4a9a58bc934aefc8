/*
 * Module task variant for "install". On success it records the deployed revision together with
 * INSTALLED; on failure it records ERROR_INSTALL and then updates the revision. It asks the base
 * class to create a missing install path and to allocate remote disk space.
 */
package com.melnenix.echos.server.core.service.task;

import com.melnenix.echos.server.api.domain.model.appliance.ModuleRuntimeState;

public class InstallModuleTaskProcessor extends ModuleTaskProcessor {

	@Override
	protected String getCommandType() {
		return "install";
	}

	@Override
	protected void onTaskSuccess() {
		updateModuleDeployedRevisionAndRuntimeStatus(ModuleRuntimeState.INSTALLED);
	}

	@Override
	protected ModuleRuntimeState getErrorState() {
		return ModuleRuntimeState.ERROR_INSTALL;
	}
	
	@Override
	public void onTaskFail() {
		// The base failure handling runs first, and only then is the revision written.
		super.onTaskFail();
		// reset the module's deployed revision after a failed install
		moduleService.updateModuleDeployedRevision(applianceId, applicationName, moduleName, configRevision);
	}
	
	@Override
	protected boolean generateModuleInstallPathIfMissing() {
		return true;
	}

	@Override
	protected boolean allocatesDiskSpaceOnRemoteHost() {
		return true;
	}
}
