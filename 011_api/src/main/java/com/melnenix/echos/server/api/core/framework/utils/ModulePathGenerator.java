package com.melnenix.echos.server.api.core.framework.utils;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Module;
import com.melnenix.echos.server.api.domain.model.appliance.ApplicationNode;

public interface ModulePathGenerator {
    public String calculateModuleInstallPath(ApplicationNode appNode, Module module, String appBase);
    
    public String calculateSharedLibPath(ApplicationNode appNode, Module module, String appBase);

    public String calculatePermanentSharedPath(ApplicationNode appNode, Module module, String appBase);
    
    /**
     * Determines the location of the pid (process) file created for the module.
     * 
     * @return fullpath to pid file
     */
    public String calculatePidFilePath(ApplicationNode appNode, Module module, String appBase);
    
    /**
     * Updates the module path data model of the appliance from auto paths
     * (e.g. /path/to/install($app_name)) to explicit paths.
     */
    public void generateMissingInstallationDirs(Appliance appliance);
    
}
