/*
 * Unchecked exception that carries, besides its message, the appliance id, application name,
 * module name and state involved, so a handler can read them back through the getters.
 */
package com.melnenix.echos.server.api.core.framework.exception;

public class InconsistentModuleStateException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private Integer applianceId;
    private String moduleName;
    private String applicationName;
    private String state;

    /**
     * The arguments come in the order appliance id, application name, module name, state, message;
     * the two names share a type, so swapping them still compiles.
     */
    public InconsistentModuleStateException(
            Integer applianceId, 
            String applicationName,
            String moduleName, 
            String state, 
            String msg) {
        
        super(msg);
        
        this.applianceId = applianceId;
        this.moduleName = moduleName;
        this.applicationName = applicationName;
        this.state = state;
    }

    public Integer getApplianceId() {
        return this.applianceId;
    }
    
    public String getModuleName() {
        return moduleName;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getState() {
        return state;
    }
    
}
