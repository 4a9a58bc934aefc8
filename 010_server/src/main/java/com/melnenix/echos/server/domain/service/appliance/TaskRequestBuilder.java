/*
 * Builds task requests for an appliance: one that validates its configuration against a list of
 * modules, and one that runs a module command on the module's host. Both copy owner, customer and
 * appliance details from the user context and appliance node into the request, and repeat several
 * of them as named task properties. assignGroup can then attach grouping fields to a request that
 * has already been built.
 */
package com.melnenix.echos.server.domain.service.appliance;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Module;
import com.melnenix.echos.server.api.core.service.task.TaskProperties;
import com.melnenix.echos.server.api.core.service.task.TaskRequest;
import com.melnenix.echos.server.api.core.service.user.UserContext;
import com.melnenix.echos.server.api.domain.model.appliance.ApplianceNode;
import com.melnenix.echos.server.api.domain.model.appliance.ModuleNode;

import java.util.List;

public class TaskRequestBuilder {

    
    
    
    public static final String TASK_TYPE_APPLIANCE_CONFIG_VALIDATION = "VALIDATE-APPLIANCE-CONFIG";
    
    
    
    /**
     * The revision validated is always the appliance's current one, while the module command takes
     * its revision as an argument.
     */
    public TaskRequest createValidateConfigTaskRequest(UserContext userContext, ApplianceNode applianceNode, boolean activateConfigurationOnSuccess, List<Module> modulesToValidate) {
        TaskRequest ret = new TaskRequest();
        ret.setName("Validating Configuration");
        ret.setType(TASK_TYPE_APPLIANCE_CONFIG_VALIDATION);
        // Validation is not bound to any host, so the host id stays null. Module commands set it
        // from the module instead.
        ret.setHostId(null);
        ret.setOwnerId("" + userContext.getUser().getId());
        ret.setCustomerId(userContext.getCustomer().getId());
        ret.setApplianceId(applianceNode.getId());
        ret.setApplianceName(applianceNode.getName());
        
        TaskProperties props = new TaskProperties();
        props.setInteger("configRevisionNum", applianceNode.getCurrentRevision());
        props.setString("applianceName", applianceNode.getName());
        props.setString("customerName", userContext.getCustomer().getName());
        props.setString("userName", userContext.getUser().getUsername());
        props.setBoolean("activateConfigurationOnSuccess", activateConfigurationOnSuccess);
        // Each module becomes a property keyed by its list index, "module.0", "module.1" and so
        // on, holding getNamePath("%"). An empty list adds no module keys.
        for (int i = 0; i < modulesToValidate.size(); i++) {
            Module module = modulesToValidate.get(i);
            String namePath = module.getNamePath("%");
            props.setString("module." + Integer.toString(i), namePath);
        }
        
        ret.setProperties(props);
        
        return ret;
    }
    
    
    
    /**
     * Changes the given request in place and stores the three values exactly as passed, nulls
     * included.
     */
    public void assignGroup(TaskRequest taskRequest, Integer groupId, Integer groupSeqNum, Integer groupSize) {
        taskRequest.setTaskGroupId(groupId);
        taskRequest.setTaskGroupIdSeq(groupSeqNum);
        taskRequest.setTaskGroupSize(groupSize);
    }
    
    
    
    /**
     * module.getHost() must not be null, or the host name lookups throw NullPointerException.
     */
    public TaskRequest createModuleCommandTaskRequest(String taskName, String taskType, ModuleNode module, UserContext userContext, ApplianceNode applianceNode, Integer configRevNumToUse, String applicationName, String appliedOrReceivedStatus) {
        TaskRequest ret = new TaskRequest();
        
        TaskProperties taskProperties = new TaskProperties();
        
        // handle special case: uninstall-module-keep-host
        if ("UNINSTALL-MODULE-KEEP-HOST".equals(taskType)) {
            // -- run as a regular uninstall, but keep the host assigned
            taskType = "UNINSTALL-MODULE";
            taskProperties.setBoolean("keepHostAssigned", true);
        } else if ("UNINSTALL-MODULE".equals(taskType)) {
            // -- handle non-special case of uninstall
            taskProperties.setBoolean("keepHostAssigned", false);
        }
        
        ret.setName(taskName);
        ret.setType(taskType);
        ret.setHostId(module.getHostId());
        ret.setOwnerId("" + userContext.getUser().getId());
        ret.setCustomerId(userContext.getCustomer().getId());
        ret.setApplianceId(applianceNode.getId());
        ret.setApplicationName(applicationName);
        ret.setModuleName(module.getName());
        ret.setApplianceName(applianceNode.getName());
        ret.setHostName(module.getHost().getName());
        
        
        taskProperties.setString("applianceName", applianceNode.getName());
        taskProperties.setString("hostName", module.getHost().getName());
        taskProperties.setString("applicationName", applicationName);
        taskProperties.setString("moduleName", module.getName());
        taskProperties.setString("customerName", userContext.getCustomer().getName());
        taskProperties.setString("userName", userContext.getUser().getUsername());
        taskProperties.setInteger("configRevisionNum", configRevNumToUse);
        taskProperties.setString("moduleInstallPath", module.getInstallPath());
        taskProperties.setString("permanentLibPath", module.getPermLibPath());
        taskProperties.setString("modulePidFilePath", module.getPidFilePath());
        taskProperties.setString("sharedLibPath", module.getSharedApplicationLibPath());
        // The caller's status string is passed through unchecked as the in-progress status for the
        // command.
        taskProperties.setString("commandInProgressStatus", appliedOrReceivedStatus);
        ret.setProperties(taskProperties);
        
        return ret;
    }
    
    
    
}
