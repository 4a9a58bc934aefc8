/*
 * Declares the operations on ApplianceConfiguration records for an ApplianceNode. Callers can look
 * up the node's current configuration or its active one, and can create or update a configuration
 * from an Appliance under the acting user's context.
 */
package com.melnenix.echos.server.domain.service.appliance;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.server.api.core.service.user.UserContext;
import com.melnenix.echos.server.api.domain.model.appliance.ApplianceConfiguration;
import com.melnenix.echos.server.api.domain.model.appliance.ApplianceNode;

public interface ApplianceConfigurationService {
	
	ApplianceConfiguration findCurrentConfigForAppliance(ApplianceNode applianceNode);
	
	ApplianceConfiguration findActiveConfigForAppliance(ApplianceNode applianceNode);
	
	ApplianceConfiguration create(Appliance appliance, ApplianceNode applianceNode, UserContext userContext);
	
	ApplianceConfiguration update(Appliance appliance, ApplianceNode applianceNode, UserContext userContext);
}
