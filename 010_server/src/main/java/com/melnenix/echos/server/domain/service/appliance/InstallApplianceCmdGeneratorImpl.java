package com.melnenix.echos.server.domain.service.appliance;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.EchosProvidedProperties;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Module;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Property;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplatePackageType;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplateRepository;
import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.ApplianceTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.ApplicationConfiguration;
import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.ModuleConfiguration;
import com.melnenix.echos.apptemplatesdk.api.template.data.application.ExtensionTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.application.LicenseTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.ExtensionPackagePropertyTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.Template;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.TemplateKey;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.TemplatePackagingType;
import com.melnenix.echos.apptemplatesdk.archive.LicenseNotFoundException;
import com.melnenix.echos.patches.patchsupport.EchOSPatchUtils;
import com.melnenix.echos.server.api.domain.model.appliance.ApplianceNode;
import com.melnenix.echos.server.api.domain.model.appliance.ApplicationNode;
import com.melnenix.echos.server.api.domain.model.appliance.Attachment;
import com.melnenix.echos.server.api.domain.model.appliance.ModuleNode;
import com.melnenix.echos.server.api.domain.model.appliance.ModuleRuntimeState;
import com.melnenix.echos.server.api.domain.service.appliance.ApplianceNodeService;
import com.melnenix.echos.server.api.domain.service.appliance.AttachmentService;
import com.melnenix.echos.server.api.domain.service.appliance.InstallApplianceCmdGenerator;
import com.melnenix.echos.server.api.domain.service.command.type.InstallApplianceCmd;
import com.melnenix.echos.server.api.domain.service.environment.ModulePropertiesBulletinBoardService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * An InstallApplianceCmdGeneratorImpl is used to generate an InstallApplianceCmd for an Appliance.
 * 
 */
public class InstallApplianceCmdGeneratorImpl implements InstallApplianceCmdGenerator {

    @Autowired(required=true)
    private ApplianceNodeService applianceNodeService;


    @Autowired(required=true)
    private TemplateRepository templateRepository;

    /**
     * Optional. When absent, every installed module not on the skip list is updated during an
     * upgrade.
     */
    @Autowired(required=false) 
    private ModulePropertiesBulletinBoardService modulePropertiesBulletinBoard;
    
    @Autowired(required=true)
    private AttachmentService attachmentService;

    private static final Logger log = LoggerFactory.getLogger(InstallApplianceCmdGeneratorImpl.class);

    /**
     * An InstallApplianceCmdGeneratorImpl is used to generate an InstallApplianceCmd for an Appliance.
     * 
     * This method will generate an InstallApplianceCmd for an Appliance, detailing the configuration, as
     * well as the list of packages that need to be transferred to the nodes to fulfill the install
     * 
     * @param appliance
     *            the Appliance that is to be installed
     * @return InstallApplianceCmd instance
     */
    @Override
    public InstallApplianceCmd generateInstall(Appliance appliance, Appliance oldAppliance, Map<String, Set<String>> skipUpdates)
                    throws LicenseNotFoundException {
        InstallApplianceCmd cmd = new InstallApplianceCmd();
        cmd.setApppliance(appliance);
        
        boolean isUpgrade = oldAppliance != null;
        if (isUpgrade) {
            cmd.setDoUpdateInstalledModules(true);
        } else {
            cmd.setDoSkipInstalledModules(true);
        }
        
        List<Module> allApplianceModules = appliance.getAllModules();
        // Each appliance module is tied to the configuration with the same template name and short
        // name. Later steps read isDoStart and the installation order from this map, so every
        // module needs a match.
        for (ApplicationConfiguration appConfig : appliance.getApplianceTemplate().getConfiguredApplications()) {
            for (ModuleConfiguration modConfig : appConfig.getConfiguredModules()) {
                for (Module m : allApplianceModules) {
                    if (m.getModuleTemplate().getName().equals(modConfig.getModuleTemplateName())) {
                        if (m.getShortName().equals(modConfig.getModuleShortName())) {
                            cmd.getModuleConfigurations().put(m, modConfig);
                        }
                    }
                }
            }
        }

        ApplianceNode applianceNode = applianceNodeService.findApplianceNodeById(appliance.getApplianceId().intValue());
        for (Module m : appliance.getAllModules()) {
            ModuleNode moduleNode = applianceNode.findModuleNode(m.getApplication().getName(), m.getName());
            if (ModuleRuntimeState.isInstalled(moduleNode)) {
                // isSkipInstalledModules is set only for fresh installs. Only an upgrade checks
                // installed modules for changes, and oldAppliance is non-null there.
                if (!cmd.isSkipInstalledModules() && doesModuleNeedUpdate(oldAppliance, m, skipUpdates)) {
                    cmd.getToUpdate().add(m);
                } else {
                    ModuleConfiguration modConfig = cmd.getModuleConfigurations().get(m);
                    // if the module is marked for start, but isn't running, need to run the module
                    if (modConfig.isDoStart()) {
                        if (!moduleNode.isModuleRunning()) {
                            cmd.getToStart().add(m);
                        }
                    }
                }
            } else {
                cmd.getToInstall().add(m);
            }
        }

        cmd.getAllAvailableModules().addAll(cmd.getToInstall());
        cmd.getAllAvailableModules().addAll(cmd.getToUpdate());
        cmd.getAllAvailableModules().addAll(cmd.getToStart());
        // recompute the modules to start over all available modules
        cmd.getToStart().clear();
        for (Module m : cmd.getAllAvailableModules()) {
            ModuleConfiguration modConfig = cmd.getModuleConfigurations().get(m);
            ModuleNode moduleNode = applianceNode.findModuleNode(m.getApplication().getName(), m.getName());
            if (modConfig.isDoStart() && !moduleNode.isModuleRunning()) {
                cmd.getToStart().add(m);
            }
        }

        // if there is nothing to install or upgrade, mark the install commence as NO OP
        if ((cmd.getToInstall().size() + cmd.getToUpdate().size()) == 0) {
            // TODO: determine if we should also have a NO Op in the case that these are in the toStart/toUpdate lists
            
            
            return cmd;
        }

        // setup the builds - collecting for each host device, a set of packages that will need to go out there
        // the build information gets generated from the module configuration for the nodes in question
        ApplianceTemplate applianceTemplate = appliance.getApplianceTemplate();
        List<Module> modules = appliance.getAllModules();
        Map<TemplateKey, ExtensionTemplate> extensions = new HashMap<TemplateKey, ExtensionTemplate>(); // change to
        // list form
        for (Module m : modules) {
            String ipAddress = m.getHostIpAddress();
            String port = m.getPort();
            // Builds are keyed by "host:port", or by host alone when the port is null. The first
            // module on a key seeds the list with the appliance template and its patch script if
            // one exists.
            String moduleKey = (port == null) ? ipAddress : ipAddress + ":" + port;
            List<TemplateKey> names = cmd.getBuilds().get(moduleKey);
            if (names == null) {
                names = new ArrayList<TemplateKey>();
                cmd.getBuilds().put(moduleKey, names);
                names.add(applianceTemplate.getTemplateKey());
                final TemplateKey applianceTemplateKey = applianceTemplate.getTemplateKey();
                if (EchOSPatchUtils.hasEchOSPatch(applianceTemplateKey)) {
                    names.add(new TemplateKey(applianceTemplateKey.getName(), applianceTemplateKey.getVersion(), TemplatePackageType.Appliance,
                                    TemplatePackagingType.ECHOS_PATCH));
                }
            }

            TemplateKey applicationTemplateKey = m.getApplication().getTemplateKey();

            // Whether a license is needed is looked up by name and version, which the
            // merge-to-full rewrite below keeps.
            boolean needsLicense = templateRepository.requiresLicense(TemplatePackageType.Application, applicationTemplateKey.getName(),
                            applicationTemplateKey.getVersion());

            // See if this template is a merge or not, if it is a merge we need to point the install to the full
            TemplatePackagingType packageType = applicationTemplateKey.getTemplatePackagingType();
            // Merge packages are installed from the FULL package of the same name and version. If
            // that archive is absent, the key is still listed and mustUpgradeRepository is set.
            if (TemplatePackagingType.FIXPACK_MERGE.equals(packageType) || TemplatePackagingType.HOTPATCH_MERGE.equals(packageType)) {
                applicationTemplateKey = new TemplateKey(applicationTemplateKey.getName(), applicationTemplateKey.getVersion(),
                                TemplatePackageType.Application, TemplatePackagingType.FULL);
                // Validate that the Archive for the full exists, if not return the out parameter to indicate an upgrade
                // of the repository is necessary
                if (templateRepository.getTemplatePackageArchive(applicationTemplateKey) == null) {
                    cmd.setMustUpgradeRepository(true);
                }
            }
            names.add(applicationTemplateKey);
            if (EchOSPatchUtils.hasEchOSPatch(applicationTemplateKey)) {
                names.add(new TemplateKey(applicationTemplateKey.getName(), applicationTemplateKey.getVersion(), TemplatePackageType.Application,
                                TemplatePackagingType.ECHOS_PATCH));
            }

            if (needsLicense) {
                LicenseTemplate license = templateRepository.getLicenseTemplate(applicationTemplateKey.getName(), applicationTemplateKey.getVersion());
                if (license == null) {
                    // A required application license that is missing aborts the whole generation.
                    throw new LicenseNotFoundException("No license found for package [" + applicationTemplateKey.getName() + "] version: ["
                            + applicationTemplateKey.getVersion() + "]");
                }
                TemplateKey licenseKey = license.getTemplateKey();
                names.add(licenseKey);
            }
            for (Property p : m.getEnabledProperties()) {
                if (ExtensionTemplate.isExtensionTemplateRef(p.getValue())) {
                    TemplateKey key = ExtensionTemplate.extensionTemplateRefToTemplateKey(p.getValue());
                    names.add(key);
                    if (EchOSPatchUtils.hasEchOSPatch(key)) {
                        names.add(new TemplateKey(key.getName(), key.getVersion(), TemplatePackageType.Extension, TemplatePackagingType.ECHOS_PATCH));
                    }
                    // Extension licenses are optional, so a missing one is skipped rather than
                    // raising an error.
                    LicenseTemplate extensionlicense = templateRepository.getLicenseTemplate(key.getName(), key.getVersion());
                    if (extensionlicense != null) {
                        TemplateKey licenseKey = extensionlicense.getTemplateKey();
                        names.add(licenseKey);
                    }
                }
            }
        }

        // This list will be used to build a formated listing of steps necessary to carry out this command
        List<String> installStepTextArrayList = cmd.getStepText();

        // populate the all various action items related to installing the appliance
        // Send Packages for Install
        Map<String, Set<TemplateKey>> hostToPackages = new HashMap<String, Set<TemplateKey>>();
        for (Entry<String, List<TemplateKey>> e : cmd.getBuilds().entrySet()) {
            String ipAddressAndPort = e.getKey();
            for (TemplateKey templateKey : e.getValue()) {
                String name = null;
                if (extensions.containsKey(templateKey)) {
                    name = extensions.get(templateKey).getLabel();
                } else {
                    // look up the template to get its label
                    Template template = templateRepository.getTemplate(templateKey);
                    if (template != null) {
                        name = template.getLabel();
                    } else {
                        name = templateKey.getName();
                    }
                }
                Set<TemplateKey> sentToHost = hostToPackages.get(ipAddressAndPort);
                if (sentToHost == null) {
                    sentToHost = new HashSet<TemplateKey>();
                    hostToPackages.put(ipAddressAndPort, sentToHost);
                }

                // Modules sharing a host and port repeat the appliance and application keys in the
                // same list. This check sends each package once per host:port.
                if (!sentToHost.contains(templateKey)) {
                    String version = templateKey.getVersion();
                    String build = null;
                    // The version splits at the first underscore, so "2.1_345" shows as version
                    // "2.1" build "345". "2.1_" has nothing after the underscore and stays whole
                    // with no build.
                    int splitIdx = version.indexOf('_');
                    if (splitIdx > -1 && splitIdx + 1 < version.length()) {
                        build = version.substring(splitIdx + 1);
                        version = version.substring(0, splitIdx);
                    }

                    if (TemplatePackageType.License.equals(templateKey.getPackageType())) {
                        installStepTextArrayList.add("Send " + name + " version " + version + (build != null ? " build " + build : "") + " License to "
                                        + ipAddressAndPort);
                    } else if (TemplatePackagingType.ECHOS_PATCH.equals(templateKey.getTemplatePackagingType())) {
                        installStepTextArrayList.add("Send " + name + " version " + version + (build != null ? " build " + build : "") + " (script) to "
                                        + ipAddressAndPort);
                    } else {
                        installStepTextArrayList.add("Send " + name + " version " + version + (build != null ? " build " + build : "") + " to "
                                        + ipAddressAndPort);
                    }
                    sentToHost.add(templateKey);
                }
            }
        }

        // Stops are planned only on upgrade, from the old appliance's modules.
        if (isUpgrade) {
            // now populate the toStopNodes, modules that need to be stopped before the installation/upgrade commences
            Set<Module> runningModules = new HashSet<>();

            // For upgrade, collect all running modules of the old appliance
            if (isUpgrade) {
                ApplianceNode oldApplianceNode = applianceNodeService.findApplianceNodeById(oldAppliance.getApplianceId().intValue());
                for (ApplicationNode oldApplicationNode : oldApplianceNode.getAllActiveApplicationNode()) {
                    for (ModuleNode oldModule : oldApplicationNode.getModuleSet()) {
                        // Modules in ERROR_STOP count as running, so they are stopped before being
                        // modified.
                        if ((oldModule.getRuntimeStatus().isRunning()) || (ModuleRuntimeState.ERROR_STOP.equals(oldModule.getRuntimeStatus()))) {
                            runningModules.add(oldAppliance.findModule(oldModule.getApplicationNode().getName(), oldModule.getName()));
                        }
                    }
                }
            }

            // stop all running modules related to the installing or updating modules
            Set<Module> toModify = new HashSet<Module>();
            toModify.addAll(cmd.getToInstall());
            toModify.addAll(cmd.getToUpdate());
            for (Module m : toModify) {
                // Old and new modules are paired by application name and module name.
                Module oldMod = oldAppliance.findModule(m.getApplication().getName(), m.getName());
                if (runningModules.contains(oldMod)) {
                    cmd.getToStop().add(oldMod);
                    installStepTextArrayList.add("Stop " + oldMod.getApplication().getName() + " Module: " + oldMod.getName());

                    // if this module is marked for start in the new appliance, mark it as toStart so that it is later started 
                    ModuleConfiguration modConfig = cmd.getModuleConfigurations().get(m);
                    // A stopped module marked doStart in the new configuration gets restarted
                    // after its install or update.
                    if (modConfig.isDoStart()) {
                        cmd.getToStart().add(m);
                    }
                }
            }
        }

        // Validate configuration since all the changes that need to take place are now known
        installStepTextArrayList.add("Validate Configuration");

        // reorder the modules according to the specified installation order
        cmd.getOrderedModules().addAll(cmd.getAllAvailableModules());
        // The step text follows this order, so install and update steps run by installation order.
        applyOrdering(cmd.getOrderedModules(), cmd.getModuleConfigurations(), cmd.getToInstall(), cmd.getToUpdate());

        // now add the install/update/start steps in the order of the modules
        for (Module m : cmd.getOrderedModules()) {
            String applicationName = m.getApplication().getName();
            String moduleName = m.getName();
            // Install and update are exclusive for a module. Its start step always follows the
            // install or update step.
            if (cmd.getToInstall().contains(m)) {
                installStepTextArrayList.add("Install " + applicationName + " Module: " + moduleName);
            } else if (cmd.getToUpdate().contains(m)) {
                installStepTextArrayList.add("Update " + applicationName + " Module: " + moduleName);
            }
            if (cmd.getToStart().contains(m)) {
                installStepTextArrayList.add("Start " + applicationName + " Module: " + moduleName);
            }
        }
        
        return cmd;
    }

    /**
     * Fills the given command for the appliance, updating the appliance's installed configuration if
     * isUpgrade, and returns the text of the command's steps.
     */
    @Override
    public ArrayList<String> generateInstall(InstallApplianceCmd command, Appliance appliance, String applianceUpgradeArchiveName,
                    boolean isUpgrade) {
        Appliance oldAppliance = null;
        if (isUpgrade) {
            ApplianceNode applianceNode = applianceNodeService.findApplianceNodeById(appliance.getApplianceId().intValue());
            // The old appliance is the active revision of the same appliance node.
            oldAppliance = applianceNodeService.findApplianceRevision(applianceNode.getId(), applianceNode.getActiveRevision());
        }
        // A null skip map means no module is exempt from the update check.
        InstallApplianceCmd cmd = generateInstall(appliance, oldAppliance, null);

        // The caller's command receives every field of the generated one. Collections are added to
        // rather than replaced.
        command.setApppliance(cmd.getApppliance());
        command.setDoUpdateInstalledModules(cmd.isDoUpdateInstalledModules());
        command.setDoSkipInstalledModules(cmd.isSkipInstalledModules());
        command.setMustUpgradeRepository(cmd.mustUpgradeRepository());
        command.getBuilds().putAll(cmd.getBuilds());
        command.getAllAvailableModules().addAll(cmd.getAllAvailableModules());
        command.getModuleConfigurations().putAll(cmd.getModuleConfigurations());
        command.getToInstall().addAll(cmd.getToInstall());
        command.getToUpdate().addAll(cmd.getToUpdate());
        command.getToStart().addAll(cmd.getToStart());
        command.getToStop().addAll(cmd.getToStop());
        command.getOrderedModules().addAll(cmd.getOrderedModules());
        command.getStepText().addAll(cmd.getStepText());

        // A separate list is returned, so changing it leaves the command's step text unchanged.
        return new ArrayList<String>(cmd.getStepText());
    }

	private boolean doesModuleNeedUpdate(Appliance oldAppliance, Module m, Map<String, Set<String>> skip) {
		boolean doUpdate = true;
        // Rule order: the skip list wins first. A missing bulletin board forces an update. Missing
        // stored properties mean no update.
        if(skip != null){
        	Set<String> modsToSkip = skip.get(m.getApplication().getName());
        	if(modsToSkip != null && modsToSkip.contains(m.getName())){
        		return false;
        	}
        }
		if (modulePropertiesBulletinBoard == null) {
			log.info("Null modulePropertiesBulletinBoard, Forcing update to " + m.getName());
			return true;
		}
		
        Properties oldModuleProps = modulePropertiesBulletinBoard.get(m);

        Properties newModuleProps = m.getEnabledPropertiesWithModifiedAttachmentValues();

        // With no stored properties there is nothing to compare, so the module is left as
        // installed.
        if(oldModuleProps == null){
        	log.info("Module Properties were null for " + m.getName() + ", assuming no update needed for module.");
        	return false;
        }
        
        // Removals below work on a copy, so the bulletin board's own Properties are left as they
        // were.
        oldModuleProps = (Properties) oldModuleProps.clone(); // Clone the properties before modifying them
        
        // remove any properties that are provided by EchOS, we need to ignore them because the environment sets them during deploy each time
        // we might track them in the old appliance in the size if they were rediscovered during update
        final String oldTaskDir = oldModuleProps.getProperty("echos.agent.task.dir");
        Set<String> serverProps = EchosProvidedProperties.getEchosServerProps();
        for (String serverProvided : serverProps) {
        	oldModuleProps.remove(serverProvided);
        }
        // Iterate through and remove any properties that have the oldTaskDir in the value
        if (oldTaskDir != null) {
    		Set<Entry<Object, Object>> currentEntries = oldModuleProps.entrySet();
        	// Entries are removed through the iterator, because removing from the Properties while
        	// iterating it would throw ConcurrentModificationException.
        	for (Iterator<Entry<Object, Object>> it = currentEntries.iterator(); it.hasNext();) {
        		Entry<Object, Object> entry = it.next();
        		String value = entry.getValue().toString();
                if (value != null && value.contains(oldTaskDir)) {
                	it.remove();
                }
        	}
        }
        
        // Use the module to identify which modules have extension package properties
        // At this point, these are equivalent to checkboxes
        Set<String> extensionPackageProperties = new HashSet<String>();
        for (Property property : m.getEnabledProperties()) {
        	if (property.getTemplate() instanceof ExtensionPackagePropertyTemplate) {
        		extensionPackageProperties.add(property.getName());
        	}
        }
        
        // Now iterate over the old properties; if there is a property that ends with .echos.extension.package.key
        // and it references one of the above identified properties, change that value. Delete the property from
        // the old properties. This will allow us to compare the old module and new module properties.
        Collection<String> toRemove = new HashSet<String>();
        // Old properties store an extension checkbox as "<name>.echos.extension.package.key". For
        // example, "x.echos.extension.package.key"=K becomes "x"=K when x is an extension package
        // property of the module, which matches how the new properties name it.
        for (Entry<Object, Object> config : oldModuleProps.entrySet()) {
        	String key = (String)config.getKey();
        	if (key.endsWith(".echos.extension.package.key")) {
        		String baseKey = key.substring(0, key.length() - ".echos.extension.package.key".length());
        		String value = (String)config.getValue();
        		if (extensionPackageProperties.contains(baseKey)) {
        			oldModuleProps.put(baseKey, value);
        			toRemove.add(key);
        		}
        	}
        }
        // Keys are removed only after the loop, so the entry set is not shrunk while it is being
        // iterated.
        for (String key : toRemove) {
        	oldModuleProps.remove(key);
        }

		// Sizes are compared only after EchOS-provided, task-dir and extension-key normalisation,
		// so those entries never count as a change.
		if (newModuleProps.size() != oldModuleProps.size()) {
			log.info("Number of Module Properties for " + m.getName() + " has changed from " + Integer.toString(oldModuleProps.size())
					+ " to " + Integer.toString(newModuleProps.size()) + " , updating module.");
			return true;
		}

		Set<Entry<Object, Object>> currentEntries = oldModuleProps.entrySet();
        boolean match;
		for (Entry<Object, Object> entry : currentEntries) {
			String key = entry.getKey().toString();
			String currentValue = entry.getValue().toString();
			String newValue = newModuleProps.getProperty(key);
			match = true;

			// non existant on one side, non null value on other
			if (currentValue == null && newValue == null || currentValue != null && currentValue.equals(newValue)) {
				// they are equal
			} else if (newValue != null && newValue.startsWith("{secure}") && (currentValue != null && currentValue.endsWith("==\r\n"))
					&& (currentValue.trim().equals(newValue))) {

				// special case if this is a new value that is masked on the browser side, ignore the new value and pass
				// the password thru
			} else {
				match = false;
			}

			if (!match) {
				log.info("Module  " + m.getName() + " will be updated. Property " + key + " changed from " + currentValue + " to " + newValue);
				return true;
			}
		}
		doUpdate = false;

		// Attachments are checked only when every property matched. Property values are attachment
		// ids, and the attachment bytes behind them are compared.
		if (!doUpdate) {
			// If we have not found a missmatch yet, retrieve old module, check for the attachments associated with any
			// properties of the same key. If there is any difference in the attachments update.
			Module oldModule = oldAppliance.findModule(m.getApplication().getName(), m.getName());
			// We should always have an oldmodule but checking just in case
			if (oldModule != null) {

				List<Property> newAttachmentProperties = m.getEnabledAttachmentProperties();
				List<Property> oldAttachmentProperties = oldModule.getEnabledAttachmentProperties();

				if (newAttachmentProperties.size() != oldAttachmentProperties.size()) {
					log.info("Module  " + m.getName() + " will be updated. Different number of attachments between old and new appliance.");
					return true;
				}
				// Map the new/old properties against the property key.
				Map<String, Property> newPropertyKeyMap = new HashMap<String, Property>();
				for (Property p : newAttachmentProperties) {
					newPropertyKeyMap.put(p.getName(), p);
				}
				Map<String, Property> oldPropertyKeyMap = new HashMap<String, Property>();
				for (Property p : oldAttachmentProperties) {
					oldPropertyKeyMap.put(p.getName(), p);
				}

				// Retrieve attachment for key in new property
				for (Entry<String, Property> newAttachmentEntry : newPropertyKeyMap.entrySet()) {
					String attachmentKey = newAttachmentEntry.getKey();
					// If old properties get attachment for key
					if (!oldPropertyKeyMap.containsKey(attachmentKey)) {
						log.info("Module  " + m.getName() + " will be updated. Property key not found in old appliance [" + attachmentKey + "].");
						return true;
					}

					String oldId = oldPropertyKeyMap.get(attachmentKey).getValue();
					String newId = newAttachmentEntry.getValue().getValue();

					Attachment oldAttachment = attachmentService.findAttachmentById(oldId);
					Attachment newAttachment = attachmentService.findAttachmentById(newId);
					// If both old and new are not null but the other is null. (Both are null is not an issue)
					if ((oldAttachment == null && newAttachment != null) || (oldAttachment != null && newAttachment == null)) {
						log.info("Module  " + m.getName() + " will be updated. Missing attachment [" + attachmentKey + "].");
						return true;
					} else if (oldAttachment == null && newAttachment == null) {
						continue;
					}

					byte[] oldData = oldAttachment.getData();
					byte[] newData = newAttachment.getData();
					// If both old and new are not null but the other is null. (Both are null is not an issue)
					if ((oldData == null && newData != null) || (oldData != null && newData == null)) {
						log.info("Module  " + m.getName() + " will be updated. Missing attachment data [" + attachmentKey + "].");
						return true;
					} else if (oldData == null && newData == null) {
						continue;
					}

					if (oldData.length != newData.length) {
						log.info("Module  " + m.getName() + " will be updated. Attachments differ [" + attachmentKey + "].");
						return true;
					}

					// same data length jsut see if content matches
					boolean doMatch = true;
					// The loop condition assigns doMatch and stops at the first differing byte.
					// With equal lengths checked above, both indexes stay in range.
					for (int i = 0, length = oldData.length; i < length && (doMatch = (oldData[i] == newData[i])); i++)
						;
					if (!doMatch) {
						log.info("Module  " + m.getName() + " will be updated. Attachments differ [" + attachmentKey + "].");
						return true;
					}
				}
			}
		}
		
		if (doUpdate) {
			log.info("Update required for module " + m.getName());
		} else {
			log.info("No update required for module " + m.getName());
		}
        return doUpdate;
	}
    
    /**
    * A utility private method. Orders the modules by installation order, then installs before updates,
    * then by application name and module short name.
    */ 
    private void applyOrdering(final List<Module> modules, final Map<Module, ModuleConfiguration> modConfigMap, 
    		final Collection<Module> toInstall, final Collection<Module> toUpdate) {
        Collections.sort(modules, new Comparator<Module>() {
            @Override
            public int compare(Module m1, Module m2) {
            	ModuleConfiguration m1Config = modConfigMap.get(m1);
            	ModuleConfiguration m2Config = modConfigMap.get(m2);
                
                final boolean m1IsInstall = toInstall.contains(m1);
                final boolean m2IsInstall = toInstall.contains(m2);

                Integer[] m1InstOrder = m1Config.getInstallationOrder();
                Integer[] m2InstOrder = m2Config.getInstallationOrder();

                int result = 0;
                // Installation orders are compared element by element for m1's length, so m2's
                // array must be at least as long. The first unequal element decides.
                for (int i = 0; i < m1InstOrder.length && result == 0; ++i) {
                    // Consider each value in turn
                    result = m1InstOrder[i].compareTo(m2InstOrder[i]);
                }
                // Ties break in this order: installs before updates, then application name, then
                // module short name. Modules that are neither installed nor updated rank with
                // updates.
                if (result == 0) {
                    if (m1IsInstall != m2IsInstall) {
                    	// Don't regard two modules as equal merely because their ordinals are the same - to sort them
                    	// we prioritize installs over updates.  In the event of a match,
                    	// we'll sort them by name for consistency purposes.
                    	return m1IsInstall ? -1 : 1; 
                    }
                    
                    // Default to compare based on module name, during install
                    String m1AppName = m1.getApplication().getName();
                    String m2AppName = m2.getApplication().getName();
                    if (m1AppName.equals(m2AppName)) {
                    	result = m1.getModule().getShortName().compareTo(m2.getModule().getShortName());
                    } else {
	                    return m1AppName.compareTo(m2AppName); 
                    }
                } 
                return result;
            }
        });
    }
    
}
