package com.melnenix.echos.server.domain.service.appliance;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Module;
import com.melnenix.echos.server.api.core.service.user.UserContext;
import com.melnenix.echos.server.api.domain.model.appliance.ModuleNode;
import com.melnenix.echos.server.api.domain.model.appliance.ModuleRuntimeState;
import com.melnenix.echos.server.core.service.user.UserContextUtils;

import java.util.Date;

/**
 * Static helpers for building ModuleNode records from configured modules.
 */
public class ModuleNodeUtils {

	/**
     * This method will create an instance of ModuleNode class for the supplied Module
     * 
     * @param m - a Module
     * @return a ModuleNode corresponding to the supplied Module
     */
	public static ModuleNode createModuleNode(Module m, UserContext uc) {
        
		ModuleNode moduleNode = new ModuleNode();
		moduleNode.setNodeId(m.getId());
		moduleNode.setName(m.getName());

		// A new node starts with no deployed revision and NOTINSTALLED. The status timestamp and
		// record update time are the same instant.
		moduleNode.setDeployedRevision(ConfigurationRevision.NO_REVISION);
		moduleNode.setRuntimeStatus(ModuleRuntimeState.NOTINSTALLED);
		Date now = new Date();
		moduleNode.setRuntimeStatusUpdated(now);
		moduleNode.setUpdated(now);
		// The updating user is taken from the supplied user context.
		moduleNode.setUpdatedBy(UserContextUtils.getCurrentUserId(uc));
        
        return moduleNode;
    }
	
}
