package com.melnenix.echos.agent.client.messages;

import java.util.List;
import java.util.Map;

public class SendCommand extends EchosAgentRequest {

	/**
	 * Send an install command to the EchOS Agent. This command will ask the agent to install the
	 * software - the software is expected to be specified as part of the command.
	 */
	public static final String COMMAND_TYPE_INSTALL = "install";

	/**
	 * Send an update command to the EchOS Agent. This command will ask the agent to perform an
	 * update - the software is expected to be specified as part of the command.
	 */
	public static final String COMMAND_TYPE_UPDATE = "update";

	/**
	 * Asks the EchOS Agent to perform an installation validation.
	 */
	public static final String COMMAND_TYPE_VALIDATE = "validate";

	/**
	 * Send a stop command to the EchOS Agent.
	 */
	public static final String COMMAND_TYPE_STOP = "stop";

	/**
	 * Send a start command to the EchOS Agent.
	 */
	public static final String COMMAND_TYPE_START = "start";

	/**
	 * Send an uninstall command to the agent.
	 */
	public static final String COMMAND_TYPE_UNINSTALL = "uninstall";

	/**
	 * Send a enable command to the agent. This operation may restore the disabled state of an
	 * application
	 */
	public static final String COMMAND_TYPE_ENABLE = "enable";

	/**
	 * Send a disable command to the agent. This operation may alter the state of the application,
	 * if applicable to the application.
	 */
	public static final String COMMAND_TYPE_DISABLE = "disable";

	/**
	 * Send a getState command to the agent.
	 */
	public static final String COMMAND_TYPE_GETSTATE = "getstate";

	/**
	 * Unique ID needed to track the status of this command.
	 */
	private String commandId;

	/**
	 * Name of the Application for which the command is being issued.
	 */

	private String applicationName;
	/**
	 * Version of the Application for which the command is being issued.
	 */

	private String applicationVersion;
	/**
	 * Name of the Template for which the command is being issued.
	 */
	private String moduleName;
	/**
	 * Command Type.
	 */
	private String command;
	/**
	 * Output Filename.
	 */
	private String resultsFilename;
	/**
	 * Path where software will be installed.
	 */
	private String moduleInstallPath;
	/**
	 * Module's PID file location.
	 */
	private String modulePidFilePath;
	/**
	 * Path where the application shared libraries are located.
	 */
	private String applicationSharedLibPath;
	/**
	 * Path for the application's permanent shared storage location.
	 */
	private String applicationPermanentSharedPath;
	/**
	 * Contents for the application.XML file.
	 */
	private String applicationXml;
	/**
	 * Digest of the application XML.
	 */
	private String applianceXmlDigest;
	/**
	 * Client supplied properties.
	 */
	private Map<String, String> moduleProperties;
	/**
	 * Attachments for the Template.
	 */
	private List<AttachmentSummary> moduleAttachments;
	/**
	 * URL of the server which issued the command.
	 */
	private String serverUrl;

	/**
	 * Name of the file containing install properties
	 */
	private String installPropertiesFilename;

	/**
	 * Name of the {@link Ant2PropertiesBS} System property which holds the ANT_HOME setting.
	 */
	private String bsAntHomePropertyName;

	/**
	 * Name of the {@link Ant2PropertiesBS} System property which holds the JAVA_HOME setting.
	 */
	private String bsAntJavaHomePropertyName;

	/**
	 * Name of the {@link Ant2PropertiesBS} System property which holds the JVM Options setting.
	 */
	private String bsAntJvmOptsPropertyName;

	/**
	 * Default JVM Options for Ant.
	 */
	private String bsDefaultAntJvmOpts;

	/**
	 * Is debugging turned on for ant.
	 */
	private boolean bsAntDebug;

	/**
	 * TemplatePackage Name of the template for which the command is being issued.
	 */
	private String templatePackageName;

	/**
	 * Version of the Template Package.
	 */
	private String templatePackageVersion;

	/**
	 * TemplatePackage Type (Application, OS, Hardware, Caching).
	 */
	private String templatePackageType;

	@Override
	public String toString() {
		// Prints applicationXml and moduleProperties in full, so every value in them reaches the
		// output. The digest is labelled applicationXmlDigest, although its field and accessors
		// use applianceXmlDigest.
		return "SendCommand [commandId=" + commandId + ", applicationName=" + applicationName + ", applicationVersion="
		        + applicationVersion + ", moduleName=" + moduleName + ", command=" + command + ", resultsFilename="
		        + resultsFilename + ", moduleInstallPath=" + moduleInstallPath + ", modulePidFilePath="
		        + modulePidFilePath + ", applicationSharedLibPath=" + applicationSharedLibPath + ", applicationXml="
		        + applicationXml + ", applicationXmlDigest=" + applianceXmlDigest + ", moduleProperties="
		        + moduleProperties + ", moduleAttachments=" + moduleAttachments + ", serverUrl=" + serverUrl
		        + ", installPropertiesFilename=" + installPropertiesFilename + ", bsAntHomePropertyName="
		        + bsAntHomePropertyName + ", bsAntJavaHomePropertyName=" + bsAntJavaHomePropertyName
		        + ", bsAntJvmOptsPropertyName=" + bsAntJvmOptsPropertyName + ", bsDefaultAntJvmOpts="
		        + bsDefaultAntJvmOpts + ", bsAntDebug=" + bsAntDebug + ", templatePackageName=" + templatePackageName
		        + ", templatePackageVersion=" + templatePackageVersion + ", templatePackageType=" + templatePackageType
		        + ", toString()=" + super.toString() + "]";
	}

	/**
	 * @return the command
	 */
	public String getCommand() {
		return command;
	}

	/**
	 * @param command
	 *            the command to set
	 */
	public void setCommand(String command) {
		// Any string is accepted. Nothing here checks that it is one of the COMMAND_TYPE_* values,
		// which are all lower case.
		this.command = command;
	}

	/**
	 * @return the applianceXml
	 */
	public String getApplicationXml() {
		return applicationXml;
	}

	/**
	 * @param applianceXml
	 *            the applianceXml to set
	 */
	public void setApplicationXml(String applianceXml) {
		// Despite the parameter name, this sets applicationXml. The digest is held separately in
		// applianceXmlDigest and is not recomputed here, so both must be set together.
		this.applicationXml = applianceXml;
	}

	public String getCommandId() {
		return commandId;
	}

	public void setCommandId(String commandId) {
		this.commandId = commandId;
	}

	/**
	 * @return the applicationName
	 */
	public String getApplicationName() {
		return applicationName;
	}

	/**
	 * @param applicationName
	 *            the applicationName to set
	 */
	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	/**
	 * @return the applicationVersion
	 */
	public String getApplicationVersion() {
		return applicationVersion;
	}

	/**
	 * @param applicationVersion
	 *            the applicationVersion to set
	 */
	public void setApplicationVersion(String applicationVersion) {
		this.applicationVersion = applicationVersion;
	}

	public String getModuleName() {
		return moduleName;
	}

	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

	public String getResultsFilename() {
		return resultsFilename;
	}

	public void setResultsFilename(String resultsFilename) {
		this.resultsFilename = resultsFilename;
	}

	public String getModuleInstallPath() {
		return moduleInstallPath;
	}

	public void setModuleInstallPath(String moduleInstallPath) {
		this.moduleInstallPath = moduleInstallPath;
	}

	/**
	 * Under JavaBeans naming this property is applianceXmlDigest, while the XML itself is
	 * applicationXml. Anything that maps properties by name depends on both spellings.
	 */
	public String getApplianceXmlDigest() {
		return applianceXmlDigest;
	}

	public void setApplianceXmlDigest(String applianceXmlDigest) {
		this.applianceXmlDigest = applianceXmlDigest;
	}

	public Map<String, String> getModuleProperties() {
		return moduleProperties;
	}

	public void setModuleProperties(Map<String, String> moduleProperties) {
		// Stores the given map itself; it starts null, not empty.
		this.moduleProperties = moduleProperties;
	}

	public List<AttachmentSummary> getModuleAttachments() {
		return moduleAttachments;
	}

	public void setModuleAttachments(List<AttachmentSummary> attachments) {
		// Stores the given list itself. Null is the starting value and means no attachments were
		// set.
		this.moduleAttachments = attachments;
	}

	/**
	 * @return the serverUrl
	 */
	public String getServerUrl() {
		return serverUrl;
	}

	/**
	 * @param serverUrl
	 *            the serverUrl to set
	 */
	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	/**
	 * @return the installPropertiesFilename
	 */
	public String getInstallPropertiesFilename() {
		return installPropertiesFilename;
	}

	/**
	 * @param installPropertiesFilename
	 *            the installPropertiesFilename to set
	 */
	public void setInstallPropertiesFilename(String installPropertiesFilename) {
		this.installPropertiesFilename = installPropertiesFilename;
	}

	/**
	 * @return the modulePidFilePath
	 */
	public String getModulePidFilePath() {
		return modulePidFilePath;
	}

	/**
	 * @param modulePidFilePath
	 *            the modulePidFilePath to set
	 */
	public void setModulePidFilePath(String modulePidFilePath) {
		this.modulePidFilePath = modulePidFilePath;
	}

	/**
	 * @return the applicationSharedLibPath
	 */
	public String getApplicationSharedLibPath() {
		return applicationSharedLibPath;
	}

	/**
	 * @param applicationSharedLibPath
	 *            the applicationSharedLibPath to set
	 */
	public void setApplicationSharedLibPath(String applicationSharedLibPath) {
		this.applicationSharedLibPath = applicationSharedLibPath;
	}

	/**
	 * Set the path for storing permanent data.
	 * 
	 * @param path
	 */
	public void setPermanentSharedPath(String path) {
		// Under JavaBeans naming this property is permanentSharedPath, not the field name
		// applicationPermanentSharedPath.
		applicationPermanentSharedPath = path;
	}

	/**
	 * Return the path for storing permanent data.
	 * 
	 * @return the path
	 */
	public String getPermanentSharedPath() {
		return applicationPermanentSharedPath;
	}

	/**
	 * @return templatePackageName
	 */
	public String getTemplatePackageName() {
		return templatePackageName;
	}

	/**
	 * @param templatePackageName
	 *            the templatePackageName to set
	 */
	public void setTemplatePackageName(String templatePackageName) {
		this.templatePackageName = templatePackageName;
	}

	/**
	 * @return the templatePackageVersion
	 */
	public String getTemplatePackageVersion() {
		return templatePackageVersion;
	}

	/**
	 * @param templatePackageVersion
	 *            the templatePackageVersion to set
	 */
	public void setTemplatePackageVersion(String templatePackageVersion) {
		this.templatePackageVersion = templatePackageVersion;
	}

	/**
	 * @return the templatePackageType
	 */
	public String getTemplatePackageType() {
		// Free text; nothing here limits it to the types listed in the field comment.
		return templatePackageType;
	}

	/**
	 * @param templatePackageType
	 *            the templatePackageType to set
	 */
	public void setTemplatePackageType(String templatePackageType) {
		this.templatePackageType = templatePackageType;
	}

	/**
	 * @return the bsAntHomePropertyName
	 */
	public String getBsAntHomePropertyName() {
		// The bsAnt*PropertyName fields hold names of system properties, not the ANT_HOME,
		// JAVA_HOME or option values themselves. bsDefaultAntJvmOpts holds an actual value.
		return bsAntHomePropertyName;
	}

	/**
	 * @param bsAntHomePropertyName
	 *            the bsAntHomePropertyName to set
	 */
	public void setBsAntHomePropertyName(String bsAntHomePropertyName) {
		this.bsAntHomePropertyName = bsAntHomePropertyName;
	}

	/**
	 * @return the bsAntJavaHomePropertyName
	 */
	public String getBsAntJavaHomePropertyName() {
		return bsAntJavaHomePropertyName;
	}

	/**
	 * @param bsAntJavaHomePropertyName
	 *            the bsAntJavaHomePropertyName to set
	 */
	public void setBsAntJavaHomePropertyName(String bsAntJavaHomePropertyName) {
		this.bsAntJavaHomePropertyName = bsAntJavaHomePropertyName;
	}

	/**
	 * @return the bsAntJvmOptsPropertyName
	 */
	public String getBsAntJvmOptsPropertyName() {
		return bsAntJvmOptsPropertyName;
	}

	/**
	 * @param bsAntJvmOptsPropertyName
	 *            the bsAntJvmOptsPropertyName to set
	 */
	public void setBsAntJvmOptsPropertyName(String bsAntJvmOptsPropertyName) {
		this.bsAntJvmOptsPropertyName = bsAntJvmOptsPropertyName;
	}

	/**
	 * @return the bsDefaultAntJvmOpts
	 */
	public String getBsDefaultAntJvmOpts() {
		return bsDefaultAntJvmOpts;
	}

	/**
	 * @param bsDefaultAntJvmOpts
	 *            the bsDefaultAntJvmOpts to set
	 */
	public void setBsDefaultAntJvmOpts(String bsDefaultAntJvmOpts) {
		this.bsDefaultAntJvmOpts = bsDefaultAntJvmOpts;
	}

	/**
	 * @return the bsAntDebug
	 */
	public boolean isBsAntDebug() {
		// A primitive, so a request where it was never set reads as debugging off.
		return bsAntDebug;
	}

	/**
	 * @param bsAntDebug
	 *            the bsAntDebug to set
	 */
	public void setBsAntDebug(boolean bsAntDebug) {
		this.bsAntDebug = bsAntDebug;
	}

}
