/*
 * Shared user-interface text for the installer: button captions, wizard step names, status and
 * error messages, tooltips, separators and a few HTML fragments, plus two numeric field limits.
 * All fields are compile-time constants of an interface, so they are implicitly public, static and
 * final, and any class implementing the interface can use them unqualified. Several values are
 * built to be joined to other text, which is why some begin or end with a space.
 */
package com.melnenix.echos.installer.ui;

import java.util.Arrays;
import java.util.List;

public interface Constants {
    public static final int MAX_TEXT_FIELD_LENGTH = 500;
    public static final int MAX_NUMBER_FIELD_COLUMN_WIDTH = 20;
    /**
     * The leading space lets callers append it straight after a field caption, e.g. "Host" +
     * IS_REQUIRED_STR gives "Host is required!".
     */
    public static final String IS_REQUIRED_STR = " is required!";
    /**
     * Holds the same ":" as COLON_STRING; the two are separate constants, so changing one leaves
     * the other as it is.
     */
    public static final String SYSTEM_DELIMINTER = ":";

    /**
     * APPLICATION_NAME and MELNENIX_SUITE_INSTALLER carry identical text but are independent, so a
     * rename has to touch both.
     */
    public static final String APPLICATION_NAME = "Melnenix Suite Installer";
    public static final String MELNENIX_SUITE_INSTALLER = "Melnenix Suite Installer";

    public static final String PREVIOUS_BUTTON = "Previous";
    public static final String NEXT_BUTTON = "Next";
    public static final String DONE_BUTTON = "Done";

    public static final String ERROR_PANEL_CAPTION = "Error Panel";
    public static final String STAGE_TITLE = "Stage Title";

    /**
     * Fixed-size list from Arrays.asList: add or remove throws UnsupportedOperationException,
     * while set would change the one shared list for every reader. It holds six labels in display
     * order, and it is not linked to the individual step-name constants below.
     */
    public static final List<String> MENU_ITEMS = Arrays.asList("Select Application", "Configure Global Settings",
            "Identify Hosts", "Summary", "Install", "Finish");

    /**
     * Standard HTML target name that opens a link in a new browsing context.
     */
    public static final String TARGET_BLANK = "_blank";

    public static final String SPACED_MINUS = " - ";
    public static final String EMPTY_STRING = "";
    public static final String SPACE_STRING = " ";
    public static final String COLON_STRING = ":";
    public static final String UNDERSCORE_STRING = "_";
    public static final String DASH_STRING = "-";
    public static final String SEMICOLON_STRING = ";";
    public static final String EQUAL_SIGN_STRING = "=";
    public static final String COLON_SPACE_STRING = ": ";
    public static final String SEMICOLON_SPACE_STRING = "; ";
    public static final String COMMA_STRING = ",";
    public static final String COMMA_SPACE_STRING = ", ";
    /**
     * Plain newline for text output; NEW_LINE_TAG is its HTML counterpart for content rendered as
     * markup.
     */
    public static final String NEW_LINE_STRING = "\n";
    public static final String NEW_LINE_TAG = "<br />";    
    /**
     * The bold start and end tags wrap text in HTML-rendered labels, e.g. BOLD_START_STRING +
     * "Host" + BOLD_END_STRING gives "<b>Host</b>".
     */
    public static final String BOLD_START_STRING = "<b>";
    public static final String BOLD_END_STRING = "</b>";   
    /**
     * A literal token with angle brackets; the constant itself carries no year value.
     */
    public static final String CURRENT_YEAR_TAG = "<CURRENT_YEAR>";
    
    public static final String ACCEPT = "Accept";

    // menu items
    public static final String WELCOME = "Welcome";
    /**
     * Step-name captions; each is an exact string, so any comparison against them depends on
     * spelling and case.
     */
    public static final String SELECT_INSTALL_TYPE = "Select Install Type";
    public static final String SELECT_APPLICATIONS = "Select Applications";
    public static final String CONFIGURE_GLOBAL_SETTINGS = "Configure Global Settings";
    public static final String CONFIGURE_SOURCING = "Configure Sourcing";
    public static final String CONFIGURE_CONTRACTS = "Configure Contracts";
    public static final String CONFIGURE_SPEND = "Configure Spend";
    public static final String IDENTIFY_HOSTS = "Identify Hosts";
    public static final String SUMMARY = "Summary";
    public static final String INSTALL = "Install";
    public static final String FINISH = "Finish";
    
    public static final String ATTENTION = "Attention";
    public static final String ERROR = "Error";

    // folders
    public static final String HELP_FOLDER_PATH = "/HELP/";
    /**
     * Both paths start with "/"; under servlet rules anything in /WEB-INF/ is not served directly
     * to browsers, so the license text has to be read on the server side.
     */
    public static final String LICENSE_FILE = "/WEB-INF/LICENSE.txt";
    
    public static final String CREATE_NEW_APPLIANCE_CONFIG = "Create New Appliance Configuration";
    public static final String UPDATE_UPGRADE_SAVED_CONFIG = "Update/Upgrade Previously Saved Configuration";
    public static final String IMPORT_CONFIG = "Import Configuration";
    public static final String FILE_UPLOAD = "File Upload";
    public static final String CHECK_FOR_NEW_BUILD = "Check for new build";

    public static final String SOURCING = "Sourcing";
    public static final String CONTRACTS = "Contracts";
    public static final String SPEND = "Spend";
    public static final String SELECT_STRING = "Select";
    
    public static final String MODULES_STRING = "Modules";
    public static final String VALIDATE_HOSTS = "Validate Hosts";
    public static final String HOST_REQUIREMENTS = "Host Requirements";
    public static final String INSTALLED_APPLICATIONS = "Installed Applications";
    /**
     * The trailing space is part of the value, so appended text needs no separator:
     * HOSTS_VALIDATION + "failed" gives "Hosts Validation failed".
     */
    public static final String HOSTS_VALIDATION = "Hosts Validation ";

    public static final String SAVE_CONFIGURATION_WITH_NAME = "Save Configuration with Name";
    public static final String SAVE = "Save";
    public static final String PRINT_VIEW = "Print View";
    public static final String PRINT = "Print";

    public static final String READY_TO_INSTALL = "Ready To Install";
    public static final String CONFIG_WAS_NOT_SAVED = "Configuration was not saved.";
    public static final String CONFIG_WAS_SAVED = "Configuration saved.";
    /**
     * Caption and tooltip pairs for the start, retry and abort install buttons.
     */
    public static final String START_INSTALLATION = "Start Installation";
    public static final String START_INSTALLATION_TOOLTIP = "Press button to start Installation";
    public static final String RETRY_INSTALLATION = "Retry Installation";
    public static final String RETRY_INSTALLATION_TOOLTIP = "Press button to retry Installation";
    public static final String ABORT_INSTALLATION = "Abort Installation";
    public static final String ABORT_INSTALLATION_TOOLTIP = "Press button to abort Installation";

    public static final String NEW_BUILDS_CHECKING_PROGRESS_NAME = "New Builds Checking";
    public static final String INSTALLING_PROGRESS_NAME = "Installing...";
    public static final String PROGRESS_INFO = "progress info";

    public static final String HOST_HEADER = "Host";
    public static final String FAILED_OPERATION_HEADER = "Failed Operation";
    public static final String MESSAGE_HEADER = "Message";
    public static final String DETAILS_HEADER = "Details";
    public static final String INSTALLATION_ERRORS = "Errors";
    public static final String TYPE_HEADER = "Type";
    public static final String OK_BUTTON = "OK";
    
    /**
     * Three final install outcomes: aborted, finished cleanly, and finished with errors.
     */
    public static final String INSTALLATION_ABORTED = "Installation aborted";       
    public static final String INSTALLATION_SUCCESSFUL = "Installation successfully finished";
    public static final String INSTALLATION_ERRONEOUS = "Installation finished with errors";
        
    public static final String UPLOAD_FILE = "Choose file";
    public static final String DOWNLOAD_FILE = "Check Attachment";
    public static final String DOWNLOAD_FILE_TOOLTIP = "Download and look at the attachment";
    public static final String CANCEL_BUTTON = "Cancel";
    public static final String NO_ATTACHMENT = "No Attachment";
    public static final String DELETE_ATTACHMENT = "Remove";
    public static final String RE_ENTER_STRING = "Re-enter";
        
    public static final String JUMP_TO_PREV_STEP = "Jump to the previouse step";
    public static final String JUMP_TO_NEXT_STEP = "Jump to the next step";
    
    /**
     * Ends with ": " so an error text can follow directly, e.g. "Error: timeout".
     */
    public static final String NOTIFICATION_ERROR_CAPTION = "Error: ";
    public static final String ABORT_PROGRESS = "Abort Progress";
    public static final String UNEXPECTED_ERROR_STRING = "Unexpected error occured, please, try again.";
    /**
     * {0} is a positional slot inside NO_STEPS_ERROR_STRING; the concatenation is done at compile
     * time and gives "There are no {0} available!" for a caller to fill in.
     */
    public static final String STEPS_ALIAS = "{0}";
    public static final String NO_STEPS_ERROR_STRING = "There are no " + STEPS_ALIAS + " available!";
    public static final String SUCCESSFULLY_FINISHED = "Successfully finished";

    public static final String INVALID_ATTACHMENT = "Attachment is not valid!";
    public static final String UPLOAD_INTERRUPTED = "Uploading interrupted";
    public static final String UPLOADING_STARTED = "Attachment uploading started";
    public static final String UPLOADING_CANCELED = "Attachment uploading canceled";
    public static final String ATTACHMENT_DELETED = "Attachment deleted";
    public static final String UPLOAD_INTERRUPTED_SERVER = "Uploading interrupted due to server problems";    
        
    public static final String OPEN_DETAILS_CAPTION = "Open details";
    public static final String OPEN_DETAILS_TOOLTIP = "Opens error details in new window";
    
    public static final String UNEXPECTED_EXCEPTION_OCCURED = "Unexpected exception occured!";
    
    public static final String HELP_CAPTION = "Help";
    public static final String HELP_DESCRIPTION = "Press the button for help!";
    /**
     * HTML non-breaking space entity; it shows as a space only where the text is rendered as
     * markup, and otherwise the six characters appear literally.
     */
    public static final String NBSP = "&nbsp;";
    public static final String IP_MUST_BE_VALID = "IP address must be valid!";    

    public static final String HOST_MUST_BE_VALID = "Must specify a valid IP address or host name.";    
    public static final String VERSION = "Version";
    public static final String BUILD = "Build";
    public static final String WAITING_PROGRESS_TOOLTIP = "Waiting...";    
    /**
     * Tooltip texts for the five progress states: waiting, succeeded, failed, running and
     * canceled.
     */
    public static final String SUCCEEDED_PROGRESS_TOOLTIP = "Succeeded";   
    public static final String FAILED_PROGRESS_TOOLTIP = "Failed";
    public static final String RUNNING_PROGRESS_TOOLTIP = "Running...";    
    public static final String CANCELED_PROGRESS_TOOLTIP = "Canceled";
    
    /**
     * The leading space works like IS_REQUIRED_STR: "Port" + REGEX_INVALID_MSG gives "Port
     * contains an invalid value.".
     */
    public static final String REGEX_INVALID_MSG = " contains an invalid value.";
    
    public static final String CONTEXT_HELP_FOR_IDENTIFY_HOSTS = "Context help for Identify Host view";
    public static final String SEE_DETAILS_BELOW = "See details below";
    public static final String ADVANCED_PROPERTIES = "Advanced Properties";    
    
    public static final String CHECK_APPLIANCE_STATE = "Checking appliance state";
    public static final String ABORT_STATE_CHECK = "Abort state check";
    public static final String CHECK_STATE_ERRONEOUS = "Checking appliance state failed with errors";
    public static final String CHECK_STATE_SUCCESS = "Successfully checked appliance state";
    /**
     * CHECK_APPLIANCE_STATE_TOOL_TIP and RETRY_CHECK_APPLIANCE_STATE_TOOL_TIP share the same text
     * as CHECK_APPLIANCE_STATE.
     */
    public static final String CHECK_APPLIANCE_STATE_TOOL_TIP = "Checking appliance state";
    public static final String ABORT_CHECK_APPLIANCE_STATE_TOOL_TIP = "Abort state check";
    public static final String RETRY_CHECK_APPLIANCE_STATE_TOOL_TIP = "Checking appliance state";    
    public static final String ABORT = "Abort";
    public static final String RETRY = "Retry";
    
    public static final String SELECT_OPTIONAL_TEMPLATE = "Select optional template...";
    public static final String SELECT_APPLIANCE = "Select saved appliance...";
    
    /**
     * Declared as Object rather than String, so callers get an Object reference and must call
     * toString or cast wherever a String is required.
     */
    public static final Object SAVE_CONFIGURATION_TO_CONTINUE = "Save the current configuration to continue.";

    public static final String PROPERTY_PREVIEW = "Properties";
   
}
