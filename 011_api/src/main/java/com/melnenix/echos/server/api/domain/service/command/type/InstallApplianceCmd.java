/*
 * Carries an appliance plus the working state for installing it: option flags, attachment
 * mappings, and collections naming the modules to install, update, start and stop, along with
 * per-module configurations, build keys and step texts. There are no setters for the collections;
 * the constructor creates them empty, and callers fill them through the getters, which return the
 * live objects. One command instance is therefore shared state between the code that fills it and
 * the code that reads it.
 */
package com.melnenix.echos.server.api.domain.service.command.type;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Module;
import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.ModuleConfiguration;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.TemplateKey;
import com.melnenix.echos.server.api.domain.service.command.Command;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class InstallApplianceCmd extends Command {

	private Appliance appliance;

	/**
	 * Instance field initializers run before this body, so these assignments replace the null
	 * values declared below; the collection getters therefore never return null on a freshly built
	 * command.
	 */
	public InstallApplianceCmd(){
        builds = new HashMap<String, List<TemplateKey>>();
        allAvailableModules = new HashSet<Module>();
        moduleConfigurations = new HashMap<Module, ModuleConfiguration>();  
        toInstall = new ArrayList<Module>();  
        toUpdate = new ArrayList<Module>();
        toStart = new HashSet<Module>();
        toStop = new HashSet<Module>();
        stepText = new ArrayList<String>();
        orderedModules = new ArrayList<Module>();
	}
	public Appliance getApppliance() {
		return appliance;
	}
    public void setApppliance(Appliance appliance) {
        this.appliance = appliance; 
    }
    

    private boolean doUpdateInstalledModules = false;
    private boolean doSkipInstalledModules = false;
    /**
     * Both attachment maps stay null until their setters are called, unlike the collections.
     */
    private Map<String, String> guidMapping = null;
    private Map<String, String> oldAttachmentHashes = null;
    private Map<String, List<TemplateKey>> builds = null;  
    private Collection<Module> allAvailableModules = null;  
    /**
     * Also initialized here, but the constructor then assigns a second fresh map, so the
     * constructor's instance is the one used.
     */
    private Map<Module, ModuleConfiguration> moduleConfigurations = new HashMap<Module, ModuleConfiguration>();
    private List<Module> toInstall = null;
    private List<Module> toUpdate = null;  
    /**
     * toStart and toStop are HashSets, so a module added twice appears once and insertion order is
     * lost; toInstall, toUpdate and orderedModules are lists that keep insertion order and
     * duplicates, with equality following Module's equals and hashCode.
     */
    private Collection<Module> toStart = null;
    private Collection<Module> toStop = null;
    private List<String> stepText = null;
    /**
     * Package-private, unlike the other fields, so classes in this package can reach it without
     * the getter.
     */
    List<Module> orderedModules = null;
    private boolean mustUpgradeRepository = false;
    
    public Map<String, List<TemplateKey>> getBuilds() {
        return builds;
    }

    public Collection<Module> getAllAvailableModules() {
        return allAvailableModules;
    }

    public Map<Module, ModuleConfiguration> getModuleConfigurations() {
        return moduleConfigurations;
    }

    public List<Module> getToInstall() {
        return toInstall;
    }

    public List<Module> getToUpdate() {
        return toUpdate;
    }

    public Collection<Module> getToStart() {
        return toStart;
    }

    public List<Module> getOrderedModules() {
        return orderedModules;
    }

    /**
     * @return the running modules to stop before the others are installed or updated
     */
    public Collection<Module> getToStop() {
        return toStop;
    }

    /**
     * @return the text of each step the command takes, in order
     */
    public List<String> getStepText() {
        return stepText;
    }
    
    public boolean isDoUpdateInstalledModules() {
		return doUpdateInstalledModules;
	}

	public void setDoUpdateInstalledModules(boolean doUpdateInstalledModules) {
		this.doUpdateInstalledModules = doUpdateInstalledModules;
	}
	
	public void setDoSkipInstalledModules(boolean doSkip) {
	    this.doSkipInstalledModules = doSkip;
	}
	
	public boolean isSkipInstalledModules() {
	    return doSkipInstalledModules;
	}

	public void setOldAttachmentHashes(Map<String, String> oldAttachmentHashes) {
	    this.oldAttachmentHashes = oldAttachmentHashes; 
	}
	
	public Map<String, String> getOldAttachmentHashes() {
	    return this.oldAttachmentHashes;
	}
	
	public void setAttachmentGuidMapping(Map<String, String> mapping) {
	    this.guidMapping = mapping;
	}
	
	public Map<String, String> getAttachmentGuidMapping() {
	    return this.guidMapping;
	}
	
	/**
	 * Read through a method without the usual is prefix; defaults to false.
	 */
	public boolean mustUpgradeRepository() {
		return this.mustUpgradeRepository;
	}
	
	public void setMustUpgradeRepository(boolean mustUpgradeRepo) {
		this.mustUpgradeRepository = mustUpgradeRepo;
	}
		
	/**
	 * Needs the appliance set, since it reads the appliance's id and name.
	 */
	@Override
	public String toString() {
		return "InstallApplianceCmd [apppliance={" + "applianceId: " + appliance.getApplianceId() + ", name:" + appliance.getName() + "]";
	}
}
