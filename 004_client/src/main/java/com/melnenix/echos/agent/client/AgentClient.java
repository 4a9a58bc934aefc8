/*
 * Wraps an AgentService so callers can query and drive a remote agent. Each public request method
 * builds a typed request message, passes it to AgentService.execute and casts the reply. Most of
 * them throw a RuntimeException when the reply is null or flagged as an error. getAgentState is
 * the hub for cached host data: a running agent's reply fills the task root, install root,
 * template repository location, path provider and build version and number, and any other outcome
 * clears them. The path getters load that cache lazily through initHostProperties. The version
 * checks read the cached build values without loading, so they see null until a state call has
 * found a running agent.
 */
package com.melnenix.echos.agent.client;

import com.melnenix.echos.agent.client.messages.CompactRepositoryRequest;
import com.melnenix.echos.agent.client.messages.CompactRepositoryResponse;
import com.melnenix.echos.agent.client.messages.EchosAgentResponse;
import com.melnenix.echos.agent.client.messages.FileShareConfigRequest;
import com.melnenix.echos.agent.client.messages.GetAgentState;
import com.melnenix.echos.agent.client.messages.GetAgentStateResponse;
import com.melnenix.echos.agent.client.messages.GetCommandStatus;
import com.melnenix.echos.agent.client.messages.GetCommandStatusResponse;
import com.melnenix.echos.agent.client.messages.GetFile;
import com.melnenix.echos.agent.client.messages.GetFileResponse;
import com.melnenix.echos.agent.client.messages.GetHostConfiguration;
import com.melnenix.echos.agent.client.messages.GetHostConfigurationResponse;
import com.melnenix.echos.agent.client.messages.InstallTemplatePackage;
import com.melnenix.echos.agent.client.messages.InstallTemplatePackageResponse;
import com.melnenix.echos.agent.client.messages.RunValidator;
import com.melnenix.echos.agent.client.messages.RunValidatorResponse;
import com.melnenix.echos.agent.client.messages.SendCommand;
import com.melnenix.echos.agent.client.messages.SendCommandResponse;
import com.melnenix.echos.agent.client.messages.UpdateAgentRequest;
import com.melnenix.echos.agent.client.pathutils.AgentTaskPathProvider;
import com.melnenix.echos.common.utils.Version;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class AgentClient {
	// Lowest agent version that supports agent update
	public static final String AGENT_UPDATE_SUPPORTED_VERSION = "10.0.2.4.0";
	/**
	 * Number of one-second polls updateAgent makes for a running agent, so it waits about 30
	 * seconds before giving up.
	 */
	private static final int MAX_GET_STATE_RETRIES = 30;
	private static final String INSTALLER_NAME = "echos-agent-installer.jar";

	private static final Logger logger = Logger.getLogger(AgentClient.class);

	private final AgentService agentService;

	/**
	 * The address and port are only stored here; ipAddress is used in updateAgent's log lines and
	 * error message.
	 */
	private String ipAddress;
	private String port;

	/**
	 * True only after getAgentState has seen a running agent and until a later call sees any other
	 * state; while it is false the fields below are null and the lazy getters query the agent.
	 */
	private boolean hostPropertiesInitialized = false;
	private String agentTasksRootDir = null;
	private AgentTaskPathProvider taskPathProvider = null;
	private String installRootDir = null;
	private String templateRepositoryLocation = null;
	private String buildVersion = null;
	private String buildNumber = null;

	public AgentClient(AgentService agentService) {
		this.agentService = agentService;
	}

	public GetHostConfigurationResponse getHostProperties() {
		GetHostConfiguration request = new GetHostConfiguration();
		// Installed-software details are requested and mount point details are not.
		request.setIncludeInstalledSoftwareInfo(true);
		request.setIncludeMountPointsInfo(false);

		GetHostConfigurationResponse response = (GetHostConfigurationResponse) agentService.execute(request);

		if ((response == null) || (response.isErrorResponse())) {
			throw new RuntimeException("Request failed: " + request + ", response: " + response);
		}

		return response;
	}

	public InstallTemplatePackageResponse installTemplatePackage(String templatePackageName,
			URL templatePackageArchiveUrl, boolean isPatch) {
		InstallTemplatePackage request = new InstallTemplatePackage();

		// Boolean.valueOf is case-insensitive and treats any text other than "true" as false.
		// Unless the variable reads as true, the URL's host is left unset on the request and only
		// port, path, protocol and query are sent.
		String useConfiguredTemplatePackageArchiveHost = System.getenv("ECHOS_USE_CONFIGURED_ARCHIVE_HOST");
		boolean useConfiguredArchiveHost = (useConfiguredTemplatePackageArchiveHost != null)
				&& (Boolean.valueOf(useConfiguredTemplatePackageArchiveHost).booleanValue());
		if (useConfiguredArchiveHost) {
			request.setResourceHost(templatePackageArchiveUrl.getHost());
		}
		// URL.getPort gives -1 when the URL has no explicit port, and getQuery gives null when it
		// has no query; both are passed on unchanged.
		request.setResourcePort(templatePackageArchiveUrl.getPort());
		request.setResourcePath(templatePackageArchiveUrl.getPath());
		request.setResourceProtocol(templatePackageArchiveUrl.getProtocol());
		request.setResourceQueryString(templatePackageArchiveUrl.getQuery());
		request.setTemplatePackageName(templatePackageName);
		request.setEchOSPatch(isPatch);

		InstallTemplatePackageResponse response = (InstallTemplatePackageResponse) agentService.execute(request);

		if ((response == null) || (response.isErrorResponse())) {
			throw new RuntimeException("Request failed: " + request + ", response: " + response);
		}

		return response;
	}

	/**
	 * Retrieves {@link AgentState} from the agent.
	 * 
	 * @param logErrors if <code>true</code>, error message will be written to the log if agent is not available.
	 * @return {@link AgentState}.
	 */
	public AgentState getAgentState(boolean logErrors) {
		GetAgentState request = new GetAgentState();

		GetAgentStateResponse response = null;
		// Exceptions from the service are caught, so an unreachable agent leaves response null,
		// which AgentState maps to UNAVAILABLE.
		try {
			response = (GetAgentStateResponse) agentService.execute(request);
		} catch (Exception e) {
			if (logErrors)
				logger.error("agent is not available: ", e);
		}
		// Every call refreshes or wipes the host cache, so a failed poll drops values that an
		// earlier successful call stored.
		AgentState agentState = new AgentState(response);
		if (agentState.isRunning())
			initHostProperties(response);
		else
			clearHostProperties();

		return new AgentState(response);
	}

	public boolean isAgentVersionValid(String serverBuildVersion, String serverBuildNumber) throws RuntimeException {
		// A set "updateAgent" property forces one update and is then reset
		Boolean updateAgent = Boolean.valueOf(System.getProperty("updateAgent", "false"));
		if (updateAgent) {
			System.setProperty("updateAgent", "false");
			return false;
		}
		// Valid needs both values equal to the cached ones, and a "dev build" number never
		// matches. Before any successful state call the cached values are null, so the method
		// returns false.
		if (serverBuildVersion.equals(getBuildVersion()) && serverBuildNumber.equals(getBuildNumber())
				&& !serverBuildNumber.equals("dev build")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Requests compaction of the agent repository.
	 */
	public boolean compactRepository() {
		// Only a null reply is treated as failure here; an error-flagged reply still yields true.
		CompactRepositoryResponse response = ((CompactRepositoryResponse) agentService
				.execute(new CompactRepositoryRequest()));

		return (response != null);
	}

	public boolean isAgentUpdateSupported() {
		// The build version comes from the cache that getAgentState fills, so that call must have
		// seen a running agent first. Supported means the version is not less than
		// AGENT_UPDATE_SUPPORTED_VERSION according to Version.lessThan.
		Version version = new Version(getBuildVersion(), false);
		Version updateSupportedVersion = new Version(AGENT_UPDATE_SUPPORTED_VERSION);

		return (!version.lessThan(updateSupportedVersion, false));
	}

	/**
	 * Updates the agent using the agent installer found at the given download URL
	 * @param agentPackageDownloadUrl the download URL for updated agent package
	 * @return {@link AgentState}
	 */
	public AgentState updateAgent(String agentPackageDownloadUrl) {
		logger.info("Updating agent at " + ipAddress);

		AgentState agentState = null;

		UpdateAgentRequest request = new UpdateAgentRequest();

		String agentInstallerPath = agentPackageDownloadUrl;
		// A slash is added only when it is missing, so the installer name is joined with exactly
		// one separator.
		if (!agentInstallerPath.endsWith("/")) {
			agentInstallerPath += "/";
		}
		agentInstallerPath += INSTALLER_NAME;
		request.setPath(agentInstallerPath);

		// A send failure is only logged; the polling below decides whether the update succeeded.
		try {
			agentService.execute(request);
		} catch (Exception e) {
			logger.error("agent is not available: ", e);
		}

		// monitor if it's up.
		// try 30 times with delay = 1 second
		boolean updated = false;
		// Sleeps one second before each poll and returns the first running state. Passing false
		// keeps connection errors out of the log while the agent is down, and each poll refreshes
		// the host cache. An interrupted sleep is ignored and the loop goes on. After 30 polls
		// without a running state the method throws.
		for (int counter = 0; (!updated) && (counter < MAX_GET_STATE_RETRIES); counter++) {
			try {
				TimeUnit.SECONDS.sleep(1);
			} catch (InterruptedException e) {
			}
			agentState = getAgentState(false);
			if (agentState.isRunning()) {
				logger.info("Updated agent at " + ipAddress + " in " + Integer.toString(counter++) + " seconds.");
				return agentState;
			}
		}

		logger.info("Unable to update agent at " + ipAddress + ".");

		throw new RuntimeException("Unable to update agent at " + ipAddress
				+ ".  Please update this agent manually and continue the install.");
	}

	public String getCommandStatus(String commandId) {
		GetCommandStatus request = new GetCommandStatus();
		request.setCommandId(commandId);

		GetCommandStatusResponse response = (GetCommandStatusResponse) agentService.execute(request);

		if ((response == null) || (response.isErrorResponse())) {
			throw new RuntimeException("Request failed: " + request + ", response: " + response);
		}

		return response.getCommandStatus();

	}

	/**
	 * @param path path on the host
	 * @return size (0 for empty files, size > 0 for non-empty files, and size of files stored in the folder for
	 * folders)
	 * @throws RemotePathDoesNotExistException    if file does not exist on the host
	 */
	public long getRemotePathSize(String path) throws RemotePathDoesNotExistException {
		GetFile request = new GetFile();
		request.setPath(path);
		// Asks the agent to total the contents when the path is a directory, which gives the
		// folder size described above.
		request.setCalculateSizeIfDir(true);

		GetFileResponse response = (GetFileResponse) agentService.execute(request);

		if ((response == null) || (response.isErrorResponse())) {
			throw new RuntimeException("Request failed: " + request + ", response: " + response);
		}

		// An error reply throws a plain RuntimeException earlier. A valid reply for a missing path
		// throws RemotePathDoesNotExistException, which carries the reply's source system id.
		if (!response.exists()) {
			throw new RemotePathDoesNotExistException(path, response.getSourceSystemId());
		}

		return response.getSize();
	}

	/**
	 * Checks if a remote file exists.
	 * 
	 * @param path Full path to the file
	 * @return <code>true</code> if the remote file exists.
	 */
	public boolean checkRemotePathExists(String path) {
		GetFile request = new GetFile();
		request.setPath(path);
		// An existence check needs no size, so directory size calculation is turned off.
		request.setCalculateSizeIfDir(false);

		GetFileResponse response = (GetFileResponse) agentService.execute(request);

		if ((response == null) || (response.isErrorResponse())) {
			throw new RuntimeException("Request failed: " + request + ", response: " + response);
		}

		return response.exists();
	}

	public Object runValidator(Class<?> validatorClass, Map<String, String> args) {
		RunValidator request = new RunValidator();
		// The agent is told which validator to run by its canonical class name. The method returns
		// whatever validation messages the reply holds.
		request.setValidatorClassName(validatorClass.getCanonicalName());
		request.setValidatorArguments(args);

		RunValidatorResponse response = (RunValidatorResponse) agentService.execute(request);

		if ((response == null) || (response.isErrorResponse())) {
			throw new RuntimeException("Request failed: " + request + ", response: " + response);
		}

		return response.getValidationMessages();
	}

	/**
	 * Send a {@link SendCommand} to the agent.
	 * 
	 * @param cmd Command to be sent.
	 */
	public void sendCommand(SendCommand cmd) {
		SendCommandResponse response = (SendCommandResponse) agentService.execute(cmd);

		if ((response == null) || (response.isErrorResponse())) {
			throw new RuntimeException("Request failed: " + cmd + ", response: " + response);
		}
	}

	public byte[] getRemoteFileContent(String path) throws RemotePathDoesNotExistException {
		GetFile request = new GetFile();
		request.setPath(path);
		// Asks for the file bytes. A path that does not exist throws instead of returning null.
		request.setDownloadContentIfFile(true);

		GetFileResponse response = (GetFileResponse) agentService.execute(request);

		if ((response == null) || (response.isErrorResponse())) {
			throw new RuntimeException("Request failed: " + request + ", response: " + response);
		}

		if (!response.exists()) {
			throw new RemotePathDoesNotExistException(path, response.getSourceSystemId());
		}

		return response.getContent();
	}

	public byte[] getTaskFileContent(String taskId, String filename) {
		// The path is resolved through the cached task path provider, which may first cause a
		// getAgentState call.
		String path = getPathOnRemoteHostForTaskFile(taskId, filename);

		return getRemoteFileContent(path);
	}

	public boolean customizeHost(FileShareConfigRequest request) {
		// Sets the operation on the caller's own request object before sending. It returns true on
		// every path that does not throw.
		request.setOperation("customize");
		EchosAgentResponse response = agentService.execute(request);
		if ((response == null) || (response.isErrorResponse())) {
			throw new RuntimeException("Request failed: " + request + ", response: " + response);
		}

		return true;
	}

	public boolean uncustomizeHost(FileShareConfigRequest request) {
		// Same flow as customizeHost but with "uncustomize", which overwrites any operation set
		// earlier on the same request object.
		request.setOperation("uncustomize");
		EchosAgentResponse response = agentService.execute(request);
		if ((response == null) || (response.isErrorResponse())) {
			throw new RuntimeException("Request failed: " + request + ", response: " + response);
		}

		return true;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getAgentPort() {
		return port;
	}

	public void setAgentPort(String agentPort) {
		port = agentPort;
	}

	public String getPathOnRemoteHostForTaskWorkingDir(String taskId) {
		// Loads the host cache if needed. If the agent is not running, taskPathProvider stays null
		// and the next line throws a NullPointerException.
		initHostProperties();
		return taskPathProvider.getPathOnHostForTaskWorkingDir(taskId);
	}

	public String getPathOnRemoteHostForTaskFile(String taskId, String filename) {
		initHostProperties();
		return taskPathProvider.getPathOnHostForTaskFile(taskId, filename);
	}

	public String getAgentTasksRootDir() {
		// Returns null when the agent is not running, because the lazy load leaves the cache
		// cleared.
		initHostProperties();
		return agentTasksRootDir;
	}

	public String getApplianceInstallRootDir() {
		initHostProperties();
		return installRootDir;
	}

	public String getTemplateRepositoryLocation() {
		initHostProperties();
		return templateRepositoryLocation;
	}

	/**
	 * Unlike the path getters, the build getters do not trigger a lazy load and return null until
	 * getAgentState has seen a running agent.
	 */
	public String getBuildVersion() {
		return buildVersion;
	}

	public String getBuildNumber() {
		return buildNumber;
	}

	/**
	 * Queries the agent only while the cache is empty and logs errors if it is unreachable;
	 * getAgentState then fills or clears the fields.
	 */
	private void initHostProperties() {
		if (!hostPropertiesInitialized)
			getAgentState(true);
	}

	/**
	 * Copies the state reply into the cache and builds a new AgentTaskPathProvider rooted at the
	 * task directory. The flag is set last, after every field has been filled.
	 */
	private void initHostProperties(GetAgentStateResponse response) {
		agentTasksRootDir = response.getAgentTasksRootDir();
		installRootDir = response.getInstallRootDir();
		templateRepositoryLocation = response.getTemplateRepositoryLocation();
		taskPathProvider = new AgentTaskPathProvider();
		taskPathProvider.setAgentTasksRootDir(agentTasksRootDir);
		buildVersion = response.getBuildVersion();
		buildNumber = response.getBuildNumber();
		hostPropertiesInitialized = true;
	}

	/**
	 * Resets every cached field, so the getters never return data from an agent that is no longer
	 * running.
	 */
	private void clearHostProperties() {
		agentTasksRootDir = null;
		installRootDir = null;
		templateRepositoryLocation = null;
		taskPathProvider = null;
		buildVersion = null;
		buildNumber = null;
		hostPropertiesInitialized = false;
	}
}
