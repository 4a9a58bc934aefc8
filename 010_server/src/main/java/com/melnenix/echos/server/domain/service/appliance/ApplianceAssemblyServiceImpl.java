/*
 * Builds and edits in-memory Appliance configurations from the templates held in the
 * TemplateRepository. A new appliance needs exactly one appliance template in the repository.
 * Application options are derived from the template's configured applications, and
 * updateApplications writes the user's choices back into the Appliance. License checks walk the
 * appliance's property screens, then each active application and its screens, collecting keys that
 * require a license but have none installed. Appliances also convert to and from XML, imports are
 * restored with their id cleared, and host descriptions sum up the modules, applications, memory
 * and disk for one host configuration.
 */
package com.melnenix.echos.server.domain.service.appliance;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Application;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Module;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.xml.ApplianceXmlUtils;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplatePackageType;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplateRepository;
import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.ApplianceTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.ApplicationConfiguration;
import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.HostConfiguration;
import com.melnenix.echos.apptemplatesdk.api.template.data.application.ApplicationTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.application.ExtensionTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.ExtensionPackagePropertyTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.PropertyGroupTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.PropertyScreenTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.PropertyTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.TemplateKey;
import com.melnenix.echos.apptemplatesdk.util.ApplianceAssemblyUtils;
import com.melnenix.echos.common.utils.OsFamily;
import com.melnenix.echos.server.api.domain.model.appliance.ApplianceImport;
import com.melnenix.echos.server.api.domain.service.appliance.ApplianceAssemblyService;
import com.melnenix.echos.server.api.domain.service.appliance.ApplicationOption;
import com.melnenix.echos.server.api.domain.service.appliance.HostDescription;
import com.melnenix.echos.server.api.domain.service.appliance.ModuleOption;
import com.melnenix.echos.server.api.domain.service.appliance.MultipleApplianceTemplatesFoundException;
import com.melnenix.echos.server.api.domain.service.appliance.NoApplianceTemplateFoundException;
import com.melnenix.echos.server.domain.service.validator.HostRequirementUtils;
import com.melnenix.echos.server.domain.service.validator.memoryestimator.HostMemoryEstimator;
import com.melnenix.echos.server.domain.service.validator.memoryestimator.HostMemoryEstimatorFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * This implementation is responsible for guiding people through creation of an Appliance.  It utilizes the
 * template repository (TemplateRepository) to build snapshots of them into the Appliance.
 */
public class ApplianceAssemblyServiceImpl implements ApplianceAssemblyService {
	private static final Logger logger = LoggerFactory.getLogger(ApplianceAssemblyServiceImpl.class);
	
	/**
	 * Every template lookup and license query in this class goes through this repository, so it
	 * must be injected before any method is called.
	 */
	private @Autowired TemplateRepository templateRepository;

	/**
	 * Supplies an OS-specific memory estimator for getHostDescription.
	 */
	private @Autowired HostMemoryEstimatorFactory hostMemoryEstimatorFactory;
	
	
	public String generateDefaultApplianceName() {
		return ApplianceAssemblyUtils.generateDefaultApplianceName();
	}
	

	@Override
	public Appliance newAppliance(String applianceName) throws MultipleApplianceTemplatesFoundException, NoApplianceTemplateFoundException {
		// loadApplianceTemplate throws on zero or several templates, so the assertion below fails
		// only if the single stored entry is null.
		ApplianceTemplate t = loadApplianceTemplate();
		Assert.notNull(t,"expect to find exactly one appliance template");
		
		logger.debug("loaded appliance template: " + t.getName());
		Appliance appliance = Appliance.newAppliance(t, applianceName);
		
		return appliance;
	}

	
	/**
	 * Uses the appliance's own template, not the repository's current one, so the options match
	 * the template the appliance was built from.
	 */
	public List<ApplicationOption> getApplicationOptions(Appliance appliance) {
		Assert.notNull(appliance);
		ApplianceTemplate t = appliance.getApplianceTemplate();
		Assert.notNull(t);
		return getApplicationOptions(appliance, t);
	}
	
	
	private List<ApplicationOption> getApplicationOptions(Appliance appliance, ApplianceTemplate t) {
		//extract out option information
		List<ApplicationConfiguration> apps = t.getConfiguredApplications();
		List<ApplicationOption> options = new ArrayList<ApplicationOption>();
		for (ApplicationConfiguration ac : apps) {
			// Each option carries the newest application template among the versions the
			// configuration allows.
			ApplicationTemplate t2 = templateRepository.getNewestApplicationTemplate(ac.getApplicationTemplateName(), ac.getAllowedApplicationTemplateVersions());
			ApplicationOption o = new ApplicationOption();
			o.setName(ac.getApplicationName());
			o.setApplicationTemplate(t2);
			o.setDescription(ac.getDescription());
			o.setRequired(ac.isRequired());
			// Selected mirrors the current appliance, so passing these options back to
			// updateApplications unchanged leaves the appliance as it is.
			o.setSelected(appliance.findApplicationByName(ac.getApplicationName()) != null);
			options.add(o);
		}
		
		return options;
	}


	public boolean needsLicense(Appliance appliance) {
		// Early exit stops at the first unlicensed component, which is enough for a yes/no answer.
		Set<TemplateKey> keys = findComponentsNeedingLicenses(appliance, true);
		if (keys.size() > 0) {
			return true;
		}
		return false;
	}


	public List<TemplateKey> findComponentsNeedingLicenses(Appliance appliance) {
		// The result is a fixed-size list copied from a HashSet, so its order is unspecified and
		// add or remove throw UnsupportedOperationException.
		return Arrays.asList( findComponentsNeedingLicenses(appliance, false).toArray(new TemplateKey[0]) );
	}

	
	/**
	 * Checks run in this order: the appliance template's screens, then for each active application
	 * its own template followed by that template's screens.
	 */
	private Set<TemplateKey> findComponentsNeedingLicenses(Appliance appliance, boolean exitEarly) {
		//check the appliance 
		Set<TemplateKey> needingLicense = findExtensionsNeedingLicenses(appliance.getApplianceTemplate().getPropertyScreens(), exitEarly);
		
		//check the applications
		for (Application application : appliance.getAllActiveApplication()) {
			ApplicationTemplate t = application.getApplicationTemplate();
			TemplateKey key = t.getTemplateKey();
			// A component counts as needing a license only when the repository says it requires
			// one for this name and version and no license template is installed for it.
			if (templateRepository.requiresLicense(TemplatePackageType.Application, key.getName(), key.getVersion())) {
				if  ( templateRepository.getLicenseTemplate(key.getName(), key.getVersion()) == null ) {
					needingLicense.add(key);
					if (exitEarly) {
						return needingLicense;
					}
				}
			}
			
			// Adding to a set means a key shared by several applications is reported once.
			needingLicense.addAll(findExtensionsNeedingLicenses(t.getPropertyScreens(), exitEarly));
			
			// This second check catches keys found only in the application's extensions. An early
			// return from the appliance-level scan ends just that helper, so the first active
			// application is still checked before returning.
			if (exitEarly) {
				if (needingLicense.size() > 0) {
					return needingLicense;
				}
			}
		}
		
		//TODO: check the modules at some point
		
		return needingLicense;
	}
	
	
	private Set<TemplateKey> findExtensionsNeedingLicenses(List<PropertyScreenTemplate> propScreens, boolean exitEarly) {
		Set<TemplateKey> keys = new HashSet<TemplateKey>();
		// A template without property screens contributes no keys.
		if (propScreens == null) {
			return keys;
		}
		
		for (PropertyScreenTemplate screen : propScreens) {
			List<ExtensionPackagePropertyTemplate> extensions = screen.getExtensions();  //not full list, but approx. need
			if (extensions == null) {
				extensions = new ArrayList<ExtensionPackagePropertyTemplate>();
			}
			
			//check for component extension properties
			for (PropertyGroupTemplate pgt : screen.getProperties(true)) {
				for (PropertyTemplate pt : pgt.getProperties()) {
					if (pt instanceof ExtensionPackagePropertyTemplate) {
						extensions.add((ExtensionPackagePropertyTemplate)pt);
					}
				}
			}
			
			//determine if the extension packages require a license
			for (ExtensionPackagePropertyTemplate extension : extensions) {
				List<String> allowedVersions = extension.getAllowedExtensionTemplateVersions();
				String name = extension.getName();
				ExtensionTemplate et = templateRepository.getNewestExtensionTemplate(name, allowedVersions);
				// When no extension template exists within the allowed versions, the extension is
				// skipped and not reported as needing a license.
				if (et != null) {
					TemplateKey key = et.getTemplateKey();
					if ( templateRepository.requiresLicense(TemplatePackageType.Extension, key.getName(), key.getVersion()) ) {
						if (templateRepository.getLicenseTemplate(key.getName(), key.getVersion()) == null) {
							keys.add(key);
							if (exitEarly) {
								return keys;
							}
						}
					}
				}
			}
		}
		
		return keys;
	}
	
	
	private ApplianceTemplate loadApplianceTemplate() {
		List<ApplianceTemplate> applianceTemplates = templateRepository.getApplianceTemplates();
		// Exactly one template is accepted; for example, two templates raise
		// MultipleApplianceTemplatesFoundException with "Found 2 appliance templates".
		int nTemplates = applianceTemplates.size();
		if (nTemplates == 0) {
			throw new NoApplianceTemplateFoundException("No appliance templates found in the repository.\n" +
				"Check log for possible cause.\n");
		}

		if (nTemplates > 1) {
			throw new MultipleApplianceTemplatesFoundException("Found " + applianceTemplates.size() +
				" appliance templates in the repository. There should be only one.");
		}

		return applianceTemplates.get(0);
	}


	public Appliance updateApplications(Appliance appliance, List<ApplicationOption> options){
		Assert.notNull(appliance);
		Assert.notNull(options);
		
		//check consistency before making changes to Appliance
		for (ApplicationOption o : options)	{
			// Every option is validated before any change, so one inconsistent option throws
			// without leaving the appliance half updated.
			o.checkState();
		}
		
		//add selected applications that are missing, remove deselected ones that are present
		for (ApplicationOption o : options) {
			Application app = appliance.findApplicationByName(o.getName());
			if (o.isSelected()) {
				// Adding only when missing and removing only when present makes repeated calls
				// idempotent; applications with no matching option are left untouched.
				if (app == null) {
					appliance.addApplication(o.getApplicationTemplate(), o.getName());
				}
			} else {
				if (app != null) {
					appliance.removeApplication(app);
				}
			}
		}
		
		return appliance;
	}

	
	//TODO: to be implemented
	public List<ModuleOption> getModuleOptions(Application application) {
		throw new UnsupportedOperationException("Not implemented yet.");
	}


	@Override
	public String toXml(Appliance appliance) {
		ApplianceXmlUtils xmlUtils = new ApplianceXmlUtils();
		String xml = xmlUtils.toXML(appliance);
		return xml;
	}

	
	@Override
	public Appliance toAppliance(String configXml) {
		// Null XML is returned as a null appliance rather than being parsed.
		if (configXml == null) {
			return null;
		}
		
		ApplianceXmlUtils xmlUtils = new ApplianceXmlUtils();
		// Loading resolves the templates named in the XML against the repository.
		return xmlUtils.load(configXml, this.templateRepository);
	}
	

	@Override
	public Appliance restoreApplianceFromImport(ApplianceImport applianceImport) {
		Assert.notNull(applianceImport);
		// The import must carry config data, because toAppliance returns null for null XML. The
		// imported appliance id is then cleared.
		Appliance newAppliance = toAppliance( applianceImport.getConfigData() );
		newAppliance.setApplianceId(null);
		return newAppliance;
	}
	

	public Appliance newApplianceFromImport(ApplianceImport applianceImport, String applianceName) {		
		Appliance newAppliance = restoreApplianceFromImport(applianceImport);
		// Both the name and the label are set to the given appliance name.
		newAppliance.setName(applianceName);
		newAppliance.setLabel(applianceName);		
		return newAppliance;
	}

	
	public HostDescription getHostDescription(Appliance appliance, String hostConfigurationName ) {
		HostDescription hDesc = new HostDescription();
		// The name must match a host configuration of this appliance, since the result is used
		// without a null check.
		HostConfiguration hc = appliance.findHostConfiguration(hostConfigurationName);
		
		OsFamily osFamily = OsFamily.toOsFamily(hc.getOsFamily());
		
		List<Module> modules = appliance.findModulesAssignedToHostWithConfigurationName(hostConfigurationName);
		
		List<String> moduleNames = new ArrayList<String>();
		List<String> applicationNames = new ArrayList<String>();
		for (Module m : modules) {
			moduleNames.add( m.getName() );
			
			String applicationName = m.getApplication().getName();
			// Keeps first-seen order without duplicates; for example, modules A1 and A2 of app A
			// and B1 of app B give modules [A1, A2, B1] and applications [A, B].
			if (! applicationNames.contains(applicationName) ) {
				applicationNames.add(applicationName);
			}
		}
		
		// The memory estimate depends on the OS family of the host configuration.
		HostMemoryEstimator hostMemEstimator = hostMemoryEstimatorFactory .create(osFamily);
		long totalMemoryMB = calculateMemoryRequirements(modules, hostMemEstimator);
		long totalDiskMB = calculateTotalConfiguredDiskSpaceMB(modules);
		
		hDesc.setOsFamily(hc.getOsFamily());
		hDesc.setApplicationNames(applicationNames);
		hDesc.setModuleNames(moduleNames);
		hDesc.setTotalDiskMB(totalDiskMB);
		hDesc.setTotalMemoryMB(totalMemoryMB);
		
		return hDesc;
	}
	
	
	private long calculateMemoryRequirements( List<Module> modulesAssignedToHost, HostMemoryEstimator hostMemEstimator ) {
		return HostRequirementUtils.calculateMemoryRequirements(modulesAssignedToHost, hostMemEstimator);
	}


	private long calculateTotalConfiguredDiskSpaceMB( List<Module> modulesAssignedToHost ) {
		return HostRequirementUtils.calculateTotalConfiguredDiskSpaceMB(modulesAssignedToHost);
	}

}
