/*
 * Pairs one appliance with one host configuration and works on the modules of that appliance whose
 * module configuration targets that host configuration, matched by name. Each query rebuilds the
 * module list from the appliance, so there is no cached state and changes to modules show up on
 * the next call. The read methods merge per-module host bindings and credentials into one value
 * and throw when modules disagree. The assign methods write a value to every module of the host,
 * with a separate copy() result per module.
 */
package com.melnenix.echos.apptemplatesdk.api.applianceconfig.data;

import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.HostConfiguration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.springframework.util.Assert;

/**
 * This class wraps a Host Configuration and provides facilities for managing the assignment of
 * its modules to hosts and IP addresses.
 */
public class HostAssignment {

	private Appliance appliance;
	private HostConfiguration hostConfiguration;
	
	public HostAssignment(Appliance a, HostConfiguration hc) {
		Assert.notNull(a);
		Assert.notNull(hc);
		this.appliance = a;
		this.hostConfiguration = hc;
	}
	
	public boolean hasHostConfiguration(HostConfiguration hc) {
		// Matches by host configuration name rather than identity, so two distinct objects with
		// the same name count as the same host.
		return this.hostConfiguration.getHostConfigurationName().equals(hc.getHostConfigurationName());
	}

	public List<Application> getApplicationsForHost() {
		List<Module> modulesForHost = this.getModulesForHost();
		List<Application> applicationsForHost = getModuleApplications(modulesForHost);
		return applicationsForHost;
	}

	public List<Module> getModulesForHost() {
		List<Module> modulesConfiguredForHost = new ArrayList<Module>();
		
		for(Module m : this.appliance.getAllModules()) {
			HostConfiguration hc = m.findHostConfigurationForModule();
			// Module.findHostConfigurationForModule throws when the module's target host
			// configuration is missing, so this scan throws too instead of skipping that module.
			if(hc.getHostConfigurationName().equals(this.hostConfiguration.getHostConfigurationName())) {
				modulesConfiguredForHost.add(m);
			}
		}
		
		return modulesConfiguredForHost;
	}

	public List<Module> findModulesWithoutHostBinding() {
		List<Module> unassignedModules = new ArrayList<Module>();
		for(Module m : this.getModulesForHost()) {
			// A null binding is what marks a module as not yet assigned to a host.
			if(m.getHostBinding() == null) {
				unassignedModules.add(m);
			}
		}
		return unassignedModules;
	}

	public String getAssignedIpAddress() {
		HostBinding hb = findHostBinding();
		return (hb != null ? hb.getIpAddress() : null);
	}

	/**
	 * The first module's credentials are taken even when null, and a later module then fills the
	 * gap. After that, null credentials are ignored and differing ones throw. Example: modules
	 * A(null), B(c1), C(c1) give c1, while C(c2) throws.
	 */
	public HostCredentials getHostCredentials() {
		List<Module> modules = this.getModulesForHost();
		HostCredentials credentials = null;
		for(Module m : modules) {
			if(credentials == null) {
				credentials = m.getHostCredentials();
			} else if(m.getHostCredentials() != null && !credentials.equals(m.getHostCredentials())) {
				throw new RuntimeException("Conflicting credentials detected.");
			}
		}
		return credentials;
	}

	public HostBinding findHostBinding() {
		List<Module> modules = this.getModulesForHost();
		// A host with no modules has no binding, so this returns null.
		if(modules == null || modules.size() == 0) {
			return null;
		}
		// The set removes bindings that are equal, so modules sharing one binding pass. Modules
		// without a binding are ignored, and the method returns the last non-null binding seen.
		HashSet<HostBinding> set = new HashSet<HostBinding>();
		HostBinding hostBinding = null;
		for(Module m : modules) {
			HostBinding hb = m.getHostBinding();
			if(hb != null) {
				hostBinding = hb;
				set.add(hb);
			}
		}
		if(set.size() > 1) {
			throw new RuntimeException(
					"Modules that belong to the same host have different IP addresses assigned to them - " +
					"this may be okay if/when we support multiple IP addresses per Host.");
		}
		return hostBinding;
	}

	public void assignHost(HostBinding hb) {
		for(Module m : this.getModulesForHost()) {
			// A null argument clears the binding on every module of the host.
			m.setHostBinding(hb != null ? hb.copy() : null);
		}
	}

	public void assignCredentials(HostCredentials hc) {
		for(Module m : this.getModulesForHost()) {
			m.setHostCredentials(hc != null ? hc.copy() : null);
		}
	}

	/**
	 * findHostBinding throws on conflicting bindings before any module is changed.
	 */
	public void assignCurrentHostBindingToModulesWithoutHostBinding() {
		HostBinding currentHostBinding = this.findHostBinding();
		for(Module m : this.findModulesWithoutHostBinding()) {
			m.setHostBinding(HostBinding.copyUnlessNull(currentHostBinding));
		}
	}

	private List<Application> getModuleApplications(List<Module> modules) {
		List<Application> applications = new ArrayList<Application>();
		
		for(Module m : modules) {
			Application app = m.getApplication();
			// Uses equals, so each application appears once, in the order of its first module.
			if(!applications.contains(app)) {
				applications.add(app);
			}
		}
		
		return applications;
	}

	public Appliance getAppliance() {
		return appliance;
	}

	public HostConfiguration getHostConfiguration() {
		return hostConfiguration;
	}

	public String getHostConfigurationName() {
		return this.hostConfiguration.getHostConfigurationName();
	}

}
