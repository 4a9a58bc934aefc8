/*
 * Processes the getstate command for one module. At init it records the module's stored runtime
 * state and the appliance's lock flag and name, and canRun decides from these whether the command
 * may run. After success it reads the state the agent wrote and stores it. When the module reports
 * itself installed and a bulletin board service exists, the agent's property output is posted
 * there too. An audit event and an info notification follow the change; failures while storing,
 * auditing or notifying become an error notification instead of failing the task.
 */
package com.melnenix.echos.server.core.service.task;

import com.melnenix.echos.agent.client.RemotePathDoesNotExistException;
import com.melnenix.echos.server.api.core.service.audit.EventCategoryEnum;
import com.melnenix.echos.server.api.core.service.audit.EventSourceEnum;
import com.melnenix.echos.server.api.core.service.notification.Notification;
import com.melnenix.echos.server.api.core.service.user.User;
import com.melnenix.echos.server.api.domain.model.appliance.ApplianceNode;
import com.melnenix.echos.server.api.domain.model.appliance.ModuleNode;
import com.melnenix.echos.server.api.domain.model.appliance.ModuleRuntimeState;
import com.melnenix.echos.server.api.domain.service.environment.ModulePropertiesBulletinBoardService;
import com.melnenix.echos.server.core.service.audit.AuditUtil;

import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;

/**
 * With preConstruction, Spring's aspect-based configuration injects the autowired fields before
 * the constructor runs, which requires the class to be woven.
 */
@Configurable(preConstruction=true)
/**
 * CheckModuleStateTaskProcessor extends ModuleTaskProcessor
 * 
 */
public class CheckModuleStateTaskProcessor extends ModuleTaskProcessor {

    /**
     * Optional: when no such bean exists the field stays null and property posting is skipped.
     */
    @Autowired(required = false)
    private ModulePropertiesBulletinBoardService modulePropertiesBulletinBoard;

    private static final Logger logger = LoggerFactory.getLogger(CheckModuleStateTaskProcessor.class);

    /**
     * Snapshot of the stored state taken in init; it is reported as the old state in the audit
     * event and notifications.
     */
    private ModuleRuntimeState moduleRuntimeState = null;

    private boolean applianceLocked = false;
	private String applianceName;

    /* (non-Javadoc)
     * @see com.melnenix.echos.server.core.service.task.ModuleTaskProcessor#init()
     */
    @Override
    public void init() {
        // super.init runs first; the lookups below read the inherited applianceId, applicationName
        // and moduleName.
        super.init();
        ApplianceNode applianceNode = applianceNodeService.findApplianceNodeById(applianceId);
        ModuleNode moduleNode = applianceNode.findModuleNode(applicationName, moduleName);
        this.moduleRuntimeState = moduleNode.getRuntimeStatus();
        this.applianceLocked = applianceNode.isLocked();
        this.applianceName = applianceNode.getName();
    }
    
    /* (non-Javadoc)
     * @see com.melnenix.echos.server.core.service.task.ModuleTaskProcessor#getCommandType()
     */
    @Override
    protected String getCommandType() {
    	return "getstate";
    }
    
    /* (non-Javadoc)
     * @see com.melnenix.echos.server.core.service.task.ModuleTaskProcessor#canRun()
     */
    @Override
    protected boolean canRun() {
        // Runs when the module is installed or UNDEFINED and the appliance is unlocked. Example:
        // an UNDEFINED module on an unlocked appliance runs; any state on a locked appliance does
        // not; a state that is neither installed nor UNDEFINED does not.
        if (((!this.moduleRuntimeState.isInstalled()) && !(this.moduleRuntimeState == ModuleRuntimeState.UNDEFINED)) || (this.applianceLocked)) {
            return false;
        }

        return true;
    }
    
    /* (non-Javadoc)
     * @see com.melnenix.echos.server.core.service.task.ModuleTaskProcessor#onTaskSuccess()
     */
    @Override
    protected void onTaskSuccess() {
        String taskId = task.getTaskGUID();
        String customer = task.getTaskProperties().getString("customerName");


        String filename = "getstate.out";
        byte[] data = null;
        try {
            data = agent.getTaskFileContent(taskId, filename);
        } catch (RemotePathDoesNotExistException e) {
            String errorMessage = "file with output from 'getstate' command does not exist on remote host. ipaddress=" 
            	+ipAddress+", file="+filename+", taskId="+taskId;
            logger.info(errorMessage);
            throw new RuntimeException(errorMessage, e);
        }
        ModuleRuntimeState remoteState = null;
        if (data != null) {
        	try {
				// The file content must equal an enum constant name exactly; valueOf throws
				// IllegalArgumentException for any other text, including surrounding whitespace.
				remoteState = ModuleRuntimeState.valueOf(new String(data, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
        }

        ModuleRuntimeState newState = null;
        if (remoteState != null) {
            if (remoteState.isInstalled()) {
	        	// Properties are fetched and posted only for installed states, and only when the
	        	// optional bulletin board bean was injected.
	        	if (this.modulePropertiesBulletinBoard != null) {
	        		String props = null;
	        		try {
	        			props = new String(agent.getTaskFileContent(taskId, "getstate-properties.out"), "UTF-8");
	        		} catch (UnsupportedEncodingException e) {
	        			throw new RuntimeException("Could not read installation.properties");
	        		}
	        		if (props != null) {
	        			modulePropertiesBulletinBoard.post(this.applianceName, this.applicationName, this.moduleName, props);
	        		}
	        	}
            }

            newState = remoteState;
            logger.info("Changing module runtime state for " + this.moduleName + " to: " + newState);

            Notification notification = null;

            try {
                // If this lookup fails, notification is still null when it reaches the error
                // notification below.
                User user = this.userService.findSystemUser();
                notification = new Notification();
                notification.setApplianceName(applianceName);
                notification.setApplicationName(applicationName);
                notification.setModuleName(moduleName);
                notification.setCustomerId(this.task.getCustomerId());
                notification.setTriggeredBy(new Integer(this.task.getOwnerId()));
                notification.setSource("SERVER");
                updateModuleRuntimeStatus(newState);
                AuditUtil auditUtil = new AuditUtil(this.auditService);
                // The audit records the transition from the init snapshot to the state just read,
                // with the system user's name and the customer name from the task properties.
                auditUtil.generateModuleStateChangedEvent(applianceName, applicationName, moduleName, user.getUsername(), customer, this.task.getName(), this.moduleRuntimeState, newState, EventCategoryEnum.WARNING, EventSourceEnum.SERVER);
                this.notificationService.saveInfoNotification("MODULE STATE CHANGE", "Module state was changed by Echos Server from " + this.moduleRuntimeState + " to " + newState + ".", notification);
            } catch (Exception e) {
                this.notificationService.saveErrorNotification("MODULE STATE CHANGE", "Module state change by Echos Server from " + this.moduleRuntimeState + " to " + newState + "failed.", e, notification);
            }
    		logger.info("check module state task is complete");
        } else {
    		// No data or no parsed state ends the task with an exception, and the stored module
    		// state is left untouched because updateModuleRuntimeStatus is never reached.
    		throw new RuntimeException("Unexpected value recieved for remoteStateValue: "+newState);
        }
    }
    
    @Override
    protected ModuleRuntimeState getErrorState() {
        return null;
    }
    
	@Override
	public void onTaskFail() {
		super.onTaskFail();
	}
    
    @Override
    protected boolean generateModuleInstallPathIfMissing() {
    	return true;
    }
    
    @Override
    protected boolean allocatesDiskSpaceOnRemoteHost() {
    	return false;
    }

}
