package com.melnenix.echos.server.api.domain.model.appliance;

/**
 * Represents a status of appliance module. 
 *
 */
public enum ModuleRuntimeState {
    // With RUNNING status a lifecycle change is running
    RUNNING,
    NOTINSTALLED,
    // These methods of lifecycle changes are started
    INSTALL_RUNNING,
    // lifecycle of a module changes from INSTALL_RUNNING to INSTALLED
    INSTALLED,
    START_RUNNING,
    STARTED, /** lifecycle of a module changes from START_RUNNING to STARTED */
    STOP_RUNNING,
    STOPPED, /** lifecycle of a module changes from STOP_RUNNING to STOPPED */
    UNINSTALL_RUNNING,
    ENABLE_RUNNING,
    DISABLE_RUNNING,
    DISABLED,
    ERROR, /** Error status does not indicate an exact error
                                                    must set it to one of a new errors below */    
    ERROR_STOP, /** lifecycle of a module stopped in error */   
    ERROR_START, /** lifecycle of a module started in error */   
    ERROR_INSTALL, /** lifecycle of a module installed in error */
    ERROR_UNINSTALL, /** lifecycle of a module uninstalled in error */   
    ERROR_ENABLE, /** lifecycle of a module enabled in error */
    ERROR_DISABLE, /** lifecycle of a module disabled in error */
    ERROR_UPDATE, /** the Hosts of a module had updated in error */
    // the state is not known (yet)
    UNDEFINED;

    /**
     * Goes by constant names, so any new constant ending in RUNNING or starting with ERROR is
     * counted automatically.
     */
    public boolean isIncosistenState() {
        // a lifecycle change still in progress or failed
        return (name().endsWith("RUNNING") || name().startsWith("ERROR"));
    }

    /**
     * Explicit list: new constants count as not installed until added here. NOTINSTALLED,
     * INSTALL_RUNNING, UNINSTALL_RUNNING, ERROR, ERROR_INSTALL, ERROR_UNINSTALL and UNDEFINED are
     * excluded.
     */
    public boolean isInstalled() {
        return (this == RUNNING || 
        this == INSTALLED || this == START_RUNNING || this == STARTED || 
            this == STOP_RUNNING || this == STOPPED || this == ENABLE_RUNNING ||
            this == DISABLE_RUNNING || this == DISABLED || this == ERROR_STOP || this == ERROR_START 
            || this == ERROR_ENABLE || this == ERROR_DISABLE || this == ERROR_UPDATE);
    }

    /**
     * @return true if the last lifecycle change of the module failed
     */
    public boolean isError() {
        return name().startsWith("ERROR");
    }

    /**
     * @return true if the module runs
     */
    public boolean isRunning() {
        // Only STARTED counts; RUNNING means a lifecycle change is in progress.
        return this == STARTED;
    }

    /**
     * A module without a state counts as not installed; the module itself must not be null.
     */
    public static boolean isInstalled(ModuleNode m) {
        final ModuleRuntimeState state = m.getRuntimeStatus();
        return state != null && state.isInstalled();
    }
}
