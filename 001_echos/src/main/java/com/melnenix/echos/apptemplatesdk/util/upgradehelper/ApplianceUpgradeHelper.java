package com.melnenix.echos.apptemplatesdk.util.upgradehelper;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Application;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Component;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.HostBinding;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Module;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Property;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplateRepository;
import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.ApplianceTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.ApplicationConfiguration;
import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.ModuleConfiguration;
import com.melnenix.echos.apptemplatesdk.api.template.data.application.ApplicationTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.application.ModuleTemplate;

import java.util.List;
import java.util.Map;

/**
 * Carries the configuration of an appliance over to an appliance of a newer template.
 */
public class ApplianceUpgradeHelper {

	/** The upgrade type of an upgrade to a newer template, as opposed to an import of a configuration. */
	public static final String UPGRADE_TYPE_TEMPLATE = "TEMPLATE";

	private ApplianceUpgradeHelper() {
	}

	/**
	 * Gives the new appliance the configuration of the old one: its name, its active applications
	 * (each from the newest application template the new appliance template allows) with their
	 * modules, the hosts and host credentials of the modules, and the property values.
	 * 
	 * @param oldAppliance the appliance to upgrade
	 * @param newAppliance a new appliance of the newer appliance template
	 * @param repository the repository holding the application templates
	 * @param isUpdate true if the new appliance replaces the old one (it takes over its id and GUID),
	 *            false if it is a new appliance made from the old one
	 */
	public static void doUpgrade(Appliance oldAppliance, Appliance newAppliance, TemplateRepository repository, boolean isUpdate) {
		if (isUpdate) {
			newAppliance.setApplianceId(oldAppliance.getApplianceId());
			newAppliance.setApplianceGUID(oldAppliance.getApplianceGUID());
			newAppliance.setCreatedFromApplianceId(oldAppliance.getCreatedFromApplianceId());
		} else {
			newAppliance.setCreatedFromApplianceId(oldAppliance.getApplianceId());
		}
		newAppliance.setName(oldAppliance.getName());

		ApplianceTemplate applianceTemplate = newAppliance.getApplianceTemplate();
		for (Application oldApplication : oldAppliance.getAllActiveApplication()) {
			Application newApplication = newAppliance.findApplicationByName(oldApplication.getName());
			if (newApplication == null) {
				ApplicationConfiguration ac = applianceTemplate.findApplicationConfiguration(oldApplication.getName());
				if (ac == null) {
					// the newer appliance template no longer has this application
					continue;
				}
				ApplicationTemplate t = repository.getNewestApplicationTemplate(ac.getApplicationTemplateName(),
						ac.getAllowedApplicationTemplateVersions());
				if (t == null) {
					throw new IllegalStateException("No application template found for application " + oldApplication.getName()
							+ ", template " + ac.getApplicationTemplateName() + ", versions " + ac.getAllowedApplicationTemplateVersions());
				}
				newAppliance.addApplication(t, oldApplication.getName());
				newApplication = newAppliance.findApplicationByName(oldApplication.getName());
			}

			for (Module oldModule : oldApplication.getModules()) {
				Module newModule = newApplication.findModuleByName(oldModule.getName());
				if (newModule == null) {
					ModuleTemplate mt = newApplication.getApplicationTemplate().findModuleTemplateByName(oldModule.getTemplateName());
					ModuleConfiguration mc = applianceTemplate.findModuleConfiguration(oldModule.getName(), oldModule.getTemplateName());
					if (mt == null || mc == null) {
						// the newer templates no longer have this module
						continue;
					}
					newModule = newApplication.addModule(oldModule.getName(), mt, newAppliance, mc);
				}
				newModule.setHostBinding(HostBinding.copyUnlessNull(oldModule.getHostBinding()));
				if (oldModule.getHostCredentials() != null) {
					newModule.setHostCredentials(oldModule.getHostCredentials().copy());
				}
			}
		}

		copyApplianceProperties(oldAppliance, newAppliance, UPGRADE_TYPE_TEMPLATE);
	}

	/**
	 * Copies the property values of the appliance, its applications and their modules to the
	 * components of the same name in the other appliance.
	 * 
	 * @param upgradeType TEMPLATE for an upgrade to a newer template, where a value that is the
	 *            old template's default is not copied (the new default applies); any other type
	 *            (an import) copies all values
	 */
	public static void copyApplianceProperties(Appliance fromAppliance, Appliance toAppliance, String upgradeType) {
		findAndReplaceProperty(fromAppliance.getAllLocalProperties(), fromAppliance, toAppliance, upgradeType, false);
		for (Application toApplication : toAppliance.getApplications()) {
			Application fromApplication = fromAppliance.findApplicationByName(toApplication.getName());
			if (fromApplication == null) {
				continue;
			}
			findAndReplaceProperty(fromApplication.getAllLocalProperties(), fromApplication, toApplication, upgradeType, false);
			for (Module toModule : toApplication.getModules()) {
				Module fromModule = fromApplication.findModuleByName(toModule.getName());
				if (fromModule != null) {
					findAndReplaceProperty(fromModule.getAllLocalProperties(), fromModule, toModule, upgradeType, false);
				}
			}
		}
	}

	/**
	 * Looks up each of the given properties of the from-component among the local properties of
	 * the to-component by name and, unless findOnly, gives the to-property the from-property's
	 * value. Read-only (fixed or expression) to-properties keep theirs.
	 * 
	 * @return true if any of the properties was found in the to-component
	 */
	public static boolean findAndReplaceProperty(List<Property> fromComponentAllProp, Component fromComponent,
			Component toComponent, String upgradeType, boolean findOnly) {
		boolean found = false;
		Map<String, Property> toProperties = toComponent.getLocalProperties();
		for (Property fromProperty : fromComponentAllProp) {
			Property toProperty = toProperties.get(fromProperty.getName());
			if (toProperty == null) {
				continue;
			}
			found = true;
			if (findOnly || toProperty.isReadOnly()) {
				continue;
			}
			if (fromProperty.isUseInheritedValue()) {
				toProperty.setUseInheritedValue(true);
				continue;
			}
			String value = fromProperty.getRawValue();
			if (UPGRADE_TYPE_TEMPLATE.equals(upgradeType) && fromProperty.getPropertyTemplate() != null
					&& value != null && value.equals(fromProperty.getPropertyTemplate().getDefaultValue())) {
				continue;
			}
			toProperty.setRawValue(value);
			toProperty.setUseInheritedValue(false);
		}
		return found;
	}
}
