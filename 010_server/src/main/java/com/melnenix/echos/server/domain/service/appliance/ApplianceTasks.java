/*
 * Wraps TaskService for appliance work: it builds task requests with a TaskRequestBuilder for
 * configuration validation and for module commands, copies group, partition and concurrency ids
 * onto them, and submits them. The task service arrives only through setTaskService and has to be
 * set before either kind of request is submitted. The shorter overloads pass null for the values
 * they leave out.
 */
package com.melnenix.echos.server.domain.service.appliance;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Module;
import com.melnenix.echos.server.api.core.service.task.TaskProperties;
import com.melnenix.echos.server.api.core.service.task.TaskRequest;
import com.melnenix.echos.server.api.core.service.task.TaskService;
import com.melnenix.echos.server.api.core.service.user.UserContext;
import com.melnenix.echos.server.api.domain.model.appliance.ApplianceNode;
import com.melnenix.echos.server.api.domain.model.appliance.ModuleNode;

import java.util.List;

/**
 * Submits appliance configuration validation and module command tasks.
 */
public class ApplianceTasks {
    
    /**
     * Set through setTaskService; the constructor leaves it null.
     */
    private TaskService taskService;
    
    /**
     * Builds every request; one instance serves all calls.
     */
    private final TaskRequestBuilder trBuilder = new TaskRequestBuilder();

    public ApplianceTasks() {
    }
    
    public void validateApplianceConfig(
            final UserContext uc,
            final ApplianceNode applianceNode,
            final boolean activateOnSuccess) {
        // Null for all group, partition and concurrency values and for the module list.
        this.validateApplianceConfig(uc, applianceNode, activateOnSuccess, null, null, null, null, null, null);
    }
    
    public void validateApplianceConfig(
            final UserContext uc,
            final ApplianceNode applianceNode,
            final boolean activateOnSuccess,
            final Integer groupId,
            final Integer groupSeqNum,
            final Integer groupSize,
            final Integer partitionId, 
            final Integer concurrentId, 
            List<Module> toValidate) {
        
        TaskRequest tR = this.trBuilder.createValidateConfigTaskRequest(uc, applianceNode, activateOnSuccess, toValidate);
        // Group id, sequence number and size are copied as given, nulls included.
        tR.setTaskGroupId(groupId);
        tR.setTaskGroupIdSeq(groupSeqNum);
        tR.setTaskGroupSize(groupSize);
        
        tR.setTaskPartitionId(partitionId);
        tR.setTaskConcurrentId(concurrentId);

        this.taskService.submitTask(tR);
    }
    
    public void sendModuleCommand(
            final String name,
            final String type,
            final ModuleNode moduleNode,
            final UserContext uc,
            final ApplianceNode applianceNode,
            final Integer configRevisionNum,
            final String applicationName,
            final Integer groupId,
            final Integer groupSeqNum,
            final Integer groupSize,
            final String commandInProgressStatus) {
        
        // Partition and concurrency ids are null. In the full overload they come before
        // groupSeqNum, so the argument order differs from this signature.
        this.sendModuleCommand(name,
                type,
                moduleNode,
                uc,
                applianceNode,
                configRevisionNum,
                applicationName,
                groupId,
                null,
                null,
                groupSeqNum,
                groupSize,
                commandInProgressStatus);
    }

    public void sendModuleCommand(
            final String name,
            final String type,
            final ModuleNode moduleNode,
            final UserContext uc,
            final ApplianceNode applianceNode,
            final Integer configRevisionNum,
            final String applicationName,
            final Integer groupId,
            final Integer partitionId, 
            final Integer concurrentId, 
            final Integer groupSeqNum,
            final Integer groupSize,
            final String commandInProgressStatus) {
        TaskRequest tR = this.trBuilder.createModuleCommandTaskRequest(
                name,
                type,
                moduleNode,
                uc,
                applianceNode,
                configRevisionNum,
                applicationName,
                commandInProgressStatus);
        
        tR.setTaskGroupId(groupId);
        
        tR.setTaskPartitionId(partitionId);
        tR.setTaskConcurrentId(concurrentId);

        tR.setTaskGroupIdSeq(groupSeqNum);
        tR.setTaskGroupSize(groupSize);
        
        TaskProperties props = tR.getProperties();
        // The builder may return a request without properties, so a new set is created and
        // attached before the paths are written.
        if (props == null) {
        	props = new TaskProperties();
        	tR.setProperties(props);
        }
        
        // The module's install path and permanent library path travel with the task under these
        // two keys.
        props.setString("moduleInstallPath", moduleNode.getInstallPath());
        props.setString("permanentLibPath", moduleNode.getPermLibPath());
        
        this.taskService.submitTask(tR);
    }

    public TaskService getTaskService() {
        return this.taskService;
    }

    public void setTaskService(final TaskService taskService) {
        this.taskService = taskService;
    }
}
