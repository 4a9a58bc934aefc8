/*
 * Compares the free disk space a host reports for applications with the extra space its assigned
 * modules still need. It returns an error message when the need is larger, and null otherwise. The
 * need is the configured disk space of all assigned modules minus the space of modules whose
 * runtime state shows an install has started, since those are counted as already on disk.
 */
package com.melnenix.echos.server.domain.service.validator;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Module;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.ValidationMessage;
import com.melnenix.echos.server.api.domain.model.appliance.ModuleRuntimeState;
import com.melnenix.echos.server.api.domain.model.appliance.ModuleStateMap;
import com.melnenix.echos.server.domain.service.host.RemoteHostProxy;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostDiskSpaceValidator extends HostValidator {
	private static final Logger logger = LoggerFactory.getLogger(HostDiskSpaceValidator.class);

	private RemoteHostProxy hostProxy;

	private List<Module> modulesAssignedToHost;

	private ModuleStateMap moduleNameToRuntimeStateMap;

	public HostDiskSpaceValidator(RemoteHostProxy hostProxy, List<Module> modulesAssignedToHost,
			ModuleStateMap moduleNameToRuntimeStateMap) {
		this.hostProxy = hostProxy;
		this.modulesAssignedToHost = modulesAssignedToHost;
		this.moduleNameToRuntimeStateMap = moduleNameToRuntimeStateMap;
	}

	@Override
	public ValidationMessage run() {
		ValidationMessage vMsg = null;
		long availableDiskSpaceInMB = this.hostProxy.getDiskSpaceAvailableForAppInMB();
		long requiredDiskSpaceMB = calcuateRequiredDiskSpaceMB();
		// Equal values pass: with modules configured at 500 and 300 MB and the 300 MB one
		// installed, 200 MB is needed, so 200 MB free passes and 199 MB fails.
		if (requiredDiskSpaceMB > availableDiskSpaceInMB) {
			vMsg = createNotEnoughDiskSpaceValidationMessage(availableDiskSpaceInMB, requiredDiskSpaceMB);
		}
		return vMsg;
	}

	// the 'required' disk space represents the disk space required over
	// and above all currently assigned disk space on existing modules
	private long calcuateRequiredDiskSpaceMB() {
		long totalConfiguredMB = calculateTotalConfiguredDiskSpaceMB();
		long allocatedMB = calculateAllocatedDiskSpaceMB();
		return totalConfiguredMB - allocatedMB;
	}

	private long calculateTotalConfiguredDiskSpaceMB() {
		return HostRequirementUtils.calculateTotalConfiguredDiskSpaceMB(this.modulesAssignedToHost);
	}

	private long calculateAllocatedDiskSpaceMB() {
		long totalAllocatedMB = 0;

		 
		for (Module m : this.modulesAssignedToHost) {
			 
			// A module counts only if its runtime state is something other than NOTINSTALLED or
			// UNDEFINED; its full configured size is then subtracted.
			if (isDiskSpaceAlreadyAllocated(m)) {
			  
				totalAllocatedMB += m.getDiskSpaceMB().intValue();
			}
		}

		return totalAllocatedMB;
	}

	private boolean isDiskSpaceAlreadyAllocated(Module m) {
		// Without a state map no module counts as allocated, so the whole configured total is
		// required.
		if (this.moduleNameToRuntimeStateMap == null) {
			return false;
		}

		// Looked up by module name; a module missing from the map is treated as not yet using
		// disk.
		ModuleRuntimeState state = this.moduleNameToRuntimeStateMap.get(m.getName());
		if (state == null) {
			return false;
		}

		// if any sort of install has started it counts as using disk space
		if (ModuleRuntimeState.NOTINSTALLED.equals(state) || ModuleRuntimeState.UNDEFINED.equals(state)) {
			return false;
		}
		return true;
	}

	private ValidationMessage createNotEnoughDiskSpaceValidationMessage(long availableDiskSpaceInMB,
			long configuredDiskSpaceInMB) {

		String msg = createNotEnoughDiskSpaceMessage(this.hostProxy.getHostname(), this.hostProxy.getIpAddress(),
				this.hostProxy.getPort(), availableDiskSpaceInMB, configuredDiskSpaceInMB);
		return createValidationMessage(msg);

	}

	private String createNotEnoughDiskSpaceMessage(String hostname, String ipAddress, String port,
			long availableDiskSpaceInMB, long configuredDiskSpaceInMB) {
		// The shortfall figure shown is the net amount from calcuateRequiredDiskSpaceMB, hence the
		// "Configured but not allocated" label.
		return getHostSummaryForMessage(hostname, ipAddress, port) + "doesn't have enough free disk space. "
				+ "Disk space available for installations: " + availableDiskSpaceInMB + "MB" + "; Configured but not allocated disk space: "
				+ configuredDiskSpaceInMB + "MB";
	}

	@Override
	public String getName() {

		return HostDiskSpaceValidator.class.getSimpleName();
	}

}
