/*
 * Carries an appliance, a node service and one flag for rolling back an appliance install; it
 * performs nothing itself.
 */
package com.melnenix.echos.server.api.domain.service.command.type;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.server.api.domain.service.appliance.ApplianceNodeService;
import com.melnenix.echos.server.api.domain.service.command.Command;

/**
 * Command to rollback the install of an appliance.
 * 
 * 
 */
public class RollbackInstallCmd extends Command {

	private Appliance appliance;

	private ApplianceNodeService applianceNodeService;
	/**
	 * Defaults to false; it is set through setRollbackOnlyFailed and read through
	 * isRollbackOnlyFailed.
	 */
	private boolean onlyFailed = false;

	public Appliance getApppliance() {
		return appliance;
	}

	public void setAppliance(Appliance appliance) {
		this.appliance = appliance;
	}
	
	/**
	 * Dereferences the appliance, so setAppliance is needed first; the output begins with
	 * UninstallApplianceCmd, so search logs for that text.
	 */
	@Override
	public String toString() {
		return "UninstallApplianceCmd [apppliance={" + "applianceId: " + appliance.getApplianceId() + ", name:" + appliance.getName() + "]";
	}

	public void setApplianceNodeService(ApplianceNodeService applianceNodeService) {
		this.applianceNodeService = applianceNodeService;
	}

	public ApplianceNodeService getApplianceNodeService() {
		return applianceNodeService;
	}

	public void setRollbackOnlyFailed(boolean failedOnly) {
	    this.onlyFailed = failedOnly;
	}
	
	public boolean isRollbackOnlyFailed() {
	    return onlyFailed;
	}

}
