package com.melnenix.echos.server.domain.service.appliance;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Application;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Module;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.xml.ApplianceXmlUtils;
import com.melnenix.echos.server.api.core.service.task.Task;
import com.melnenix.echos.server.api.core.service.task.TaskService;
import com.melnenix.echos.server.api.core.service.task.TaskStatus;
import com.melnenix.echos.server.api.core.service.user.UserContext;
import com.melnenix.echos.server.api.domain.model.appliance.ApplianceConfiguration;
import com.melnenix.echos.server.api.domain.model.appliance.ApplianceNode;
import com.melnenix.echos.server.api.domain.model.appliance.ApplicationNode;
import com.melnenix.echos.server.api.domain.model.appliance.ModuleNode;
import com.melnenix.echos.server.api.domain.model.appliance.ModuleRuntimeState;
import com.melnenix.echos.server.api.domain.model.host.Host;
import com.melnenix.echos.server.api.domain.service.appliance.ApplianceNodeService;
import com.melnenix.echos.server.api.domain.service.appliance.ModuleService;
import com.melnenix.echos.server.api.domain.service.command.CommandKey;
import com.melnenix.echos.server.api.domain.service.command.CommandService;
import com.melnenix.echos.server.api.domain.service.command.type.GetApplianceStateCmd;
import com.melnenix.echos.server.api.domain.service.host.HostService;
import com.melnenix.echos.server.core.framework.entity.EntityService;
import com.melnenix.echos.server.core.service.task.TaskTypeId;
import com.melnenix.echos.server.core.service.user.UserContextUtils;
import com.melnenix.echos.server.domain.persistence.dao.ApplianceNodeDao;
import com.melnenix.echos.server.domain.persistence.hibernate.ApplianceNodeHibernateDao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Sends the module commands (install, update, start, stop, enable, disable, uninstall, state check)
 * to the modules' hosts as tasks, and keeps the state of the module nodes.
 */
@Service("moduleService")
@Transactional
public class ModuleServiceImpl extends EntityService implements ModuleService {

    private static final Logger logger = Logger.getLogger(ModuleServiceImpl.class);

    /** how often waitFor looks again */
    private static final long WAIT_INTERVAL_IN_MILLIS = 1000;

    @Autowired(required = true)
    private ApplianceTasks applianceTasks;

    @Autowired(required = true)
    private TaskService taskService;

    @Autowired(required = true)
    private HostService hostService;

    @Autowired(required = true)
    private ApplianceNodeService applianceNodeService;

    @Autowired(required = true)
    private ModuleServiceUtils moduleServiceUtils;

    @Autowired(required = true)
    private CommandService commandService;

    private ApplianceNodeDao applianceNodeDao;

    private final ApplianceXmlUtils applianceUtils = new ApplianceXmlUtils();

    public void init() {
        applianceNodeDao = new ApplianceNodeHibernateDao(sessionFactory);
    }

    public void deployModule(int applianceId, String applicationName, String moduleName, UserContext userContext) {
        deployModuleInGroup(applianceId, applicationName, moduleName, userContext, null, null, null, null, null);
    }

    public void deployModuleInGroup(int applianceId, String applicationName, String moduleName, UserContext userContext,
            Integer taskGroupId, Integer taskPartitionId, Integer taskConcurrentId, Integer taskGroupIdSeq, Integer taskGroupSize) {
        sendModuleCommand("Install", TaskTypeId.INSTALL_MODULE, ModuleRuntimeState.INSTALL_RUNNING, true, applianceId,
                applicationName, moduleName, userContext, taskGroupId, taskPartitionId, taskConcurrentId, taskGroupIdSeq,
                taskGroupSize);
    }

    public void updateModule(int applianceId, String applicationName, String moduleName, UserContext userContext) {
        updateModuleInGroup(applianceId, applicationName, moduleName, userContext, null, null, null, null, null);
    }

    public void updateModuleInGroup(int applianceId, String applicationName, String moduleName, UserContext userContext,
            Integer taskGroupId, Integer taskPartitionId, Integer taskConcurrentId, Integer taskGroupIdSeq, Integer taskGroupSize) {
        sendModuleCommand("Update", TaskTypeId.UPDATE_MODULE, ModuleRuntimeState.INSTALL_RUNNING, true, applianceId,
                applicationName, moduleName, userContext, taskGroupId, taskPartitionId, taskConcurrentId, taskGroupIdSeq,
                taskGroupSize);
    }

    public void startModule(int applianceId, String applicationName, String moduleName, UserContext userContext) {
        startModuleInGroup(applianceId, applicationName, moduleName, userContext, null, null, null, null, null, false);
    }

    /**
     * Sends the start command; the start runs after the tasks before it in its group, whether or
     * not the caller waits for it.
     */
    public void startModuleInGroup(int applianceId, String applicationName, String moduleName, UserContext userContext,
            Integer taskGroupId, Integer taskPartitionId, Integer taskConcurrentId, Integer taskGroupIdSeq, Integer taskGroupSize,
            boolean waitForCompletion) {
        sendModuleCommand("Start", TaskTypeId.START_MODULE, ModuleRuntimeState.START_RUNNING, false, applianceId,
                applicationName, moduleName, userContext, taskGroupId, taskPartitionId, taskConcurrentId, taskGroupIdSeq,
                taskGroupSize);
    }

    public void stopModule(int applianceId, String applicationName, String moduleName, UserContext userContext) {
        stopModuleInGroup(applianceId, applicationName, moduleName, userContext, null, null, null, null, null);
    }

    public void stopModuleInGroup(int applianceId, String applicationName, String moduleName, UserContext userContext,
            Integer taskGroupId, Integer taskPartitionId, Integer taskConcurrentId, Integer taskGroupIdSeq, Integer taskGroupSize) {
        sendModuleCommand("Stop", TaskTypeId.STOP_MODULE, ModuleRuntimeState.STOP_RUNNING, false, applianceId,
                applicationName, moduleName, userContext, taskGroupId, taskPartitionId, taskConcurrentId, taskGroupIdSeq,
                taskGroupSize);
    }

    public void enableModule(int applianceId, String applicationName, String moduleName, UserContext userContext) {
        sendModuleCommand("Enable", TaskTypeId.ENABLE_MODULE, ModuleRuntimeState.ENABLE_RUNNING, false, applianceId,
                applicationName, moduleName, userContext, null, null, null, null, null);
    }

    public void disableModule(int applianceId, String applicationName, String moduleName, UserContext userContext) {
        sendModuleCommand("Disable", TaskTypeId.DISABLE_MODULE, ModuleRuntimeState.DISABLE_RUNNING, false, applianceId,
                applicationName, moduleName, userContext, null, null, null, null, null);
    }

    public void uninstallModule(int applianceId, String applicationName, String moduleName, UserContext userContext) {
        uninstallModuleInGroup(applianceId, applicationName, moduleName, userContext, null, null, null);
    }

    public void uninstallModuleAndKeepHost(int applianceId, String applicationName, String moduleName,
            UserContext userContext) {
        uninstallModuleAndKeepHostInGroup(applianceId, applicationName, moduleName, userContext, null, null, null);
    }

    public void uninstallModuleInGroup(int applianceId, String applicationName, String moduleName, UserContext userContext,
            Integer taskGroupId, Integer taskGroupIdSeq, Integer taskGroupSize) {
        sendModuleCommand("Uninstall", TaskTypeId.UNINSTALL_MODULE, ModuleRuntimeState.UNINSTALL_RUNNING, false,
                applianceId, applicationName, moduleName, userContext, taskGroupId, null, null, taskGroupIdSeq, taskGroupSize);
    }

    public void uninstallModuleAndKeepHostInGroup(int applianceId, String applicationName, String moduleName,
            UserContext userContext, Integer taskGroupId, Integer taskGroupIdSeq, Integer taskGroupSize) {
        sendModuleCommand("Uninstall", TaskTypeId.UNINSTALL_MODULE_KEEP_HOST, ModuleRuntimeState.UNINSTALL_RUNNING, false,
                applianceId, applicationName, moduleName, userContext, taskGroupId, null, null, taskGroupIdSeq, taskGroupSize);
    }

    /**
     * Checks the state of the module on its host, as the module state monitor does.
     */
    public void checkModuleRemoteState(int applianceId, String applicationName, String moduleName, UserContext userContext) {
        sendModuleCommand("Check state of", TaskTypeId.CHECK_MODULE_STATE, null, false, applianceId, applicationName,
                moduleName, userContext, null, null, null, null, null);
    }

    public void checkModuleRemoteState(int applianceId, String applicationName, String moduleName, UserContext userContext,
            boolean updateInactive) {
        checkModuleRemoteState(applianceId, applicationName, moduleName, userContext);
    }

    public void checkModuleRemoteStateInGroup(int applianceId, String applicationName, String moduleName,
            UserContext userContext, Integer taskGroupId, Integer taskGroupIdSeq, Integer taskGroupSize, boolean force) {
        checkModuleRemoteStateInGroup(applianceId, applicationName, moduleName, userContext, taskGroupId, taskGroupIdSeq,
                taskGroupSize, force, null, null);
    }

    /**
     * Checks the state of the module on its host; forced by a user's command, the check is an
     * interactive task that stays in the task list.
     */
    public void checkModuleRemoteStateInGroup(int applianceId, String applicationName, String moduleName,
            UserContext userContext, Integer taskGroupId, Integer taskGroupIdSeq, Integer taskGroupSize, boolean force,
            Integer taskPartitionId, Integer taskConcurrentId) {
        String type = force ? TaskTypeId.CHECK_MODULE_STATE_INTERACTIVE : TaskTypeId.CHECK_MODULE_STATE;
        sendModuleCommand("Check state of", type, null, false, applianceId, applicationName, moduleName, userContext,
                taskGroupId, taskPartitionId, taskConcurrentId, taskGroupIdSeq, taskGroupSize);
    }

    /**
     * Submits a module command task for the module node.
     * 
     * @param inProgressState the state of the module while the command runs; null keeps the state
     *            it has
     * @param currentRevision true for the appliance's current configuration revision, false for
     *            the one the module was deployed with
     */
    private void sendModuleCommand(String action, String type, ModuleRuntimeState inProgressState, boolean currentRevision,
            int applianceId, String applicationName, String moduleName, UserContext uc, Integer taskGroupId,
            Integer taskPartitionId, Integer taskConcurrentId, Integer taskGroupIdSeq, Integer taskGroupSize) {
        ApplianceNode applianceNode = applianceNodeDao.findById(applianceId, false);
        ModuleNode moduleNode = applianceNode.getModuleNode(applicationName, moduleName);
        Integer revision = currentRevision ? applianceNode.getCurrentRevision() : moduleNode.getDeployedRevision();
        ModuleRuntimeState state = inProgressState != null ? inProgressState : moduleNode.getRuntimeStatus();
        String name = action + " " + applicationName + " Module: " + moduleName;
        logger.info(name + " (" + type + "), applianceId=" + applianceId + ", revision=" + revision);
        applianceTasks.sendModuleCommand(name, type, moduleNode, uc, applianceNode, revision, applicationName, taskGroupId,
                taskPartitionId, taskConcurrentId, taskGroupIdSeq, taskGroupSize, state.name());
    }

    public void updateModuleRuntimeStatus(int applianceId, String applicationName, String moduleName,
            ModuleRuntimeState state) {
        ModuleNode moduleNode = findModuleNode(applianceId, applicationName, moduleName);
        setRuntimeStatus(moduleNode, state);
    }

    public void changeModuleRuntimeStatus(int applianceId, String applicationName, String moduleName,
            ModuleRuntimeState status, UserContext userContext) {
        changeModuleRuntimeStatus(applianceId, applicationName, moduleName, status, userContext, false);
    }

    /**
     * Changes the state of the module; with updateInactive, also that of the module in the
     * application's inactive nodes (those an upgrade left).
     */
    public void changeModuleRuntimeStatus(int applianceId, String applicationName, String moduleName,
            ModuleRuntimeState status, UserContext userContext, boolean updateInactive) {
        for (ModuleNode moduleNode : findModuleNodes(applianceId, applicationName, moduleName, updateInactive)) {
            setRuntimeStatus(moduleNode, status);
            moduleNode.setUpdated(new Date());
            moduleNode.setUpdatedBy(UserContextUtils.getCurrentUserId(userContext));
        }
    }

    private void setRuntimeStatus(ModuleNode moduleNode, ModuleRuntimeState state) {
        logger.info("module " + moduleNode.getName() + ": " + moduleNode.getRuntimeStatus() + " -> " + state);
        moduleNode.setRuntimeStatus(state);
        moduleNode.setRuntimeStatusUpdated(new Date());
    }

    public void updateModuleDeployedRevision(int applianceId, String applicationName, String moduleName, int revision) {
        ModuleNode moduleNode = findModuleNode(applianceId, applicationName, moduleName);
        moduleNode.setDeployedRevision(revision);
    }

    public void updateModuleInstallPath(int applianceId, String applicationName, String moduleName, String installPath,
            String sharedApplicationLibPath, String pidFilePath, String permLibPath) {
        ModuleNode moduleNode = findModuleNode(applianceId, applicationName, moduleName);
        moduleNode.setInstallPath(installPath);
        moduleNode.setSharedApplicationLibPath(sharedApplicationLibPath);
        moduleNode.setPidFilePath(pidFilePath);
        moduleNode.setPermLibPath(permLibPath);
    }

    /**
     * Marks the module not installed; unless the host is kept, frees the host when no other module
     * of the appliance runs on it.
     */
    public void updateModuleNodeForUninstall(int applianceId, String applicationName, String moduleName,
            UserContext userContext, boolean keepHostAssigned) {
        ApplianceNode applianceNode = applianceNodeDao.findById(applianceId, false);
        ModuleNode moduleNode = applianceNode.getModuleNode(applicationName, moduleName);
        setRuntimeStatus(moduleNode, ModuleRuntimeState.NOTINSTALLED);
        moduleNode.setDeployedRevision(ConfigurationRevision.NO_REVISION);
        moduleNode.setInstallPath(null);
        moduleNode.setSharedApplicationLibPath(null);
        moduleNode.setPidFilePath(null);
        moduleNode.setPermLibPath(null);
        moduleNode.setUpdated(new Date());
        moduleNode.setUpdatedBy(UserContextUtils.getCurrentUserId(userContext));
        Host host = moduleNode.getHost();
        if (!keepHostAssigned && host != null) {
            moduleNode.setHost(null);
            moduleNode.setHostId(null);
            if (!applianceNode.findHostsUsedByAppliance().contains(host)) {
                hostService.unassignHost(host, applianceNode.getName(), applicationName, moduleName, "module uninstalled",
                        userContext);
            }
        }
    }

    /**
     * Removes the module from the appliance's configuration (in a new revision) and its node.
     */
    public void removeModuleFromConfiguration(int applianceId, String applicationName, String moduleName,
            UserContext userContext) {
        ApplianceNode applianceNode = applianceNodeDao.findById(applianceId, false);
        ApplianceConfiguration config = applianceNodeService.findApplianceConfiguration(applianceId);
        Appliance appliance = config.getAppliance();
        Application application = appliance.findApplicationByName(applicationName);
        application.removeModule(application.findModuleByName(moduleName));
        ApplicationNode applicationNode = applianceNode.findApplicationNodeByName(applicationName);
        applicationNode.getModuleSet().remove(applicationNode.findModuleNodeByName(moduleName));
        applianceNodeService.createNewRevision(applianceNode, applianceUtils.toXML(appliance), config.getId(), userContext);
    }

    public Collection<Module> getModulesInStates(Appliance appliance, ModuleRuntimeState[] states) {
        List<ModuleRuntimeState> wanted = Arrays.asList(states);
        ApplianceNode applianceNode = applianceNodeDao.findById(appliance.getApplianceId().intValue(), false);
        List<Module> modules = new ArrayList<Module>();
        for (Module m : appliance.getAllModules()) {
            ModuleNode moduleNode = applianceNode.findModuleNode(m.getApplication().getName(), m.getName());
            if (moduleNode != null && wanted.contains(moduleNode.getRuntimeStatus())) {
                modules.add(m);
            }
        }
        return modules;
    }

    /**
     * Submits the appliance state command for the installed modules of the appliance: all of them
     * when forced, else those in error.
     */
    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    public CommandKey updateModuleState(Appliance appliance, boolean force, boolean executeInParallel,
            int parallelExecutionThreshold) {
        GetApplianceStateCmd cmd = new GetApplianceStateCmd();
        cmd.setAppliance(appliance);
        cmd.setSkipNotInstalled(true);
        cmd.setOnlyCheckModulesInError(!force);
        cmd.setExecuteInParallel(executeInParallel);
        cmd.setParallelExecutionThreshold(parallelExecutionThreshold);
        return commandService.submit(cmd);
    }

    /**
     * Waits until the module node is in the given state.
     * 
     * @throws RuntimeException when the module's last command failed instead
     */
    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    public void waitFor(int moduleNodeId, ModuleRuntimeState state) throws InterruptedException {
        while (true) {
            ModuleRuntimeState current = moduleServiceUtils.getModule(moduleNodeId).getRuntimeStatus();
            if (current == state) {
                return;
            }
            if (current != null && current.isError()) {
                throw new RuntimeException("Module (id=" + moduleNodeId + ") is in state " + current + ", not " + state);
            }
            Thread.sleep(WAIT_INTERVAL_IN_MILLIS);
        }
    }

    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    public void waitFor(int applianceId, String commandKey) throws InterruptedException {
        waitFor(applianceId, Collections.singletonList(commandKey));
    }

    /**
     * Waits until the tasks of the commands (task groups) are complete.
     */
    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    public void waitFor(int applianceId, List<String> commandKeySet) throws InterruptedException {
        for (String commandKey : commandKeySet) {
            boolean complete = false;
            while (!complete) {
                complete = true;
                for (Task t : taskService.findByGroupId(Integer.valueOf(commandKey))) {
                    if (t.getTaskStatus() != TaskStatus.COMPLETE) {
                        complete = false;
                    }
                }
                if (!complete) {
                    Thread.sleep(WAIT_INTERVAL_IN_MILLIS);
                }
            }
        }
    }

    private ModuleNode findModuleNode(int applianceId, String applicationName, String moduleName) {
        return applianceNodeDao.findById(applianceId, false).getModuleNode(applicationName, moduleName);
    }

    private List<ModuleNode> findModuleNodes(int applianceId, String applicationName, String moduleName,
            boolean withInactive) {
        ApplianceNode applianceNode = applianceNodeDao.findById(applianceId, false);
        List<ModuleNode> moduleNodes = new ArrayList<ModuleNode>();
        for (ApplicationNode applicationNode : applianceNode.getApplicationSet()) {
            if (applicationNode.getName().equals(applicationName)
                    && (applicationNode.getActive() == 1 || withInactive)) {
                ModuleNode moduleNode = applicationNode.findModuleNodeByName(moduleName);
                if (moduleNode != null) {
                    moduleNodes.add(moduleNode);
                }
            }
        }
        return moduleNodes;
    }
}
