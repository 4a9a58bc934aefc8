/*
 * Identifies one deployed module by appliance id, application name and module name; the values are
 * fixed at construction because there are no setters.
 */
package com.melnenix.echos.server.api.domain.service.command.type;

import com.melnenix.echos.server.api.domain.service.command.Command;

/**
 * Command to get information about an deployed module.
 * 
 * 
 */
public class GetModuleStateCmd extends Command {

    /**
     * A boxed Integer, so it may hold null; nothing here rejects null for any of the three fields.
     */
    private Integer applianceId;
    private String applicationName;
    private String moduleName;

    public GetModuleStateCmd(Integer applianceId, String applicationName, String moduleName) {
        this.applianceId = applianceId;
        this.applicationName = applicationName;
        this.moduleName = moduleName;
    }

    public Integer getApplianceId() {
        return applianceId;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getModuleName() {
        return moduleName;
    }
    
    /**
     * Prints the application name under the label name.
     */
    @Override
    public String toString() {
        return "GetModuleStateCmd [apppliance={" + "applianceId: " + applianceId + ", name:" + this.applicationName + ", moduleName: " + moduleName + "}]";
    }
}
