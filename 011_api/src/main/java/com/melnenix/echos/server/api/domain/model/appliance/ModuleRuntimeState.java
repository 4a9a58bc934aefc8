package com.melnenix.echos.server.api.domain.model.appliance;

/**
 * Represents a status of appliance module. 
 *
 */

public class ModuleRuntimeState {

    // With RUNNING status a lifecycle change is running
    public static final String RUNNING = "RUNNING";
    
    public static final String NOTINSTALLED = "NOTINSTALLED"; 

    // These methods of lifecycle changes are started
    
    public static final String INSTALL_RUNNING = "INSTALL_RUNNING";
    
    // lifecycle of a module changes from INSTALL_RUNNING to INSTALLED
    public static final String INSTALLED = "INSTALLED";
    
    public static final String START_RUNNING = "START_RUNNING";
    
    public static final String STARTED = "STARTED"; /** lifecycle of a module changes from START_RUNNING to STARTED */
    
    public static final String STOP_RUNNING  = "STOP_RUNNING";
    
    public static final String STOPPED  = "STOPPED"; /** lifecycle of a module changes from STOP_RUNNING to STOPPED */
    
    public static final String UNINSTALL_RUNNING  = "UNINSTALL_RUNNING";
    
    public static final String ENABLE_RUNNING = "ENABLE RUNNING";
    
    public static final String DISABLE_RUNNING = "DISABLE_RUNNING";
    
    public static final String DISABLED = "DISABLED";
    
    public static final String ERROR = "ERROR"; /** Error status does not indicate an exact error
                                                    must set it to one of a new errors below */    
    public static final String ERROR_STOP = "ERROR_STOP"; /** lifecycle of a module stopped in error */   
    
    public static final String ERROR_START = "ERROR_START"; /** lifecycle of a module started in error */   
    
    public static final String ERROR_INSTALL = "ERROR_INSTALL"; /** lifecycle of a module installed in error */
    
    public static final String ERROR_UNINSTALL = "ERROR_UNINSTALL"; /** lifecycle of a module uninstalled in error */   
    
    public static final String ERROR_ENABLE = "ERROR_ENABLE"; /** lifecycle of a module enabled in error */
    
    public static final String ERROR_DISABLE = "ERROR_DISABLE"; /** lifecycle of a module disabled in error */

    public static final String ERROR_UPDATE = "ERROR_UPDATE"; /** the Hosts of a module had updated in error */

    public static boolean isIncosistenState(String state) {
        // a lifecycle change still in progress or failed
        return (state.endsWith("RUNNING") || state.startsWith("ERROR"));
    }

    public static boolean isInstalled(ModuleNode m) {

        final String state = m.getRuntimeStatus();
        return (RUNNING.equals(state) || 
        INSTALLED.equals(state) || START_RUNNING.equals(state) || STARTED.equals(state) || 
            STOP_RUNNING.equals(state) || STOPPED.equals(state) || ENABLE_RUNNING.equals(state) ||
            DISABLE_RUNNING.equals(state) || DISABLED.equals(state) || ERROR_STOP.equals(state) || ERROR_START.equals(state) 
            || ERROR_ENABLE.equals(state) || ERROR_DISABLE.equals(state) || ERROR_UPDATE.equals(state));
    }
}
