/*
 * Request for querying an installed appliance's state. It carries the appliance, the node service
 * to use and several option flags, and has no behaviour of its own; as a Command it can be passed
 * to CommandProcessor.submit, and whoever handles it reads these values. All flags default to
 * false and the threshold to zero until they are set.
 */
package com.melnenix.echos.server.api.domain.service.command.type;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.server.api.domain.service.appliance.ApplianceNodeService;
import com.melnenix.echos.server.api.domain.service.command.Command;

/**
 * Command to get information about an installed instance.
 * 
 * 
 */
public class GetApplianceStateCmd extends Command {

	private Appliance appliance;
	private ApplianceNodeService applianceNodeService;
	private boolean skipNotInstalled = false;
	private boolean onlyCheckModulesInError = false;
	private boolean executeInParallel = false;
	/**
	 * A plain int, so it is zero unless set; no range is checked here.
	 */
	private int parallelExecutionThreshold;

	public Appliance getApppliance() {
		return appliance;
	}

	public void setAppliance(Appliance appliance) {
		this.appliance = appliance;
	}
	
	/**
	 * Reads the id and name from the appliance, so setAppliance must be called before printing.
	 */
	@Override
	public String toString() {
		return "GetApplianceStateCmd [apppliance={" + "applianceId: " + appliance.getApplianceId() + ", name:" + appliance.getName() + "]";
	}

	/**
	 * Carried on the command so that its handler uses this service instance.
	 */
	public void setApplianceNodeService(ApplianceNodeService applianceNodeService) {
		this.applianceNodeService = applianceNodeService;
	}

	public ApplianceNodeService getApplianceNodeService() {
		return applianceNodeService;
	}

	public void setSkipNotInstalled(boolean skipNotInstalled) {
		this.skipNotInstalled = skipNotInstalled;
	}

	public boolean isSkipNotInstalled() {
		return skipNotInstalled;
	}

	public void setOnlyCheckModulesInError(boolean onlyCheckModulesInError) {
		this.onlyCheckModulesInError = onlyCheckModulesInError;
	}

	public boolean isOnlyCheckModulesInError() {
		return onlyCheckModulesInError;
	}

	public void setExecuteInParallel(boolean executeInParallel) {
		this.executeInParallel = executeInParallel;
	}

	public boolean isExecuteInParallel() {
		return executeInParallel;
	}

	public void setParallelExecutionThreshold(int parallelExecutionThreshold) {
		this.parallelExecutionThreshold = parallelExecutionThreshold;
	}

	public int getParallelExecutionThreshold() {
		return parallelExecutionThreshold;
	}

}
