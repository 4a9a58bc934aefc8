package com.melnenix.echos.apptemplatesdk.api.applianceconfig.processor;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Application;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Module;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Node;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.NodeVisitor;

/**
 * Base class for modification of Module Nodes
 */
public abstract class ModuleNodesVisitor 
    implements NodeVisitor {
    // name of application to apply 
    // if null it will apply to all Modules under all Applications
    private String applicationName = null;
    
    // name of module to apply
    // if null it will apply to all Modules
    private String moduleName = null;
    
    // whether inactive applications are processed too
    private boolean includeInavticeApplication = false;
    
    
    public ModuleNodesVisitor() {
    }

    /**
     * Skipping a node also skips its whole subtree, so an application filtered out here hides all
     * of its modules and properties from visit.
     */
    @Override
    public boolean skipChildren(Node node) {
        return skipNode(node);
    }
    
    @Override
    public boolean skipNode(Node node) {
        // An application is skipped when it is inactive and inactive ones are not included, or
        // when applicationName is set and differs from its name.
        if (node instanceof Application) {
            if (! this.includeInavticeApplication) {
                if (! ((Application) node).isActive()) {
                    return true;
                }
            }
            if (applicationName != null) {
                if (!applicationName.equals(node.getName())) {
                    return true;
                }
            }
            
            
        }
        if (node instanceof Module) {
            
            // The module's parent is cast to Application, and its active flag is checked again for
            // every module.
            Application app = (Application) node.getParent();
            if (! this.includeInavticeApplication) {
                if (! app.isActive()) {
                    return true;
                }
            }
            
            // With moduleName set, a module passes only if its name matches and, when
            // applicationName is also set, its parent's name matches too. For example, with
            // moduleName "db" and applicationName "shop", a module "db" under "crm" is skipped.
            // Without moduleName, the application name is not checked again at module level.
            if (moduleName != null) {
                if (!moduleName.equals(node.getName())) {
                    return true;
                } else {
                    if (app != null) {
                        if (applicationName != null) {
                            if (!applicationName.equals(app.getName())) {
                                return true;
                            }
                        }
                    }
                }
            }
            
        }
        
        // Every other node type, such as the appliance or a property, is never skipped by this
        // method.
        return false;
    }


    /**
     * @return the applicationName
     */
    public String getApplicationName() {
        return applicationName;
    }

    /**
     * @param applicationName the applicationName to set
     */
    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    /**
     * @return the moduleName
     */
    public String getModuleName() {
        return moduleName;
    }

    /**
     * @param moduleName the moduleName to set
     */
    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    /**
     * @param includeInavticeApplication the includeInavticeApplication to set
     */
    public void setIncludeInavticeApplication(boolean includeInavticeApplication) {
        this.includeInavticeApplication = includeInavticeApplication;
    }

    /**
     * @return the includeInavticeApplication
     */
    public boolean isIncludeInavticeApplication() {
        return includeInavticeApplication;
    }

}
