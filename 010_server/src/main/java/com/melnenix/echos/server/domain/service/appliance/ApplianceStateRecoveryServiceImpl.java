/*
 * Restores, upgrades and saves appliances and keeps their modules' runtime states in line with
 * what is installed. loadAppliance imports an archive and restores the appliance, optionally
 * upgrades it through doUpgrade, then saves it and registers its hosts. It then marks modules of
 * active applications INSTALLED and can validate and activate the configuration. transferState
 * carries module states and install paths from an old appliance to its upgrade, while
 * checkInstallationDirs asks each module's agent whether its install directory exists and resets
 * modules whose directory is missing to NOTINSTALLED. copyRequiredProperties fills empty required
 * properties from a matching appliance, and the remaining methods hand work to the module or
 * command service.
 */
package com.melnenix.echos.server.domain.service.appliance;

import com.melnenix.echos.agent.client.AgentClient;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Application;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Component;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Module;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Property;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplateRepository;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.PropertyTemplate;
import com.melnenix.echos.apptemplatesdk.util.upgradehelper.ApplianceUpgradeHelper;
import com.melnenix.echos.server.api.core.framework.utils.ModulePathGenerator;
import com.melnenix.echos.server.api.core.service.session.SessionService;
import com.melnenix.echos.server.api.core.service.user.UserContext;
import com.melnenix.echos.server.api.domain.model.appliance.ApplianceImport;
import com.melnenix.echos.server.api.domain.model.appliance.ApplianceNode;
import com.melnenix.echos.server.api.domain.model.appliance.ApplicationNode;
import com.melnenix.echos.server.api.domain.model.appliance.ModuleNode;
import com.melnenix.echos.server.api.domain.model.appliance.ModuleRuntimeState;
import com.melnenix.echos.server.api.domain.service.appliance.ApplianceAssemblyService;
import com.melnenix.echos.server.api.domain.service.appliance.ApplianceNodeService;
import com.melnenix.echos.server.api.domain.service.appliance.ApplianceStateRecoveryService;
import com.melnenix.echos.server.api.domain.service.appliance.ModuleService;
import com.melnenix.echos.server.api.domain.service.appliancearchive.ApplianceArchiveService;
import com.melnenix.echos.server.api.domain.service.command.CommandKey;
import com.melnenix.echos.server.api.domain.service.command.CommandService;
import com.melnenix.echos.server.api.domain.service.command.type.GetModuleStateCmd;
import com.melnenix.echos.agent.client.remoteproxy.MessageTransportException;
import com.melnenix.echos.server.core.service.agentproxy.AgentServiceProvider;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class ApplianceStateRecoveryServiceImpl implements ApplianceStateRecoveryService {
    
	/**
	 * Turns an archive name and password into an ApplianceImport.
	 */
	@Autowired(required=true)
	private ApplianceArchiveService aArchiveRepository;
	
	/**
	 * Creates new appliances and restores them from imports.
	 */
	@Autowired(required=true)
	private ApplianceAssemblyService aAssemblyService;
	
	@Autowired(required=true)
    protected SessionService sessionService;
	
	@Autowired(required=true)
    private ApplianceNodeService applianceNodeService;
	
	@Autowired(required=true)
    private ModuleService moduleService;
	
	/**
	 * Supplies an agent client for a module's host address and port.
	 */
	@Autowired
    protected AgentServiceProvider agentServiceProvider;
	
	/**
	 * Fills in install directories that modules are missing.
	 */
	@Autowired
	private ModulePathGenerator pathGenerator;
	
	/**
	 * Template repository handed to ApplianceUpgradeHelper during upgrades.
	 */
	@Autowired
    protected TemplateRepository tR;

	/**
	 * Queues the module state commands.
	 */
	@Autowired
	private CommandService commandService;
	
    /**
     * Creates an empty appliance with the same name and lets ApplianceUpgradeHelper fill it from
     * the old one using the templates in tR. Afterwards, stored install paths are cleared for
     * modules whose appliance already has an id. Modules without an appliance id are skipped,
     * since those paths are keyed by appliance id.
     */
    public Appliance doUpgrade(Appliance appliance, boolean isCloneUpgrade) {
        Appliance newAppliance = 
        	this.aAssemblyService.newAppliance(appliance.getName());
        
        ApplianceUpgradeHelper.doUpgrade(appliance, newAppliance, this.tR, isCloneUpgrade);
        
        for (Module module : newAppliance.getAllModules()) {
            if(module.getAppliance().getApplianceId() != null){
	            // The four nulls clear the install, shared library, pid file and permanent library
	            // paths.
	            this.moduleService.updateModuleInstallPath(module.getAppliance().getApplianceId().intValue(),
	            		module.getApplication().getName(), module.getName(), 
	            		null, null, null, null);
            }
        }
        
        
        return newAppliance;
    }
    
    /**
     * Runs over each active application node of the old appliance that still exists by name in the
     * new appliance. Every module gets a runtime state and install paths stored under the new
     * appliance's id. When the application's trimmed template version changed, or the old
     * configuration lacks the application, modules become NOTINSTALLED with cleared paths.
     * Otherwise they keep their old state and paths.
     */
    public void transferState(
            Appliance  oldAppliance,
            Appliance newAppliance) {
    	
    	ApplianceNode oldApplianceNode = 
    		this.applianceNodeService.findApplianceNodeById(oldAppliance.getApplianceId().intValue());
    	
    	for (ApplicationNode oldApplicationNode : oldApplianceNode.getAllActiveApplicationNode()) {
    		
    		// The empty default makes a missing old application count as a version change, unless
    		// the new version is also empty. Example: "1.0 " and "1.0" match after trim, while
    		// "1.0" and "1.1" give NOTINSTALLED.
    		String oldVersion = "";
    		
    		Application oldApplication = oldAppliance.findApplicationByName(oldApplicationNode.getName());
    		
    		if (oldApplication != null) {
    			oldVersion = oldApplication.getTemplateKey().getVersion().trim();
    		}
    		
    		Application newApplication = newAppliance.findApplicationByName(oldApplicationNode.getName());
    		
    		// An application dropped by the upgrade has no modules to carry over.
    		if (newApplication == null) {
    			continue;
    		}
    		
    		String newVersion = newApplication.getTemplateKey().getVersion().trim();
    		
    		boolean newNotInstalled = !oldVersion.equals(newVersion);
    		
    		for (ModuleNode oldModule : oldApplicationNode.getModuleSet()) {
    			
    			ModuleRuntimeState state = (newNotInstalled) ?
    				ModuleRuntimeState.NOTINSTALLED : oldModule.getRuntimeStatus();
    			
    			int applianceId = newAppliance.getApplianceId().intValue();
    			String applicationName = oldApplicationNode.getName();
    			String moduleName = oldModule.getName();
    			
    			
    			this.moduleService.changeModuleRuntimeStatus
    				(applianceId, applicationName, moduleName, state, 
    					this.sessionService.getCurrentUserContext(), true);
    			
    			// Paths are kept only for a kept state that is not NOTINSTALLED. Modules that were
    			// already NOTINSTALLED in the old appliance also get their paths cleared.
    			if (state != ModuleRuntimeState.NOTINSTALLED) {    			
    				String installPath = oldModule.getInstallPath();
    				String sharedLibPath = oldModule.getSharedApplicationLibPath();
    				String pidFilePath = oldModule.getPidFilePath();
    				String permLibPath = oldModule.getPermLibPath();
    				
    				this.moduleService.updateModuleInstallPath(
    						applianceId, applicationName, moduleName, 
    						installPath, sharedLibPath, pidFilePath, permLibPath);
    			} else {
    				this.moduleService.updateModuleInstallPath(
    						applianceId, applicationName, moduleName, 
    						null, null, null, null);
    			}
    		}
    	}
    }
    
    /**
     * Missing install directories are generated first, so every module that has a host address can
     * be checked. The result maps each module to whether its install directory exists on its host
     * according to the agent. Every false also resets that module to NOTINSTALLED through
     * resetModuleState.
     */
    public Map<Module, Boolean> checkInstallationDirs(Appliance appliance) {
        //Fill in any missing installPath for modules   		
    	this.pathGenerator.generateMissingInstallationDirs(appliance);
    	Map<Module, Boolean> foundInstallationMapping = new HashMap<Module, Boolean>();
    	
    	for (Module module : appliance.getAllModules()) {
    		
    		String ip = module.getHostIpAddress();
            String port = module.getPort();
            boolean installed = false;

            if (ip != null && module.getInstallDir() != null) {
                AgentClient agent = this.agentServiceProvider.getAgentClient(ip, port);
                try {
                	 installed = agent.checkRemotePathExists(module.getInstallDir());
                } catch (RuntimeException re) {
                	// A MessageTransportException as the cause means the agent could not be
                	// reached; it is rethrown with the module name and address. Other runtime
                	// errors propagate unchanged, and either way the loop stops without returning
                	// a map.
                	Throwable cause = re.getCause();
                	if (cause instanceof MessageTransportException) {
                		 throw new RuntimeException("Could not connect to agent to query state of Module ["+module.getName()+"] at ["+ip+"].  Please make sure the EchOS agent is running.", cause);
                	} else {
                		throw re;
                	}
                }
            } else {
            	//No host address or installation dir, so module has not been installed.
            	installed = false;
            }
            
            if (!installed) {
            	this.resetModuleState(module, ModuleRuntimeState.NOTINSTALLED);
            }
            foundInstallationMapping.put(module, installed);
    	}  
    	return foundInstallationMapping;
    }
    
    /**
     * Finds the appliance node by the module's appliance id and sets the module's runtime state
     * there, acting as the session's current user.
     */
    public void resetModuleState(Module module, ModuleRuntimeState state) {
    	Appliance appliance = module.getAppliance();
        ApplianceNode applianceNode = this.applianceNodeService.
        	findApplianceNodeById(appliance.getApplianceId().intValue());

    	UserContext uc = this.sessionService.getCurrentUserContext();
    	
        this.moduleService.changeModuleRuntimeStatus(
                applianceNode.getId(),
                module.getApplication().getName(),
                module.getName(),
                state, uc);
    }
    
    /**
     * Steps run in this order: import and restore, then either a clone upgrade or an optional
     * rename, then save and refetch, register hosts, and mark modules INSTALLED. newApplianceName
     * is applied only without an upgrade. From the save on, the appliance id is read from the
     * appliance returned by saveAndFetchAppliance.
     */
    public Appliance loadAppliance(final String archiveName, final char[] archivePassword,
            final String newApplianceName,
            final UserContext uc,
            boolean doUpgrade,
            boolean activateAfterLoad) {
        
    	ApplianceImport applianceImport = 
        	this.aArchiveRepository.importApplianceArchive(archiveName, archivePassword);
        
        Appliance importedAppliance 
        	= this.aAssemblyService.restoreApplianceFromImport(applianceImport);
        
        Appliance appliance = null;
        
        if (doUpgrade) {
        	appliance = this.doUpgrade(importedAppliance, true);
        } else {
        	appliance = importedAppliance;
        	if (newApplianceName != null) {
        		appliance.setName(newApplianceName);
        	}
        }
        
        appliance = this.applianceNodeService.saveAndFetchAppliance(appliance, uc);
        
        ApplianceNode aNode = this.applianceNodeService.findApplianceNodeById(appliance.getApplianceId().intValue());
        this.applianceNodeService.registerHostsForAppliance(
                aNode.getId(),
                appliance, uc);
        
        // Modules of inactive applications are not touched here.
        for (Application app : appliance.getAllActiveApplication()) {
            for (Module m : app.getModules()) {
                this.moduleService.updateModuleRuntimeStatus(
                        appliance.getApplianceId().intValue(),
                        app.getName(),
                        m.getName(),
                        ModuleRuntimeState.INSTALLED);
            }
        }
        
        if (activateAfterLoad) {
            // the installed configuration keeps its modules' install paths, which the module tasks read in it
            this.pathGenerator.generateMissingInstallationDirs(appliance);
            // The configuration status is set to VALIDATED before activation is requested.
            this.applianceNodeService.updateApplianceConfigurationStatus(
                    appliance.getApplianceId().intValue(), "VALIDATED", uc);
            this.applianceNodeService.activateApplianceConfiguration(
                    appliance.getApplianceId().intValue(),
                    uc);
        }
        
        return appliance;
    }

    /**
     * Loads without a password or a new name, as the current user and without an upgrade; useRoot
     * is passed as activateAfterLoad.
     */
    public Appliance loadFromArchive(final String archiveName, final String rootname, final boolean useRoot) {
        return this.loadAppliance(archiveName, null, null, this.sessionService.getCurrentUserContext(), false, useRoot);
    }

    /**
     * An appliance with no id skips the status check. When the stored node is ACTIVATED, its
     * configuration is unlocked before the save. Hosts are registered afterwards, using the id of
     * the saved appliance.
     */
    public Appliance saveAppliance(Appliance appliance, boolean keepStatus) {
        UserContext uc = this.sessionService.getCurrentUserContext();
        if (appliance.getApplianceId() != null) {
            ApplianceNode applianceNode = this.applianceNodeService.findApplianceNodeById(appliance.getApplianceId().intValue());
            if ("ACTIVATED".equals(applianceNode.getConfigStatus())) {
                // the installed configuration stays the active revision: the appliance goes into a new one
                this.applianceNodeService.unlockApplianceConfiguration(applianceNode.getId(), uc);
            }
        }
        appliance = this.applianceNodeService.saveAndFetchAppliance(appliance, uc);
        // the hosts that the modules are bound to, as loadAppliance registers them
        this.applianceNodeService.registerHostsForAppliance(appliance.getApplianceId().intValue(), appliance, uc);
        return appliance;
    }

    public CommandKey updateModuleState(Appliance appliance, boolean force) {
        // The module count of the appliance is passed as the last argument.
        return this.moduleService.updateModuleState(appliance, force, true, appliance.getAllModules().size());
    }

    public CommandKey updateModuleState(Integer applianceId, String applicationName, String moduleName) {
        // Queues a GetModuleStateCmd for one module and returns its key.
        return this.commandService.submit(new GetModuleStateCmd(applianceId, applicationName, moduleName));
    }

    /**
     * Marks the module not installed when the appliance's active configuration holds another
     * version of its application than the module's configuration.
     */
    public void markUninstalledIfNewVersionExists(Module module) {
        Appliance appliance = module.getAppliance();
        int applianceId = appliance.getApplianceId().intValue();
        ApplianceNode applianceNode = this.applianceNodeService.findApplianceNodeById(applianceId);
        // NO_REVISION means there is no active configuration to compare against, so the module is
        // left alone.
        if (applianceNode.getActiveRevision() == ConfigurationRevision.NO_REVISION) {
            // no configuration was activated (installed) yet
            return;
        }
        Appliance activeAppliance = this.applianceNodeService.findApplianceRevision(applianceId, applianceNode.getActiveRevision());
        Application activeApplication = activeAppliance.findApplicationByName(module.getApplication().getName());
        // If the application is absent from the active configuration, the module is also left as
        // is.
        if (activeApplication != null) {
            String installedVersion = activeApplication.getTemplateKey().getVersion().trim();
            String version = module.getApplication().getTemplateKey().getVersion().trim();
            // Example: an active "2.0" and a module's "2.0 " match after trim and nothing changes;
            // "2.1" resets the module.
            if (!installedVersion.equals(version)) {
                this.resetModuleState(module, ModuleRuntimeState.NOTINSTALLED);
            }
        }
    }

    /**
     * Fills empty required properties of oldAppliance, its applications and
     * modules with the values of the matching components in newAppliance,
     * and saves oldAppliance if anything was changed.
     */
    public void copyRequiredProperties(Appliance newAppliance, Appliance oldAppliance) {
        // Becomes true once any property is filled. Because the call comes before || in each
        // update, the setter runs for every property even after a change was found.
        boolean madeChange = false;
        
        for (Property oldProp : oldAppliance.getAllLocalProperties()) {
            madeChange = setPropFromNewComponent(oldProp, newAppliance) || madeChange;
        }
        
        Application newApp;
        
        // Indexes the new applications by name, so each old application finds its match without a
        // nested scan; a duplicate name keeps the last application.
        Map<String, Application> appsByName = new HashMap<String, Application>();
        for (Application app : newAppliance.getAllActiveApplication()) {
            appsByName.put(app.getName(), app);
        }
        
        for (Application oldApplication : oldAppliance.getAllActiveApplication()) {
            newApp = appsByName.get(oldApplication.getName());
            if (newApp != null) {
                for (Property oldProp : oldApplication.getAllLocalProperties()) {
                    madeChange = setPropFromNewComponent(oldProp, newApp) || madeChange;
                }
                
                // Modules are matched by name in the same way, and an old module with no
                // counterpart is skipped.
                Map<String, Module> modsByName = new HashMap<String, Module>();
                for (Module mod : newApp.getModules()) {
                    modsByName.put(mod.getName(), mod);
                }
                
                for (Module oldModule : oldApplication.getModules()) {
                    Module newModule = modsByName.get(oldModule.getName());
                    if (newModule != null) {
                        for (Property oldProp : oldModule.getAllLocalProperties()) {
                            madeChange = setPropFromNewComponent(oldProp, newModule) || madeChange;
                        }
                    }
                }
            }
        }
        
        // Only a changed appliance is marked VALIDATED and saved.
        if (madeChange) {
            this.applianceNodeService.updateApplianceConfigurationStatus(
                    oldAppliance.getApplianceId().intValue(),
                    "VALIDATED",
                    this.sessionService.getCurrentUserContext());
            
            this.applianceNodeService.saveAndFetchAppliance(oldAppliance, this.sessionService.getCurrentUserContext());
        }
    }
    
    /**
     * Fills oldProp only when its template marks it required and its value is null or empty. The
     * new component's value for the same name is copied in through setRawValue, and true is
     * returned even if that value is itself empty or null. Properties without a template are never
     * changed.
     */
    private boolean setPropFromNewComponent(Property oldProp, Component newComponent) {
        if (oldProp.getTemplate() != null) {
            if (((PropertyTemplate)oldProp.getTemplate()).getOptional() == false && (oldProp.getValue() == null || "".equals(oldProp.getValue()))) {
                String value = newComponent.getPropertyValue(oldProp.getName());
                oldProp.setRawValue(value);
                return true;
            }
        }
        
        return false;
    }
}
