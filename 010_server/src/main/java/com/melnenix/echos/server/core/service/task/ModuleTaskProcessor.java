/*
 * Base for task processors that send one module command, whose type a subclass supplies, to the
 * agent on the module's host and then poll until the agent finishes. The constructor caches the
 * service beans, and init reads the task properties, looks up the host and opens an agent client.
 * run then works as a two-step state machine keyed on the task's progress state. The first pass
 * resolves the config revision and module paths, checks remote disk space, builds and sends a
 * SendCommand and suspends the task. Later passes poll the command status by task GUID until it is
 * no longer "running". Subclasses choose the command, the error state, the success action and
 * whether disk space is allocated.
 */
package com.melnenix.echos.server.core.service.task;

import com.melnenix.echos.agent.client.AgentClient;
import com.melnenix.echos.agent.client.RemotePathDoesNotExistException;
import com.melnenix.echos.agent.client.messages.SendCommand;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.HostCredentials;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Module;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.xml.ApplicationXmlUtils;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplatePackageType;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.TemplateKey;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.TemplatePackagingType;
import com.melnenix.echos.common.EchosSecureFieldEncryptor;
import com.melnenix.echos.server.api.core.framework.utils.ModulePathGenerator;
import com.melnenix.echos.server.api.core.service.task.ExecutionResult;
import com.melnenix.echos.server.api.core.service.task.Result;
import com.melnenix.echos.server.api.core.service.task.TaskProperties;
import com.melnenix.echos.server.api.core.service.user.User;
import com.melnenix.echos.server.api.core.service.user.UserContext;
import com.melnenix.echos.server.api.domain.model.appliance.ApplianceNode;
import com.melnenix.echos.server.api.domain.model.appliance.ModuleRuntimeState;
import com.melnenix.echos.server.api.domain.model.customer.Customer;
import com.melnenix.echos.server.api.domain.model.host.Host;
import com.melnenix.echos.server.api.domain.service.appliance.ApplianceNodeService;
import com.melnenix.echos.server.api.domain.service.appliance.ModuleService;
import com.melnenix.echos.server.api.domain.service.host.HostService;
import com.melnenix.echos.server.core.service.agentproxy.AgentServiceProvider;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;

@Configurable
abstract class ModuleTaskProcessor extends BaseTaskProcessor {
    private static final Logger logger = Logger.getLogger(ModuleTaskProcessor.class);
    protected AgentServiceProvider agentServiceProvider;
    protected HostService hostService;
    protected ApplianceNodeService applianceNodeService;
    protected ModuleService moduleService;
    /**
     * Used only when generateModuleInstallPathIfMissing returns true.
     */
    @Autowired(required = true)
    protected ModulePathGenerator moddulePathGenService;

    protected String ipAddress;
    protected String port;
    protected Integer hostId;
    protected Integer applianceId;
    /**
     * A value of 0 means no revision was chosen; run then replaces it with the appliance node's
     * active revision, or with its current revision if the active one is also 0.
     */
    protected Integer configRevision;
    protected String applicationName;
    protected String moduleName;
    protected AgentClient agent;
    /**
     * When not null, this state is written to the module at the start of every run pass; null
     * skips that update.
     */
    private ModuleRuntimeState commandInProgressStatus;
    /**
     * Default pause handed to suspendTask between agent status polls; subclasses can override
     * getPauseInSeconds.
     */
    private final int DEFAULT_MODULE_TASK_PROCESSOR_PAUSE_IN_SECONDS = 10;

    /**
     * Looks up the service beans once and keeps them in the protected fields that init, run and
     * the helpers use.
     */
    ModuleTaskProcessor() {
        super();
        agentServiceProvider = getAgentServiceProvider();
        hostService = getHostService();
        applianceNodeService = getApplianceNodeService();
        moduleService = getModuleService();
    }

    @SuppressWarnings( {
            "unchecked", "deprecation"
    })
    @Override
    public void init() {
        // hostId and applianceId come from the task itself; everything else comes from its
        // properties.
        TaskProperties props = task.getTaskProperties();
        hostId = task.getHostId();
        applianceId = task.getApplianceId();
        configRevision = props.getInteger("configRevisionNum");
        applicationName = props.getString("applicationName");
        moduleName = props.getString("moduleName");
        // valueOf throws IllegalArgumentException when the stored name matches no
        // ModuleRuntimeState constant.
        commandInProgressStatus = props.getString("commandInProgressStatus") == null ? null
                : ModuleRuntimeState.valueOf(props.getString("commandInProgressStatus"));
        // The agent address and port come from the host record, not from the task properties.
        Host host = hostService.findHostById(hostId);
        ipAddress = host.getPrimaryIPAddressString();
        port = host.getPort();
        agent = agentServiceProvider.getAgentClient(ipAddress, port);
    }

    /**
     * Fills a SendCommand from the module's appliance, application and template data plus the
     * paths passed in; run then adds server and bootstrap settings before sending it.
     */
    protected SendCommand prepareCommand(String command, String commandId, String configXml,
            String configXmlDigest, String moduleInstallPath, String modulePidFilePath,
            String sharedLibPath, String permanentSharedPath, Module m) {
        Appliance appliance = m.getAppliance();
        SendCommand cmd = new SendCommand();
        cmd.setCommand(command);
        cmd.setCommandId(commandId);
        cmd.setApplicationXml(configXml);
        cmd.setApplianceXmlDigest(configXmlDigest);
        cmd.setApplicationName(m.getParent().getName());
        cmd.setApplicationVersion(m.getApplication().getApplicationTemplate().getTemplateVersion());
        cmd.setModuleName(m.getName());
        cmd.setModuleInstallPath(moduleInstallPath);
        cmd.setModulePidFilePath(modulePidFilePath);
        cmd.setApplicationSharedLibPath(sharedLibPath);
        cmd.setPermanentSharedPath(permanentSharedPath);
        cmd.setResultsFilename(agentCommonCfg.getValidatedConfigurationFilename());
        // Attachments are looked up by the applicationName and moduleName fields rather than from
        // m.
        List moduleAttachments = TaskUtils
                .getModuleAttachments(appliance, applicationName, moduleName);
        cmd.setModuleAttachments(moduleAttachments);
        Map enabledProperties = m.getEnabledPropertiesMapWithModifiedAttachmentValues();
        // Add special properties for root credentials
        HostCredentials hc = m.getHostCredentials();
        // Root credentials are added only when the user is non-empty, and the password is added
        // encrypted only when that user is present and the password is not null.
        if (hc != null) {
            if (hc.getUser() != null && !"".equals(hc.getUser())) {
                enabledProperties.put("echos.installation.root.user", hc.getUser());
                if (hc.getPassword() != null) {
                    enabledProperties.put("echos.installation.root.user.encrypted.password",
                            new EchosSecureFieldEncryptor().encrypt(hc.getPassword()));
                }
            }
        }
        cmd.setModuleProperties(enabledProperties);
        return cmd;
    }

    protected abstract String getCommandType();

    protected abstract ModuleRuntimeState getErrorState();

    protected int getPauseInSeconds() {
        return DEFAULT_MODULE_TASK_PROCESSOR_PAUSE_IN_SECONDS;
    }

    @Override
    public void onTaskFail() {
        // If a subclass returns null from getErrorState, a failure leaves the module's runtime
        // status unchanged.
        if (getErrorState() != null) {
            moduleService.updateModuleRuntimeStatus(applianceId, applicationName, moduleName,
                    getErrorState());
        }
    }

    /**
     * Hook checked during the first pass; returning false aborts that pass with a
     * RuntimeException, which the catch in run turns into an ERROR result.
     */
    protected boolean canRun() {
        return true;
    }

    /**
     * Hook: returning true makes run generate missing install directories through the agent and
     * use the module's paths in place of any task-property overrides.
     */
    protected boolean generateModuleInstallPathIfMissing() {
        return false;
    }

    protected abstract void onTaskSuccess();

    protected abstract boolean allocatesDiskSpaceOnRemoteHost();

    @Override
    public ExecutionResult run() {
        ExecutionResult eR = new ExecutionResult();
        // The task GUID is both the command id sent to the agent and the key for later status
        // polls.
        String requestId = task.getTaskGUID();
        try {
            if (commandInProgressStatus != null) {
                moduleService.updateModuleRuntimeStatus(applianceId, applicationName, moduleName,
                        commandInProgressStatus);
            }
            // A null progress state marks the first pass, and the stored
            // "waiting_for_agent_to_process" label marks a polling pass. Any other state matches
            // neither branch, so eR comes back with no result set.
            if (task.getTaskProgressState() == null) {
                ApplianceNode applianceNode = applianceNodeService
                        .findApplianceNodeById(applianceId);
                // configRevision is unboxed here, so a null value throws NullPointerException,
                // which the catch below reports as ERROR.
                if (configRevision == 0) {
                    configRevision = applianceNode.getActiveRevision();
                    if (configRevision == 0) {
                        configRevision = applianceNode.getCurrentRevision();
                        logger.info(new StringBuilder().append("applianceId=").append(
                                applianceId).append(
                                ", configRevision is not specified. Using currentRevision=").append(
                                configRevision).toString());
                    } else {
                        logger.info(new StringBuilder().append("applianceId=").append(
                                applianceId).append(
                                ", configRevision is not specified. Using activeConfigRevision=")
                                .append(configRevision).toString());
                    }

                }
                Appliance appliance = applianceNodeService.findApplianceRevision(applianceId,
                        configRevision);
                ApplicationXmlUtils xmlUtils = new ApplicationXmlUtils();
                String configXml = xmlUtils.toXML(appliance
                        .findApplicationByName(applicationName));
                String configXmlDigest = null;
                String commandType = getCommandType();
                SendCommand cmd = null;
                Module module = appliance.findModule(applicationName, moduleName);
                // This check happens after the appliance and module are loaded but before anything
                // is sent to the agent.
                if (canRun() == false) {
                    throw new RuntimeException("Task can not run at the moment");
                }
                TaskProperties props = task.getTaskProperties();
                String moduleInstallPath = props.getString("moduleInstallPath");
                String sharedLibPath = props.getString("sharedLibPath");
                String pidFilePath = props.getString("modulePidFilePath");
                String permLibPath = props.getString("permanentLibPath");
                // A path from the task properties overrides the module's stored path, and a null
                // property falls back to the module.
                moduleInstallPath = moduleInstallPath == null ? module.getInstallDir()
                        : moduleInstallPath;
                sharedLibPath = sharedLibPath == null ? module.getSharedLibPath() : sharedLibPath;
                pidFilePath = pidFilePath == null ? module.getPidPath() : pidFilePath;
                permLibPath = permLibPath == null ? module.getPermanentLibPath() : permLibPath;
                if (generateModuleInstallPathIfMissing() == true) {
                    moddulePathGenService.generateMissingInstallationDirs(module, agent);
                    moduleInstallPath = module.getInstallDir();
                    sharedLibPath = module.getSharedLibPath();
                    pidFilePath = module.getPidPath();
                    permLibPath = module.getPermanentLibPath();
                    // For installs, the generated path must not already exist on the host. If it
                    // does, the stored paths are cleared, but the local path values used for the
                    // command below are kept.
                    if ("install".equals(commandType)) {
                        try {
                            failIfPathExistsOnRemoteHost(moduleInstallPath);
                        } catch (RuntimeException e) {
                            // install path already exists on the remote host; clear the stored paths
                            updateModuleInstalledPath(module, null, null, null, null);
                        }
                    }
                }

                // Stays 0, so no space is requested, when the subclass allocates no disk or there
                // is no install path.
                long diskSpaceRequiredInMB = 0;
                if (allocatesDiskSpaceOnRemoteHost() && moduleInstallPath != null) {
                    diskSpaceRequiredInMB = module.getModuleTemplate().getDiskSpaceMB().intValue();
                    // The bytes are computed in long, since diskSpaceRequiredInMB is a long.
                    // Example: a 500 MB template is 524,288,000 bytes; with 209,715,200 bytes
                    // already under the install path, 314,572,800 remain, which divides to 300 MB.
                    // The integer division drops any partial megabyte, and Math.max gives 0 when
                    // more than the required space is already there.
                    long diskSpaceRequiredInBytes = (diskSpaceRequiredInMB * 1024 * 1024);
                    long diskSpaceAlreadyAllocated = 0l;
                    try {
                        diskSpaceAlreadyAllocated = agent.getRemotePathSize(moduleInstallPath);
                    } catch (RemotePathDoesNotExistException e) {
                        // ignore - path has not been created yet
                        diskSpaceAlreadyAllocated = 0l;
                    }
                    // figure out how much more space we need now.
                    // do not request for negative amount of disk space
                    diskSpaceRequiredInMB = Math.max(0l, (diskSpaceRequiredInBytes - diskSpaceAlreadyAllocated))
                        / (1024 * 1024);
                }
                // Called on every first pass, even when 0 MB is required.
                checkRemoteHostState(agent, diskSpaceRequiredInMB, taskWorkDiskSpaceThresholdInMB);
                cmd = prepareCommand(commandType, requestId, configXml, configXmlDigest,
                        moduleInstallPath, pidFilePath, sharedLibPath, permLibPath, module);
                cmd.setServerUrl(eCfg.getServerGatewayUrl());
                cmd.setInstallPropertiesFilename(agentCommonCfg.getInstallPropertiesFilename());
                cmd.setBsAntDebug(agentCommonCfg.getBootstrapRunWithDebugOption());
                cmd.setBsAntHomePropertyName(agentCommonCfg.getBootstrapAntHomePropertyName());
                cmd.setBsAntJavaHomePropertyName(agentCommonCfg
                        .getBootstrapAntJavaHomePropertyName());
                cmd.setBsAntJvmOptsPropertyName(agentCommonCfg
                        .getBootstrapAntJvmOptsPropertyName());
                cmd.setBsDefaultAntJvmOpts(agentCommonCfg.getBootstrapAntJvmOptsDefault());
                TemplateKey applicationTemplateKey = module.getApplication().getTemplateKey();
                cmd.setTemplatePackageName(applicationTemplateKey.getName());
                cmd.setTemplatePackageVersion(applicationTemplateKey.getVersion());
                TemplatePackagingType appTemplateType = applicationTemplateKey
                        .getTemplatePackagingType();
                if (appTemplateType == null
                        || TemplatePackagingType.FIXPACK_MERGE.equals(appTemplateType)
                        || TemplatePackagingType.HOTPATCH_MERGE.equals(appTemplateType)) {
                    // assume full package
                    appTemplateType = TemplatePackagingType.FULL;
                }
                // The package type sent is always Application, whatever the module's template key
                // holds.
                cmd.setTemplatePackageType(TemplatePackageType.Application.name());
                // After sending, the agent's working directory for this command id becomes a
                // file-search URL, which is stored on the task as its remote log URL.
                agent.sendCommand(cmd);
                String commandWorkingDir = agent.getPathOnRemoteHostForTaskWorkingDir(cmd
                        .getCommandId());
                String fileSearchUrl = agentFileSearchURLProvider.getUrl(ipAddress, port,
                        commandWorkingDir, "*.*");
                taskController.updateRemoteLogUrl(task.getTaskId(), fileSearchUrl);
                // Ends the first pass without a result; the state label sends the next run to the
                // polling branch.
                suspendTask(eR, getPauseInSeconds(), "waiting_for_agent_to_process");
            }
            else if ("waiting_for_agent_to_process".equals(task
                    .getTaskProgressState())) {
                String requestStatus = agent.getCommandStatus(requestId);
                // A "running" status suspends again with the same label, so polling repeats until
                // the agent reports something else.
                if ("running".equals(requestStatus)) {
                    suspendTask(eR, getPauseInSeconds(), "waiting_for_agent_to_process");
                } else {
                    // Clearing the progress state ends the wait. "failed" and "unknown" count as
                    // errors; any other status, including ones not listed here, counts as success
                    // and calls onTaskSuccess.
                    eR.setTaskProgressState(null);
                    if ("failed".equals(requestStatus) || "unknown".equals(requestStatus)) {
                        onTaskFail();
                        eR.setResult(Result.ERROR);
                    } else {
                        onTaskSuccess();
                        eR.setResult(Result.SUCCESS);
                    }
                }
            }
        } catch (Throwable t) {
            // Any throwable from either pass, including the canRun and path checks, ends the task
            // as ERROR, with its toString as both progress state and message, after onTaskFail has
            // had a chance to set the module's error state.
            logger.error(new StringBuilder(String.valueOf(task.getName())).append(
                    " failed, applianceId, moduleId - ").append(task.getApplianceId()).append(",")
                    .append(task.getModuleId()).toString(), t);
            eR.setTaskProgressState(t.toString());
            eR.setErrorMessage(t.toString());
            onTaskFail();
            eR.setResult(Result.ERROR);
        }
        return eR;
    }

    public Integer getHostId() {
        return hostId;
    }

    public void setHostId(Integer hostId) {
        this.hostId = hostId;
    }

    public Integer getApplianceId() {
        return applianceId;
    }

    public void setApplianceId(Integer applianceId) {
        this.applianceId = applianceId;
    }

    public Integer getConfigRevision() {
        return configRevision;
    }

    /**
     * Setting 0 makes run fall back to the appliance node's active revision, then to its current
     * revision.
     */
    public void setConfigRevision(Integer configRevision) {
        this.configRevision = configRevision;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    /**
     * Records the revision held in the configRevision field, which run may have replaced if it was
     * 0, then sets the runtime status.
     */
    protected void updateModuleDeployedRevisionAndRuntimeStatus(ModuleRuntimeState runtimeStatus) {
        moduleService.updateModuleDeployedRevision(applianceId, applicationName, moduleName,
                configRevision);
        moduleService.updateModuleRuntimeStatus(applianceId, applicationName, moduleName,
                runtimeStatus);
    }

    /**
     * Writes the paths through ModuleService and onto the in-memory module, so later reads of that
     * module in the same pass see the same values.
     */
    private void updateModuleInstalledPath(Module module, String installedPath,
            String sharedLibPath, String pidFilePath, String permLibPath) {
        moduleService.updateModuleInstallPath(applianceId, applicationName, moduleName,
                installedPath, sharedLibPath, pidFilePath, permLibPath);
        module.setInstallDir(installedPath);
        module.setSharedLibPath(sharedLibPath);
        module.setPidPath(pidFilePath);
        module.setPermanentLibPath(permLibPath);
    }

    protected void updateModuleRuntimeStatus(ModuleRuntimeState runtimeStatus) {
        moduleService.updateModuleRuntimeStatus(applianceId, applicationName, moduleName,
                runtimeStatus);
    }

    @SuppressWarnings("deprecation")
    protected void updateModuleNodeForUninstall() {
        // Builds a UserContext from the task's owner id and customer id plus the user and customer
        // names stored in the task properties.
        boolean keepHostAssigned = task.getTaskProperties().getBoolean("keepHostAssigned");
        User user = new User();
        // The Integer constructor used here is deprecated, which the method's annotation
        // suppresses.
        user.setId(new Integer(task.getOwnerId()));
        user.setUsername(task.getTaskProperties().getString("userName"));
        Customer customer = new Customer();
        customer.setName(task.getTaskProperties().getString("customerName"));
        customer.setId(task.getCustomerId());
        UserContext uc = new UserContext();
        uc.setUser(user);
        uc.setCustomer(customer);
        moduleService.updateModuleNodeForUninstall(applianceId, applicationName, moduleName, uc,
                keepHostAssigned);
    }

    /**
     * Throws a RuntimeException naming the host IP and the path when the agent reports that the
     * path exists, and returns normally otherwise.
     */
    protected void failIfPathExistsOnRemoteHost(String path) {
        if (agent.checkRemotePathExists(path)) {
            throw new RuntimeException(new StringBuilder(
                    "Path already exists on target host. Host IP: ").append(ipAddress).append(
                    ", Path: ").append(path).toString());
        }
    }

}
