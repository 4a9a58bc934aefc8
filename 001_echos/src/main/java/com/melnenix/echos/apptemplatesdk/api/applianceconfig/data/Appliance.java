/*
 * Models a configured appliance as the root of a node tree whose children are property screens and
 * applications, with modules under the applications. The appliance also hands out node ids from
 * its own counter. Factory methods build the tree from an appliance template and its application
 * templates. After loading, assignTemplatesAfterLoad reattaches the templates. Both paths end in
 * validate, which checks that the template's module-to-host references hold. Later lookups derive
 * applications, modules, attachments and host assignments from the current children and the
 * template, rather than from cached lists.
 */
package com.melnenix.echos.apptemplatesdk.api.applianceconfig.data;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.xml.ApplianceXmlMapping;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.xml.ApplianceXmlMappingFactory;
import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.ApplianceTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.ApplicationConfiguration;
import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.HostConfiguration;
import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.ModuleConfiguration;
import com.melnenix.echos.apptemplatesdk.api.template.data.application.ApplicationTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.application.ModuleTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.PropertyScreenTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.PropertyTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.PropertyValue;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.TemplateKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Root node of the tree: checkParentNodeType rejects every parent, and the appliance passes itself
 * as the IdGenerator for the applications, modules and screens it adds.
 */
public class Appliance extends Component implements IdGenerator {

    /**
     * Next id that generateNodeId will return. Both factories reset it to 1 before numbering
     * anything.
     */
    private int nextNodeId = 0;
    /**
     * Defaults to false; it is only changed through setFromImport.
     */
    private boolean fromImport = false;
    /**
     * Defaults to true until setAllowSecureFieldPersistence is called.
     */
    private boolean allowSecureFieldPersistence = true;
    /**
     * Random UUID string for new appliances. cloneAppliance copies it unchanged, so a clone shares
     * its source's GUID.
     */
    private String applianceGUID;
    /**
     * newAppliance leaves this null; cloneAppliance copies the source's value.
     */
    private Long applianceId;
    /**
     * Reset to null by both newAppliance and cloneAppliance.
     */
    private Long createdFromApplianceId;
    /**
     * Set by setApplianceTemplate from the template's name and version, with null as the third
     * part. It can also be set directly through setTemplateKey.
     */
    private TemplateKey templateKey;

    public Integer getNextNodeId() {
        return nextNodeId;
    }

    public void setNextNodeId(Integer nextNodeId) {
        this.nextNodeId = nextNodeId;
    }

    @Override
    public Integer generateNodeId() {
        // Post-increment: returns the current counter and then advances it. With nextNodeId at 1,
        // this returns 1 and leaves 2 for the next node.
        return nextNodeId++;
    }
    
    public void setTemplateKey(TemplateKey key) {
        this.templateKey = key;
    }
    
    public Long getApplianceId() {
        return applianceId;
    }

    @Override
    public Integer getId() {
        // The inherited id may be unset; in that case callers get 0 instead of null.
        Integer id = super.getId();
        if(id == null) {
            return 0;
        }
        return id;
    }

    public void setApplianceId(Long applianceId) {
        this.applianceId = applianceId;
    }

    public void setFromImport(boolean fromImport) {
        this.fromImport = fromImport;
    }

    public boolean isFromImport() {
        return fromImport;
    }

    public TemplateKey getTemplateKey() {
        return this.templateKey;
    }
    
    private void setApplianceTemplate(ApplianceTemplate applianceTemplate) {
        setTemplate(applianceTemplate);
        // The key is rebuilt whenever the template is assigned, so it always follows the latest
        // template given here.
        templateKey = new TemplateKey(applianceTemplate.getName(), applianceTemplate.getTemplateVersion(), null);
    }

    public ApplianceTemplate getApplianceTemplate() {
        return (ApplianceTemplate)getTemplate();
    }
    
    /**
     * Call this after the tree has been loaded without templates. Applications are matched to
     * templates by application name, not by template name, so the map must be keyed by application
     * name.
     */
    public void assignTemplatesAfterLoad(ApplianceTemplate template, Map<String, ApplicationTemplate> applicationTemplates) {
        setApplianceTemplate(template);
        assignScreenTemplatesAfterLoad(template.getPropertyScreens());
        for (Application app : getApplications()) {
        	ApplicationTemplate applicationTemplate = applicationTemplates.get(app.getName());
        	// An application whose name is missing from the map receives a null template.
        	app.assignTemplatesAfterLoad(applicationTemplate);
        }
        // Runs last, so a template with a bad host reference fails the whole load with a
        // RuntimeException.
        validate();
    }

    public String getApplianceGUID() {
        return applianceGUID;
    }

    public void setApplianceGUID(String applianceGUID) {
        this.applianceGUID = applianceGUID;
    }

    public Long getCreatedFromApplianceId() {
        return createdFromApplianceId;
    }

    public void setCreatedFromApplianceId(Long createdFromApplianceId) {
        this.createdFromApplianceId = createdFromApplianceId;
    }

    /**
     * Builds an appliance with screens but no applications, and does not call validate. Use the
     * three-argument overload to populate and check applications.
     */
    public static Appliance newAppliance(ApplianceTemplate applianceTemplate, String applianceName) {
    	Appliance appliance = new Appliance();
    	appliance.setName(applianceName);
    	appliance.setEnabled(true);
        appliance.setLabel(applianceTemplate.getLabel());
        appliance.setDescription(applianceTemplate.getDescription());
        appliance.setApplianceGUID(generateApplianceGUID());
        appliance.setApplianceId(null);
        appliance.setCreatedFromApplianceId(null);
        
        // The counter starts at 1, so the appliance itself takes id 1 and the first child takes 2.
        appliance.setNextNodeId(1); // node ids start from 1
        appliance.setId(appliance.generateNodeId());
        appliance.setApplianceTemplate(applianceTemplate);
        
        // Built once and shared by every screen, so all screens start from the same
        // template-configured values.
        Map<String, String> inheritedValues = InheritedValueMapBuilder.buildInheritedValuesMapForAppliance(applianceTemplate.getConfiguredProperties());
        
        List<PropertyScreen> screens = new ArrayList<PropertyScreen>();
        for (PropertyScreenTemplate screenTemplate : applianceTemplate.getPropertyScreens()) {
        	PropertyScreen screen = PropertyScreen.newInstance(screenTemplate, appliance, inheritedValues);
        	screens.add(screen);
        }
        appliance.setScreens(screens);
        
        List<Application> applications = new ArrayList<Application>();
        // Passing an empty list adds no children. It only keeps the call shape used for loaded
        // trees.
        appliance.setApplications(applications);
        return appliance;
    }

    /**
     * Map keys become the application names, and each value is the template used for that name.
     * Validation runs only after every application has been added.
     */
    public static Appliance newAppliance(ApplianceTemplate applianceTemplate, String applianceName, Map<String, ApplicationTemplate> applicationTemplates) {
    	Appliance appliance = newAppliance(applianceTemplate, applianceName);
        for (Map.Entry<String, ApplicationTemplate> e : applicationTemplates.entrySet()) {
        	String applicationName = e.getKey();
        	ApplicationTemplate applicationTemplate = e.getValue();
        	appliance.addApplication(applicationTemplate, applicationName);
        }
        appliance.validate();
        return appliance;
    }
    
    public void addApplication(ApplicationTemplate t, String applicationName) {
    	TemplateKey applicationTemplateKey = t.getTemplateKey();
    	// The appliance template must hold a configuration for this application template's key,
    	// because the code that follows reads it without a null check.
    	ApplicationConfiguration c = getApplianceTemplate().findApplicationConfiguration(applicationTemplateKey);
    	
    	List<Property> localApplianceProperties = getAllLocalProperties();
		// Inherited values come from the application configuration's configured properties and the
		// appliance's own local properties.
		Map<String, String> inheritedValues = InheritedValueMapBuilder.buildInheritedValuesMapForApplication(c.getConfiguredProperties(),localApplianceProperties);
		
        Application application = Application.newInstance(t, applicationName, c.getApplicationShortName(),
        												  this, inheritedValues);
        
        // if the application default value differs from the appliance default value,
        // the application property keeps its own default instead of inheriting
        Map<String, Property> appliancePropertiesMap = new HashMap<String, Property>();
        for(Property applianceProp : localApplianceProperties){
        	appliancePropertiesMap.put(applianceProp.getName(), applianceProp);
        }
        
        // A property whose name the appliance does not have keeps whatever newInstance gave it.
        // Only properties present on both levels are checked.
        for(Property applicationProp : application.getAllLocalProperties()){
        	String name = applicationProp.getName();
			if(appliancePropertiesMap.containsKey(name)){
				Property applianceProp = appliancePropertiesMap.get(name);
				
				String applianceDefaultValue = applianceProp.getPropertyTemplate().getDefaultValue();
				String applicationDefaultvalue = applicationProp.getPropertyTemplate().getDefaultValue();
				
				// Example: the appliance default is "8080" and the application default is "9090".
				// The application property stops inheriting and takes "9090". If the application
				// default is null, empty, an expression, or also "8080", it keeps inheriting.
				if(applicationDefaultvalue != null 
						&& !"".equals(applicationDefaultvalue)
						&& !applicationProp.isExpression()
						&& !applicationDefaultvalue.equals(applianceDefaultValue)
						){
					applicationProp.setUseInheritedValue(false);
					applicationProp.setValue(applicationProp.getPropertyTemplate().getDefaultValue()) ;
				}
			}
        }
        
        // The application is attached before its modules are added, so the module steps run
        // against an application already in the tree.
        addChild(application);

        // Modules draw their ids from this appliance's counter, continuing the numbering used for
        // the screens and the application.
        addConfiguredModules(application, c.getConfiguredModules(), this);

        // Configured values are applied last, so they override both inherited values and the
        // application defaults set above.
        for (PropertyValue pv : c.getConfiguredProperties()) {
    		application.setPropertyValue(pv.getName(), pv.getValue());
    	}    
    }
    
    /**
     * Carries over only the name, label, GUID, appliance id, template and screens. Applications,
     * description and the enabled flag are not copied, and createdFromApplianceId starts out null.
     */
    public static Appliance cloneAppliance(Appliance appliance) {
        Appliance newAppliance = new Appliance();
        newAppliance.setName(appliance.getName());
        newAppliance.setLabel(appliance.getLabel());
        
        newAppliance.setApplianceGUID(appliance.getApplianceGUID());
        newAppliance.setApplianceId(appliance.getApplianceId());
        newAppliance.setCreatedFromApplianceId(null);
        
        // The clone restarts its own counter at 1, independent of the source's counter.
        newAppliance.setNextNodeId(1); // node ids start from 1
        newAppliance.setId(newAppliance.generateNodeId());
        
        newAppliance.setApplianceTemplate(appliance.getApplianceTemplate());
        
        // copies of the screens, through the appliance's XML: the appliance keeps its own
        ApplianceXmlMapping xmlMapping = new ApplianceXmlMappingFactory().getApplianceXmlMapping();
        // The XML round trip yields new screen objects, so editing the clone's screens leaves the
        // source untouched. Each screen is renumbered as it is added.
        newAppliance.addScreens(xmlMapping.fromXML(xmlMapping.toXML(appliance)).getScreens());
        // Screens read back from XML carry no template links, so they are reattached from the
        // clone's template.
        newAppliance.assignScreenTemplatesAfterLoad(newAppliance.getApplianceTemplate().getPropertyScreens());

        return newAppliance;
    }
    
    private void addScreens(List<PropertyScreen> screens) {
        for (PropertyScreen screen : screens) {
            // Each screen gets an id from this appliance before it is attached, so it never keeps
            // an id from another tree.
            updateNodeId(screen, this);
            addChild(screen);
        }
    }
    
    public void removeApplication(Application application) {
        removeChild(application);
    }

    /**
     * Checks only the template, not the tree. Each module configuration must name an existing host
     * configuration, and its IP index must not exceed that host's address count. With 2 addresses,
     * index 2 passes and 3 throws.
     */
    private void validate() {
        // validate the host references of the configured modules
        ApplianceTemplate applianceTemplate = getApplianceTemplate();
        List<ModuleConfiguration> mcs = applianceTemplate.getConfiguredModules();
        for (ModuleConfiguration mc : mcs) {
            String hcName = mc.getTargetHostConfigurationName();
            Integer index = mc.getTargetHostIpAddressIndex();
            HostConfiguration hc = applianceTemplate.findHostConfigurationByName(hcName);
            if (hc == null) {
                throw new RuntimeException("Invalid appliance template state - configuration for module '" + mc.getModuleName() +
                        "' references host '" + hcName + "' that doesn't exist in this appliance template"); 
            } else if (index > hc.getNumOfHostIPAddresses()) {
                 throw new RuntimeException("Invalid appliance template state - configuration for module '" + mc.getModuleName() +
                        "' references host IP index that doesn't exist in host configuration: " + index +
                        ", defined NumOfHostIPAddresses for host: " + hc.getNumOfHostIPAddresses() +
                        " ApplianctTempalate: " + applianceTemplate.getTemplateKey()); 
            }
        }

    }
    
    public static String generateApplianceGUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * Every configuration must name a module template that the application template has. This is
     * checked even for configurations not selected by default. Only selected configurations are
     * added, and an empty list or no selected entry throws.
     */
    private static void addConfiguredModules(Application application, List<ModuleConfiguration> moduleConfigurations, IdGenerator idGenerator) {
    	boolean atLeastOneSelectedModule = false;
    	for (ModuleConfiguration moduleConfig : moduleConfigurations) {
    	    ApplicationTemplate appT = application.getApplicationTemplate();
            ModuleTemplate moduleTemplate = appT.findModuleTemplateByName(moduleConfig.getModuleTemplateName());
            if(moduleTemplate == null) {
                throw new IllegalStateException("Application template doesn't have module configured for appliance. applicationTemplateKey=" +
                        appT.getTemplateKey() + ", moduleConfig: " + moduleConfig);
            }
            if(!moduleConfig.isSelectedByDefault()) {
    			continue;
    		}

    		atLeastOneSelectedModule = true;
    		String moduleName = moduleConfig.getModuleName();
    		// The module configuration is passed along with the module, and the appliance supplies
    		// the module's id.
    		application.addModule(moduleName, moduleTemplate, idGenerator, moduleConfig);
    	}
    	if(!atLeastOneSelectedModule) {
    		throw new IllegalStateException("Application [" + application.getLabel() + "] doesn't have any modules selected default.");
    	}
    }
    
    /**
     * Returns a new list on each call. Adding to or removing from it does not change the tree; use
     * addApplication and removeApplication for that.
     */
    public List<Application> getApplications() {
        List<Application> applications = new ArrayList<Application>();
        List<Node> children = selectChildren(Application.class);
        for (Node n : children) {
        	applications.add((Application) n);
        }
        return applications;        
    }
    
    public Application findApplicationByName(String name) {
    	Application res = null;
		// A null name never matches and yields null. Otherwise the first application with that
		// name is returned.
		if(name == null) return null;
        List<Node> children = selectChildren(Application.class);
        for (Node n : children) {
        	Application a = (Application) n;
			if(name.equals(a.getName())) {
        		res = a;
        		break;
        	}
        }
        return res;        
    }
    
    public List<Application> findApplicationByTemplateName(String applicationTemplateName) {
    	List<Application> result = new ArrayList<Application>();
		// A null template name yields an empty list rather than null.
		if(applicationTemplateName == null) return result;
        List<Node> children = selectChildren(Application.class);
        for (Node n : children) {
        	Application a = (Application) n;
			if(applicationTemplateName.equals(a.getApplicationTemplate().getName())) {
        		result.add(a);
        	}
        }
        return result;        
    }

    /**
     * Attaches the applications as they are, keeping their existing node ids. Contrast
     * addApplication(Application), which renumbers first.
     */
    public void setApplications(List<Application> applications) {
        for (Application a : applications) {
            addChild(a);
        }
    }

    public void addApplications(Collection<Application> applications) {
        for(Application application : applications) {
            addApplication(application);
        }
    }

    public void addApplication(Application application) {
        // Renumbers the application through this appliance before attaching it, which suits
        // applications that came from another tree.
        updateNodeId(application, this);
        addChild(application);
    }

    @Override
    public void checkParentNodeType(Node node) {
        // Always throws, which keeps the appliance as the root of its tree.
        throw new IllegalArgumentException("No parent nodes allowed for " + Appliance.class.getSimpleName() + " node type.");
    }

    /**
     * Returns the module with the smallest id greater than moduleId, or null if there is none. A
     * null moduleId becomes -1, which yields the lowest id. With ids 5, 8 and 12, passing 8 gives
     * 12 and passing 12 gives null.
     */
    public Module getNextModule(Integer moduleId, boolean skipInactiveApplications) {
        List<Node> modules = selectNodes(Module.class);
        if(moduleId == null) {
            moduleId = -1;
        }
        Integer minId = Integer.MAX_VALUE;
        for(Node n : modules) {
            Module m = (Module) n;
            Application a = m.getApplication();
            if(skipInactiveApplications && ! a.isActive()) {
                continue;
            }
            boolean afterLastModule = n.getId() > moduleId;
            if(afterLastModule) {
                minId = Math.min(minId, n.getId());
            }
        }
        // Integer.MAX_VALUE marks "no candidate". The module is then fetched again by id from the
        // tree.
        return (minId != Integer.MAX_VALUE) ? (Module) findNodeById(minId) : null;
    }

    /**
     * @return the enabled attachment properties that the module sees: the appliance's, its application's and its own
     */
    public List<Property> findAttachmentsForModule(String applicationName, String moduleName) {
        // Appliance-level attachments are always included. The application's and module's
        // attachments are added only when both are found.
        List<Property> attachments = new ArrayList<Property>(getEnabledAttachmentProperties());
        Application application = findApplicationByName(applicationName);
        Module module = findModule(applicationName, moduleName);
        if (application != null && module != null) {
            attachments.addAll(application.getEnabledAttachmentProperties());
            attachments.addAll(module.getEnabledAttachmentProperties());
        }
        return attachments;
    }

    public Module findModule(String applicationName, String moduleName) {
        Module match = null;
        Collection<Application> applications= getApplications();
        for(Application app : applications) {
            // The search stops at the first application with this name, even if none of its
            // modules match.
            if(app.getName().equals(applicationName)) {
                for (Module m : app.getModules()) {
                    if(moduleName.equals(m.getName())) {
                        match = m;
                        break;
                    }
                }
                break;
            }
        }
        return match;
    }

    /**
     * Removes inactive applications from the appliance and return removed applications.
     */
    public List<Application> removeInactiveApplications() {
        // Inactive applications are collected in one pass and removed in a second, so removal
        // never touches the list being scanned.
        List<Application> inactiveApplications = new ArrayList<Application>();
        List<Application> applications = getApplications();
        for (Application application : applications) {
            if(!application.isActive()) {
                inactiveApplications.add(application);
            }
        }
        for(Application app : inactiveApplications) {
            removeApplication(app);
        }
        return inactiveApplications;
    }
    
    public List<Application> getAllActiveApplication() {
    	List<Application> activeApplications = new ArrayList<Application>();
        List<Application> applications = getApplications();
        for (Application application : applications) {
            if(application.isActive()) {
            	activeApplications.add(application);
            }
        }
        return activeApplications;
    }
    
    
    public List<Module> getAllModules() {
    	List<Module> allModule = new ArrayList<Module>();
        // Only active applications contribute, so modules of inactive applications are left out.
        for (Application application : getAllActiveApplication()) {
            allModule.addAll(application.getModules());
        }
        return allModule;
    }

    public void updateConfiguredProperties() {
        // Reapplies every configured value, including those the UI shows.
        updateConfiguredProperties(true);
    }

    /*
     * return true if given property name is hidden in the ui
     */
    private boolean isPropertyHidden(List<PropertyScreenTemplate> propScreens, String propName) {
        // The first screen template that defines the property decides. A property found on no
        // screen counts as visible.
        for (PropertyScreenTemplate t : propScreens) {
            PropertyTemplate pt = t.findPropertyTemplateByName(propName);
            if (pt != null) {
                return pt.getHideInUI();
            }
        }
        return false;
    }
    
    /**
     * When updateUiVisible is false, only properties hidden in the UI are reset, so user-editable
     * values survive. Values are applied to the appliance first, then each application's modules,
     * then the application itself.
     */
    public void updateConfiguredProperties(boolean updateUiVisible) {
    	ApplianceTemplate applianceTemplate = getApplianceTemplate();
    	for (PropertyValue pv : applianceTemplate.getConfiguredProperties()) {
    		if(!updateUiVisible) {
    		    if(!isPropertyHidden(applianceTemplate.getPropertyScreens(), pv.getName())) {
    			continue;
    		    }
    		}
    		setPropertyValue(pv.getName(), pv.getValue());
        }
        for (Application application : getApplications()) {
            TemplateKey applicationTemplateKey = application.getApplicationTemplate().getTemplateKey();
    		ApplicationConfiguration applicationConfiguration =
                                    applianceTemplate.findApplicationConfiguration(applicationTemplateKey);
            for(Module module : application.getModules()) { 
                // A module configuration is found by module name together with template name. The
                // loop below reads it without a null check, so every module must have one.
                ModuleConfiguration mc = applianceTemplate.findModuleConfiguration(module.getName(),module.getTemplateName());
        	    for (PropertyValue pv : mc.getConfiguredProperties()) {
                    if(!updateUiVisible) {
                        if(!isPropertyHidden(module.getModuleTemplate().getPropertyScreens(), pv.getName())) {
                            continue;
                        }
                    }
        	        module.setPropertyValue(pv.getName(), pv.getValue());
        	    }

            }
        	for (PropertyValue pv : applicationConfiguration.getConfiguredProperties()) {
                    if(!updateUiVisible) {
                        if(!isPropertyHidden(application.getApplicationTemplate().getPropertyScreens(), pv.getName())) {
                            continue;
                        }
                    }
        		application.setPropertyValue(pv.getName(), pv.getValue());
        	}
        }
    }

    public List<HostAssignment> getHostAssignments() {
        List<HostAssignment> haList = new ArrayList<HostAssignment>();
        // Builds new HostAssignment objects on every call, one per configured host, so the results
        // do not track later changes.
        for (HostConfiguration hc : getApplianceTemplate().getConfiguredHosts()) {
            HostAssignment ha = new HostAssignment(this, hc);
            haList.add(ha);
        }

        return haList;
    }

    public List<HostAssignment> findHostAssignmentsWithIpAddress(String ipAddress) {
        List<HostAssignment> matches = new ArrayList<HostAssignment>();
        for (HostAssignment ha : getHostAssignments()) {
            String assignedIpAddress = ha.getAssignedIpAddress();
            // Assignments with no address never match, and a null ipAddress matches nothing.
            if ((assignedIpAddress != null) && assignedIpAddress.equals(ipAddress)) {
                matches.add(ha);
            }
        }
        return matches;
    }
    
    public List<HostAssignment> findHostAssignmentsWithoutHost() {
        List<HostAssignment> list = new ArrayList<HostAssignment>();
        for (HostAssignment ha : getHostAssignments()) {
            // Finds host configurations that have no IP address assigned yet.
            if (ha.getAssignedIpAddress() == null) {
                list.add(ha);
            }
        }
        return list;
    }

    public HostConfiguration findHostConfiguration(String hostConfigurationName) {
        return getApplianceTemplate().findHostConfigurationByName(hostConfigurationName);
    }

    public HostAssignment findHostAssignmentWithHostConfigurationName(String hostConfigurationName) {
        HostAssignment match = null;
        for (HostAssignment ha : getHostAssignments()) {
            String hcName = ha.getHostConfiguration().getHostConfigurationName();
            // Returns the first assignment whose configuration name matches, or null.
            if (hcName.equals(hostConfigurationName)) {
                match = ha;
                break;
            }
        }
        return match;
    }

    public List<Module> findModulesAssignedToHostWithIP(String hostIpAddress) {
        List<Module> list = new ArrayList<Module>();
    	List<HostAssignment> has = findHostAssignmentsWithIpAddress(hostIpAddress);
        if(has != null) {
            for(HostAssignment ha : has) {
                // Gathers the modules of every assignment using this IP, in host configuration
                // order.
                list.addAll(ha.getModulesForHost());
            }
        }
        return list;
    }

    public List<Module> findModulesAssignedToHostWithConfigurationName(String hostConfigurationName) {
        List<Module> list = new ArrayList<Module>();
        HostAssignment ha = findHostAssignmentWithHostConfigurationName(hostConfigurationName);
        // An unknown configuration name yields an empty list rather than null.
        if(ha != null) {
            list.addAll(ha.getModulesForHost());
        }
        return list;
    }

    public boolean isAllowSecureFieldPersistence() {
        return allowSecureFieldPersistence;
    }

    public void setAllowSecureFieldPersistence(boolean allowSecureFieldPersistence) {
        this.allowSecureFieldPersistence = allowSecureFieldPersistence;
    }
}
