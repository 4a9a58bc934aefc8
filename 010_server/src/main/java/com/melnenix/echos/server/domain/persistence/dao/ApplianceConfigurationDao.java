/*
 * Declares the lookups for ApplianceConfiguration entities keyed by Integer: one configuration by
 * appliance id and revision, and every revision of one appliance.
 */
package com.melnenix.echos.server.domain.persistence.dao;

import com.melnenix.echos.server.api.domain.model.appliance.ApplianceConfiguration;
import com.melnenix.echos.server.core.framework.dao.GenericDAO;

import java.util.List;

public interface ApplianceConfigurationDao extends GenericDAO<ApplianceConfiguration, Integer> {

	ApplianceConfiguration findByApplianceIdAndRevision(int appId,
			int revision);

	List<ApplianceConfiguration> findAllConfigurationRevisions(int applianceId);

}
