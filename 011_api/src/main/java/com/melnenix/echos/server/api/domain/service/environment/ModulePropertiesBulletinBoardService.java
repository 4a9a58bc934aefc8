package com.melnenix.echos.server.api.domain.service.environment;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Module;

import java.util.Properties;

/**
 * Holds the properties each installed module last reported, so that an update can tell which
 * modules changed.
 */
public interface ModulePropertiesBulletinBoardService {

    /**
     * Posts the properties a module reported.
     * 
     * @param applianceName name of the module's appliance
     * @param applicationName name of the module's application
     * @param moduleName name of the module
     * @param properties the module's properties in the format of a properties file
     */
    void post(String applianceName, String applicationName, String moduleName, String properties);

    /**
     * @return the properties last posted for the module, or null if none were
     */
    Properties get(Module module);

    /**
     * Forgets all posted properties.
     */
    void clear();
}
