/*
 * Drives a new host through a status state machine until it runs. It clones a VM from the host's
 * template on the virtualization platform and polls that clone task. It then polls the host agent
 * and copies the agent's reported properties and installed software paths onto the host record.
 * run() loops every 15 seconds, re-reading the host from HostService on each pass and saving it
 * afterwards, so the persisted status string is the state shared between passes. init() must run
 * before run(), since it loads hostId and the host. In dev mode the cloning and the clone-task
 * polling are skipped.
 */
package com.melnenix.echos.server.core.service.task;

import com.melnenix.echos.agent.client.AgentClient;
import com.melnenix.echos.agent.client.AgentState;
import com.melnenix.echos.agent.client.messages.GetHostConfigurationResponse;
import com.melnenix.echos.agent.client.messages.HostProperty;
import com.melnenix.echos.agent.client.messages.SoftwarePackageDescriptor;
import com.melnenix.echos.server.api.core.service.task.ExecutionResult;
import com.melnenix.echos.server.api.core.service.task.Result;
import com.melnenix.echos.server.api.core.service.task.TaskProperties;
import com.melnenix.echos.server.api.domain.model.host.Host;
import com.melnenix.echos.server.api.domain.model.host.HostEnvironment;
import com.melnenix.echos.server.api.domain.model.host.HostEnvironmentProperty;
import com.melnenix.echos.server.api.domain.model.host.InstalledSoftware;
import com.melnenix.echos.server.api.domain.model.host.SoftwarePackage;
import com.melnenix.echos.server.api.domain.model.host.VMTemplate;
import com.melnenix.echos.server.api.domain.service.host.HostService;
import com.melnenix.echos.server.core.service.agentproxy.AgentServiceProvider;
import com.melnenix.echos.server.core.service.virtualization.VirtualizationApiProvider;
import com.melnenix.echos.virtualization.api.ConnectionProperties;
import com.melnenix.echos.virtualization.api.GuestOsCustomizationSpec;
import com.melnenix.echos.virtualization.api.TaskInfo;
import com.melnenix.echos.virtualization.api.TaskInfoState;
import com.melnenix.echos.virtualization.api.VirtualizationApi;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.util.Assert;

public class CreateHostTaskProcessor extends BaseTaskProcessor {

	private static final Logger logger = Logger.getLogger(CreateHostTaskProcessor.class);

	/**
	 * These field initializers call the base-class getters when the processor is constructed,
	 * before init(), so the providers and connection properties are fixed for the object's
	 * lifetime.
	 */
	private AgentServiceProvider agentServiceProvider = getAgentServiceProvider();
	private VirtualizationApiProvider vApiProvider = getvApiProvider();
	private ConnectionProperties vCenterConnectionProperties = getConnectionProperties();
	private HostService hostService;

	/**
	 * Reloaded on every pass of run() and written by onTaskFail(), so it holds whatever was last
	 * read or changed.
	 */
	private Host host;
	private Integer hostId;

	public CreateHostTaskProcessor() {
	}

	@Override
	public void init() {
		TaskProperties props = task.getTaskProperties();
		// hostId comes from the task's properties; run() and onTaskFail() both depend on it.
		hostId = props.getInteger("hostId");
		hostService = getHostService();
		host = hostService.findHostById(hostId);
	}

	@Override
	public ExecutionResult run() {
		logger.info(this.getClass().getSimpleName()+" started.");
		Result result = Result.SUCCESS;
		long PAUSE = 15000;
		boolean done = false;
		String vmwareTaskId = null;

		// Only a host still in "new" may start; any other status ends the task with ERROR before
		// the loop, without touching the host record.
		if (!"new".equals(host.getStatus())) {
			logger.info("unexpected host state at the beginning of the task: " + host.getStatus());
			result = Result.ERROR;
			done = true;
		}

		// Each pass sleeps first, so the first step happens at least 15 seconds after start; an
		// interrupt during the sleep, or a set interrupt flag, stops the loop and leaves result
		// unchanged.
		while (!done && !Thread.interrupted()) {
			try {
				if (!done) {
					Thread.sleep(PAUSE);
				}
				host = hostService.findHostById(hostId);
				String status = host.getStatus();
				if ("new".equals(status)) {
					if (!hostService.isDevMode()) {
						TaskInfo taskInfo = createVM(host);
						// vmwareTaskId is local to this call, and the init(copy) branch passes it
						// to findTask, so the copy check relies on the clone having been started
						// by this same run.
						vmwareTaskId = taskInfo.getKey();
					}
					host.setStatus("init(copy)");
					host.setStatusupdated(new Date());
				} else if ("init(copy)".equals(status)) {
					if (hostService.isDevMode()) {
						host.setStatus("init(customization)");
						host.setStatusupdated(new Date());
					} else {
						// While the clone task is in any state other than error or success, the
						// status stays init(copy) and the next pass polls again.
						TaskInfo taskInfo = findTask(vmwareTaskId);
						String taskState = taskInfo.getState().name();
						if (TaskInfoState.error.name().equals(taskState)) {
							host.setStatus("error");
							host.setStatusupdated(new Date());
							done = true;
						} else if (TaskInfoState.success.name().equals(taskState)) {
							host.setStatus("init(customization)");
							host.setStatusupdated(new Date());
						}
					}
				} else if ("init(customization)".equals(status)) {
					String ipAddress = host.getPrimaryIPAddressString();
					String port = host.getPort();
					AgentClient agent = agentServiceProvider.getAgentClient(ipAddress, port);
					// If the agent is not running and dev mode is off, nothing changes and the
					// next pass asks again; this branch is the only way to reach "running".
					AgentState agentState = agent.getAgentState(true);
					if (agentState.isRunning()||hostService.isDevMode()) {
						host.setStatus("running");
						host.setStatusupdated(new Date());
						// In dev mode the host may become running without a live agent, so
						// properties are fetched only when the agent itself reports running.
						if(agentState.isRunning()){
							GetHostConfigurationResponse response = agent.getHostProperties();
							List<HostProperty> properties = response.getHostProperties();
							HostEnvironment hostEnvironment = new HostEnvironment();
							for (HostProperty hp : properties) {
								HostEnvironmentProperty he = new HostEnvironmentProperty();
								he.setDescription(hp.getDescription());
								he.setName(hp.getName());
								he.setValue(hp.getValue());
								hostEnvironment.addProperty(he);
							}
							host.setHostEnvironment(hostEnvironment);
							if (response.isInstalledSoftwareIncluded()) {
								List<SoftwarePackageDescriptor> spdList = response.getInstalledSoftware();
								Set<SoftwarePackage> softwarePackage = new HashSet<SoftwarePackage>();
								for (SoftwarePackageDescriptor spd : spdList) {
									SoftwarePackage swPackage = new SoftwarePackage();
									// Only each descriptor's install location is kept; duplicates
									// collapse according to SoftwarePackage equality in the
									// HashSet.
									swPackage.setInstalledPath(spd.getInstalledLocation());
									softwarePackage.add(swPackage);
								}
								InstalledSoftware installedSoftware = new InstalledSoftware();
								installedSoftware.setSoftwarePackages(softwarePackage);
								host.setInstalledSoftware(installedSoftware);
							}
						}
						done = true;
					}
				} else {
					logger.info("unexpected host status: " + status);
					result = Result.ERROR;
					done = true;
				}
				// Saved on every pass, even when nothing changed, so each status step and the
				// collected data are persisted as they happen.
				hostService.updateHost(host, null);
			} catch (InterruptedException e) {
				done = true;
			} catch (Throwable t) {
				logger.error("Unexpected error: ", t);
				result = Result.ERROR;
				onTaskFail();
			}
		}
		// No next run time or progress state is set, and the result carries the most recently
		// loaded host.
		ExecutionResult eR = new ExecutionResult();
		eR.setNextRunAt(null);
		eR.setTaskProgressState(null);
		eR.setResult(result);
		eR.setHost(host);
		return eR;
	}

	/**
	 * Opens a connection for a single lookup and disconnects in finally, even when findTask
	 * throws.
	 */
	private TaskInfo findTask(String taskKey) {
		TaskInfo taskInfo = null;
		VirtualizationApi vApi = getVirtualizationPlatformService();
		try {
			taskInfo = vApi.findTask(taskKey);
		} finally {
			releaseVirtualizationPlatformService(vApi);
		}
		return taskInfo;
	}

	/**
	 * Requires a template name on the host and a known VMTemplate; otherwise it throws, which
	 * run() handles as a task failure. It starts the clone with the host's primary IP and the
	 * template's customization spec name, and returns the platform task without waiting for it.
	 */
	private TaskInfo createVM(Host vm) {
		TaskInfo taskInfo = null;
		String vmTemplateName = vm.getCreatedFromVMTemplateName();
		Assert.notNull(vmTemplateName);
		String targetHostName = vm.getName();
		VMTemplate vmTemplate = getVMTemplateService().findVMTemplateByName(vmTemplateName);
		if (vmTemplate == null) {
			throw new RuntimeException("Unknown VM template name: " + vmTemplateName);
		}

		VirtualizationApi vApi = getVirtualizationPlatformService();

		GuestOsCustomizationSpec customizationSpec = new GuestOsCustomizationSpec();
		customizationSpec.setIpAddress(vm.getPrimaryIPAddressString());
		customizationSpec.setExternalCustomizationSpecName(vmTemplate.getCustomizationSpecName());
		
		taskInfo = vApi.cloneVM(vmTemplateName, targetHostName, customizationSpec);
		releaseVirtualizationPlatformService(vApi);
		return taskInfo;
	}

	/**
	 * Each call obtains an API from the provider and connects with the stored connection
	 * properties; callers pair it with releaseVirtualizationPlatformService.
	 */
	private VirtualizationApi getVirtualizationPlatformService() {
		VirtualizationApi vApi = vApiProvider.getVirtualizatonApi();
		vApi.connect(vCenterConnectionProperties);
		return vApi;
	}

	/**
	 * Accepts null; a failing disconnect is logged and not rethrown, so it cannot replace the
	 * caller's result.
	 */
	private void releaseVirtualizationPlatformService(VirtualizationApi vApi) {
		if (vApi != null) {
			try {
				vApi.disconnect();
			} catch (Exception logOnly) {
				logger.error("Error while closing connection to virtualization platform: ", logOnly);
			}
		}
	}

	/**
	 * Uses the host field, so it saves the most recently loaded copy together with its in-memory
	 * changes.
	 */
	@Override
	public void onTaskFail() {
		// set host record to error state
		try {
			host.setStatus("error");
			host.setStatusupdated(new Date());
			hostService.updateHost(host, null);
		} catch (Throwable t2) {
			// log and ignore
			logger.error("Failed to set host record to error ( hostId=" + hostId + ") ", t2);
		}
	}
	
}
