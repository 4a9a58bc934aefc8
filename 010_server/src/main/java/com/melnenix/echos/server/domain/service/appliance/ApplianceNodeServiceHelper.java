/*
 * Helper methods for ApplianceNodeService that work on the stored tree of application and module
 * nodes and on the hosts bound to those modules. Deleting application nodes detaches each module
 * from its host and asks the service's host service to release that host. Assigning hosts first
 * collects the names of hosts already held by the given modules. It then binds each module to the
 * host proposed for it, accepting a host that is no longer available only if its name is in that
 * list. Comparing components reduces each local property to a string, and the two static upgrade
 * methods pass the upgrade type's string form to ApplianceUpgradeHelper.
 */
package com.melnenix.echos.server.domain.service.appliance;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Application;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Component;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Module;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Property;
import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.ApplianceTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.ApplicationConfiguration;
import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.HostConfiguration;
import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.ModuleConfiguration;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.AttachmentPropertyTemplate;
import com.melnenix.echos.apptemplatesdk.util.upgradehelper.ApplianceUpgradeHelper;
import com.melnenix.echos.server.api.core.service.user.UserContext;
import com.melnenix.echos.server.api.domain.model.appliance.ApplianceNode;
import com.melnenix.echos.server.api.domain.model.appliance.ApplicationNode;
import com.melnenix.echos.server.api.domain.model.appliance.Attachment;
import com.melnenix.echos.server.api.domain.model.appliance.ModuleNode;
import com.melnenix.echos.server.api.domain.model.host.Host;
import com.melnenix.echos.server.api.domain.service.appliance.ApplianceNodeService;
import com.melnenix.echos.server.api.domain.service.appliance.CreateTypeEnum;
import com.melnenix.echos.server.core.service.audit.AuditUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

public class ApplianceNodeServiceHelper {
    
    /**
     * Owning service; supplies the host service used for binding and releasing hosts, and the
     * attachment lookup used when comparing properties.
     */
    private ApplianceNodeService service;
    
    /**
     * Emits the host-assigned and host-reused audit events.
     */
    private AuditUtil auditUtils;
    
    public ApplianceNodeServiceHelper(
            final ApplianceNodeService service,
            final AuditUtil auditUtils) {
        this.service = service;
        this.auditUtils = auditUtils;
    }
    
    /**
     * Removes the application node named applicationName, or every application node when
     * applicationName is null. Each module is removed from its application before the application
     * node itself is removed. Removals go through the iterators so the sets can be changed while
     * they are walked.
     */
    public void deleteApplicationNode(
            final ApplianceNode applianceNode,
            final String applicationName,
            final String reasonForDeletion,
            final UserContext uc) {
        
        Iterator<ApplicationNode> applicationNodeIterator = applianceNode.getApplicationSet().iterator();
        
        while (applicationNodeIterator.hasNext()) {
            ApplicationNode applicationNode = applicationNodeIterator.next();
            
            if (applicationName != null && !applicationNode.getName().equals(applicationName)) {
                continue;
            }
            
            Iterator<ModuleNode> moduleNodeIterator = applicationNode.getModuleSet().iterator();
            
            while (moduleNodeIterator.hasNext()) {
                ModuleNode moduleNode = moduleNodeIterator.next();
                
                Host host = moduleNode.getHost();
                
                // The module drops its host reference before the host service is called; the local
                // copy keeps the host for the unassign call.
                moduleNode.setHost(null);
                moduleNode.setHostId(null);
                
                moduleNodeIterator.remove();
                
                // Modules with no host need no unassign call, but they are still removed.
                if (host != null) {
                    this.service.getHostService().unassignHost(host,
                            applianceNode.getName(),
                            applicationNode.getName(),
                            moduleNode.getName(),
                            reasonForDeletion, uc);
                }
            }
            
            // Reached only after all of this application's modules were removed.
            applicationNodeIterator.remove();
        }
    }
    
    /**
     * Copies each module id from the appliance configuration onto the module node of the same
     * name, matching applications to application nodes by name. Applications with no node of that
     * name are skipped, and the break stops the search at the first node that matches.
     */
    public static void updateModuleNodeId(
            Appliance appliance,
            Set<ApplicationNode> applicationNodes)
    {
        for (Application application : appliance.getApplications())
        {
            for (ApplicationNode appcnNode : applicationNodes)
            {
                if (appcnNode.getName().equals(application.getName()))
                {
                    for (Module module : application.getModules())
                    {
                        // Every module of a matched application is expected to have a module node
                        // of the same name.
                        ModuleNode moduleNode = appcnNode.findModuleNodeByName(module.getName());
                        moduleNode.setNodeId(module.getId());
                    }
                    break;
                }
            }
        }
    }
    
    /**
     * Compare two components to see if the local properties are
     * different.
     * @param oldComponent old component version
     * @param newComponent new component version
     * @return true if there are differences between the local properties,
     * otherwise false.
     */
    public boolean detectComponentDifference(
            final Component oldComponent,
            final Component newComponent) {
        
        // A missing component on either side is reported as no difference, not as a change.
        if (oldComponent == null || newComponent == null) {
            return false;
        }
        
        Map<String, Property> oldProps = oldComponent.getLocalProperties();
        Map<String, Property> newProps = newComponent.getLocalProperties();
        
        // First pass: a property that is missing from the new component, or whose value differs,
        // is a difference. Values go through getPropertyValue, so a null value equals an empty one
        // and attachments compare by checksum.
        for (Map.Entry<String, Property> entry : oldProps.entrySet()) {
            Property property1 = (Property) entry.getValue();
            
            Property property2 = newProps.get(entry.getKey());
            
            if (property2 == null) {
                return true;
            }
            
            String value1 = this.getPropertyValue(property1);
            String value2 = this.getPropertyValue(property2);
            
            if (!value1.equals(value2)) {
                return true;
            }
        }
        
        // Second pass only has to find names that were added, since shared names were compared
        // above. Example: old {a=1} and new {a=1, b=2} pass the first loop, and b returns true
        // here.
        for (String propName : newProps.keySet()) {
            Property property1 = oldProps.get(propName);
            if (property1 == null) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Turns a property into a comparable string. For an attachment property whose non-empty value
     * finds an attachment, the value becomes the decimal CRC32 of the attachment bytes. If the
     * lookup fails or finds nothing, the raw value is kept, and null becomes "".
     */
    private String getPropertyValue(final Property property) {
        String value = property.getValue();
        
        Object template = property.getPropertyTemplate();
        
        if (template instanceof AttachmentPropertyTemplate) {
            Attachment attachment = null;
            
            if (value != null && value.equals("") == false) {
                try {
                    attachment = this.service.findAttachment(value);
                } catch (Exception ex) {
                    // a failed lookup is treated as no attachment
                }
            }
            
            // attachments are compared by the CRC32 of their data
            if (attachment != null) {
                CRC32 crc = new CRC32();
                crc.update(attachment.getData(), 0, attachment.getData().length);
                value = new Long(crc.getValue()).toString();
            }
        }
        
        return (value == null) ? "" : value;
    }

    /**
     * Assign unassigned hosts to appliance
     * @param appliance
     * @param moduleHostMapping
     */
    public void assignHost(
            final Appliance appliance, 
            Set<ApplicationNode> applicationNodes,
            Map<String, Host> moduleHostMapping,
            final UserContext uc) {
        
        // Names of hosts already bound to any module of these nodes; a host that is no longer
        // available can still be reused if its name is here.
        List<String> assignedHosts = new ArrayList<String>();
        for (ApplicationNode applicationNode : applicationNodes) {
            for (ModuleNode moduleNode : applicationNode.getModuleSet()) {
                Host host = moduleNode.getHost();
                if (host != null) {
                    assignedHosts.add(host.getName());
                }
            }
        }
        
        // Hosts bound in this loop are added to the same list by the private assignHost, so later
        // modules may share them.
        for (ApplicationNode applicationNode : applicationNodes) {
            Application application = appliance.findApplicationByName(applicationNode.getName());
            for (ModuleNode moduleNode : applicationNode.getModuleSet()) {
                assignHost(moduleNode, assignedHosts, moduleHostMapping, application, uc);
            }
        }
    }
    
    /**
     * Assign host to module node
     * @param installedModules reused modules that are already installed
     * @param moduleHostMapping
     * @param application
     */
    public void assignHost(
            ModuleNode moduleNode, 
            Set<ModuleNode> installedModules,
            Map<String, Host> moduleHostMapping,
            final Application application,
            final UserContext uc) {
        
        // Here the reuse list comes only from the hosts of installedModules.
        List<String> assignedHosts = new ArrayList<String>();
        for (ModuleNode installedModule : installedModules) {
            Host host = installedModule.getHost();
            if (host != null) {
                assignedHosts.add(host.getName());
            }
        }
        
        assignHost(moduleNode, assignedHosts, moduleHostMapping, application, uc);
    }
    
    /**
     * Takes the host proposed for the module name from moduleHostMapping and reloads it by id from
     * the host service; availability is checked on the reloaded host. An available host is bound
     * and audited as assigned. An unavailable host is bound and audited as reused only if its name
     * is in assignedHosts; otherwise a RuntimeException naming the host and module is thrown.
     * Example: if m1 already holds hostA, m2 may also get hostA.
     */
    private void assignHost(
            ModuleNode moduleNode, 
            List<String> assignedHosts,
            Map<String, Host> moduleHostMapping,
            final Application application,
            final UserContext uc) {
        
        String moduleName = moduleNode.getName();
        Host proposedHost = moduleHostMapping.get(moduleName);
        
        Host host = this.service.getHostService().findHostById(proposedHost.getId());                
        if (host.isAvailableForAssignment()) {                    
            assignHostAndConfigureFileShare(moduleNode, host, application, uc);
            this.auditUtils.generateHostAssignedEvent(application, moduleNode, false, uc);
            // Recording the name lets later modules in the same call reuse this host.
            assignedHosts.add(host.getName());
        } else {
            if (assignedHosts.contains(host.getName())) {
                assignHostAndConfigureFileShare(moduleNode, host, application, uc);
                this.auditUtils.generateHostReusedEvent(moduleNode, application, false, uc);
                assignedHosts.add(host.getName());
            } else {
                throw new RuntimeException(host.getName()
                        + " selected for " + moduleNode.getName()
                        + " cannot be assigned to appliance.");
            }
        }
    }
    
    /**
     * Binds the host to the module node and then finds its host configuration. The application's
     * template key selects its configuration in the appliance template, and that configuration's
     * entry for the module names the target host configuration. The host configuration with that
     * name is passed to the host service together with the appliance.
     */
    public void assignHostAndConfigureFileShare(
            final  ModuleNode moduleNode,
            final Host host,
            final Application application,
            final UserContext uc) {
           
            // A null host is rejected; unbinding a module is not done through this method.
            if (host == null) {
                throw new RuntimeException("Use Host.setHost directly to unassign host from the module.");
            }
            
            moduleNode.setHost(host);
            moduleNode.setHostId(host.getId());
            
            Appliance appliance = application.getAppliance();
            ApplianceTemplate applianceTemplate = appliance.getApplianceTemplate();
            
            ApplicationConfiguration ac = applianceTemplate.findApplicationConfiguration(application.getTemplateKey());
            ModuleConfiguration mc = ac.findModuleConfigurationByModuleName(moduleNode.getName());
            HostConfiguration hc = applianceTemplate.findHostConfigurationByName(mc.getTargetHostConfigurationName());
    
            this.service.getHostService().assignHost(host, appliance, hc, uc);
    }
    
    /**
     * Delegates to ApplianceUpgradeHelper, passing the upgrade type's string form.
     */
    public static void copyApplianceProperties(Appliance fromAppliance, Appliance toAppliance, CreateTypeEnum upgradeType){
    		ApplianceUpgradeHelper.copyApplianceProperties( fromAppliance,  toAppliance, upgradeType.toString());
    }
    
    /**
     * Delegates to ApplianceUpgradeHelper with the upgrade type as a string; findOnly and the
     * boolean result pass through unchanged.
     */
    public static boolean findAndReplaceProperty(List<Property> fromComponentAllProp, Component fromComponent, 
			Component toComponent, CreateTypeEnum upgradeType , boolean findOnly) {
	    	return ApplianceUpgradeHelper.findAndReplaceProperty(fromComponentAllProp,  fromComponent,
	    			   toComponent,  upgradeType.toString(), findOnly);
    }
    
}
