package com.melnenix.echos.server.api.core.framework.utils;

import com.melnenix.echos.agent.client.AgentClient;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Module;

/**
 * Turns a module's auto installation paths into explicit paths, either across a whole appliance or
 * for one module on the agent's host.
 */
public interface ModulePathGenerator {
    
    /**
     * Updates the module path data model of the appliance from auto paths
     * (e.g. /path/to/install($app_name)) to explicit paths.
     */
    public void generateMissingInstallationDirs(Appliance appliance);
    
    /**
     * Gives the module the explicit paths of its auto paths, on the host that the agent serves.
     */
    public void generateMissingInstallationDirs(Module module, AgentClient agent);
    
}
