/*
 * Checks disk space across an appliance by running a HostDiskSpaceValidator for each host
 * assignment that has modules. It returns the first host's shortfall message, or null when every
 * host fits. The runtime state map is passed on unchanged, so each host check can discount space
 * already taken by modules whose install has started.
 */
package com.melnenix.echos.server.domain.service.validator;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.HostAssignment;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.HostBinding;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Module;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.ValidationMessage;
import com.melnenix.echos.server.api.domain.model.appliance.ModuleStateMap;
import com.melnenix.echos.server.domain.service.host.RemoteHostProxy;
import com.melnenix.echos.server.domain.service.host.RemoteHostProxyProvider;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplianceDiskSpaceValidator {
	private static final Logger logger = LoggerFactory.getLogger(ApplianceDiskSpaceValidator.class);

	private RemoteHostProxyProvider hostProxyProvider;
	private Appliance appliance;
	private ModuleStateMap moduleNameToRuntimeStateMap;
 
	public ApplianceDiskSpaceValidator(RemoteHostProxyProvider hostProxyProvider, Appliance appliance, ModuleStateMap moduleNameToRuntimeStateMap) {
		this.hostProxyProvider = hostProxyProvider;
		this.appliance = appliance;
		this.moduleNameToRuntimeStateMap = moduleNameToRuntimeStateMap;
	 }

	public ValidationMessage run() {
		for (HostAssignment ha : appliance.getHostAssignments()) {
			List<Module> hostModules = ha.getModulesForHost();
			// Hosts with no assigned modules need no space, so no proxy is obtained and they are
			// not contacted.
			if (hostModules.size() == 0) {
				continue;
			}
			// The binding supplies the hostname, IP address and port used to get this host's proxy
			// from the provider.
			HostBinding hb = ha.findHostBinding();
			RemoteHostProxy hostProxy = getRemoteHostProxy(hb.getHostname(), hb.getIpAddress(), hb.getPort());
			HostDiskSpaceValidator hDiskSpaceValidator = new HostDiskSpaceValidator(hostProxy, hostModules, moduleNameToRuntimeStateMap);
			
			ValidationMessage vMsg = hDiskSpaceValidator.run();
			// Stops at the first host that lacks space, so later hosts are not checked.
			if (vMsg != null) {
				return vMsg;
			}
		}
		return null;
	}

	private RemoteHostProxy getRemoteHostProxy(String hostname, String ipAddress, String port) {
		return this.hostProxyProvider.getRemoteHostProxy(hostname, ipAddress, port);
	}

}
