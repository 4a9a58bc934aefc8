/*
 * Holds the messages, phase headers, validation targets and module action names of the silent
 * install feature, either as plain strings or as ParameterizedString templates. Plain strings are
 * used as they stand. Templates hold java.util.Formatter patterns with positional %n$s slots and
 * are filled in by ParameterizedString.toString(values). The //$NON-NLS-1$ markers tell Eclipse's
 * string externalization check not to flag those literals for translation.
 */
package com.melnenix.echos.installer.silent;

/**
 * Static string constants for the silent install feature.
 */
public final class StringConstants {

    
    // ========================== Static Final Fields ===========================
    
    public final static String NOTHING_TO_DO_MSG = "Nothing to do."; //$NON-NLS-1$
    /**
     * Fixed status and error texts that need no arguments.
     */
    public final static String APPLIANCE_STATE_RECOVERY_ERROR_MSG = "Error recovering appliance state"; //$NON-NLS-1$
    public final static String HOST_VALIDATION_ERROR_MSG = "Error validating hosts"; //$NON-NLS-1$
    public final static String APPLIANCE_UP_TO_DATE_MSG = "Appliance is up to date"; //$NON-NLS-1$
    public final static String EXITING_MSG = "Exiting"; //$NON-NLS-1$
    public final static String ERROR_ROLLING_BACK_FAILED_INSTALL_MSG = "Error rolling back failed installation."; //$NON-NLS-1$
    public final static String RETRY_INSTALL_AFTER_CLEANUP_MSG = "Attempting to retry installation after cleanup."; //$NON-NLS-1$
    public final static String EMPTY_STRING = ""; //$NON-NLS-1$
    public final static String INSTALLATION_ERROR_MSG = "Error during installation."; //$NON-NLS-1$
    public final static String ERROR_STARTING_APPLICATIONS_MSG = "Error starting applications."; //$NON-NLS-1$
    public final static String RECOVERING_APPLIANCE_STATE_MSG = "Recovering appliance state"; //$NON-NLS-1$
    public final static String NO_MODULES_REQUIRE_STATE_CHECKING_MSG = "No modules require state checking."; //$NON-NLS-1$
    public final static String WAITING_FOR_OTHER_TASKS_TO_FINISH_MSG = "Waiting for other tasks to finish."; //$NON-NLS-1$
    public final static String DRY_RUN_LOG_INSTALL_MSG = "Would perform the following steps:"; //$NON-NLS-1$
    public final static String LIVE_RUN_LOG_INSTALL_MSG = "About to perform the following operations:"; //$NON-NLS-1$
    /**
     * The three missing-parameter messages name the required parameter in brackets, e.g.
     * [newInstall], matching the parameter name the caller must supply.
     */
    public final static String MISSING_NEWINSTALL_PARAMETER_ERRROR_MSG = "Must specify parameter [newInstall] to indicate if this is a new installation or an update/upgrade."; //$NON-NLS-1$
    public final static String MISSING_ARCHIVENAME_PARAMETER_ERRROR_MSG = "Must specify parameter [archiveName] to indicate the name of the archive containing the saved configuration to be deployed."; //$NON-NLS-1$
    public final static String MISSING_ARCHIVEPASSWORD_PARAMETER_ERRROR_MSG = "Must specify parameter [archivePassword] for the saved configuration archive."; //$NON-NLS-1$
    public final static String MISSING_CLIENT_PORT_ERROR_MSG = "Must specify client port."; //$NON-NLS-1$
    public final static String MISSING_CLIENT_RESPONSE_PORT_ERROR_MSG = "Must specify client response port."; //$NON-NLS-1$
    public final static String JOB_SUBMISSION_ERROR_MSG = "Error submitting job."; //$NON-NLS-1$
    /**
     * Separate final messages distinguish a new installation from an update.
     */
    public final static String INSTALLATION_COMPLETED_SUCCESSFULLY = "Installation completed successfully."; //$NON-NLS-1$
    public final static String UPDATE_COMPLETED_SUCCESSFULLY = "Update completed successfully."; //$NON-NLS-1$
    
    /**
     * Short headers naming each phase of a run.
     */
    public final static String VALIDATING_HOSTS_PHASE_HEADER_MSG = "Validating hosts"; //$NON-NLS-1$
    public final static String STARTING_MODULES_PHASE_HEADER_MSG = "Starting modules"; //$NON-NLS-1$
    public final static String INSTALLING_PHASE_HEADER_MSG = "Installing"; //$NON-NLS-1$
    public final static String ROLLING_BACK_PHASE_HEADER_MSG = "Rolling back"; //$NON-NLS-1$
    public final static String DRY_RUN_TASKS_PHASE_HEADER_MSG = "Dry Run Tasks"; //$NON-NLS-1$
    
    /**
     * Plain words identifying what is being validated: an agent, a host or the whole appliance.
     */
    public static final String AGENT_VALIDATION_TARGET = "agent"; //$NON-NLS-1$
    public static final String HOST_VALIDATION_TARGET = "host"; //$NON-NLS-1$
    public static final String APPLIANCE_VALIDATION_TARGET = "appliance"; //$NON-NLS-1$
    
    /**
     * Action names for module operations; check-state is the only one with a hyphen.
     */
    public static final String INSTALL_MODULE_ACTION = "install"; //$NON-NLS-1$
    public static final String UPDATE_MODULE_ACTION = "update"; //$NON-NLS-1$
    public static final String START_MODULE_ACTION = "start"; //$NON-NLS-1$
    public static final String STOP_MODULE_ACTION = "stop"; //$NON-NLS-1$
    public static final String UNINSTALL_MODULE_ACTION = "uninstall"; //$NON-NLS-1$
    public static final String CHECKSTATE_MODULE_ACTION = "check-state"; //$NON-NLS-1$
    
    /**
     * Templates with a single slot put the argument inside brackets, e.g.
     * MISSING_LICENSE_ERROR_MSG.toString("L1") gives "Could not find one or more requested
     * licenses. [L1]".
     */
    public final static ParameterizedString MISSING_LICENSE_ERROR_MSG = new ParameterizedString("Could not find one or more requested licenses. [%1$s]"); //$NON-NLS-1$
    public final static ParameterizedString INSTALLATION_ERROR_WITH_EXCEPTION_MSG = new ParameterizedString("Error during installation. [%1$s]"); //$NON-NLS-1$
    /**
     * Slot 1 is the word before Module, slot 2 the module and slot 3 the host;
     * START_APP_MODULE_HOST_MSG.toString("Web", "m1", "h1") gives "Start Web Module: m1 on Host:
     * h1".
     */
    public final static ParameterizedString START_APP_MODULE_HOST_MSG = new ParameterizedString("Start %1$s Module: %2$s on Host: %3$s"); //$NON-NLS-1$
    public final static ParameterizedString STOP_APP_MODULE_HOST_MSG = new ParameterizedString("Stop %1$s Module: %2$s on Host: %3$s"); //$NON-NLS-1$
    public final static ParameterizedString INSTALL_APP_MODULE_HOST_MSG = new ParameterizedString("Install %1$s Module: %2$s on Host: %3$s"); //$NON-NLS-1$
    public final static ParameterizedString UPDATE_APP_MODULE_HOST_MSG = new ParameterizedString("Update %1$s Module: %2$s on Host: %3$s"); //$NON-NLS-1$
    public final static ParameterizedString ERROR_MSG = new ParameterizedString("Error: %1$s"); //$NON-NLS-1$
    /**
     * Host first, then the message text: ERROR_HOST_MSG.toString("h1", "timeout") gives "Error:
     * host:[h1] timeout".
     */
    public final static ParameterizedString ERROR_HOST_MSG = new ParameterizedString("Error: host:[%1$s] %2$s"); //$NON-NLS-1$
    /**
     * Progress suffixes wrap a task label, e.g. PROGRESS_FAILED_MSG.toString("Installing") gives
     * "Installing - Failed".
     */
    public final static ParameterizedString PROGRESS_COMPLETE_MSG = new ParameterizedString("%1$s - Complete"); //$NON-NLS-1$
    public final static ParameterizedString PROGRESS_CANCELED_MSG = new ParameterizedString("%1$s - Canceled"); //$NON-NLS-1$
    public final static ParameterizedString PROGRESS_FAILED_MSG = new ParameterizedString("%1$s - Failed"); //$NON-NLS-1$
    public final static ParameterizedString NO_JOB_WITH_ID_FOUND_MSG = new ParameterizedString("No job with id [%1$s] found."); //$NON-NLS-1$
    /**
     * Takes two arguments, the client host as slot 1 and the port as slot 2, which are joined with
     * a colon.
     */
    public final static ParameterizedString NO_CLIENT_CONNECTION_MSG = new ParameterizedString("Installation server could not connect to client at [%1$s:%2$s]");
    public final static ParameterizedString ELLIPSIED_MSG = new ParameterizedString(""); //$NON-NLS-1$
    
    /**
     * Both messages tell the user to rerun with -consoleMode true, so the missing attachment or
     * property can be supplied there.
     */
    public final static ParameterizedString MISSING_REQUIRED_ATTACHMENT_MSG = new ParameterizedString("Missing required attachment [%1$s].  Please rerun with -consoleMode true"); //$NON-NLS-1$
    public final static ParameterizedString MISSING_REQUIRED_PROPERTY_MSG = new ParameterizedString("Missing required property [%1$s].  Please rerun with -consoleMode true."); //$NON-NLS-1$
    
    // ============================== Inner Classes ==============================
    
    static final class ParameterizedString {
        
        // Fields ----------------------------------------------------------
        
        private final String format;
        
        
        // Constructors ----------------------------------------------------
        
        public ParameterizedString(final String pm) {
            // The pattern is stored as given and is only parsed when toString(values) formats it.
            format = pm;
        }
        
        // Formatting ------------------------------------------------------
        
        @Override
        public String toString() {
            // Returns the raw pattern with its %n$s slots left in place, which is also what string
            // concatenation of a ParameterizedString produces.
            return format;
        }
        
        public String toString(final Object ... values) {
            // String.format ignores extra arguments and throws MissingFormatArgumentException when
            // a slot has no argument, e.g. calling ERROR_HOST_MSG.toString("h1") with only one
            // value.
            return String.format(format, values);
        }
    }
    
}
